/*
 * Exercises the title flow: a new game's starting units and pilots, a music player whose every
 * call throws, and a quit from the title menu that has to end the game thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

public class GameControllerTest {
	@Test
	public void newGameGivesStageOneItsUnits() throws Exception {
		Midp.start();
		GameController title = new GameController(null);
		Midp.frame();
		// -1 while the title waits for a key, 0 once confirm starts the game.
		assertEquals(-1, title.update());
		Midp.press(Canvas.KEY_NUM5);
		assertEquals(0, title.update());
		GameData game = title.getData();
		assertEquals(1, game.stage);
		assertEquals("Zero", ((Unit) game.units.get(0)).forms[0].description);
		assertEquals("Phantom", ((Unit) game.units.get(1)).forms[0].description);
		assertEquals("Vince", ((Pilot) game.pilots.get(0)).name);
		assertSame(game.units.get(1), ((Pilot) game.pilots.get(1)).owner);
		assertEquals("Logan", ((Unit) game.units.get(1)).pilot.name);
	}

	@Test
	public void musicThatCannotBeRealizedStaysSilent() {
		// A phone's player that cannot realize the track, and refuses controls while unrealized.
		Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (method.getName().equals("realize")) {
							throw new MediaException("no sequencer");
						}
						throw new IllegalStateException(method.getName() + " on an unrealized player");
					}
				});
		SoundPlayer music = new SoundPlayer(player, "title");
		music.setVolume(32768);
		music.command((byte) 0);
		music.command((byte) 1);
	}

	@Test(timeout = 20000)
	public void quitFromTheTitleEndsTheGameThread() throws Exception {
		Midp.start();
		GameMidlet midlet = new GameMidlet();
		midlet.startApp();
		GameThread thread = null;
		// Finds the thread that startApp launched by scanning every live thread.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof GameThread) {
				thread = (GameThread) t;
			}
		}
		GameCanvas keys = (GameCanvas) ShopGlobals.inputState;
		// Confirm, down three times, confirm; the 400 ms pauses give the game thread time to see
		// each press.
		int[] presses = { Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5 };
		for (int key : presses) {
			Thread.sleep(400);
			keys.keyPressed(key);
			keys.keyReleased(key);
		}
		// Waits up to 10 s, within the test's 20 s timeout, then checks the thread really stopped.
		thread.join(10000);
		assertEquals(true, ShopGlobals.quitRequested);
		assertFalse(thread.isAlive());
	}
}
