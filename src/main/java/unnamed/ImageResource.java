/*
 * Decodes an image from a stream and keeps it under the name given to the TextEntity base. The
 * size getters narrow the image's int dimensions to short.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageResource extends TextEntity {

  private final Image image;

  public ImageResource(final InputStream in, final String name) throws IOException {
    super(name);
    this.image = Image.createImage(in);
  }

  public final short getImageWidth() {
    return (short)this.image.getWidth();
  }

  public final short getImageHeight() {
    return (short)this.image.getHeight();
  }

  public final Image getImage() {
    return this.image;
  }

}
