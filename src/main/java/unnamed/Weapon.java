/*
 * Holds one weapon instance as four bytes: a kind that picks its record from Database, an upgrade
 * level, a bonus and the ammo left. readFrom and writeTo move the same four bytes in the same
 * order, so a weapon written and then read back is unchanged, and copy duplicates all four. The
 * getters and refillAmmo look the kind up in Database on every call and combine the record's
 * values with level and bonus.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Weapon
{
	public byte kind;
	public byte level;
	public byte bonus;
	public byte ammo;

	/**
	 * Each table has eleven entries, index 0 costing nothing.
	 */
	public static final int[] SET_POWER_COSTS = new int[] {0, 1500, 2000, 3000, 4000, 5000, 6500, 8000, 10000, 12000, 15000};
	public static final int[] SET_ACCURACY_COSTS = new int[] {0, 1000, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7000, 8000};
	public static final int[] POWER_COSTS = new int[] {0, 800, 1000, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7500};
	public static final int[] ACCURACY_COSTS = new int[] {0, 500, 800, 1000, 1300, 1600, 2000, 2500, 3000, 3500, 4000};

	/**
	 * Bonus starts at 0 and ammo stays 0 until refillAmmo runs; kind and level are narrowed to
	 * bytes, so values above 127 wrap to negative.
	 */
	public static Weapon create(int kind, int available, int level)
	{
		Weapon stats = new Weapon();
		stats.kind = (byte)kind;
		stats.level = (byte)level;
		stats.bonus = (byte)0;
		return stats;
	}

	public final Weapon copy()
	{
		Weapon copy = new Weapon();
		copy.kind = this.kind;
		copy.level = this.level;
		copy.bonus = this.bonus;
		copy.ammo = this.ammo;
		return copy;
	}

	public final void readFrom(DataInputStream stream)
		throws IOException
	{
		this.kind = stream.readByte();
		this.level = stream.readByte();
		this.bonus = stream.readByte();
		this.ammo = stream.readByte();
	}

	public final void writeTo(DataOutputStream stream)
		throws IOException
	{
		stream.writeByte(this.kind);
		stream.writeByte(this.level);
		stream.writeByte(this.bonus);
		stream.writeByte(this.ammo);
	}

	/**
	 * Adds 50 for each of levels 1 to 3, 100 for levels 4 to 7 and 150 for levels 8 and up; level
	 * 5 adds 3 x 50 + 2 x 100 = 350, and level 0 adds nothing.
	 */
	public final int totalPower()
	{
		int cost = Database.getWeapon(this.kind).power;

		for (int growth = this.level; growth != 0; growth--)
		{
			int gain;

			if (growth > 7) {
				gain = 150;
			}
			else if (growth > 3) {
				gain = 100;
			}
			else {
				gain = 50;
			}

			cost += gain;
		}

		return cost << 16;
	}

	public final int getHitBonus()
	{
		// Each bonus point adds 3: a record value of 10 with bonus 2 gives 16, then divided by
		// 100.
		int base = Database.getWeapon(this.kind).hitBonus + 3 * this.bonus;
		return GameUtil.divideFixed(base << 16, 100 << 16);
	}

	public final int getCritBonus()
	{
		int base = Database.getWeapon(this.kind).critBonus;
		return GameUtil.divideFixed(base << 16, 100 << 16);
	}

	public final void refillAmmo()
	{
		this.ammo = Database.getWeapon(this.kind).maxAmmo;
	}
}
