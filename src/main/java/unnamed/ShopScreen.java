/*
 * Runs the shop menu: builds its panel from /pattern/shop.ssf, moves a cursor over seven items,
 * and buys the chosen one through SmsSender. state 0 reads input, 1 waits for the SmsSender
 * result, and 2 shows an InfoPanel until it finishes; onSelect, the SelectListener callback,
 * applies the item's reward and moves to state 2. update returns true only on the frame the panel
 * is closed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.calridor.shop.ShopGlobals;

final class ShopScreen implements SelectListener {
    private GameData game;
    private Node panel;
    private Node cursor;
    private WrappedText priceLabel;
    private InfoPanel pendingScreen;
    private int selectedIndex;
    /**
     * Forces the cursor and price to be drawn on the first update.
     */
    private boolean firstFrame;
    private byte state;
    /**
     * Indexed by selectedIndex 0 to 6; each value is shown in the price label and passed with the
     * index to SmsSender.startSend.
     */
    private int[] itemCounts = {5000, 10000, 10000, 10000, 15000, 15000, 15000};

    ShopScreen(GameData game) {
        super();
        this.game = game;
        SceneLoader sceneLoader = new SceneLoader();
        try {
            ResourceReader resourceReader = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader,
                    ShopGlobals.resources, "/pattern");
            // The global fonts go into the cache first so font records with their names reuse them
            // instead of reading again.
            resourceReader.cacheResult(ShopGlobals.normalFont);
            resourceReader.cacheResult(ShopGlobals.titleFont);
            InputStream stream = ShopGlobals.resources.open("/pattern/shop.ssf", ((byte) -1));
            sceneLoader.load(stream, resourceReader, new EntityReader());
            stream.close();
        }
        catch(IOException e) {
        }

        // Before stage 7 the atena0 and atena1 texts are relaid out with other colours; the same
        // condition blocks buying item 3 in update.
        if(this.game.stage < 7) {
            byte[] disabledColors = BitmapFont.packInts(new int[] {-4671304, -4671304}, ((byte) 0));
            ((WrappedText) sceneLoader.get("atena0")).relayout(disabledColors);
            ((WrappedText) sceneLoader.get("atena1")).relayout(disabledColors);
        }

        this.priceLabel = ((WrappedText) sceneLoader.get("price"));
        this.panel = new MenuPanel(204, 144);
        this.panel.addChild(sceneLoader.get("root"));
        // The MenuPanel frame is 222 by 160, so these offsets centre it, e.g. a 240-wide screen
        // gives x 9.
        this.panel.setOffset(ShopGlobals.screenWidth - 222 >> 1, ShopGlobals.screenHeight - 160 >> 1);
        ShopGlobals.overlayScene.addChild(this.panel);
        this.cursor = new CursorBar(208, 0);
        Node itemList = sceneLoader.get("content");
        ViewportFollower follower = new ViewportFollower();
        // The content node is detached from the loaded tree and reparented, along with the cursor,
        // under the ViewportFollower's child.
        itemList.unlink();
        follower.configure(((short) 222), ((short) 102), ((short) 0), ((short) 0), ((short) 222),
                ((short) 102), ((short) 0), ((short) 25), ((short) 222), ((short) 51), 4194304, ((byte) 3),
                this.cursor, true);
        follower.getChild().addChild(itemList);
        follower.getChild().addChild(this.cursor);
        follower.setOffset(0, 40);
        this.panel.addChild(follower);
        ColorBars topBar;
        (topBar = new ColorBars(ColorBars.activeColors, 218, true)).setOffset(2, 17);
        this.panel.addChild(topBar);
        ColorBars bottomBar;
        (bottomBar = new ColorBars(ColorBars.activeColors, 218, true)).setOffset(2, 140);
        this.panel.addChild(bottomBar);
        CursorBar ruler;
        (ruler = new CursorBar(56, 1)).setOffset(81, 4);
        this.panel.addChild(ruler);
        this.firstFrame = true;
    }

    public boolean update() {
        boolean handled = false;
        if(this.state == 0) {
            boolean cursorMoved = false;
            if(this.firstFrame) {
                cursorMoved = true;
                this.firstFrame = false;
            }

            // Only one input is handled per frame; bit 1 lowers the index with wraparound from 0
            // to 6 and bit 4 raises it from 6 to 0.
            if(ShopGlobals.inputState.test(1)) {
                this.selectedIndex--;
                if(this.selectedIndex == -1) {
                    this.selectedIndex = 6;
                }

                cursorMoved = true;
            }
            else if(ShopGlobals.inputState.test(4)) {
                this.selectedIndex++;
                if(this.selectedIndex == 7) {
                    this.selectedIndex = 0;
                }

                cursorMoved = true;
            }
            else if(ShopGlobals.inputState.test(64)) {
                // Closing detaches the panel from overlayScene and is the only case that returns
                // true.
                this.panel.unlink();
                handled = true;
            }
            else if(ShopGlobals.inputState.test(16)) {
                boolean canPurchase = true;
                if(this.game.stage < 7 && this.selectedIndex == 3) {
                    canPurchase = false;
                }

                if(canPurchase) {
                    // Set before startSend, so a callback arriving during the call still leaves
                    // state 2.
                    this.state = 1;
                    this.pendingScreen = null;
                    SmsSender smsSender = new SmsSender(this);
                    smsSender.startSend(this.selectedIndex, this.itemCounts[this.selectedIndex]);
                }
            }

            if(cursorMoved) {
                // Rows are 13 pixels apart, e.g. index 3 puts the cursor at y 41.
                this.cursor.setOffset(7, this.selectedIndex * 13 + 2);
                this.priceLabel.setText(String.valueOf(this.itemCounts[this.selectedIndex]));
            }
        }
        else if(this.state == 2) {
            // The InfoPanel runs until its update returns true, then browsing resumes.
            if(this.pendingScreen.update()) {
                this.pendingScreen = null;
                this.state = 0;
            }
        }

        return handled;
    }

    /**
     * Items 0 to 6 match the shop rows: 0 increments game.flags[13], 1 to 3 add 10 capacityBonus
     * to units 1, 0 and 4, and 4 to 6 store weapons made with ids 42, 40 and 39; -1 matches no
     * case, so nothing is granted.
     */
    public void onSelect(int item) {
        switch(item) {
            case 0: {
                ++this.game.flags[13];
                break;
            }
            case 1: {
                ((Unit) this.game.units.get(1)).capacityBonus += 10;
                break;
            }
            case 2: {
                ((Unit) this.game.units.get(0)).capacityBonus += 10;
                break;
            }
            case 3: {
                ((Unit) this.game.units.get(4)).capacityBonus += 10;
                break;
            }
            case 4: {
                this.game.storedWeapons.addLast(Weapon.create(42, 0, 0));
                break;
            }
            case 5: {
                this.game.storedWeapons.addLast(Weapon.create(40, 0, 0));
                break;
            }
            case 6: {
                this.game.storedWeapons.addLast(Weapon.create(39, 0, 0));
                break;
            }
        }

        // The two InfoPanel texts differ only in the width passed to textSlice.
        if(item == -1) {
            this.pendingScreen = new InfoPanel(ShopGlobals.textSlice("",
                    "", 29), 2);
        }
        else {
            this.pendingScreen = new InfoPanel(ShopGlobals.textSlice("",
                    "", 23), 2);
        }

        this.state = 2;
    }
}
