/*
 * Shows a damage number as a row of up to five digit sprites that roll into place, optionally
 * preceded by an animated banner cut from a critical sprite sheet. setValue must run before
 * painting: it splits the value into digits, offsets them and attaches the banner when critical.
 * Each paint call first runs the banner letters until the banner is done, then rolls and settles
 * the digits left to right and draws them. getState reports 0 while the banner plays, 1 while
 * digits roll and 2 once all have settled.
 */
package unnamed;

import java.io.IOException;
import org.calridor.shop.ShopGlobals;

public final class DamageNumberDisplay extends Node {
   private LoopPlayer[] letterEffects;
   /**
    * Loaded by the first constructor call and shared by every instance; paint indexes it by digit
    * value 0 to 9.
    */
   public static Tile[] digitSprites = null;
   private DelegatingCell[] letterCells;
   private int tickCounter;
   public static Tile[] criticalSprites = null;
   private int stepIndex;
   /**
    * Five right-aligned slots: slot 4 holds the ones digit and the leading digit sits at slot 5 -
    * visibleDigits.
    */
   private byte[] digits;
   private byte visibleDigits;
   private int value;
   /**
    * Slot just left of the first digit still rolling; every slot above it keeps rolling, and it
    * reaches 4 once each digit matches the value.
    */
   private int leadingIndex;
   private Node banner;
   private int rollTimer;
   private boolean bannerDone;
   private int countdown;
   private boolean showCritical;
   private static final short[] digitWidths = new short[]{11, 9, 11, 11, 11, 11, 11, 12, 10, 11};
   /**
    * These widths sum to 56, the banner width that setValue uses to center the banner under the
    * digits.
    */
   private static final short[] criticalWidths = new short[]{7, 8, 5, 10, 4, 7, 7, 8};

   public DamageNumberDisplay() {
      if (digitSprites == null) {
         try {
            digitSprites = ShopGlobals.renderer.createImageSet(ShopGlobals.renderer.openPath("/img/other/battle_dmgnumber.png", null), 12, 14, null);
            TextEntity criticalSheet = ShopGlobals.renderer.openPath("/img/other/battle_critical.png", null);
            short sheetX = 0;
            criticalSprites = new Tile[criticalWidths.length];

            // cut the critical banner into one sprite per letter
            for(int i = 0; i != criticalSprites.length; ++i) {
               criticalSprites[i] = ShopGlobals.renderer.createImage(criticalSheet, sheetX, 0, criticalWidths[i], 12, 0, 0, null);
               sheetX += criticalWidths[i];
            }
         } catch (IOException e) {
         }
      }

      this.digits = new byte[5];
      this.letterCells = new DelegatingCell[criticalSprites.length];
      this.letterEffects = new LoopPlayer[criticalSprites.length];
      this.banner = new EmptyWidget();
      int[] timings = new int[]{9830400, 3276800, 6553600, 6553600, 65536};
      short[] template = new short[]{0, 0, 0, -6, 0, 0, 0, -4, 0, 0, 0, 0};
      int delay = 0;
      short cellX = 0;

      for(int i = 0; i != criticalSprites.length; ++i) {
         this.letterCells[i] = new DelegatingCell(criticalSprites[i]);
         this.letterCells[i].offsetX = cellX;
         this.letterCells[i].visible = false;
         this.banner.addChild(this.letterCells[i]);
         this.letterEffects[i] = new LoopPlayer();
         short[] keyframes = new short[template.length];
         System.arraycopy(template, 0, keyframes, 0, template.length);
         int[] delays;
         (delays = new int[5])[0] = delay;

         for(int j = 0; j != 6; ++j) {
            // Every even keyframe slot gets this letter's cellX, while the odd slots keep the
            // template values 0, -6, 0, -4, 0, 0.
            keyframes[j << 1] = cellX;
         }

         this.letterEffects[i].start(this.letterCells[i], keyframes, timings, delays, -2, 1, 4, true);
         cellX += criticalSprites[i].getWidth();
         // Only each letter's first delay is set, 5243 later than the previous letter's, the same
         // interval at which paint reveals the next letter; letter 3 waits 15729.
         delay += 5243;
      }

      this.countdown = 32768;
   }

