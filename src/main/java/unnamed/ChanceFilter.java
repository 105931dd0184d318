package unnamed;

/**
 * Lets players with non-zero status through, and others only by chance.
 */
final class ChanceFilter extends UnitPlanner
{
	public ChanceFilter(GameMap gameMap, Player2 player2, Object eventData)
	{
		super(gameMap, player2, eventData);
	}

	protected final boolean isAllowed(Player2 player2)
	{
		// with status 0, only allowed about a quarter of the time
		return player2.status.y != 0 || GameUtil.nextInt(65536) <= 16384;
	}
}
