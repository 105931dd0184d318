/*
 * Animates a puff of smoke as a node whose three child cells all show the first image of a 28 by
 * 29 image set. The constructor stacks the cells ten pixels apart. Each paint call counts the
 * timer down by the host position's delta. Once the timer runs out, it advances a four-step cycle
 * that shifts the cells upward and hides the top one for a step before showing it again lower
 * down. paint only moves the cells, which carry the image, and the node itself reports zero offset
 * and size.
 */
package unnamed;

import java.io.IOException;

import org.calridor.shop.ShopGlobals;

public final class SmokeEffect extends Node {

  private int frameIndex;
  private int timer;

  private DelegatingCell[] sprites;
  private Tile[] frames;

  public SmokeEffect() {
    try {
      this.frames = ShopGlobals.renderer.createImageSet(ShopGlobals.renderer.openPath("/img/mech/berseckleo/bsmokeset.png", null), 28, 29, null);
    } catch (final IOException e) {
    }
    this.sprites = new DelegatingCell[3];
    for (int i = 0; i != this.sprites.length; ++i) {
      this.sprites[i] = new DelegatingCell(this.frames[0]);
      this.addChild(this.sprites[i]);
    }
    this.sprites[0].setOffset(0, 0);
    this.sprites[1].setOffset(1, -10);
    this.sprites[2].setOffset(0, -20);
    this.timer = 52428;
  }

  public final void paint(final GameHost context) {
    if (this.timer > 0) {
      this.timer -= context.getPosition().delta;
    } else {
      ++this.frameIndex;
      if (this.frameIndex == 4) {
        this.frameIndex = 0;
      }
      // Adding rather than resetting keeps any overshoot: a timer of -10 becomes 52418, so the
      // step period does not drift.
      this.timer += 52428;
      switch (this.frameIndex) {
        case 0:
          this.sprites[0].setOffset(0, 0);
          this.sprites[1].setOffset(1, -10);
          this.sprites[2].setOffset(0, -20);
        break;
        case 1:
          this.sprites[0].setOffset(1, -3);
          this.sprites[1].setOffset(0, -13);
          this.sprites[2].setOffset(-1, -23);
        break;
        case 2:
          this.sprites[0].setOffset(2, -6);
          this.sprites[1].setOffset(1, -16);
          // Frame 2 hides the top cell. Frame 3 shows it again beneath the others at y 3, and
          // frame 0 puts it back at y -20.
          this.sprites[2].visible = false;
        break;
        case 3:
          this.sprites[0].setOffset(2, -9);
          this.sprites[1].setOffset(1, -19);
          this.sprites[2].visible = true;
          this.sprites[2].setOffset(0, 3);
        break;
      }
    }
  }

  public final short getOffsetX() {
    return 0;
  }

  public final short getOffsetY() {
    return 0;
  }

  public final short getWidth() {
    return 0;
  }

  public final short getHeight() {
    return 0;
  }

}