   public final void paint(GameHost host) {
      if (!this.bannerDone) {
         int i = 0;

         while(i != this.letterEffects.length) {
            this.letterEffects[i].advance(ShopGlobals.frameTime);
            // A letter shows only once stepIndex has reached its index, so the letters appear one
            // by one.
            this.letterCells[i].visible = i <= this.stepIndex;
            ++i;
         }

         this.tickCounter -= ShopGlobals.frameTime;
         if (this.tickCounter <= 0) {
            this.tickCounter += 5243;
            ++this.stepIndex;
         }

         // The countdown starts only after the effect of the letter at index 6 stops running;
         // bannerDone turns true once 32768 units of frame time have passed after that.
         if (!this.letterEffects[6].isRunning()) {
            this.countdown -= ShopGlobals.frameTime;
         }

         this.bannerDone = this.countdown <= 0;
      } else {
         this.bannerDone = true;
      }

      // Once the banner is done, the digits roll. Each time rollTimer runs out, every unsettled
      // digit advances by one, modulo 10.
      if (this.bannerDone) {
         if (this.rollTimer != 0) {
            this.rollTimer -= ShopGlobals.frameTime;
            if (this.rollTimer < 0) {
               this.rollTimer = 0;
            }
         } else {
            // roll every digit that has not settled yet
            for(int i = this.leadingIndex + 1; i < 5; ++i) {
               ++this.digits[i];
               this.digits[i] %= 10;
            }

            this.rollTimer = 1092;
         }

         // target becomes the value's digit for slot leadingIndex + 1, dividing by 10 once per
         // slot to its right. Example: value 123 with leadingIndex 1 checks slot 2, divides twice
         // and gets 1. At most one digit settles per paint call.
         if (this.leadingIndex != 4) {
            int target = this.value;
            int i = this.leadingIndex + 1;

            while(i != 4) {
               target /= 10;
               ++i;
            }

            if (this.digits[this.leadingIndex + 1] == target % 10) {
               ++this.leadingIndex;
            }
         }
      }

      if (this.bannerDone) {
         Point position = host.getPosition();
         int startX = position.x;
         int i = 5 - this.visibleDigits;

         while(i != 5) {
            digitSprites[this.digits[i]].draw(host);
            // Each digit moves x by its own width, so a 1 (width 9) takes less room than an 8
            // (width 10).
            position.x += digitWidths[this.digits[i]];
            ++i;
         }

         position.x = startX;
      }

   }

   public final short getOffsetX() {
      return 0;
   }

   public final short getOffsetY() {
      return 0;
   }

   public final short getWidth() {
      int slot = 4;
      short width = 0;

      // Sums the same rightmost visibleDigits slots that paint draws, using their current,
      // possibly still rolling, digits.
      for(int remaining = this.visibleDigits; remaining != 0; --remaining) {
         width += digitWidths[this.digits[slot--]];
      }

      return width;
   }

   public final short getHeight() {
      return 14;
   }

   public final int getState() {
      if (this.showCritical) {
         if (this.bannerDone) {
            if (this.leadingIndex == 4) {
               return 2;
            } else {
               return 1;
            }
         } else {
            return 0;
         }
      } else if (this.leadingIndex == 4) {
         return 2;
      } else {
         return 1;
      }
   }

   public final void setValue(int value, boolean critical) {
      this.value = value;
      this.visibleDigits = 0;
      this.showCritical = critical;
      this.tickCounter = 0;
      this.stepIndex = 0;
      this.countdown = 32768;

      // Fills slots from the ones digit leftward, so value must have at most five decimal digits.
      // Value 0 leaves visibleDigits at 0 and leadingIndex at 4: nothing is drawn and nothing
      // rolls.
      for(int slot = 4; value != 0; value /= 10) {
         ++this.visibleDigits;
         this.digits[slot--] = (byte)(value % 10);
      }

      this.leadingIndex = 4 - this.visibleDigits;
      this.rollTimer = 1092;
      byte offset = 5;

      // start the rolling digits away from their final values
      for(int i = this.leadingIndex + 1; i < 5; ++i) {
         this.digits[i] = (byte)(this.digits[i] - offset);
         // The offset grows by 5 per slot, so each digit settles five rolls after the one to its
         // left. Example: 123 starts as 6, 2, 8. The 1 needs 5 rolls, the 2 needs 10 and the 3
         // needs 15 (8 + 15 wraps to 3).
         offset += 5;

         while(this.digits[i] < 0) {
            this.digits[i] += 10;
         }
      }

      this.banner.unlink();
      // A non-critical value skips the banner phase entirely.
      this.bannerDone = !this.showCritical;
      if (this.showCritical) {
         // getWidth sees the offset start digits here, so for 123 (6, 2, 8) the width is 11 + 11 +
         // 10 = 32 and offsetX is (32 - 56) >> 1 = -12.
         this.banner.offsetX = (short)(this.getWidth() - 56 >> 1);
         this.banner.offsetY = 16;
         this.addChild(this.banner);
      }

   }
}
