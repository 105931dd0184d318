package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.calridor.shop.ShopGlobals;

/**
 * The title menu: new game, load, sound and quit. update() returns -1 while the menu runs, 0 for
 * a new game, 1 for a loaded one and -2 to quit; getData() then gives the game.
 */
final class GameController
{
	private static final String[] labels = { "Trò chơi mới", "Nạp game", "Âm thanh", "Thoát" };

	private Menu menu;
	private SaveLoadScreen loadScreen;
	private MessageBox soundBox;
	private GameData data;

	GameController(MIDlet midlet)
	{
		ShopGlobals.sceneTree.reset();

		try
		{
			DelegatingCell background = new DelegatingCell(ShopGlobals.renderer.loadImage("/img/other/title.png", null));
			background.setOffset(ShopGlobals.screenWidth - background.getWidth() >> 1, ShopGlobals.screenHeight - background.getHeight() >> 1);
			ShopGlobals.rootScene.addChild(background);
		}
		catch (IOException e) {}

		this.menu = new Menu(labels, ShopGlobals.normalFont, ShopGlobals.plainColors, 0, (short) 0, (short) 0,
				new short[] { 10, 10, 10, 10 }, new short[] { 4, 20, 36, 52 }, (short) 100, (short) 66, (short) 96, false);
		this.menu.getList().setOffset(ShopGlobals.screenWidth - 112 >> 1, ShopGlobals.screenHeight - 100);
		ShopGlobals.overlayScene.addChild(this.menu.getList());
		ShopGlobals.musicPlayer.play("title", -1);
	}

	final int update()
	{
		if (this.loadScreen != null)
		{
			// Back to the menu when the player closes the load dialog without loading.
			if (this.loadScreen.update())
			{
				this.data = this.loadScreen.getSaveData();
				this.loadScreen = null;
				if (this.data != null)
				{
					return close(1);
				}
				this.menu.getList().enabled = true;
			}
			return -1;
		}

		if (this.soundBox != null)
		{
			byte answer;
			if ((answer = this.soundBox.handleKeys()) != -1)
			{
				BattleTurnState.applySoundAnswer(answer);
				this.soundBox = null;
				this.menu.getList().enabled = true;
			}
			return -1;
		}

		switch (this.menu.update())
		{
			case 0:
				// Vince flies Zero, in its two forms (mech 0 walks, mech 21 flies), and Logan
				// Phantom; stage 1 reads them as units and leaders 0 and 1.
				this.data = new GameData();
				newUnit(new int[] { 0, 21 }, "Vince", 0);
				newUnit(new int[] { 1 }, "Logan", 1);
				return close(0);
			case 1:
				this.menu.getList().enabled = false;
				this.loadScreen = new SaveLoadScreen(null, false);
				break;
			case 2:
				this.menu.getList().enabled = false;
				this.soundBox = BattleTurnState.openSoundBox();
				break;
			case 3:
				return -2;
		}
		return -1;
	}

	private void newUnit(int[] forms, String pilotName, int species)
	{
		Unit unit = Unit.create(forms, 0);
		Pilot pilot = Pilot.create(pilotName, 1, 30, species);
		unit.setPilot(pilot);
		this.data.pilots.addLast(pilot);
		this.data.units.addLast(unit);
	}

	private int close(int result)
	{
		ShopGlobals.musicPlayer.play(null, 0);
		ShopGlobals.sceneTree.reset();
		return result;
	}

	final GameData getData()
	{
		return this.data;
	}
}
