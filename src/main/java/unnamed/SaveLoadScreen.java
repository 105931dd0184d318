/*
 * Runs a three-slot save or load dialog driven by repeated update calls. The first update starts a
 * thread that runs run, which builds the scene and fills the slots from stored stats. A later
 * update sees the volatile built flag, adds the scene to the overlay and starts handling input.
 * Confirming saves saveData into the highlighted slot or loads a used slot into a new GameData,
 * then shows a message for the result. update returns true once the dialog closes, and getSaveData
 * then gives the loaded state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.calridor.shop.ShopGlobals;

public final class SaveLoadScreen implements Runnable {

    /**
     * Slot names are indexed by stage minus 2, so stages 2 to 12 have a name.
     */
    private final String[] slotTitles = {
        "Mất tích", "Nhiệm vụ đầu tiên", "Thổ phỉ?", "Manh mối?", "Cạm bẫy",
        "Lina", "Tín hiệu", "Phi thuyển", "Phi thuyền đâu Lina?", "Thổ phỉ (2)", "Agafuse"
    };
    /** GameData state to save, or the state loaded from a slot. */
    private GameData saveData;
    /**
     * The builder thread writes this after the whole scene is ready and update reads it, hence
     * volatile.
     */
    private volatile boolean built;
    /** State: 0 = running, 1 = start building the screen, 2 = waiting for the builder thread. */
    private byte state;
    private Node root;
    private Node cursor;
    private Node[] panels;
    private WrappedText[] stageLabels;
    private WrappedText[] nameLabels;
    private WrappedText[] moneyLabels;
    private WrappedText[] turnLabels;
    private InfoPanel message;
    /** true = slot has save data */
    private boolean[] slotUsed;
    /** highlighted slot (0-2). */
    private int selected;
    /** true = save mode, false = load mode. */
    private boolean saveMode;
    private boolean gameLoaded;

    public SaveLoadScreen(GameData save, boolean saving) {
        saveData = save;
        saveMode = saving;
        state = 1;
    }

    public final void run() {
        root = new EmptyWidget();
        // created only for its side effects; the instance is not used
        new MenuPanel(0, 0);

        DelegatingCell left = new DelegatingCell(MenuPanel.icons[0]);
        left.setOffset(38, 6);
        root.addChild(left);

        DelegatingCell right = new DelegatingCell(MenuPanel.icons[1]);
        right.setOffset(175, 6);
        root.addChild(right);

        ColorBars title = new ColorBars(ColorBars.activeColors, 128, true);
        title.setOffset(47, 6);
        root.addChild(title);

        MenuPanel titleBar = new MenuPanel(76, 6);
        titleBar.setOffset(64, 0);
        root.addChild(titleBar);

        for (int i = 0; i != 3; ++i) {
            MenuPanel slot = new MenuPanel(204, 32);
            slot.setOffset(0, (short)(14 + i * 48));
            root.addChild(slot);
        }

        SceneLoader loader = new SceneLoader();
        try {
            InputStream is = ShopGlobals.resources.open("/pattern/save_dialog.ssf", (byte)-1);
            ResourceReader resLoader = new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern");
            resLoader.cacheResult(ShopGlobals.normalFont);
            resLoader.cacheResult(ShopGlobals.titleFont);
            loader.load(is, resLoader, new EntityReader());
            is.close();
        } catch (IOException e) {
        }

        root.addChild(loader.get("root"));
        cursor = loader.get("cursor");

        if (!saveMode) {
            ((WrappedText)loader.get("title")).setText("Nạp game");
        }

        // readStats gives three ints per slot, shown as stage, money and turns. A stage of -1
        // marks an empty slot.
        int[] stats = InfoPanel.readStats();
        stageLabels = new WrappedText[3];
        nameLabels = new WrappedText[3];
        moneyLabels = new WrappedText[3];
        turnLabels = new WrappedText[3];
        panels = new Node[3];
        slotUsed = new boolean[3];

        for (int i = 0; i != 3; ++i) {
            panels[i] = loader.get("panel" + i);
            stageLabels[i] = (WrappedText)loader.get("stage" + i);
            nameLabels[i] = (WrappedText)loader.get("name" + i);
            moneyLabels[i] = (WrappedText)loader.get("money" + i);
            turnLabels[i] = (WrappedText)loader.get("turn" + i);
            slotUsed[i] = stats[i * 3] != -1;
            if (slotUsed[i]) {
                int stage = stats[i * 3];
                // Example: stage 3 shows the number 2 and the name slotTitles[1].
                stageLabels[i].setText(new StringBuffer().append("Bài ").append(stage - 1).toString());
                nameLabels[i].setText(slotTitles[stage - 2]);
                moneyLabels[i].setText(String.valueOf(stats[i * 3 + 1]));
                turnLabels[i].setText(String.valueOf(stats[i * 3 + 2]));
            } else {
                // An empty slot keeps its panel disabled until a save fills it.
                panels[i].enabled = false;
            }
        }

        CursorBar selCursor = new CursorBar(72, 1);
        selCursor.setOffset(75, 2);
        root.addChild(selCursor);
        // Centres a 222 by 158 area; on a 240 by 320 screen the offset is 9, 81.
        root.setOffset((short)(ShopGlobals.screenWidth - 222 >> 1), (short)(ShopGlobals.screenHeight - 158 >> 1));
        // Set last so that update never adds a half-built scene.
        built = true;
    }

    public final boolean update() {
        if (state == 0) {
            boolean done = false;
            // While a message is shown, input is ignored. Only a completed load sets gameLoaded, so
            // only a load closes the dialog once its message ends. A save leaves the dialog open.
            if (message != null) {
                if (message.update()) {
                    message = null;
                    if (gameLoaded) {
                        done = true;
                    }
                }
            } else {
                // Mask 1 moves the highlight up and mask 4 moves it down, each wrapping across the
                // three slots. Mask 16 confirms, and mask 64 closes the dialog.
                if (ShopGlobals.inputState.isPressed(1)) {
                    if (--selected == -1) {
                        selected = 2;
                    }
                } else if (ShopGlobals.inputState.isPressed(4)) {
                    if (++selected == 3) {
                        selected = 0;
                    }
                } else if (ShopGlobals.inputState.isPressed(16)) {
                    String msg = null;
                    if (saveMode) {
                        // Result 0 means the record was written, so the slot's panel and labels
                        // are refreshed from saveData. Results 1 and 2 only show a message, and
                        // any other result shows nothing.
                        int result = InfoPanel.saveRecord(saveData, selected);

                        if (result == 0) {
                            panels[selected].enabled = true;
                            stageLabels[selected].setText(new StringBuffer().append("Bài ").append(saveData.stage - 1).toString());
                            nameLabels[selected].setText(slotTitles[saveData.stage - 2]);
                            moneyLabels[selected].setText(String.valueOf(saveData.money));
                            turnLabels[selected].setText(String.valueOf(saveData.totalTurns));
                            msg = "Đã lưu";
                        } else if (result == 1) {
                            msg  = "RMS đã đầy";
                        } else if (result == 2) {
                            msg  = "Có lỗi khi ghi vào RMS";
                        }
                    } else if (slotUsed[selected]) {
                        // A fresh GameData is filled, so the state passed in is replaced only when
                        // a load happens.
                        saveData = new GameData();
                        InfoPanel.loadRecord(saveData, selected);
                        gameLoaded = true;
                        msg = "Đã nạp xong";
                    }

                    if (msg != null) {
                        message = new InfoPanel(msg, 2);
                    }
                } else if (ShopGlobals.inputState.isPressed(64)) {
                    done = true;
                }

                // The cursor follows the slot panels, which are 48 pixels apart; slot 2 puts it at
                // y 113.
                cursor.setOffset(3, (short)(17 + 48 * selected));
            }

            if (done) {
                // The scene leaves the overlay before true is returned.
                root.unlink();
            }

            return done;
        } else if (state == 1) {
            // Clearing the flag before the thread starts makes state 2 wait for this build.
            built = false;
            state = 2;
            (new Thread(this)).start();
        } else if (state == 2) {
            if (built) {
                // The scene joins the overlay here on the calling thread, not on the builder
                // thread.
                ShopGlobals.overlayScene.addChild(root);
                state = 0;
            }
        }

        return false;
    }

    /**
     * Returns null in save mode, whatever was saved.
     */
    public final GameData getSaveData() {
        // In load mode, closing without loading returns the GameData passed to the constructor.
        return saveMode ? null : saveData;
    }
}
