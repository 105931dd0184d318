package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

public class GameControllerTest {
	@Test
	public void newGameGivesStageOneItsUnits() throws Exception {
		Midp.start();
		GameController title = new GameController(null);
		Midp.frame();
		assertEquals(-1, title.update());
		Midp.press(Canvas.KEY_NUM5);
		assertEquals(0, title.update());
		GameData game = title.getData();
		assertEquals(1, game.version);
		assertEquals("Zero", ((Player2) game.units.get(0)).party[0].description);
		assertEquals("Phantom", ((Player2) game.units.get(1)).party[0].description);
		assertEquals("Vince", ((Pet) game.leaders.get(0)).name);
		assertSame(game.units.get(1), ((Pet) game.leaders.get(1)).owner);
		assertEquals("Logan", ((Player2) game.units.get(1)).pet.name);
	}

	@Test(timeout = 20000)
	public void quitFromTheTitleEndsTheGameThread() throws Exception {
		Midp.start();
		GameMidlet midlet = new GameMidlet();
		midlet.startApp();
		GameThread thread = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof GameThread) {
				thread = (GameThread) t;
			}
		}
		GameCanvas keys = (GameCanvas) ShopGlobals.inputState;
		int[] presses = { Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5 };
		for (int key : presses) {
			Thread.sleep(400);
			keys.keyPressed(key);
			keys.keyReleased(key);
		}
		thread.join(10000);
		assertEquals(true, ShopGlobals.musicOn);
		assertFalse(thread.isAlive());
	}
}
