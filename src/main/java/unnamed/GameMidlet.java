package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts the game thread, shows its canvas, and ends when the game quits.
 */
public final class GameMidlet extends MIDlet implements AppQuitListener
{
	private GameBootstrap bootstrap;
	private GameThread thread;

	protected final void startApp()
	{
		// The first call builds the game; startGame makes the canvas, which must then be shown
		// for the thread to run. Later calls resume.
		if (this.thread == null)
		{
			this.bootstrap = new GameBootstrap(this);
			this.thread = new GameThread(this, this.bootstrap, new TimingConfig());
		}
		this.thread.startGame();
		Display.getDisplay(this).setCurrent((Displayable) this.bootstrap.getSession().getHost().getService("midp_displayable"));
	}

	protected final void pauseApp()
	{
		this.thread.pauseGame();
	}

	protected final void destroyApp(boolean unconditional)
	{
		this.thread.stopGame();
	}

	public final void quitApplication()
	{
		notifyDestroyed();
	}
}
