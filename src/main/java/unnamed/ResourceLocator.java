/*
 * Resolves paths against the classpath through getResourceAsStream, using '/' as the path
 * separator.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLocator implements ResourceSource {
   /**
    * Opens and closes the resource only to test for it. mode is ignored, and a missing resource
    * and an IOException both give false.
    */
   public final boolean exists(String path, byte mode) {
      try {
         InputStream stream;
         if((stream = this.getClass().getResourceAsStream(path)) == null) {
            return false;
         } else {
            stream.close();
            return true;
         }
      } catch (IOException e) {
         return false;
      }
   }

   public final InputStream open(String path, byte mode) throws IOException {
      // Modes -1 and 0 read from the classpath, and a missing file is an IOException; every other
      // mode returns null.
      switch(mode) {
      case -1:
      case 0:
         InputStream stream;
         if((stream = this.getClass().getResourceAsStream(path)) == null) {
            throw new IOException("File not found: " + path);
         }
         return stream;
      default:
         return null;
      }
   }

   public final char getSeparator() {
      return '/';
   }
}
