package unnamed;

import java.io.IOException;

/**
 * The drawing back end that nodes rely on. Nodes read the current position from it and look up
 * services by name, such as the Graphics object under "midp_graphics"; the host also clips, draws
 * lines, and opens resources as TextEntity sources that it cuts into Tile images.
 */
public interface GameHost
{
	void reset();

	void update();

	void advanceClock(boolean repaintAll, int origin, long time);

	void clearBuffer();

	Object getService(String name);

	TextRenderer getTextRenderer();

	Point getPosition();

	short getScreenWidth();

	short getScreenHeight();

	int getOrigin();

	/** Sets the clip to x, y, width and height; getClip gives it back packed. */
	void setClip(int x, int y, int width, int height);

	long getClip();

	void drawLine(int x1, int y1, int x2, int y2, int color);

	TextEntity openPath(String path, String name) throws IOException;

	Tile createImage(TextEntity source, int x, int y, int width, int height, int srcX, int srcY, String name);

	Tile loadImage(String path, String name) throws IOException;

	Tile[] createImageSet(TextEntity source, int partWidth, int partHeight, String[] patterns);
}
