/*
 * Plays the opening sequence: three image strips shown in turn over a full-screen rectangle, then
 * a fade-in with music and scrolling credits, a key-triggered fade-out, and two InfoPanel
 * messages. The constructor builds the scene graph and attaches it to the overlay scene. update is
 * meant to run once per frame and steps the phase machine, returning true only once, after it sets
 * the intro flag and unlinks the scene.
 */
package unnamed;

import java.io.IOException;

import org.calridor.shop.ShopGlobals;

public final class IntroScene
{
	// 0: intro frames, 1: wait for key, 2: fade out, 3: first message, 4: second message
	private byte phase;

	private FilledRect scene;
	private LoopPlayer creditsScroll;
	private DelegatingCell[] introFrames;
	private PatternFill fade;
	private InfoPanel dialog;
	/**
	 * Accumulates frame time only during phase 0 and is compared against the start table in
	 * update.
	 */
	private int elapsedTime;

	public IntroScene()
	{
		ShopGlobals.sceneTree.reset();

		this.scene = new FilledRect();
		this.scene.setColorAndSize(0xff000000, ShopGlobals.screenWidth, ShopGlobals.screenHeight);

		try
		{
			TextEntity continueImage = ShopGlobals.renderer.openPath("/img/intro/continue.png", null);
			int[] sx = {0, 199, 344};
			int[] sy = {199, 145, 105};
			int[] sh = {14, 17, 15};
			int[] cx = {41, 95, 129};
			int[] cy = {292, 287, 288};
			this.introFrames = new DelegatingCell[3];

			// Each frame is cut from the one shared image using the i-th sx, sy and sh values,
			// placed at the i-th cx, cy, and stays hidden until update shows it.
			for (int i = 0; i != 3; i++)
			{
				this.introFrames[i] = new DelegatingCell(ShopGlobals.renderer.createImage(continueImage, sx[i], 0, sy[i], sh[i], 0, 0, null));
				this.introFrames[i].setOffset(cx[i], cy[i]);
				this.introFrames[i].visible = false;
				this.scene.addChild(this.introFrames[i]);
			}
		}
		catch (IOException e) {}

		EmptyWidget credits = new EmptyWidget();
		// The credits column starts at the screen height, the same value as the second entry of
		// the scroll's point array below.
		credits.setOffset(0, ShopGlobals.screenHeight);
		this.scene.addChild(credits);
		String[] names = {
			ShopGlobals.textSlice("", "phantAsyStaroNline2", 14),
			ShopGlobals.textSlice("", "harvestmoOn", 10),
			ShopGlobals.textSlice("", "pandorAsagA", 5),
			ShopGlobals.textSlice("", "chronOtrigGeR", 16),
			ShopGlobals.textSlice("", "finalFANtasyXIV", 16),
			ShopGlobals.textSlice("", "valkyriepRofIlE", 10),
			ShopGlobals.textSlice("", "megamANstarfoRcE", 13),
			ShopGlobals.textSlice("", "legEndofdragOoN", 10),
			ShopGlobals.textSlice("", "thelEgendofzElDa", 7),
			ShopGlobals.textSlice("", "", 15)
		};
		short currentY = 0;

		for (int i = 0; i != 10; i++)
		{
			WrappedText line = new WrappedText();
			line.configure(ShopGlobals.normalFont, names[i], ShopGlobals.plainColors, 16, ShopGlobals.screenWidth, (short)0, false);
			line.setOffset(0, currentY);
			credits.addChild(line);
			// Lines pair up: 18 is added after each even index and 42 after each odd one, so y
			// runs 0, 18, 60, 78, 120 and so on.
			currentY += (i & 1) == 0 ? 18 : 42;
		}

		this.creditsScroll = new LoopPlayer();
		this.creditsScroll.start(credits, new short[] {0, ShopGlobals.screenHeight, 0, -300}, new int[] {20 << 16, 20 << 16}, null, -1, 1, 0, false);
		this.fade = new PatternFill();
		this.fade.setSize(ShopGlobals.screenWidth, ShopGlobals.screenHeight);
		this.scene.addChild(this.fade);
		ShopGlobals.overlayScene.add(this.scene);
	}

	public final boolean update()
	{
		if (this.phase == 0)
		{
			// Frame i is visible while elapsedTime lies in [starts[i], starts[i+1]); the last
			// entry only ends frame 2 and triggers phase 1.
			int[] starts = {27197, 29818, 32439, 0x36000};

			for (int i = 0; i != 3; i++)
			{
				this.introFrames[i].visible = this.elapsedTime >= starts[i] && this.elapsedTime < starts[i + 1];
			}

			if (this.elapsedTime > starts[3])
			{
				this.phase = 1;
				this.fade.tweenTo(0xff000000, 0, 131072);
				ShopGlobals.musicPlayer.play("casting", -1);
			}

			// Time is added after the checks, so the switch to phase 1 is based on the total from
			// before this frame.
			this.elapsedTime += ShopGlobals.frameTime;
		}
		else
		{
			// The credits keep scrolling in every phase after 0, including while the dialogs run.
			this.creditsScroll.advance(ShopGlobals.frameTime);

			if (this.phase == 1)
			{
				this.fade.advance(ShopGlobals.frameTime);

				if (ShopGlobals.inputState.isDown(16))
				{
					this.phase = 2;
					// The fade-out starts from whatever color the fade-in has reached, so a press
					// partway through the fade-in begins from that color.
					this.fade.tweenTo(this.fade.getColor(), 0xff000000, 131072);
				}
			}
			else if (this.phase == 2)
			{
				if (this.fade.advance(ShopGlobals.frameTime))
				{
					this.phase = 3;
					ShopGlobals.musicPlayer.play(null, 0);
					this.dialog = new InfoPanel("Bạn nhận được Vincent Mark", 2);
					// Once the fade-out completes, the frames, credits and fade are dropped,
					// leaving only the rectangle itself.
					this.scene.removeChildren();
				}
			}
			else if (this.phase == 3)
			{
				if (this.dialog.update())
				{
					this.dialog = new InfoPanel("", 2);
					this.phase = 4;
				}
			}
			else if (this.phase == 4)
			{
				if (this.dialog.update())
				{
					this.dialog = null;
					ShopGlobals.introFinished = true;
					this.scene.unlink();
					return true;
				}
			}
		}

		return false;
	}
}
