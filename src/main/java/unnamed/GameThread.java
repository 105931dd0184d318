package unnamed;

/**
 * Frames run only while paused is true; startGame sets it and pauseGame clears it.
 */
public final class GameThread extends Thread {
	private BattleSession logic;
	private GameHost view;
	private StatSink scheduler;
	private NodeTree input;
	private AppQuitListener host;
	private GameBootstrap factory;
	private TimingConfig config;
	private volatile boolean running;
	private volatile boolean paused;
	private boolean started;

	public GameThread(AppQuitListener host, GameBootstrap factory, TimingConfig config) {
		this.host = host;
		this.factory = factory;
		this.config = config;
		this.started = true;
		this.running = true;
		this.paused = false;
	}

	/**
	 * Only the first call creates the session and starts the thread; later calls just resume.
	 */
	public final void startGame() {
		if (this.started) {
			this.logic = this.factory.startSession(this.config);
			this.view = this.logic.getSession();
			this.input = this.logic.getRoster();
			this.scheduler = this.logic.getController();
			this.start();
			this.started = false;
		}

		this.paused = true;
	}

	public final void pauseGame() {
		this.paused = false;
	}

	public final void stopGame() {
		this.running = false;
	}

	public final void run() {
		this.view.reset();
		this.view.update();
		this.scheduler.setInt(1);
		long tickTime;
		long frameStart = tickTime = System.currentTimeMillis();

		while (this.running) {
			if (this.paused) {
				// tickTime advances before the clamp, so time beyond maxDelay is dropped, not
				// carried over.
				long elapsed = System.currentTimeMillis() - tickTime;
				tickTime += elapsed;
				if (elapsed > this.config.maxDelay) {
					elapsed = this.config.maxDelay;
				}

				this.scheduler.getInt();
				this.factory.tick(elapsed);
				if (this.config.enabled) {
					this.view.setState(false, 0, elapsed);
					this.input.traverse();
					this.view.clearBuffer();
				}

				long remaining;
				// Sleeps out the rest of minDelay from the start of the frame, e.g. a minDelay of
				// 50 and a 20 ms frame give a 30 ms sleep.
				if ((remaining = frameStart + (long) this.config.minDelay - System.currentTimeMillis()) > 0L) {
					try {
						Thread.sleep(remaining);
					} catch (InterruptedException e) {
					}
				} else {
					Thread.yield();
				}

				frameStart = System.currentTimeMillis();
			} else {
				try {
					Thread.sleep(this.config.minDelay);
				} catch (InterruptedException e) {
				}

				// Resets both clocks so that time spent stopped is not fed into the first frame
				// after resuming.
				frameStart = tickTime = System.currentTimeMillis();
			}

			if (this.factory.isFinished()) {
				this.running = false;
			}
		}

		this.logic.clear();
		this.host.QuitApplication();
	}
}
