package unnamed;

/**
 * Runs a Tickable's loading: the constructor starts it with step(), and update() reports when it
 * is finished. It shows nothing, so paint(), called once the load is shown, has nothing to
 * remove; the wait time and the flag are not used.
 */
final class LoadingScene
{
	private Tickable target;

	LoadingScene(Tickable target, int minTime, boolean flag)
	{
		this.target = target;
		target.step();
	}

	final boolean update()
	{
		return this.target.isFinished();
	}

	final void paint()
	{
	}
}
