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
	 * Each party slot holds its own copy2 of the database entry.
	 */
	public static Player2 create(int[] le, int step){
		Player2 l_state;
		(l_state = new Player2()).steps = step;
		l_state.party = new SaveRecord[le.length];

		for (int i = 0; i != le.length; i++)
			l_state.party[i] = Database.getEj(le[i]).duplicate();

		return l_state;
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
		int base_hp;
		int result = 
			(base_hp = party[activeIndex].score)
			+ base_hp * effortHp / 20;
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
		short base_attack;
		int result = 
			(base_attack = party[activeIndex].levelA)
			+ base_attack * effortAttack / 10;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1)
                result += Database.getE(equipped[i]).shortA;
		}

		return (short) result;
	}

	public final short getDefense() {
		short base_defense;
		int result = 
			(base_defense = party[activeIndex].levelC)
			+ base_defense * effortSpeed / 20;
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
		short base_speed;
		int result = 
			(base_speed = party[activeIndex].levelB)
			+ base_speed * effortDefense / 20;
		for (int i = 0; i != 4; i++) { 
			if (equipped[i] != -1)
                result += Database.getE(equipped[i]).shortC;
		}

		return (short)result;
	}

	/**
	 * result is a byte, so the sum wraps past 127. Frame bit 0x4000000 belongs to timer slot 2.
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

		UnitStats[] l_inv = getAllItems();
		for (int i = 0; i != l_inv.length; i++)
			result += Database.getFe(l_inv[i].kind).checksum;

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
		ListCursor l_ch1 = items.iterator();
		ListCursor l_endIt = items.endIterator();

		UnitStats item;
		while (!l_ch1.sharesNode(l_endIt)) {
			(item = (UnitStats) l_ch1.value()).refreshRank();
			l_ch1.moveNext();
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
        SaveRecord unit = party[activeIndex];
		UnitStats[] l_items = new UnitStats[
			unit.entries.size() + items.size()
		];

		ListCursor l_ch1 = unit.entries.iterator();
		ListCursor l_ch2 = unit.entries.endIterator();
		int i = 0;
		while (!l_ch1.sharesNode(l_ch2)) {
			l_items[i++] = (UnitStats)l_ch1.value();
			l_ch1.moveNext();
		}

		l_ch1 = items.iterator();
		l_ch2 = items.endIterator();
		while (!l_ch1.sharesNode(l_ch2)) {
			l_items[i++] = (UnitStats)l_ch1.value();
			l_ch1.moveNext();
		}

		return l_items;
	}


	public final UnitStats[] findItems(int flags, byte combo) {
		ChainList reqs = new ChainList();
		UnitStats[] l_inv = getAllItems();

		for (int i = 0; i != l_inv.length; i++) {
			if (canUse(l_inv[i], flags, combo)) {
				reqs.addLast(l_inv[i]);
			}
		}

		// When nothing matches, this returns null rather than an empty array.
		if (reqs.size() == 0) {
			return null;
		}

		UnitStats[] l_ci = new UnitStats[reqs.size()];
		ListCursor l_ch1 = reqs.iterator();
		ListCursor l_endIt = reqs.endIterator();
		int i = 0;
		while (!l_ch1.sharesNode(l_endIt)) {
			l_ci[i++] = (UnitStats)l_ch1.value();
			l_ch1.moveNext();
		}

		return l_ci;
	}

	/**
	 * combo 2 always refuses, and status and pet must be set. After the early exits, every rule is
	 * checked and any failure gives false. exp must lie between widthTiles and the slot count.
	 */
	public final boolean canUse(UnitStats ci2, int exp, byte bonus) {
		if (bonus == 2) {
			return false;
		}

		MapHeader fe1 = Database.getFe(ci2.kind); 
		if (bonus == 0
			&& status.movementMode != 0
			&& fe1.spawnX == 0) {
			return false;
		}

		boolean result = true;
		if (fe1.weather != 0 && ci2.rank == 0) {
			result = false;
		}

		if (fe1.scrollSpeed != 0
			&& energy < fe1.scrollSpeed) {
			result = false;
		}

		if (pet.friendship < fe1.timeLimit) {
			result = false;
		}

		if (fe1.gravity == 1 && status.grounded) {
			result = false;
		}

		if (fe1.widthTiles > exp) {
			result = false;
		}

		int l_slots = fe1.heightTiles;
		// Energy bit 128 with spawnX 1 raises the upper bound by 2.
		if ((status.energy & 128) != 0 && fe1.spawnX == 1) {
			l_slots += 2;
		}

		if (l_slots < exp) {
			result = false;
		}

		return result;
	}

	public final void applyStatus(byte context) {
		status.updateAnimation(context & 0xF0, false);
		status.grounded = false;
		status.attacking = false;
	}



	public final void updateTurn() {
		int max_hp = getMaxHp();
		// Each equipped item with flag 1 heals 10% of max HP, capped at max.
		hp += countItemsWithFlag(1) * max_hp / 10;
		if (hp > max_hp) {
			hp = max_hp;
		}

		short max_en = getAttack();
		int en_gain = 0;

		if (status.movementMode == 1) {
			en_gain += 5;
		}

		int boosters = 0;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] == 16) {
				boosters++;
			}
		}

		// Energy gains 5% in movement mode 1, plus 30% per slot holding item 16. With max 200,
		// mode 1 and one such slot, the gain is 70.
		en_gain += 30 * boosters;

		this.energy += max_en * en_gain / 100;
		if (energy > max_en) {
			energy = max_en;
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

		// Slot i owns frame bit 0x1000000 << i. When its timer reaches 0 the bit clears; slot 4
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
		int smiles;
		// Bit 2 wins over 4, and 4 over 8; bit 16 overrides all. With none set, state is left
		// unchanged.
		if (((smiles = pet.computeFlags(false)) & 2) != 0) {
			status.state = 1;
		} else if ((smiles & 4) != 0) {
			status.state = 2;
		} else if ((smiles & 8) != 0) {
			status.state = 3;
		}

		if ((smiles & 16) != 0) {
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

	public final int distanceTo(Player2 ci){
		return manhattanDistance(ci.status.x, ci.status.y);
	}

	public final int manhattanDistance(int vector1, int vector2){
		return  Math.abs(status.x - vector1) +
			Math.abs(status.y - vector2);
	}
	
	/**
	 * Only types 2 and 8 can succeed. They need the bit in the active unit's timeStamp, HP at or
	 * below half, and an exact pet name match; pet must be set.
	 */
	public final boolean matchesTrait(int type_flag) {
		int l_active = party[activeIndex].timeStamp;
		if ((type_flag & l_active) == 0) {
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
	 * Read order must mirror write. The single level and bonus pair is applied to every entry of
	 * every party unit.
	 */
	public final void read(DataInputStream in) throws IOException {
		int s = in.readByte();
		party = new SaveRecord[s];

		for (int i = 0; i != s; i++) {
			party[i] = Database.getEj(in.readByte()).duplicate();
		}

		for (int i = 0; i != 4; i++) {
			equipped[i] = in.readByte();
		}

		byte level = in.readByte();
		byte trail = in.readByte();
		for (int i = 0; i != party.length; i++) {
			ListCursor l_ch1 = party[i].entries.iterator();
			ListCursor l_endIt = party[i].entries.endIterator();
			while (!l_ch1.sharesNode(l_endIt)) {
				UnitStats ci3;
				(ci3 = (UnitStats) l_ch1.value()).level = level;
				ci3.bonus = trail;
				l_ch1.moveNext();
			}
		}

		effortHp = in.readByte();
		effortAttack = in.readByte();
		// effortSpeed comes before effortDefense in both read and write; keep the two in step.
		effortSpeed = in.readByte();
		effortDefense = in.readByte();
		bonus = in.readInt();

		int l_num;
		items.clear();
		for (l_num = in.readInt(); l_num != 0; l_num--) {
			UnitStats ci3;
			(ci3 = new UnitStats()).readFrom(in);
			items.addLast(ci3);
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
		ListCursor l_endIt = items.endIterator();
		ListCursor l_it = items.iterator();
		while (!l_it.sharesNode(l_endIt)) {
			((UnitStats)l_it.value()).writeTo(out);
			l_it.moveNext();
		}

		out.writeInt(steps);
		out.writeByte(inBattle ? 1 : 0);
	}
}
