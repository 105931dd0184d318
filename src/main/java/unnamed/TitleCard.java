/*
 * Builds a full-screen title card for a numbered stage from named nodes in a loaded scene file,
 * shows or hides it on the label scene, and reports when it should end. isFinished both counts
 * down and tests, so each call uses up one frame's time. setShown(false) reverses setShown(true)
 * and also re-enables the root scene.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.calridor.shop.ShopGlobals;

final class TitleCard
{
	private FilledRect panel;
	private int countdown;

	TitleCard(int index)
	{
		this.panel = new FilledRect();
		this.panel.setColorAndSize(-11313555, ShopGlobals.screenWidth, ShopGlobals.screenHeight);
		int topY;
		int nameY;

		if (ShopGlobals.screenWidth < ShopGlobals.screenHeight)
		{
			// Shift binds looser than subtraction, so on taller-than-wide screens this is (height
			// - 66) >> 1, e.g. (320 - 66) >> 1 = 127; the name row is the same in both branches,
			// 320 - 40 - 17 = 263.
			topY = ShopGlobals.screenHeight - 66 >> 1;
			nameY = ShopGlobals.screenHeight - ShopGlobals.screenHeight / 8 - 17;
		}
		else
		{
			topY = ShopGlobals.screenHeight / 6;
			nameY = ShopGlobals.screenHeight - ShopGlobals.screenHeight / 8 - 17;
		}

		// Centres a 178-wide box horizontally, e.g. (240 - 178) >> 1 = 31, which puts the name at
		// x 54.
		int boxX = ShopGlobals.screenWidth - 178 >> 1;

		try
		{
			InputStream stream = ShopGlobals.resources.open("/pattern/stgintro.ssf", (byte)-1);
			SceneLoader loader = new SceneLoader();
			loader.load(stream, new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern"), new EntityReader());
			stream.close();
			Node top = loader.get("top");
			// Each node is unlinked from the loaded tree before being repositioned and added to
			// the panel.
			top.unlink();
			top.setOffset(0, topY);
			this.panel.addChild(top);
			Node border = loader.get("");
			border.unlink();
			border.setOffset(9, topY + 32);
			this.panel.addChild(border);
			// The indicator named by the stage number is only switched on; it is not moved into
			// the panel.
			Node indicator = loader.get(String.valueOf(index));
			indicator.enabled = true;
			indicator.visible = true;
			PingPongSprite title = (PingPongSprite)loader.get("title");
			// Frames are zero-based while index is one-based, so index 1 shows frame 0; the title
			// is centred on that frame's width but never placed left of x 66.
			title.setPosition(index - 1);
			title.unlink();
			title.setOffset(ShopGlobals.screenWidth - title.getFrames()[index - 1].getWidth() >> 1, topY + 34);
			if (title.offsetX <= 66)
				title.offsetX = 66;
			this.panel.addChild(title);
			Node bottom = loader.get("bottom");
			bottom.unlink();
			bottom.setOffset(0, topY + 50);
			this.panel.addChild(bottom);
			Node name = loader.get("name");
			name.unlink();
			name.setOffset(boxX + 23, nameY);
			this.panel.addChild(name);
		}
		catch (IOException e) {}

		// Runs even when loading failed and the exception was dropped, which leaves the panel with
		// only its background color.
		ShopGlobals.musicPlayer.play("title");
		this.countdown = 0x80000;
	}

	final boolean isFinished()
	{
		// Subtracts frame time on every call from the 0x80000 budget set in the constructor; a
		// press of key 16 ends the card early.
		this.countdown -= ShopGlobals.frameTime;

		if (this.countdown < 0 || ShopGlobals.inputState.isDown(16))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	final void setShown(boolean shown)
	{
		if (shown)
		{
			ShopGlobals.labelScene.add(this.panel);
			ShopGlobals.musicPlayer.play("title", 1);
		}
		else
		{
			this.panel.unlink();
			ShopGlobals.musicPlayer.play(null, 0);
			ShopGlobals.rootScene.enabled = true;
		}
	}
}
