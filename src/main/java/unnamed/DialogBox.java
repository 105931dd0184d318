/*
 * Shows a sequence of dialog entries, each with an optional title and an optional portrait. In
 * text mode it reveals the entry's text a little more on each tick. In choice mode it shows two
 * options with a selector bar that the player moves. configure() loads the arrays and lays out the
 * first entry through advance(). update() is then called on every tick and returns true once the
 * dialog is done. advance() and update() share the index, text position and wait timer fields.
 */
package unnamed;

import java.io.IOException;

import org.calridor.shop.ShopGlobals;

public final class DialogBox extends Node
{
	private Node listGroup;
	private Node selector;
	private Node avatarGroup;
	private DelegatingCell avatarFrame;
	private WrappedText textLabel;
	private WrappedText titleLabel;
	private boolean skipRequested;
	private int waitTimer;
	private int currentIndex;
	private int selectedRow;
	private int rowY;
	private boolean choiceMode;
	private String[] labels;
	private String[] options;
	private String[] portraits;
	private boolean autoAdvance;
	private int textEnd;
	private int textPos;
	private short width;
	private short height;

	public DialogBox(int width, int height)
	{
		// Height is always 50, and the panel behind the text is sized width - 18 by 34.
		this.width = (short)width;
		this.height = (short)50;
		Node panel = new MenuPanel((short)(width - 18), 34);
		addChild(panel);
		this.titleLabel = new WrappedText();
		this.titleLabel.visible = false;
		this.avatarGroup = new EmptyWidget();
		this.avatarGroup.enabled = false;
		this.avatarFrame = new DelegatingCell(null);
		this.avatarFrame.setOffset(2, 2);

		try
		{
			// If the background fails to load, the avatar group holds only the portrait frame.
			Tile background = ShopGlobals.renderer.loadImage("/img/pilot/avatarbg.png", null);
			this.avatarGroup.addChild(new DelegatingCell(background));
		}
		catch (IOException e) {}

		this.avatarGroup.addChild(this.avatarFrame);
		this.textLabel = new WrappedText();
		this.textLabel.visible = false;
		addChild(this.titleLabel);
		addChild(this.avatarGroup);
		addChild(this.textLabel);
		this.visible = false;
	}

