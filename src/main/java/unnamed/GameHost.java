package unnamed;

import java.io.IOException;

/**
 * Host services for nodes; paint code gets the MIDP Graphics through getService("midp_graphics").
 */
public interface GameHost
{
	void reset();

	void update();

	void setState(boolean repaintAll, int origin, long time);

	void clearBuffer();

	Object getService(String name);

	TextRenderer getImageLoader();

	Point getPosition();

	short getWidth2();

	short getHeight2();

	int getState();

	/**
	 * Takes two corner points, not a width and height.
	 */
	void fillArea(int x1, int y1, int x2, int y2);

	long getTime();

	void drawRegion(int x, int y, int w, int h, int flags);

	TextEntity openPath(String baseDir, String file) throws IOException;

	Tile createImage(TextEntity source, int x, int y, int width, int height, int srcX, int srcY, String path);

	Tile loadImage(String baseDir, String name) throws IOException;

	Tile[] createImageSet(TextEntity source, int partWidth, int partHeight, String[] patterns);
}
