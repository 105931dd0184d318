package unnamed;

/**
 * Lets units off row 0 through, and those on row 0 only by chance.
 */
final class ChanceFilter extends UnitPlanner
{
	public ChanceFilter(GameMap gameMap, Unit unit, Object eventData)
	{
		super(gameMap, unit, eventData);
	}

	protected final boolean isAllowed(Unit unit)
	{
		// on row 0, only allowed about a quarter of the time
		return unit.status.y != 0 || GameUtil.nextInt(65536) <= 16384;
	}
}
