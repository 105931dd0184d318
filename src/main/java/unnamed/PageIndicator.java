package unnamed;

import java.io.IOException;
import org.calridor.shop.ShopGlobals;

/**
 * Container for images intended to indicate the current page when using
 * a pagination system.
 */
public final class PageIndicator {



    /**
     * Arrow frames. Loaded once, and shared between the instances.
     */
    private static Tile[] rightLeftArrows = null;
    private static Tile[] upDownArrows = null;

    /**
     * Root widget.
     */
    private Node root;

    /**
     * Second arrow animation, moved to the right of the text.
     */
    private Node indicator;

    /**
     * Text string with a page number in the form {@code j/n} (for
     * {@code j} the current page, {@code n} the total number).
     */
    private WrappedText label;



    //
    // Constructor.
    //

    /**
     * Builds a new indicator from the given parameters.
     */
    public PageIndicator(TextMetrics metrics, byte[] data) {

        TextEntity source;
        int j;
        short y;

        // The frames are static, so only the first instance loads them. Loading is retried on a
        // later construction only while rightLeftArrows is still null.
        if (rightLeftArrows == null) {

            try {

                source = ShopGlobals.renderer.openPath(
                    "/img/other/page_arrow.png", null);

                rightLeftArrows =
                    ShopGlobals.renderer.createImageSet(source, 5, 5, null);

                upDownArrows = new Tile[3];

                y = 0;

                // y goes 0, 5, 10, cutting three 5-pixel frames from the same source.
                for (j = 0; j != 3; j++) {

                    upDownArrows[j] = ShopGlobals.renderer
                        .createImage(source, 0, y, 5, 5, 0, 1
                        , null);

                    y += 5;

                }

            } catch (IOException ioe) { }

        }

        root = new EmptyWidget();

        /* Empty text for now.
         */
        label = new WrappedText();
        label.configure(metrics, "", data, 0, (short) 0, (short) 0
            , false);
        root.addChild(label);

        PingPongSprite cursor;

        // If loading failed, these sprites get null frame arrays.
        cursor = new PingPongSprite(rightLeftArrows);
        cursor.setPlayMode(1, 0, 2, 200, 0);
        root.addChild(cursor);

        cursor = new PingPongSprite(upDownArrows);
        cursor.setPlayMode(1, 0, 2, 200, 0);
        root.addChild(cursor);
        indicator = cursor;

    }



    //
    // Methods.
    //

    /**
     * Gets the root node.
     */
    public Node getRoot() {

        return root;

    }



    /**
     * Shows the page number as {@code current/total}.
     *
     * @param page unused
     * @param current number of the active page
     * @param total total page count
     */
    public void updatePage(short page, int current, int total) {

        // For example, current 3 and total 7 show "3/7".
        label.setText(new StringBuffer().append(current).append("/")
            .append(total).toString());
        // The second arrow sits at x 25, to the right of the 20-pixel text area and its 5-pixel
        // margin.
        indicator.setOffset(25, 0);
        // The text is centred in a 20 by 5 box. Width 10 gives x = (20-10)/2+5 = 10, and height 9
        // gives y = (5-9)/2-2 = -4.
        label.setOffset((short) ((20 - label.getWidth()) / 2 + 5)
            , (short) ((5 - label.getHeight()) / 2 - 2));

    }



} // PageIndicator
