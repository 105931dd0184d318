/*
 * Combines two jobs: on-screen message panels and save data in the MIDP record store. An instance
 * builds a MenuPanel in one of three modes, centers it and adds it to ShopGlobals.buttonScene;
 * update is then called each frame until it returns true. The static methods keep each save slot's
 * full data in a store of its own, plus a shared summary record holding three 9-byte slot
 * summaries and a checksum byte at index 27. saveRecord writes both, loadRecord reads one slot and
 * readStats reads the summaries, while hasSavedData and fixChecksum check and rewrite the
 * checksum.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.calridor.shop.ShopGlobals;

public class InfoPanel {
    private MenuPanel panel;
    private WrappedText text;
    private int currentX;
    private int currentY;
    private int targetX;
    private int targetY;
    private boolean active;

    /**
     * 0 while the panel is still growing, 1 once it is at full size and waiting for input.
     */
    private byte state;

    /**
     * Mode 0 shows data at once in a panel sized to the text, mode 2 grows the panel first, and
     * mode 1 shows data as two space-separated values beside two labels.
     */
    public InfoPanel(String data, int mode) {
        this(data, mode, true);
    }

    private InfoPanel(String data, int mode, boolean flag) {
        active = true;
        int width;
        int height;
        switch (mode) {
            case 0:
            case 2:
                ShopGlobals.normalFont.setColors(ShopGlobals.plainColors);
                text = new WrappedText();
                // Text wider than 140 is wrapped at 160; narrower text gets 20 added as margin, so
                // 100 becomes 120.
                if ((width = ShopGlobals.normalFont.measure(data, 0, data.length())) > 140) {
                    width = 160;
                } else {
                    width += 20;
                }

                text.configure(ShopGlobals.normalFont, data, ShopGlobals.plainColors, 16, (short) width, (short) 0, true);
                height = text.getHeight();
                if (mode == 0) {
                    // The panel is 10 shorter than the wrapped text; the text sits 2 down and is
                    // centered horizontally.
                    panel = new MenuPanel((short) width, (short) height - 10);
                    text.setOffset((short) ((panel.getWidth() - text.getWidth()) >> 1), 2);
                    panel.addChild(text);
                    state = 1;
                } else {
                    // Grows from nothing to the full size in update()
                    panel = new MenuPanel(0, 0);
                    currentX = currentY = 0;
                    // Targets are kept in 16.16 so update can grow the size by fractional amounts
                    // per frame.
                    targetX = (width << 16);
                    targetY = ((height - 10) << 16);
                    state = 0;
                }
                break;
            case 1:
                panel = new MenuPanel(96, 16);
                WrappedText experienceLabel;
                (experienceLabel = new WrappedText()).configure(ShopGlobals.normalFont, "Kinh nghiệm", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
                experienceLabel.setOffset(12, 1);
                panel.addChild(experienceLabel);
                WrappedText moneyLabel;
                (moneyLabel = new WrappedText()).configure(ShopGlobals.normalFont, "Tiền", ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
                moneyLabel.setOffset(12, 15);
                panel.addChild(moneyLabel);
                WrappedText experienceValue;
                (experienceValue = new WrappedText()).configure(ShopGlobals.normalFont, data.substring(0, data.indexOf(' ')), ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
                experienceValue.setOffset(76, 1);
                panel.addChild(experienceValue);
                WrappedText moneyValue;
                (moneyValue = new WrappedText()).configure(ShopGlobals.normalFont, data.substring(data.indexOf(' ') + 1), ShopGlobals.plainColors, 0, (short) 0, (short) 0, false);
                moneyValue.setOffset(76, 15);
                panel.addChild(moneyValue);
                state = 1;
                break;
            default:
                break;
        }

        // Centers the panel on screen: a 120-wide panel on a 176-wide screen sits at x = 28.
        panel.setOffset((short) ((ShopGlobals.screenWidth - panel.getWidth()) >> 1), (short) ((ShopGlobals.screenHeight - panel.getHeight()) >> 1));
        ShopGlobals.buttonScene.addChild(panel);
    }

    public final boolean update() {
        MenuPanel pane;
        boolean done;
        if (state == 0) {
            done = true;
            // Both sizes grow by the same amount each call, scaled by frameTime; whichever
            // reaches its target first is clamped while the other keeps growing.
            currentX += GameUtil.multiplyFixed(25165824, ShopGlobals.frameTime);
            currentY += GameUtil.multiplyFixed(25165824, ShopGlobals.frameTime);
            if (currentX >= targetX) {
                currentX = targetX;
            } else {
                done = false;
            }

            if (currentY >= targetY) {
                currentY = targetY;
            } else {
                done = false;
            }
            // The panel is replaced by a fresh one of the new size on each call, so the old one is
            // unlinked first; the text is attached only once growth ends.
            panel.unlink();

            panel = pane = new MenuPanel(GameUtil.fixedToShort(currentX), GameUtil.fixedToShort(currentY));
            pane.setOffset((short) ((ShopGlobals.screenWidth - pane.getWidth()) >> 1), (short) ((ShopGlobals.screenHeight - pane.getHeight()) >> 1));
            ShopGlobals.buttonScene.addChild(pane);
            if (done) {
                text.setOffset((short) ((panel.getWidth() - text.getWidth()) >> 1), 2);
                panel.addChild(text);
                state = 1;
            }
        } else {
            if (state == 1) {
                // Returns true after removing the panel when input code 80 is pressed while
                // active; every other call, including the growing frames, returns false.
                if (ShopGlobals.inputState.isPressed(80) && active) {
                    panel.unlink();
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public InfoPanel() {
    }

    /**
     * Returns 0 on success, 1 when the record store is full, 2 on any other record store error and
     * 3 on an I/O error while serializing.
     */
    public static int saveRecord(GameData data, int slotNumber) {
        RecordStore store = openStore("SunnetSRW1SS" + slotNumber);
        byte[] record;
        try {
            if (store == null) {
                store = RecordStore.openRecordStore("SunnetSRW1SS" + slotNumber, true, 1, true);
            }

            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
                data.save(new DataOutputStream(buffer));
                buffer.close();
                // A new store has no records yet; after that the data always replaces record 1,
                // the ID the first added record gets.
                if (store.getNumRecords() == 0) {
                    store.addRecord(buffer.toByteArray(), 0, buffer.size());
                } else {
                    store.setRecord(1, buffer.toByteArray(), 0, buffer.size());
                }
            } finally {
                store.closeRecordStore();
            }

            // Each slot keeps a 9-byte summary in the shared record, followed by a checksum byte
            RecordStore summaryStore;
            record = (summaryStore = openOrCreateStore()).getRecord(1);
            // Slot n's summary starts at n*9: slot 2 uses bytes 18 to 26, leaving byte 27 for the
            // checksum.
            int offset = slotNumber * 9;
            boolean valid = isChecksumValid(record);
            if (record.length < 28) {
                System.arraycopy(record, 0, new byte[28], 0, record.length);
            }

            // Big-endian stage byte, then money and turns as ints, the layout readStats reads with
            // readByte and readInt.
            record[offset++] = data.stage;
            record[offset++] = (byte) (data.money >> 24);
            record[offset++] = (byte) (data.money >> 16);
            record[offset++] = (byte) (data.money >> 8);
            record[offset++] = (byte) data.money;
            record[offset++] = (byte) (data.totalTurns >> 24);
            record[offset++] = (byte) (data.totalTurns >> 16);
            record[offset++] = (byte) (data.totalTurns >> 8);
            record[offset] = (byte) data.totalTurns;
            // A summary that was valid gets a fresh checksum. An invalid one gets the complement,
            // which never equals the sum, so it stays invalid until fixChecksum.
            if (valid) {
                record[27] = computeChecksum(record);
            } else {
                record[27] = (byte) ~computeChecksum(record);
            }

            summaryStore.setRecord(1, record, 0, record.length);
            summaryStore.closeRecordStore();
            return 0;
        } catch (IOException e) {
            return 3;
        } catch (RecordStoreFullException e) {
            return 1;
        } catch (RecordStoreException e) {
            return 2;
        }
    }

    public static int loadRecord(GameData data, int slotNumber) {
        RecordStore store;
        try {
            // Opened without create, so a missing slot returns 1 instead of making an empty store.
            store = RecordStore.openRecordStore("SunnetSRW1SS" + slotNumber, false, 0, false);
        } catch (RecordStoreNotFoundException e) {
            return 1;
        } catch (RecordStoreException e) {
            return 2;
        }

        byte[] record;
        try {
            // The store is closed even if reading fails; data.load then parses the bytes that
            // saveRecord wrote with data.save.
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            data.load(new DataInputStream(stream));
            stream.close();
        } catch (IOException e) {
            return 3;
        } catch (RecordStoreException e) {
            return 2;
        }

        return 0;
    }

    /**
     * Returns stage, money and turns for slots 0 to 2 at indexes 0-2, 3-5 and 6-8, read in the
     * order saveRecord writes them.
     */
    public static int[] readStats() {
        int[] stats = new int[9];
        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("SunnetSRW1SR", false)).getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream stream = new DataInputStream(byteStream);

            int index = 0;
            for (int remaining = 3; remaining != 0; --remaining) {
                // readByte is signed, so the -1 stage bytes that a new summary record starts with
                // come back as -1.
                stats[index++] = stream.readByte();
                stats[index++] = stream.readInt();
                stats[index++] = stream.readInt();
            }
        } catch (RecordStoreException e) {
            // Without a summary store every stage reads -1 and the rest 0; an I/O error keeps
            // whatever was read before it.
            stats[6] = -1;
            stats[3] = -1;
            stats[0] = -1;
        } catch (IOException e) {}
        return stats;
    }

    public static boolean hasSavedData() {
        boolean valid = false;

        try {
            RecordStore store;
            // This creates the summary store if it is missing, and a fresh record is not valid:
            // its sum is -86 plus three -1 bytes, -89, while byte 27 is 0.
            byte[] record = (store = openOrCreateStore()).getRecord(1);
            store.closeRecordStore();
            valid = isChecksumValid(record);
        } catch (RecordStoreException e) {
        }
        return valid;
    }

    public static void fixChecksum() {
        try {
            byte[] record;
            RecordStore store;
            // A record shorter than 28 bytes is copied into a zero-filled 28-byte array before the
            // checksum byte is written.
            if ((record = (store = openStore("SunnetSRW1SR")).getRecord(1)).length < 28) {
                byte[] expanded;
                System.arraycopy(record, 0, expanded = new byte[28], 0, record.length);
                record = expanded;
            }

            record[27] = computeChecksum(record);
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private static boolean isChecksumValid(byte[] data) {
        if (data.length < 28) {
            return false;
        }
        byte sum = -86;

        // Byte addition wraps, so the sum of bytes 0 to 26, starting from -86, always fits in the
        // single checksum byte.
        for (int i = 0; i != 27; ++i) {
            sum = (byte) (sum + data[i]);
        }

        return sum == data[27];
    }

    private static byte computeChecksum(byte[] data) {
        byte sum = -86;

        for (int i = 0; i != 27; ++i) {
            sum = (byte) (sum + data[i]);
        }

        return sum;
    }

    private static RecordStore openOrCreateStore() throws RecordStoreException {
        RecordStore store;
        if ((store = openStore("SunnetSRW1SR")) == null) {
            store = RecordStore.openRecordStore("SunnetSRW1SR", true, 0, true);
            byte[] block = new byte[28];
            block[18] = (byte) '\uffff';
            block[9] = (byte) '\uffff';
            block[0] = (byte) '\uffff';
            store.addRecord(block, 0, 28);
        }
        return store;
    }

    private static RecordStore openStore(String storeName) {
        try {
            // Any failure, including a store that doesn't exist, gives null.
            return RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreException e) {
            return null;
        }
    }

}
