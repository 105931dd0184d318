package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over a part of another stream, XOR-ing each byte read
 * with {@code 0xAA}.
 */
final class XorInputStream extends InputStream {



    //
    // Members.
    //

    /**
     * Underlying stream, and count of bytes left.
     */
    private InputStream source;
    private int remaining;



    //
    // Constructor.
    //

    XorInputStream(InputStream in, int offset, int remaining)
            throws IOException {

        this.source = in;

        // The offset is skipped before any read, so positions count from in's position at
        // construction.
        in.skip(offset);

        // A negative length is treated as 0, which gives an empty stream.
        this.remaining = Math.max(0, remaining);

    }



    //
    // InputStream.
    //

    /**
     * As in {@code InputStream}.
     */
    public int read()
            throws IOException {

        if (remaining != 0) {

            remaining = remaining - 1;

            // A source that ends early gives -1, which is passed on as it is.
            int b = source.read();

            return b < 0 ? b : b ^ 0xAA;

        }

        return -1;

    }



    /**
     * As in {@code InputStream}.
     */
    public int read(byte[] dest)
            throws IOException {

        return read(dest, 0, dest.length);

    }



    /**
     * As in {@code InputStream}.
     */
    public int read(byte[] dest, int offset, int len)
            throws IOException {

        int count;
        int read;

        // -1 once no bytes are left, and 0 when len is 0.
        if (remaining == 0) {

            return len == 0 ? 0 : -1;

        }

        count = Math.min(len, remaining);

        read = source.read(dest, offset, count);
        count = read;

        if (read > 0) {

            remaining = remaining - read;

        }

        // Only the bytes actually read are decoded. A -1 from the source skips the loop and is
        // returned as it is.
        while (count > 0) {

            // XOR with 0xAA is its own inverse, so 0x41 becomes 0xEB and back.
            dest[offset] ^= 0xAA;

            offset = offset + 1;
            count--;

        }

        return read;

    }



    /**
     * Returns the count of bytes left.
     */
    public int available() {

        return remaining;

    }



    /**
     * Closes the source.
     */
    public void close()
            throws IOException {

        source.close();

    }



    /**
     * Skips at most the count of bytes left in the source, and returns
     * the count the source skipped.
     */
    public long skip(long minBytes)
            throws IOException {

        if (minBytes <= 0) {

            return 0;

        }

        long result;

        result = Math.min(minBytes, remaining);

        if (minBytes >= 0) {

            result = source.skip(result);
            remaining = (int) (remaining - result);

        }

        return result;

    }



} // XorInputStream