	public final void paint(GameHost renderer)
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
		return this.width;
	}

	public final short getHeight()
	{
		return this.height;
	}

	public final void configure(String[] labels, String[] options, String[] portraits, boolean autoAdvance, boolean choiceMode)
	{
		if (options == null)
			options = new String[0];
		// Missing labels or portraits become all-null arrays as long as options, so each entry
		// falls back to no title and no portrait.
		this.labels = labels == null ? new String[options.length] : labels;
		this.portraits = portraits == null ? new String[options.length] : portraits;
		this.options = options;
		this.autoAdvance = autoAdvance;
		this.choiceMode = choiceMode;
		// Starts at -1 so that advance() below steps to entry 0 and lays it out.
		this.currentIndex = -1;
		this.textPos = 0;
		this.waitTimer = 0;
		advance();
	}

	public final void requestSkip(int key)
	{
		this.skipRequested = true;
	}

	public final int getSelectedRow()
	{
		// A row is reported only after a skip has confirmed the choice and unlinked listGroup;
		// before that the result is -1.
		if (this.choiceMode && this.listGroup == null)
			return this.selectedRow;
		else
			return -1;
	}

	public final boolean update(int ticks)
	{
		if (this.choiceMode)
		{
			if (this.skipRequested)
			{
				this.listGroup.unlink();
				this.selector = null;
				this.listGroup = null;
				return true;
			}

			// Input codes 1 and 4 move the row by one, clamped to 0..1 because only two options
			// are built.
			if (ShopGlobals.inputState.isDown(1))
			{
				if (this.selectedRow != 0)
					this.selectedRow -= 1;
			}
			else if (ShopGlobals.inputState.isDown(4))
			{
				if (this.selectedRow != 1)
					this.selectedRow += 1;
			}

			// Rows are 14 pixels apart, so row 1 puts the bar 14 below rowY.
			this.selector.offsetY = (short)(this.rowY + this.selectedRow * 14);
		}
		else
		{
			// Past the last entry; advance() leaves currentIndex at options.length.
			if (this.currentIndex == this.options.length)
				return true;
			if (this.textPos != this.textEnd)
			{
				this.textPos += GameUtil.divideFixed(ticks, 1 << 10);
				if (this.skipRequested || this.textPos >= this.textEnd)
				{
					this.textPos = this.textEnd;
					// The text is complete, so the wait of 0x8000 starts before moving on.
					this.waitTimer = 0x8000;
				}
				// Shows the integer part plus one character, so a textPos of 3 << 16 shows four
				// characters.
				this.textLabel.setMaxChars(GameUtil.fixedToShort(this.textPos) + 1);
			}
			else
			{
				this.waitTimer -= ticks;
				// A skip advances at once; otherwise the dialog advances when the wait runs out,
				// except when autoAdvance is set, where only a skip moves it on.
				if (this.skipRequested)
					advance();
				else if (this.waitTimer <= 0 && !this.autoAdvance)
					advance();
			}
		}

		this.skipRequested = false;
		return false;
	}

	private void advance()
	{
		this.skipRequested = false;
		// The index stops at options.length, so extra calls keep the dialog finished.
		if (this.currentIndex < this.options.length)
		{
			this.textPos = 0;
			this.currentIndex += 1;
		}

		if (this.currentIndex != this.options.length)
		{
			int textX;
			short textY;

			if (this.portraits[this.currentIndex] == null)
			{
				this.avatarFrame.setDelegate(null);
				this.avatarGroup.enabled = false;
				// Without a portrait the text starts at x 8; with one it starts at x 51, beside
				// the avatar placed at x 8.
				textX = 8;
			}
			else
			{
				try
				{
					Tile portrait = ShopGlobals.renderer.loadImage(new StringBuffer().append("/img/pilot/").append(this.portraits[this.currentIndex]).append(".png").toString(), null);
					this.avatarFrame.setDelegate(portrait);
					this.avatarGroup.enabled = true;
					this.avatarGroup.setOffset(8, 8);
				}
				catch (IOException e) {}

				textX = 51;
			}

			if (this.labels[this.currentIndex] == null)
			{
				this.titleLabel.visible = false;
				textY = 4;
			}
			else
			{
				// Unlinking and re-adding moves the title to the end of the child list.
				this.titleLabel.unlink();
				addChild(this.titleLabel);
				this.titleLabel.configure(ShopGlobals.titleFont, this.labels[this.currentIndex], ShopGlobals.labelColors, 0, (short)0, (short)0, false);
				this.titleLabel.setOffset(textX, 8);
				this.titleLabel.visible = true;
				// The body text starts below the title line.
				textY = (short)(4 + ShopGlobals.titleFont.lineHeight());
			}

			if (this.choiceMode)
			{
				this.listGroup = new EmptyWidget();
				addChild(this.listGroup);

				// Only options 0 and 1 are shown, so choice mode needs at least two options.
				for (int i = 0; i != 2; i++)
				{
					WrappedText line = new WrappedText();
					line.configure(ShopGlobals.normalFont, this.options[i], ShopGlobals.plainColors, 0, (short)0, (short)0, false);
					line.setOffset(textX + 4, textY + 4 + i * 14);
					this.listGroup.addChild(line);
				}

				// The width rounds down to a multiple of 8: a screen width of 176 and a textX of 8
				// give 167 >> 3 = 20, times 8 = 160.
				this.selector = new CursorBar((ShopGlobals.screenWidth - 1 - textX >> 3) << 3, 0);
				this.selector.setOffset(textX, textY + 6);
				this.listGroup.addChild(this.selector);
				this.rowY = textY + 6;
				this.textLabel.visible = false;
			}
			else
			{
				this.textLabel.configure(ShopGlobals.normalFont, this.options[this.currentIndex], ShopGlobals.plainColors, 0, (short)(this.width - textX - 8), (short)0, true);
				this.textLabel.visible = true;
				this.textLabel.setOffset(textX, textY);
				// The last character index in 16.16 fixed point, so an 11-character string gives
				// 10 << 16.
				this.textEnd = this.options[this.currentIndex].length() - 1 << 16;
				this.textLabel.setMaxChars(0);
				this.textPos = 0;
			}
		}
	}
}
