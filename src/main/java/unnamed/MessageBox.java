/*
 * Builds a panel with a wrapped message and two option labels under it, plus a 40-wide cursor bar,
 * which the caller polls each frame through handleKeys. The caller shows the node from getPanel.
 * handleKeys moves the cursor between the labels on key 10; on key 16 or 64 it unlinks the panel,
 * drops every node reference and returns a result.
 */
package unnamed;

import org.calridor.shop.ShopGlobals;

public final class MessageBox
{
    private Node panel;
    private Node cursor;
    private Node leftLabel;
    private Node rightLabel;
    
    /**
     * Starts as preferLeft; decides which label the cursor sits under and what key 16 returns.
     */
    private boolean leftSelected;
    
    /**
     * Makes the first handleKeys call place the cursor even without a key press.
     */
    private boolean needsRedraw;
     
    public MessageBox(String text, String[] labels, boolean preferLeft, BitmapFont bitmapFont)
    {
        WrappedText lbl;
        
        lbl = new WrappedText();
        lbl.configure(bitmapFont, text, ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
        short labelWidth = lbl.getWidth();
        
        // Rewraps to screenWidth - 20 only when the one-line width plus 20 doesn't fit; for
        // example, width 230 on 240 becomes 220.
        if ((labelWidth + 20) > ShopGlobals.screenWidth)
        {
            lbl.configure(bitmapFont, text, ShopGlobals.plainColors, 0, (short) (ShopGlobals.screenWidth - 20), (short) 0, true);
            labelWidth = lbl.getWidth();
        }
        
        short labelHeight = lbl.getHeight();
        // Panel height is the message height plus 6, and the labels sit at labelHeight + 1.
        MenuPanel form1 = new MenuPanel(labelWidth, labelHeight + 14 - 8);
        lbl.setOffset(9, 2);
        form1.addChild(lbl);
        
        lbl = new WrappedText();
        lbl.configure(bitmapFont, labels[0], ShopGlobals.plainColors, 32, (short) 0, (short) 14, false);
        lbl.setOffset((short) (9 + (labelWidth / 2) - lbl.getWidth() - 24)
                , (short) (labelHeight + 1));
        form1.addChild(lbl);
        leftLabel = lbl;
        
        lbl = new WrappedText();
        lbl.configure(bitmapFont, labels[1], ShopGlobals.plainColors, 32, (short) 0, (short) 14, false);
        lbl.setOffset((short) (form1.getWidth() - leftLabel.offsetX - lbl.getWidth()), (short) (labelHeight + 1));
        form1.addChild(lbl);
        rightLabel = lbl;
        
        // Centres the two labels with an 8-pixel gap: a message 100 wide with labels 20 and 30
        // wide gives (100 - 58) / 2 = 21. This replaces the first left offset, so the right label
        // is placed again because its offset mirrors leftLabel.offsetX.
        short offset2 = (short) ((labelWidth - (short) (leftLabel.getWidth() + rightLabel.getWidth()
                + 8)) / 2);
        
        leftLabel.setOffset(offset2, (short) (labelHeight + 1));
                
        rightLabel.setOffset((short) (form1.getWidth() - leftLabel.offsetX - lbl.getWidth()), 
                (short) (labelHeight + 1));
        
        panel = form1;
        
        cursor = new CursorBar(40, 0);
        this.leftSelected = preferLeft;
        panel.addChild(cursor);
        needsRedraw = true;
    }
    
    public final byte handleKeys() 
    {
        boolean redraw = false;
        boolean finish = false;
        // Stays -1 until a choice is made; key 16 gives 1 for left and 0 for right, and key 64
        // gives -2.
        int result = -1;
        
        if (needsRedraw)
        {
            redraw = true;
            needsRedraw = false;
        }
        
        if (ShopGlobals.inputState.isPressed(10))
        {
            redraw = true;
            leftSelected = !leftSelected;
        }
        else if (ShopGlobals.inputState.isPressed(16))
        {
            result = (leftSelected)?1:0;
            finish = true;
        }
        else if (ShopGlobals.inputState.isPressed(64))
        {
            result = -2;
            finish = true;
        }
        
        Node node = (leftSelected)?leftLabel:rightLabel;
        
        if (redraw)
            this.cursor.setOffset((short) (node.offsetX - (40 - node.getWidth()) / 2),
                (short) (node.offsetY + 3));
        
        if (finish)
        {
            // From here on getPanel returns null, and handleKeys is not meant to be called again.
            panel.unlink();
            panel = null;
            cursor = null;
            rightLabel = null;
            leftLabel = null;
        }
        
        return (byte) result;
    }
    
    public final Node getPanel()
    {
        return panel;
    }
}
