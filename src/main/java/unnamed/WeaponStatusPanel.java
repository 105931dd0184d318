/*
 * Builds and drives a paged weapon list with a detail area for the row under the cursor. The
 * constructor loads a scene layout and collects the entries, optionally sorting them by power. It
 * then builds one container per five entries, holding icon, name, power, range and hit-percent
 * texts. handleInput is called repeatedly and acts on at most one input bit per call. It moves the
 * absolute cursor and the page index together, shows only the current page, and rewrites the ten
 * detail texts whenever the cursor or page changed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class WeaponStatusPanel {
   /**
    * Scene element names read in this order into fieldTexts. handleInput writes each detail by
    * fixed index, e.g. index 7 is the element named weapon_sky, so reordering the names moves the
    * values.
    */
   private static final String[] FIELD_KEYS = new String[]{"weapon_ammo", "weapon_willreq", "weapon_will", "weapon_enreq", "weapon_en", "weapon_effect", "weapon_crit", "weapon_sky", "weapon_grd", "weapon_water"};
   private Node rootWidget;
   private Node cursorBar;
   /**
    * One container per five entries; handleInput enables only the current one.
    */
   private Node[] pages;
   private WrappedText[] fieldTexts;
   private Weapon[] entries;
   private PageIndicator pager;
   private Unit unit;
   /**
    * Parallel to entries, or null; after sorting it shares the order of entries.
    */
   private boolean[] selectable;
   private int pageIndex;
   private int pageCount;
   /**
    * Absolute index into entries, not a row on the page; the page row is cursor - pageIndex*5.
    */
   private int cursor;
   private int itemCount;
   /**
    * True until the first handleInput call, which then refreshes the page, pager, cursor bar and
    * details without any input.
    */
   private boolean needsRefresh;

   /**
    * entries may be null; it is then built from the unit's active form record followed by the
    * unit's extra weapons. selectable runs parallel to entries; null means every row can be chosen.
    */
   public WeaponStatusPanel(Weapon[] entries, Unit unit, boolean[] selectable, int percentBonus, boolean sortByPower) {
      this.unit = unit;
      this.selectable = selectable;
      SceneLoader loader = new SceneLoader();

      try {
         ResourceReader reader;
         (reader = new ResourceReader(org.calridor.shop.ShopGlobals.renderer, org.calridor.shop.ShopGlobals.soundLoader, org.calridor.shop.ShopGlobals.resources, "/pattern")).cacheResult(org.calridor.shop.ShopGlobals.normalFont);
         reader.cacheResult(org.calridor.shop.ShopGlobals.titleFont);
         InputStream stream = org.calridor.shop.ShopGlobals.resources.open("/pattern/weapon_status.ssf", (byte)-1);
         loader.load(stream, reader, new EntityReader());
         stream.close();
      } catch (IOException e) {
         ;
      }

      // The root and the ten detail texts are looked up by name in the loaded scene.
      this.rootWidget = loader.get("root");
      ColorBars bars;
      (bars = new ColorBars(ColorBars.activeColors, 220, true)).setOffset(2, 110);
      this.rootWidget.addChild(bars);
      (bars = new ColorBars(ColorBars.activeColors, 220, true)).setOffset(2, 127);
      this.rootWidget.addChild(bars);
      (bars = new ColorBars(ColorBars.inactiveColors, 16, false)).setOffset(68, 112);
      this.rootWidget.addChild(bars);
      (bars = new ColorBars(ColorBars.inactiveColors, 29, false)).setOffset(108, 129);
      this.rootWidget.addChild(bars);
      this.fieldTexts = new WrappedText[10];

      for(int i = 0; i != 10; ++i) {
         this.fieldTexts[i] = (WrappedText)loader.get(FIELD_KEYS[i]);
      }

      Tile[] icons = null;
      short rowY = 0;

      try {
         // Icons are cut as 8 by 8 tiles, and each row later picks one by its weapon's attackType.
         icons = org.calridor.shop.ShopGlobals.renderer.createImageSet(org.calridor.shop.ShopGlobals.renderer.openPath("/img/other/weap_icon.png", null), 8, 8, null);
      } catch (IOException e) {
         ;
      }

      if(entries == null) {
         MechData record;
         // This path reads unit.forms and unit.extraWeapons, so unit may be null only when entries
         // is supplied. The active form's weapons come first, then the extras, with index carried
         // across both loops.
         entries = new Weapon[(record = unit.forms[unit.activeIndex]).entries.size() + unit.extraWeapons.size()];
         ListCursor current = record.entries.iterator();
         ListCursor end = record.entries.endIterator();

         int index;
         for(index = 0; !current.sharesNode(end); current.moveNext()) {
            entries[index++] = (Weapon)current.value();
         }

         current = unit.extraWeapons.iterator();

         for(end = unit.extraWeapons.endIterator(); !current.sharesNode(end); current.moveNext()) {
            entries[index++] = (Weapon)current.value();
         }
      }

      // Selection sort ascending by totalPower; null entries keep their rows. selectable is
      // swapped in step so its flags stay aligned with their entries.
      if(sortByPower) {
         // Sorts the caller's arrays in place. E.g. with powers [5, null, 3], at i 0 the minimum 3
         // is found at 2 and swapped, giving [3, null, 5]; i 1 is null and skipped.
         for(int i = 0; i < entries.length - 1; ++i) {
            if(entries[i] != null) {
               int minIndex = i;
               int minPower = entries[i].totalPower();

               for(int k = i + 1; k < entries.length; ++k) {
                  if(entries[k] != null && entries[k].totalPower() < minPower) {
                     minPower = entries[k].totalPower();
                     minIndex = k;
                  }
               }

               if(minIndex != i) {
                  Weapon swap = entries[i];
                  entries[i] = entries[minIndex];
                  entries[minIndex] = swap;
                  if(selectable != null) {
                     boolean flag = selectable[i];
                     selectable[i] = selectable[minIndex];
                     selectable[minIndex] = flag;
                  }
               }
            }
         }
      }

      this.entries = entries;
      this.itemCount = entries.length;
      // Ceiling division: 12 entries give 2 full pages plus 1, so 3; 10 give 2; 0 give 0.
      this.pageCount = entries.length / 5;
      if(this.itemCount % 5 != 0) {
         ++this.pageCount;
      }

      this.pages = new Node[this.pageCount];
      Node page = null;
      int pageSlot = 0;
      // Starting at 1 makes the first entry open a page; after that every fifth entry (0, 5, 10)
      // opens the next one.
      int rowsLeft = 1;
      byte[] disabledColors = BitmapFont.packInts(new int[]{-4671304, -4671304}, (byte)0);

      for(int i = 0; i != this.itemCount; ++i) {
         // five rows per page
         if(--rowsLeft == 0) {
            page = this.pages[pageSlot++] = new EmptyWidget();
            this.rootWidget.addChild(page);
            // Rows start at y 36 and step by 14, so a page's rows sit at 36, 50, 64, 78 and 92.
            rowY = 36;
            rowsLeft = 5;
         }

         Weapon stats = entries[i];
         // Rows use plain colors unless selectable marks them false, in which case they use the
         // packed disabledColors.
         byte[] colors = this.selectable == null?org.calridor.shop.ShopGlobals.plainColors:(this.selectable[i]?org.calridor.shop.ShopGlobals.plainColors:disabledColors);
         // A null entry shows only a fixed label at x 6 and no stats.
         if(stats == null) {
            WrappedText text;
            (text = new WrappedText()).configure(org.calridor.shop.ShopGlobals.normalFont, "Thêm", colors, 0, (short)0, (short)0, false);
            text.setOffset(6, rowY);
            page.addChild(text);
         } else {
            WeaponData header = Database.getWeapon(stats.kind);
            short iconY = (short)(rowY + 5);
            DelegatingCell icon;
            (icon = new DelegatingCell(icons[header.attackType])).setOffset(6, iconY);
            page.addChild(icon);
            rowY = (short)(iconY - 5);
            WrappedText nameText;
            (nameText = new WrappedText()).configure(org.calridor.shop.ShopGlobals.normalFont, header.title, colors, 0, (short)0, (short)0, false);
            nameText.setOffset(18, rowY);
            page.addChild(nameText);
            WrappedText powerText;
            (powerText = new WrappedText()).configure(org.calridor.shop.ShopGlobals.normalFont, String.valueOf(GameUtil.fixedToShort(stats.totalPower())), colors, 16, (short)22, (short)0, false);
            powerText.setOffset(125, rowY);
            page.addChild(powerText);
            WrappedText rangeText = new WrappedText();
            String range;
            // Shows one number when both values match, otherwise minRange-maxRange, e.g.
            // "2-5".
            if(header.minRange == header.maxRange) {
               range = String.valueOf(header.minRange);
            } else {
               range = new StringBuffer().append(header.minRange).append("-").append(header.maxRange).toString();
            }

            rangeText.configure(org.calridor.shop.ShopGlobals.normalFont, range, colors, 16, (short)10, (short)0, false);
            rangeText.setOffset(162, rowY);
            page.addChild(rangeText);
            WrappedText percentText = new WrappedText();
            // The sign test uses getHitBonus alone, not its sum with percentBonus; e.g. a bonus
            // that converts to 10 with percentBonus 5 shows "+15%".
            String percent = new StringBuffer().append(GameUtil.fixedToShort(stats.getHitBonus() * 100) + percentBonus).append("%").toString();
            percentText.configure(org.calridor.shop.ShopGlobals.normalFont, stats.getHitBonus() >= 0?new StringBuffer().append('+').append(percent).toString():percent, colors, 16, (short)24, (short)0, false);
            percentText.setOffset(187, rowY);
            page.addChild(percentText);
         }

         rowY = (short)(rowY + 14);
      }

      this.pager = new PageIndicator(org.calridor.shop.ShopGlobals.normalFont, org.calridor.shop.ShopGlobals.plainColors);
      // The pager sits at (188,8), and the cursor bar is added to the root after every page.
      this.pager.getRoot().setOffset(188, 8);
      this.rootWidget.addChild(this.pager.getRoot());
      this.cursorBar = new CursorBar(216, 0);
      this.rootWidget.addChild(this.cursorBar);
      this.needsRefresh = true;
   }

   public final Node getRootWidget() {
      return this.rootWidget;
   }

   public final int getCursor() {
      return this.cursor;
   }

   public final Weapon[] getEntries() {
      return this.entries;
   }

   // returns the chosen index, -2 when cancelled, -1 otherwise
   public final int handleInput(boolean ignored) {
      int result = -1;
      boolean pageChanged;
      boolean cursorChanged;
      if(this.needsRefresh) {
         pageChanged = true;
         cursorChanged = true;
         this.needsRefresh = false;
      } else {
         pageChanged = false;
         cursorChanged = false;
      }

      // Bounds of the current page; e.g. pageIndex 1 with 7 entries gives pageStart 5 and pageEnd
      // min(9, 6) = 6.
      int pageStart = this.pageIndex * 5;
      int pageEnd = Math.min(pageStart + 4, this.itemCount - 1);
      // The bits are tested in else-if order, so each call acts on at most one: 1 moves the cursor
      // back, 4 forward, 2 and 8 turn the page, 16 confirms and 64 cancels.
      if(org.calridor.shop.ShopGlobals.inputState.isHeld(1)) {
         if(this.cursor > 0) {
            --this.cursor;
            // Stepping above the page top turns back a page; e.g. cursor 5 to 4 with pageStart 5
            // moves to page 0.
            if(this.cursor < pageStart) {
               --this.pageIndex;
               pageChanged = true;
            }

            cursorChanged = true;
         }
      } else if(org.calridor.shop.ShopGlobals.inputState.isHeld(4)) {
         if(this.cursor < this.itemCount - 1) {
            ++this.cursor;
            if(this.cursor > pageEnd) {
               ++this.pageIndex;
               pageChanged = true;
            }

            cursorChanged = true;
         }
      } else if(org.calridor.shop.ShopGlobals.inputState.isHeld(2)) {
         if(this.pageIndex != 0) {
            --this.pageIndex;
            // Keeps the cursor on the same row; pageIndex above 0 means the cursor is at least 5,
            // so it stays non-negative.
            this.cursor -= 5;
            pageChanged = true;
            cursorChanged = true;
         }
      } else if(org.calridor.shop.ShopGlobals.inputState.isHeld(8)) {
         if(this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
            // Clamps onto the last entry; e.g. with 12 entries, cursor 7 on page 1 lands on 11 on
            // page 2, row 1.
            this.cursor = Math.min(this.cursor + 5, this.itemCount - 1);
            pageChanged = true;
            cursorChanged = true;
         }
      } else if(org.calridor.shop.ShopGlobals.inputState.isHeld(16)) {
         // Confirming on an empty list, or on a row marked false in selectable, leaves result at
         // -1.
         if(this.itemCount != 0) {
            boolean canSelect;
            if(this.selectable == null) {
               canSelect = true;
            } else {
               canSelect = this.selectable[this.cursor];
            }

            if(canSelect) {
               result = this.cursor;
            }
         }
      } else if(org.calridor.shop.ShopGlobals.inputState.isHeld(64)) {
         // Cancel returns -2 even when the list is empty.
         result = -2;
      }

      if(pageChanged) {
         // With no entries, pages is empty, so only the pager is updated, with zeros.
         if(this.itemCount != 0) {
            // All pages are disabled first so that exactly the current one stays visible.
            for(int i = 0; i != this.pageCount; ++i) {
               this.pages[i].enabled = false;
            }

            this.pages[this.pageIndex].enabled = true;
            this.pager.updatePage((short)20, this.pageIndex + 1, this.pageCount);
         } else {
            this.pager.updatePage((short)20, 0, 0);
         }
      }

      if(cursorChanged) {
         pageStart = this.pageIndex * 5;
         // The bar's y is 38 plus 14 per row, 2 below the row text; e.g. row 2 gives 66.
         this.cursorBar.setOffset(5, (short)(38 + 14 * (this.cursor - pageStart)));
         // An empty list and a null entry both show the same placeholder texts.
         if(this.itemCount == 0) {
            this.fieldTexts[0].setText("--/--");
            this.fieldTexts[1].setText("---");
            this.fieldTexts[2].setText("(---)");
            this.fieldTexts[3].setText("---");
            this.fieldTexts[4].setText("(---)");
            this.fieldTexts[5].setText("----");
            this.fieldTexts[6].setText("");
            this.fieldTexts[7].setText("-");
            this.fieldTexts[8].setText("-");
            this.fieldTexts[9].setText("-");
         } else {
            Weapon stats;
            if((stats = this.entries[this.cursor]) == null) {
               this.fieldTexts[0].setText("--/--");
               this.fieldTexts[1].setText("---");
               this.fieldTexts[2].setText("(---)");
               this.fieldTexts[3].setText("---");
               this.fieldTexts[4].setText("(---)");
               this.fieldTexts[5].setText("----");
               this.fieldTexts[6].setText("");
               this.fieldTexts[7].setText("-");
               this.fieldTexts[8].setText("-");
               this.fieldTexts[9].setText("-");
            } else {
               // pilot is null when the panel has no unit, and the morale value then shows
               // "(---)".
               Pilot pilot = this.unit == null?null:this.unit.pilot;
               WeaponData header;
               String ammoText;
               // A non-zero header.maxAmmo shows ammo/maxAmmo, switching to warningColors when
               // ammo is 0.
               if((header = Database.getWeapon(stats.kind)).maxAmmo != 0) {
                  ammoText = new StringBuffer().append(stats.ammo).append("/").append(header.maxAmmo).toString();
                  this.fieldTexts[0].relayout(stats.ammo == 0?org.calridor.shop.ShopGlobals.warningColors:org.calridor.shop.ShopGlobals.plainColors);
               } else {
                  ammoText = "--/--";
                  this.fieldTexts[0].relayout(org.calridor.shop.ShopGlobals.plainColors);
               }

               this.fieldTexts[0].setText(ammoText);
               this.fieldTexts[1].setText(String.valueOf(header.minMorale));
               if(pilot == null) {
                  this.fieldTexts[2].setText("(---)");
               } else {
                  boolean insufficient = false;
                  // Morale is only flagged below header.minMorale when the unit has a status.
                  if(this.unit.status != null && pilot.friendship < header.minMorale) {
                     insufficient = true;
                  }

                  this.fieldTexts[2].setText(new StringBuffer().append("(").append(pilot.friendship).append(")").toString());
                  this.fieldTexts[2].relayout(insufficient?org.calridor.shop.ShopGlobals.warningColors:org.calridor.shop.ShopGlobals.plainColors);
               }

               this.fieldTexts[3].setText(String.valueOf(header.energyCost));
               if(this.unit == null) {
                  this.fieldTexts[4].setText("(---)");
               } else {
                  boolean insufficient = false;
                  // Energy is only flagged below header.energyCost when the unit has a status.
                  if(this.unit.status != null && this.unit.energy < header.energyCost) {
                     insufficient = true;
                  }

                  this.fieldTexts[4].setText(new StringBuffer().append("(").append(this.unit.energy).append(")").toString());
                  this.fieldTexts[4].relayout(insufficient?org.calridor.shop.ShopGlobals.warningColors:org.calridor.shop.ShopGlobals.plainColors);
               }

               // The effect field gets a placeholder here, which is overwritten with the effect
               // name below.
               this.fieldTexts[5].setText("----");
               this.fieldTexts[6].setText(new StringBuffer().append("+").append(header.critBonus).toString());
               // terrainRanks[0], [1] and [2] go to the elements named weapon_sky, weapon_grd and
               // weapon_water; e.g. rank 0 shows "D" and rank 4 shows "S".
               String[] ranks = new String[]{"D", "C", "B", "A", "S", "-"};
               // Each terrain rank must be 0..5; 5 shows "-".
               this.fieldTexts[7].setText(ranks[header.terrainRanks[0]]);
               this.fieldTexts[8].setText(ranks[header.terrainRanks[1]]);
               this.fieldTexts[9].setText(ranks[header.terrainRanks[2]]);
               // Indices 1 and 2 show the same text, and 0 shows a row of dashes.
               String[] effects = new String[]{"--------", "-Armor", "-Armor", "-Move", "-Will", "-EN", "NullArmor", "Bleed"};
               // header.effect must be 0..7 to index effects.
               this.fieldTexts[5].setText(effects[header.effect]);
            }
         }
      }

      // Cursor and page moves return -1, and the panel keeps its state for the next call.
      return result;
   }
}
