package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UnitStats
{
	public byte kind;
	public byte level;
	public byte bonus;
	public byte rank;

	public static final int[] emptyArrayA = new int[] {0, 1500, 2000, 3000, 4000, 5000, 6500, 8000, 10000, 12000, 15000};
	public static final int[] emptyArrayB = new int[] {0, 1000, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7000, 8000};
	public static final int[] emptyArrayC = new int[] {0, 800, 1000, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7500};
	public static final int[] emptyArrayD = new int[] {0, 500, 800, 1000, 1300, 1600, 2000, 2500, 3000, 3500, 4000};

	public static UnitStats create(int kind, int available, int level)
	{
		UnitStats stats = new UnitStats();
		stats.kind = (byte)kind;
		stats.level = (byte)level;
		stats.bonus = (byte)0;
		return stats;
	}

	public final UnitStats copy()
	{
		UnitStats copy = new UnitStats();
		copy.kind = this.kind;
		copy.level = this.level;
		copy.bonus = this.bonus;
		copy.rank = this.rank;
		return copy;
	}

	public final void readFrom(DataInputStream stream)
		throws IOException
	{
		this.kind = stream.readByte();
		this.level = stream.readByte();
		this.bonus = stream.readByte();
		this.rank = stream.readByte();
	}

	public final void writeTo(DataOutputStream stream)
		throws IOException
	{
		stream.writeByte(this.kind);
		stream.writeByte(this.level);
		stream.writeByte(this.bonus);
		stream.writeByte(this.rank);
	}

	public final int totalPower()
	{
		int cost = Database.getFe(this.kind).flags;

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

	public final int getAgility()
	{
		int base = Database.getFe(this.kind).tileSize + 3 * this.bonus;
		return GameUtil.divideFixed(base << 16, 100 << 16);
	}

	public final int getRange()
	{
		int base = Database.getFe(this.kind).layerCount;
		return GameUtil.divideFixed(base << 16, 100 << 16);
	}

	public final void refreshRank()
	{
		this.rank = Database.getFe(this.kind).weather;
	}
}
