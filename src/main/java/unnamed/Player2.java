package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Player2 {

	public static final int[] expLevels = new int[] {
		0, 1000, 3000, 6000, 10000, 15000, 24000, 34000, 46000, 61000, 78000
	};

	public static final int[] bondLevels = new int[] {
		0, 500, 1000, 2000, 3000, 4000, 6000, 11000, 18000, 29000, 42000
	};

	public static final int[] weightLevels = new int[] {
		0, 1500, 4000, 8000, 13000, 20000, 32000, 45000, 60000, 75000, 90000
	};

	public static final int[] massLevels = new int[] {
		0, 2500, 6000, 11000, 16000, 25000, 35000, 47000, 61000, 78000, 95000
	};

	public SaveRecord[] party;

	public byte activeIndex;
	public byte[] equipped;
    public Pet pet;

	public byte effortHp;
	public byte effortAttack;
	public byte effortDefense;
	public byte effortSpeed;
	public int bonus;

	public ActorState status;
	public ChainList items;
	public int hp;
	public int energy;
	public int steps;
	public boolean inBattle;

	/**
	 * Each form holds its own copy of the database entry.
	 */
	public static Player2 create(int[] formIds, int step){
		Player2 created;
		(created = new Player2()).steps = step;
		created.party = new SaveRecord[formIds.length];

		for (int i = 0; i != formIds.length; i++)
			created.party[i] = Database.getEj(formIds[i]).duplicate();

		return created;
	}

	public Player2(){
		// Four slots; -1 marks an empty slot, and every stat loop skips it.
		equipped = new byte[4];

		for (int i = 0; i != 4; i++)
			equipped[i] = -1;

		items = new ChainList();
	}

	/**
	 * Keeps the link mutual. The old pet loses its owner, and p is first taken from any previous
	 * owner, so a pet never belongs to two players.
	 */
	public final void setPet(Pet p){
		if (pet != null) {
			pet.owner = null;
			pet = null;
		}
		if (p != null && p.owner != null) {
			p.owner.setPet(null);
		}
		if (p != null) {
			pet = p;
			p.owner = this;
		}
	}

	/**
	 * Each effort point adds a twentieth of base: base 200 with effortHp 3 gives 230 before
	 * equipment.
	 */
	public final int getMaxHp() {
		int baseHp;
		int result = 
			(baseHp = party[activeIndex].score)
			+ baseHp * effortHp / 20;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1)
                result += Database.getE(equipped[i]).valueB;
		}

		return result;
	}

	/**
	 * Attack adds a tenth per effort point, not a twentieth. The sum is cast to short, so totals
	 * past 32767 wrap.
	 */
	public final short getAttack() {
		short baseEnergy;
		int result = 
			(baseEnergy = party[activeIndex].levelA)
			+ baseEnergy * effortAttack / 10;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1)
                result += Database.getE(equipped[i]).shortA;
		}

		return (short) result;
	}

	public final short getDefense() {
		short baseDefense;
		int result = 
			(baseDefense = party[activeIndex].levelC)
			+ baseDefense * effortSpeed / 20;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1) {
                result += Database.getE(equipped[i]).shortB;
            }
		}

		// Only the larger penalty applies. These bits are cleared by updateTurn when timer slots 1
		// and 0 run out.
		if (status != null) {
			if ((status.frameIndex & 0x2000000) != 0) {
				result -= 400;
			} else if ((status.frameIndex & 0x1000000) != 0) {
				result -= 200;
			}
		}

		return (short)result;
	}

	public final short getSpeed() {
		short baseSpeed;
		int result = 
			(baseSpeed = party[activeIndex].levelB)
			+ baseSpeed * effortDefense / 20;
		for (int i = 0; i != 4; i++) { 
			if (equipped[i] != -1)
                result += Database.getE(equipped[i]).shortC;
		}

		return (short)result;
	}

	/**
	 * result is a byte, so the sum wraps past 127. Condition bit 0x4000000 belongs to timer slot 2.
	 */
	public final byte getMobility() {
		byte result = party[activeIndex].flagA;
		for (int i = 0; i != 4; i++) { 
			if (equipped[i] != -1)
				result += Database.getE(equipped[i]).byteB;
		}

		if (status != null) { 
			if ((status.energy & 0x100) != 0) {
				result += 3;
			}
			if ((status.frameIndex & 0x4000000) != 0) {
				result--;
			}
		}

		return result;
	}

	public final int getItemValue(){
		int result = 0;
		for (int i = 0; i != 4; i++)
			if (equipped[i] != -1)
				result += Database.getE(equipped[i]).shortD;

		return result;
	}

	public final int getBonusTotal() {
		return party[activeIndex].trailer + bonus;
	}

	public final int getCapacity(){
		int result = 0;

		UnitStats[] weapons = getAllItems();
		for (int i = 0; i != weapons.length; i++)
			result += Database.getFe(weapons[i].kind).checksum;

		for (int i = 0; i != 4; i++)
			if (equipped[i] != -1) 
				result += Database.getE(equipped[i]).byteA;

		return result;
	}

	public final int countItemsWithFlag(int flags){
		int count = 0;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1) {
				if ((Database.getE(equipped[i]).valueA & flags) != 0) {
					count++;
				}
			}
		}

		return count;
	}



	/**
	 * HP and energy refill to their maxima. The energy maximum is getAttack, as in updateTurn.
	 */
	public final void refreshStats(){
		hp = getMaxHp();
		energy = getAttack();
		ListCursor scan = items.iterator();
		ListCursor end = items.endIterator();

		while (!scan.sharesNode(end)) {
			((UnitStats) scan.value()).refreshRank();
			scan.moveNext();
		}

		for (int i = 0; i != party.length; i++) {
			party[i].reset();
		}
	}

	/**
	 * The active unit's entries come first, then the shared items. The array is sized to hold both
	 * exactly.
	 */
	public final UnitStats[] getAllItems() {
        SaveRecord form = party[activeIndex];
		UnitStats[] weapons = new UnitStats[
			form.entries.size() + items.size()
		];

		ListCursor scan = form.entries.iterator();
		ListCursor end = form.entries.endIterator();
		int i = 0;
		while (!scan.sharesNode(end)) {
			weapons[i++] = (UnitStats)scan.value();
			scan.moveNext();
		}

		scan = items.iterator();
		end = items.endIterator();
		while (!scan.sharesNode(end)) {
			weapons[i++] = (UnitStats)scan.value();
			scan.moveNext();
		}

		return weapons;
	}


	public final UnitStats[] findItems(int distance, byte targetMoveType) {
		ChainList usable = new ChainList();
		UnitStats[] weapons = getAllItems();

		for (int i = 0; i != weapons.length; i++) {
			if (canUse(weapons[i], distance, targetMoveType)) {
				usable.addLast(weapons[i]);
			}
		}

		// When nothing matches, this returns null rather than an empty array.
		if (usable.size() == 0) {
			return null;
		}

		UnitStats[] result = new UnitStats[usable.size()];
		ListCursor scan = usable.iterator();
		ListCursor end = usable.endIterator();
		int i = 0;
		while (!scan.sharesNode(end)) {
			result[i++] = (UnitStats)scan.value();
			scan.moveNext();
		}

		return result;
	}

	/**
	 * targetMoveType 2 always refuses, and status and pet must be set. After the early exits, every
	 * rule is checked and any failure gives false. distance must lie between widthTiles and the
	 * upper bound.
	 */
	public final boolean canUse(UnitStats weapon, int distance, byte targetMoveType) {
		if (targetMoveType == 2) {
			return false;
		}

		MapHeader weaponData = Database.getFe(weapon.kind); 
		if (targetMoveType == 0
			&& status.movementMode != 0
			&& weaponData.spawnX == 0) {
			return false;
		}

		boolean result = true;
		if (weaponData.weather != 0 && weapon.rank == 0) {
			result = false;
		}

		if (weaponData.scrollSpeed != 0
			&& energy < weaponData.scrollSpeed) {
			result = false;
		}

		if (pet.friendship < weaponData.timeLimit) {
			result = false;
		}

		if (weaponData.gravity == 1 && status.grounded) {
			result = false;
		}

		if (weaponData.widthTiles > distance) {
			result = false;
		}

		int maxDistance = weaponData.heightTiles;
		// Skill bit 128 with spawnX 1 raises the upper bound by 2.
		if ((status.energy & 128) != 0 && weaponData.spawnX == 1) {
			maxDistance += 2;
		}

		if (maxDistance < distance) {
			result = false;
		}

		return result;
	}

	public final void applyStatus(byte terrain) {
		status.updateAnimation(terrain & 0xF0, false);
		status.grounded = false;
		status.attacking = false;
	}



	public final void updateTurn() {
		int maxHp = getMaxHp();
		// Each equipped item with flag 1 heals 10% of max HP, capped at max.
		hp += countItemsWithFlag(1) * maxHp / 10;
		if (hp > maxHp) {
			hp = maxHp;
		}

		short maxEnergy = getAttack();
		int energyGain = 0;

		if (status.movementMode == 1) {
			energyGain += 5;
		}

		int boosters = 0;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] == 16) {
				boosters++;
			}
		}

		// Energy gains 5% in movement mode 1, plus 30% per slot holding item 16. With max 200,
		// mode 1 and one such slot, the gain is 70.
		energyGain += 30 * boosters;

		this.energy += maxEnergy * energyGain / 100;
		if (energy > maxEnergy) {
			energy = maxEnergy;
		}

		refresh();

		// Clears bits 0x2 and 0x200.
		status.energy &= 0xFFFFFDFD;

		// HP loses a tenth, with the loss rounded up: 15 becomes 13. This step never leaves HP at
		// 0.
		if ((status.frameIndex & 0x8000000) != 0) {
			hp = hp * 9 / 10;
			if (hp == 0)
				hp = 1;
		}

		// Slot i owns condition bit 0x1000000 << i. When its timer reaches 0 the bit clears; slot 4
		// running out also sets HP to 0.
		for (int i = 0; i != 5; i++) {
			if (status.stateTimers[i] != 0
				&& --status.stateTimers[i] == 0) {
				status.frameIndex &= ~(0x1000000 << i);
				if (i == 4) {
					hp = 0;
				}
			}
		}

	}

	/**
	 * Gives the unit its supports for the turn from the pilot's support skill (bits 2, 4, 8, 16
	 * of computeFlags(false) are levels 1 to 4).
	 */
	public final void refresh() {
		int skills;
		// Bit 2 wins over 4, and 4 over 8; bit 16 overrides all. With none set, state is left
		// unchanged.
		if (((skills = pet.computeFlags(false)) & 2) != 0) {
			status.state = 1;
		} else if ((skills & 4) != 0) {
			status.state = 2;
		} else if ((skills & 8) != 0) {
			status.state = 3;
		}

		if ((skills & 16) != 0) {
			status.state = 4;
		}
	}

	public final void clearConditions() {
		status.energy &= ~0xcf5;
	}

	public final void clearMinorStatus() {
		// Clears bits 0x8, 0x10 and 0x20.
		status.energy &= 0xFFFFFFC7;
	}

	/**
	 * flag must have a bit at 24 or above; otherwise e shifts out to 0 and the loop never ends.
	 * The lowest such bit picks the slot. Slot 4 is never started here. A timer of 3 clears the
	 * flag on the third updateTurn.
	 */
	public final void applyTimedFlag(int flag, int b) {
		// Timer slot is the position of the flag bit counted from bit 24
		int i = 0;
		int e = 1 << 24;
		while ((e & flag) == 0) {
			e <<= 1;
			i++;
		}

		if (i != 4) {
			status.frameIndex |= flag;
			status.stateTimers[i] = 3;
		}
	}

	public final int distanceTo(Player2 other){
		return manhattanDistance(other.status.x, other.status.y);
	}

	public final int manhattanDistance(int x, int y){
		return  Math.abs(status.x - x) +
			Math.abs(status.y - y);
	}
	
	/**
	 * Only types 2 and 8 can succeed. They need the bit in the active unit's timeStamp, HP at or
	 * below half, and an exact pet name match; pet must be set.
	 */
	public final boolean matchesTrait(int type_flag) {
		if ((type_flag & party[activeIndex].timeStamp) == 0) {
			return false;
		}

		if (type_flag == 2) {
			if (hp <= getMaxHp() / 2) {
				return pet.name.equals("Vince");
			}
		} else if (type_flag == 8) {
			if (hp <= getMaxHp() / 2) {
				return pet.name.equals("Logan");
			}
		}

		return false;
	}



	/**
	 * Read order must mirror write. The single level and bonus pair is applied to every weapon of
	 * every form.
	 */
	public final void read(DataInputStream in) throws IOException {
		int count = in.readByte();
		party = new SaveRecord[count];

		for (int i = 0; i != count; i++) {
			party[i] = Database.getEj(in.readByte()).duplicate();
		}

		for (int i = 0; i != 4; i++) {
			equipped[i] = in.readByte();
		}

		byte level = in.readByte();
		byte weaponBonus = in.readByte();
		for (int i = 0; i != party.length; i++) {
			ListCursor scan = party[i].entries.iterator();
			ListCursor end = party[i].entries.endIterator();
			while (!scan.sharesNode(end)) {
				UnitStats weapon;
				(weapon = (UnitStats) scan.value()).level = level;
				weapon.bonus = weaponBonus;
				scan.moveNext();
			}
		}

		effortHp = in.readByte();
		effortAttack = in.readByte();
		// effortSpeed comes before effortDefense in both read and write; keep the two in step.
		effortSpeed = in.readByte();
		effortDefense = in.readByte();
		bonus = in.readInt();

		int left;
		items.clear();
		for (left = in.readInt(); left != 0; left--) {
			UnitStats weapon;
			(weapon = new UnitStats()).readFrom(in);
			items.addLast(weapon);
		}

		steps = in.readInt();
		inBattle = in.readByte() == 1;
	}

	/**
	 * Needs party[0] to hold at least one entry; only that entry's level and bonus are saved.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(party.length);
		for (int i = 0; i != party.length; i++) {
			out.writeByte(Database.indexOf(party[i]));
		}

		for (int i = 0; i != 4; i++) {
			out.writeByte(equipped[i]);
		}

		out.writeByte(((UnitStats)party[0].entries.get(0)).level);
		out.writeByte(((UnitStats)party[0].entries.get(0)).bonus);

		out.writeByte(effortHp);
		out.writeByte(effortAttack);
		out.writeByte(effortSpeed);
		out.writeByte(effortDefense);
		out.writeInt(bonus);

		out.writeInt(items.size());
		ListCursor end = items.endIterator();
		ListCursor scan = items.iterator();
		while (!scan.sharesNode(end)) {
			((UnitStats)scan.value()).writeTo(out);
			scan.moveNext();
		}

		out.writeInt(steps);
		out.writeByte(inBattle ? 1 : 0);
	}
}
