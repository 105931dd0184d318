package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit {

	public static final int[] hpUpgradeCosts = new int[] {
		0, 1000, 3000, 6000, 10000, 15000, 24000, 34000, 46000, 61000, 78000
	};

	public static final int[] energyUpgradeCosts = new int[] {
		0, 500, 1000, 2000, 3000, 4000, 6000, 11000, 18000, 29000, 42000
	};

	public static final int[] armorUpgradeCosts = new int[] {
		0, 1500, 4000, 8000, 13000, 20000, 32000, 45000, 60000, 75000, 90000
	};

	public static final int[] mobilityUpgradeCosts = new int[] {
		0, 2500, 6000, 11000, 16000, 25000, 35000, 47000, 61000, 78000, 95000
	};

	public MechData[] forms;

	public byte activeIndex;
	public byte[] equipped;
    public Pilot pilot;

	public byte hpLevel;
	public byte energyLevel;
	public byte mobilityLevel;
	public byte armorLevel;
	public int capacityBonus;

	public ActorState status;
	public ChainList extraWeapons;
	public int hp;
	public int energy;
	public int price;
	public boolean inBattle;

	/**
	 * Each form holds its own copy of the database entry.
	 */
	public static Unit create(int[] formIds, int step){
		Unit created;
		(created = new Unit()).price = step;
		created.forms = new MechData[formIds.length];

		for (int i = 0; i != formIds.length; i++)
			created.forms[i] = Database.getMech(formIds[i]).duplicate();

		return created;
	}

	public Unit(){
		// Four slots; -1 marks an empty slot, and every stat loop skips it.
		equipped = new byte[4];

		for (int i = 0; i != 4; i++)
			equipped[i] = -1;

		extraWeapons = new ChainList();
	}

	/**
	 * Keeps the link mutual. The old pilot loses its owner, and p is first taken from any previous
	 * owner, so a pilot never belongs to two players.
	 */
	public final void setPilot(Pilot p){
		if (pilot != null) {
			pilot.owner = null;
			pilot = null;
		}
		if (p != null && p.owner != null) {
			p.owner.setPilot(null);
		}
		if (p != null) {
			pilot = p;
			p.owner = this;
		}
	}

	/**
	 * Each effort point adds a twentieth of base: base 200 with hpLevel 3 gives 230 before
	 * equipment.
	 */
	public final int getMaxHp() {
		int baseHp;
		int result = 
			(baseHp = forms[activeIndex].hp)
			+ baseHp * hpLevel / 20;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1)
                result += Database.getItem(equipped[i]).hpBonus;
		}

		return result;
	}

	/**
	 * Attack adds a tenth per effort point, not a twentieth. The sum is cast to short, so totals
	 * past 32767 wrap.
	 */
	public final short getMaxEnergy() {
		short baseEnergy;
		int result = 
			(baseEnergy = forms[activeIndex].energy)
			+ baseEnergy * energyLevel / 10;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1)
                result += Database.getItem(equipped[i]).energyBonus;
		}

		return (short) result;
	}

	public final short getDefense() {
		short baseDefense;
		int result = 
			(baseDefense = forms[activeIndex].armor)
			+ baseDefense * armorLevel / 20;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1) {
                result += Database.getItem(equipped[i]).armorBonus;
            }
		}

		// Only the larger penalty applies. These bits are cleared by updateTurn when timer slots 1
		// and 0 run out.
		if (status != null) {
			if ((status.conditionFlags & 0x2000000) != 0) {
				result -= 400;
			} else if ((status.conditionFlags & 0x1000000) != 0) {
				result -= 200;
			}
		}

		return (short)result;
	}

	public final short getSpeed() {
		short baseSpeed;
		int result = 
			(baseSpeed = forms[activeIndex].speed)
			+ baseSpeed * mobilityLevel / 20;
		for (int i = 0; i != 4; i++) { 
			if (equipped[i] != -1)
                result += Database.getItem(equipped[i]).speedBonus;
		}

		return (short)result;
	}

	/**
	 * result is a byte, so the sum wraps past 127. Condition bit 0x4000000 belongs to timer slot 2.
	 */
	public final byte getMobility() {
		byte result = forms[activeIndex].move;
		for (int i = 0; i != 4; i++) { 
			if (equipped[i] != -1)
				result += Database.getItem(equipped[i]).moveBonus;
		}

		if (status != null) { 
			if ((status.skillFlags & 0x100) != 0) {
				result += 3;
			}
			if ((status.conditionFlags & 0x4000000) != 0) {
				result--;
			}
		}

		return result;
	}

	public final int getAccuracyBonus(){
		int result = 0;
		for (int i = 0; i != 4; i++)
			if (equipped[i] != -1)
				result += Database.getItem(equipped[i]).accuracyBonus;

		return result;
	}

	public final int getCapacity() {
		return forms[activeIndex].capacity + capacityBonus;
	}

	public final int getWeight(){
		int result = 0;

		Weapon[] weapons = getAllWeapons();
		for (int i = 0; i != weapons.length; i++)
			result += Database.getWeapon(weapons[i].kind).weight;

		for (int i = 0; i != 4; i++)
			if (equipped[i] != -1) 
				result += Database.getItem(equipped[i]).weight;

		return result;
	}

	public final int countItemsWithFlag(int flags){
		int count = 0;
		for (int i = 0; i != 4; i++) {
			if (equipped[i] != -1) {
				if ((Database.getItem(equipped[i]).flags & flags) != 0) {
					count++;
				}
			}
		}

		return count;
	}



	/**
	 * HP and energy refill to their maxima. The energy maximum is getMaxEnergy, as in updateTurn.
	 */
	public final void refreshStats(){
		hp = getMaxHp();
		energy = getMaxEnergy();
		ListCursor scan = extraWeapons.iterator();
		ListCursor end = extraWeapons.endIterator();

		while (!scan.sharesNode(end)) {
			((Weapon) scan.value()).refillAmmo();
			scan.moveNext();
		}

		for (int i = 0; i != forms.length; i++) {
			forms[i].reset();
		}
	}

	/**
	 * The active unit's entries come first, then the shared items. The array is sized to hold both
	 * exactly.
	 */
	public final Weapon[] getAllWeapons() {
        MechData form = forms[activeIndex];
		Weapon[] weapons = new Weapon[
			form.entries.size() + extraWeapons.size()
		];

		ListCursor scan = form.entries.iterator();
		ListCursor end = form.entries.endIterator();
		int i = 0;
		while (!scan.sharesNode(end)) {
			weapons[i++] = (Weapon)scan.value();
			scan.moveNext();
		}

		scan = extraWeapons.iterator();
		end = extraWeapons.endIterator();
		while (!scan.sharesNode(end)) {
			weapons[i++] = (Weapon)scan.value();
			scan.moveNext();
		}

		return weapons;
	}


	public final Weapon[] findUsableWeapons(int distance, byte targetMoveType) {
		ChainList usable = new ChainList();
		Weapon[] weapons = getAllWeapons();

		for (int i = 0; i != weapons.length; i++) {
			if (canUse(weapons[i], distance, targetMoveType)) {
				usable.addLast(weapons[i]);
			}
		}

		// When nothing matches, this returns null rather than an empty array.
		if (usable.size() == 0) {
			return null;
		}

		Weapon[] result = new Weapon[usable.size()];
		ListCursor scan = usable.iterator();
		ListCursor end = usable.endIterator();
		int i = 0;
		while (!scan.sharesNode(end)) {
			result[i++] = (Weapon)scan.value();
			scan.moveNext();
		}

		return result;
	}

	/**
	 * targetMoveType 2 always refuses, and status and pilot must be set. After the early exits, every
	 * rule is checked and any failure gives false. distance must lie between the weapon's minRange and the
	 * upper bound.
	 */
	public final boolean canUse(Weapon weapon, int distance, byte targetMoveType) {
		if (targetMoveType == 2) {
			return false;
		}

		WeaponData weaponData = Database.getWeapon(weapon.kind); 
		if (targetMoveType == 0
			&& status.movementMode != 0
			&& weaponData.attackType == 0) {
			return false;
		}

		boolean result = true;
		if (weaponData.maxAmmo != 0 && weapon.ammo == 0) {
			result = false;
		}

		if (weaponData.energyCost != 0
			&& energy < weaponData.energyCost) {
			result = false;
		}

		if (pilot.friendship < weaponData.minMorale) {
			result = false;
		}

		if (weaponData.stationary == 1 && status.moved) {
			result = false;
		}

		if (weaponData.minRange > distance) {
			result = false;
		}

		int maxDistance = weaponData.maxRange;
		// Skill bit 128 with attackType 1 raises the upper bound by 2.
		if ((status.skillFlags & 128) != 0 && weaponData.attackType == 1) {
			maxDistance += 2;
		}

		if (maxDistance < distance) {
			result = false;
		}

		return result;
	}

	public final void applyStatus(byte terrain) {
		status.updateAnimation(terrain & 0xF0, false);
		status.moved = false;
		status.acted = false;
	}



	public final void updateTurn() {
		int maxHp = getMaxHp();
		// Each equipped item with flag 1 heals 10% of max HP, capped at max.
		hp += countItemsWithFlag(1) * maxHp / 10;
		if (hp > maxHp) {
			hp = maxHp;
		}

		short maxEnergy = getMaxEnergy();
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
		status.skillFlags &= 0xFFFFFDFD;

		// HP loses a tenth, with the loss rounded up: 15 becomes 13. This step never leaves HP at
		// 0.
		if ((status.conditionFlags & 0x8000000) != 0) {
			hp = hp * 9 / 10;
			if (hp == 0)
				hp = 1;
		}

		// Slot i owns condition bit 0x1000000 << i. When its timer reaches 0 the bit clears; slot 4
		// running out also sets HP to 0.
		for (int i = 0; i != 5; i++) {
			if (status.stateTimers[i] != 0
				&& --status.stateTimers[i] == 0) {
				status.conditionFlags &= ~(0x1000000 << i);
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
		if (((skills = pilot.computeFlags(false)) & 2) != 0) {
			status.supports = 1;
		} else if ((skills & 4) != 0) {
			status.supports = 2;
		} else if ((skills & 8) != 0) {
			status.supports = 3;
		}

		if ((skills & 16) != 0) {
			status.supports = 4;
		}
	}

	public final void clearConditions() {
		status.skillFlags &= ~0xcf5;
	}

	public final void clearMinorStatus() {
		// Clears bits 0x8, 0x10 and 0x20.
		status.skillFlags &= 0xFFFFFFC7;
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
			status.conditionFlags |= flag;
			status.stateTimers[i] = 3;
		}
	}

	public final int distanceTo(Unit other){
		return manhattanDistance(other.status.x, other.status.y);
	}

	public final int manhattanDistance(int x, int y){
		return  Math.abs(status.x - x) +
			Math.abs(status.y - y);
	}
	
	/**
	 * Only types 2 and 8 can succeed. They need the bit in the active unit's abilityFlags, HP at or
	 * below half, and an exact pilot name match; pilot must be set.
	 */
	public final boolean matchesTrait(int type_flag) {
		if ((type_flag & forms[activeIndex].abilityFlags) == 0) {
			return false;
		}

		if (type_flag == 2) {
			if (hp <= getMaxHp() / 2) {
				return pilot.name.equals("Vince");
			}
		} else if (type_flag == 8) {
			if (hp <= getMaxHp() / 2) {
				return pilot.name.equals("Logan");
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
		forms = new MechData[count];

		for (int i = 0; i != count; i++) {
			forms[i] = Database.getMech(in.readByte()).duplicate();
		}

		for (int i = 0; i != 4; i++) {
			equipped[i] = in.readByte();
		}

		byte level = in.readByte();
		byte weaponBonus = in.readByte();
		for (int i = 0; i != forms.length; i++) {
			ListCursor scan = forms[i].entries.iterator();
			ListCursor end = forms[i].entries.endIterator();
			while (!scan.sharesNode(end)) {
				Weapon weapon;
				(weapon = (Weapon) scan.value()).level = level;
				weapon.bonus = weaponBonus;
				scan.moveNext();
			}
		}

		hpLevel = in.readByte();
		energyLevel = in.readByte();
		// armorLevel comes before mobilityLevel in both read and write; keep the two in step.
		armorLevel = in.readByte();
		mobilityLevel = in.readByte();
		capacityBonus = in.readInt();

		int left;
		extraWeapons.clear();
		for (left = in.readInt(); left != 0; left--) {
			Weapon weapon;
			(weapon = new Weapon()).readFrom(in);
			extraWeapons.addLast(weapon);
		}

		price = in.readInt();
		inBattle = in.readByte() == 1;
	}

	/**
	 * Needs forms[0] to hold at least one entry; only that entry's level and bonus are saved.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(forms.length);
		for (int i = 0; i != forms.length; i++) {
			out.writeByte(Database.indexOf(forms[i]));
		}

		for (int i = 0; i != 4; i++) {
			out.writeByte(equipped[i]);
		}

		out.writeByte(((Weapon)forms[0].entries.get(0)).level);
		out.writeByte(((Weapon)forms[0].entries.get(0)).bonus);

		out.writeByte(hpLevel);
		out.writeByte(energyLevel);
		out.writeByte(armorLevel);
		out.writeByte(mobilityLevel);
		out.writeInt(capacityBonus);

		out.writeInt(extraWeapons.size());
		ListCursor end = extraWeapons.endIterator();
		ListCursor scan = extraWeapons.iterator();
		while (!scan.sharesNode(end)) {
			((Weapon)scan.value()).writeTo(out);
			scan.moveNext();
		}

		out.writeInt(price);
		out.writeByte(inBattle ? 1 : 0);
	}
}
