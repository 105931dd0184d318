/*
 * Builds a black full-screen rectangle with the logo centred on it; isFinished, polled each frame,
 * ends the splash once its countdown goes negative or key bit 16 is pressed.
 */
package unnamed;

import java.io.IOException;

import org.calridor.shop.ShopGlobals;

/**
 * The splash that opens the game: the logo, centred on black, for two seconds or until the
 * confirm key.
 */
final class SplashScreen extends Node
{
	private int countdown = 0x20000;

	SplashScreen()
	{
		FilledRect background = new FilledRect();
		background.setColorAndSize(0xff000000, ShopGlobals.screenWidth, ShopGlobals.screenHeight);
		this.addChild(background);

		// If the logo fails to load, only the background is shown.
		try
		{
			DelegatingCell logo = new DelegatingCell(ShopGlobals.renderer.loadImage("/img/intro/logo.png", null));
			// Shift binds looser than minus, so a 240-wide screen and a 100-wide logo give 70.
			logo.setOffset(ShopGlobals.screenWidth - logo.getWidth() >> 1, ShopGlobals.screenHeight - logo.getHeight() >> 1);
			this.addChild(logo);
		}
		catch (IOException e) {}
	}

	public final void paint(GameHost host)
	{
	}

	public final short getOffsetX()
	{
		return 0;
	}

	public final short getOffsetY()
	{
		return 0;
	}

	public final short getWidth()
	{
		return ShopGlobals.screenWidth;
	}

	public final short getHeight()
	{
		return ShopGlobals.screenHeight;
	}

	final boolean isFinished()
	{
		// Each call uses up a frame's time, so call it once per frame.
		this.countdown -= ShopGlobals.frameTime;
		return this.countdown < 0 || ShopGlobals.inputState.isPressed(16);
	}
}
