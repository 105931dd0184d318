package unnamed;

import org.calridor.shop.ShopGlobals;

/**
 * A menu: a list of texts with a cursor bar.
 */
public final class Menu
{
    /**
     * The list panel.
     */
    private Node list;
    /**
     * The cursor bar.
     */
    private Node cursor;
    /**
     * Children are added in this order: description, one text per item, then the cursor.
     */
    private Node description;
    private short[] yOffsets;
    private int selected, itemCount;
    private boolean needsRedraw, closeOnChoice;

    /**
     * Builds a menu with one text for each item.
     *
     * @param labels        the items' texts
     * @param font          the font they are drawn in
     * @param colors        the colour block of the texts
     * @param alignFlags    the texts' alignment flags
     * @param textWidth     the width of each text
     * @param textHeight    the height of each text
     * @param itemXs        the items' X positions
     * @param itemYs        the items' Y positions
     * @param width         the width of the menu itself
     * @param height        the height of the menu
     * @param cursorWidth   the width of the cursor bar
     * @param closeOnChoice whether the list is unlinked on confirm or cancel
     */
    public Menu(String[] labels, TextMetrics font, byte[] colors, int alignFlags,
                short textWidth, short textHeight, short[] itemXs, short[] itemYs, short width,
                short height, short cursorWidth, boolean closeOnChoice)
    {
        this.list = new MenuPanel(width, height);
        this.itemCount = labels.length;
        this.closeOnChoice = closeOnChoice;
        // Keeps the caller's array, which needs an entry for each item, as itemXs does.
        this.yOffsets = itemYs;

        this.description = new EmptyWidget();
        this.list.addChild(this.description);

        for (int i = 0; i != this.itemCount; ++i)
        {
            final WrappedText itemText = new WrappedText();
            itemText.configure(font, labels[i], colors, alignFlags, textWidth, textHeight, false);
            itemText.setOffset(itemXs[i], itemYs[i]);

            this.list.addChild(itemText);
        }

        this.cursor = new CursorBar(cursorWidth, 0);
        this.list.addChild(this.cursor);
        this.needsRedraw = true;
    }

    /**
     * Changes the item selected in the menu.
     *
     * @param selected the item to select
     */
    public final void setSelected(int selected)
    {
        // Not range-checked. The value must lie in 0 to itemCount-1, because update indexes
        // yOffsets with it.
        this.selected = selected;
        this.needsRedraw = true;
    }

    /**
     * Updates the menu, checking whether the player moved the selection, confirmed or cancelled.
     *
     * @return the index of the item the player chose, -2 if the player cancelled, -1 if neither
     * was pressed.
     */
    public final int update()
    {
        // Only the first pressed key in the order up, down, confirm, cancel is handled each
        // update.
        int result;
        // up
        if (ShopGlobals.inputState.isPressed(1))
        {
            // Moving up from the first item wraps to the last, and moving down from the last wraps
            // to the first.
            if ((--this.selected) == -1) this.selected = this.itemCount - 1;

            this.needsRedraw = true;
            result = -1;
        }
        // down
        else if (ShopGlobals.inputState.isPressed(4))
        {
            if ((++this.selected) == this.itemCount) this.selected = 0;

            this.needsRedraw = true;
            result = -1;
        }
        // confirm
        else if (ShopGlobals.inputState.isPressed(16))
        {
            // With closeOnChoice set, the list is removed from its parent before the choice is returned.
            if (this.closeOnChoice) this.list.unlink();
            return this.selected;
        }
        // cancel
        else if (ShopGlobals.inputState.isPressed(64))
        {
            if (this.closeOnChoice) this.list.unlink();
            return -2;
        }
        else
        {
            result = -1;
        }

        if (this.needsRedraw)
        {
            // The shift applies after the subtraction, which centres the bar. For example, a list
            // 120 wide and a cursor 96 wide give x 12. The bar sits 2 pixels below the item's Y.
            this.cursor.setOffset((short) (this.list.getWidth() - this.cursor.getWidth() >> 1),
                (short) (this.yOffsets[this.selected] + 2));
        }

        return result;
    }

    public final Node getList()
    {
        return this.list;
    }

    public final Node getDescription()
    {
        return this.description;
    }
}
