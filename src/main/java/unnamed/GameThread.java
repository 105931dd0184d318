/*
 * Runs the game loop on its own thread. startGame creates the session and starts the thread only
 * on the first call, since a Thread can start once; later calls just resume. Each active frame
 * latches keys, ticks the bootstrap with the capped elapsed time, and, if drawFrames is set,
 * advances the clock, traverses the scenes and flushes the screen.
 */
package unnamed;

/**
 * Frames run only while active is true; startGame sets it and pauseGame clears it.
 */
public final class GameThread extends Thread {
	private BattleSession session;
	private GameHost view;
	private StatSink keys;
	private NodeTree scenes;
	private AppQuitListener host;
	private GameBootstrap bootstrap;
	private TimingConfig config;
	private volatile boolean running;
	private volatile boolean active;
	private boolean firstStart;

	public GameThread(AppQuitListener host, GameBootstrap bootstrap, TimingConfig config) {
		this.host = host;
		this.bootstrap = bootstrap;
		this.config = config;
		this.firstStart = true;
		this.running = true;
		this.active = false;
	}

	public final void startGame() {
		if (this.firstStart) {
			this.session = this.bootstrap.startSession(this.config);
			this.view = this.session.getHost();
			this.scenes = this.session.getNodeTree();
			this.keys = this.session.getController();
			this.start();
			this.firstStart = false;
		}

		this.active = true;
	}

	public final void pauseGame() {
		this.active = false;
	}

	public final void stopGame() {
		this.running = false;
	}

	public final void run() {
		this.view.reset();
		this.view.update();
		this.keys.clearKeys(1);
		long tickTime;
		long frameStart = tickTime = System.currentTimeMillis();

		while (this.running) {
			if (this.active) {
				long elapsed = System.currentTimeMillis() - tickTime;
				// tickTime moves by the full elapsed time before the cap, so time lost to a long
				// frame is skipped rather than replayed later.
				tickTime += elapsed;
				if (elapsed > this.config.maxDelay) {
					elapsed = this.config.maxDelay;
				}

				this.keys.latchKeys();
				this.bootstrap.tick(elapsed);
				if (this.config.drawFrames) {
					this.view.advanceClock(false, 0, elapsed);
					this.scenes.traverse();
					this.view.clearBuffer();
				}

				long remaining;
				// Sleeps out the rest of minDelay counted from the frame's start; if the frame
				// took longer, it only yields.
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

				// Both timestamps restart after a pause so the paused time isn't counted as one
				// huge frame on resume.
				frameStart = tickTime = System.currentTimeMillis();
			}

			if (this.bootstrap.isFinished()) {
				this.running = false;
			}
		}

		this.session.clear();
		this.host.quitApplication();
	}
}
