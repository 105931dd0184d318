/*
 * Wraps another stream and removes a one-byte XOR mask from each byte read, while mark, reset,
 * skip, available and close go straight to the source. The mask is the same for every byte, so
 * skipping or resetting does not change how later bytes decode.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

// decodes a stream whose bytes were XORed with 0xAA
public final class XorFilterInputStream extends InputStream {
   private InputStream source;

   public XorFilterInputStream(InputStream source) {
      this.source = source;
   }

   public final void mark(int readLimit) {
      this.source.mark(readLimit);
   }

   public final void reset() throws IOException {
      this.source.reset();
   }

   public final boolean markSupported() {
      return this.source.markSupported();
   }

   public final int read() throws IOException {
      int value = this.source.read();
      // End of stream (-1) passes through unmasked; a source byte 0x0F reads as 0xA5.
      return value < 0 ? value : value ^ 0xaa;
   }

   public final int read(byte[] buffer) throws IOException {
      return this.read(buffer, 0, buffer.length);
   }

   public final int read(byte[] buffer, int offset, int length) throws IOException {
      int read = this.source.read(buffer, offset, length);
      int index = offset;

      // Only the bytes actually read are unmasked, starting at offset; a result of -1 or 0 leaves
      // the buffer untouched.
      for(int remaining = read; remaining > 0; --remaining) {
         buffer[index] = (byte)(buffer[index] ^ 0xaa);
         ++index;
      }

      return read;
   }

   public final int available() throws IOException {
      return this.source.available();
   }

   public final void close() throws IOException {
      this.source.close();
   }

   public final long skip(long count) throws IOException {
      return this.source.skip(count);
   }
}
