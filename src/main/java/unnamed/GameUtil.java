package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stateless helpers except for the random seed, which setSeed scrambles and every nextInt call
 * with a positive bound advances, so results repeat for the same seed and call order. The
 * remaining helpers read lines, test rectangles, do 16.16 fixed-point math and join paths.
 */
public class GameUtil
{
    private static long seed;

    public static void setSeed(long entropy)
    {
        // Mixes in the multiplier and keeps the low 48 bits, the generator's full state width.
        seed = (entropy ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    private static int nextBits(int bits)
    {
        seed = ((seed * 0x5deece66dL + 0xbL) & 0xffffffffffffL);
        // Returns the top bits of the 48-bit state; nextBits(31) gives 0 to 2^31 - 1.
        return ((int) (seed >>> (48 - bits)));
    }

    public static int nextInt(int bound)
    {
        // Zero or negative bounds return 0 without advancing the seed.
        if (bound <= 0)
            return 0;

        int val;
        int bits;

        // For a power of two, scaling the 31-bit value keeps its high bits: bound 8 gives (8 *
        // bits) >> 31, which is in 0..7.
        if ((bound & -bound) == bound) // i.e., bound is a power of 2
            return ((int) ((bound * (long) nextBits(31)) >> 31));

        do {

            bits = nextBits(31);
            val = bits % bound;
            // Rejects draws from the final incomplete block of size bound, detected through int
            // overflow, so every result is equally likely.
            if ((bits - val + (bound - 1)) < 0)
                continue;
            return val;

        } while (true);
    }
    
    public static String readLine(InputStream is, byte[] aux) throws IOException
    {
            // Bytes are stored from aux[2]; aux[0] and aux[1] later hold the big-endian length
            // that readUTF expects, so aux needs at least two bytes.
            int count = 2;
            DataInputStream ds = new DataInputStream(is);
            byte ch;

            while ((ds.available() > 0) && (count < aux.length))
            {
                    if (((ch = ds.readByte()) == '\r') || (ch == '\n'))
                        break;
                    aux[count++] = ch;
            }

            if (ds.available() != 0) // drops the byte after the line end (CR-LF)
                ds.readByte();

            // For the line "ab", count ends at 4 and the prefix is 0, 2.
            aux[0] = (byte) ((count - 2) >> 8);
            aux[1] = (byte) ((count - 2));
            return (new DataInputStream(new ByteArrayInputStream(aux, 0, count))).readUTF();
    }
    
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2)
    {
    	// Strict comparisons, so rectangles that only share an edge do not overlap; for example,
    	// x1 0 with width 10 against x2 10.
    	if (x1 < x2 + w2 && y1 < y2 + h2 &&
                x2 < x1 + w1 && y2 < y1 + h1)
            return true;
        return false;
    }
    
    public static int multiplyFixed(int op1, int op2)
    {
        // 16.16 fixed point: 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0); the long
        // product avoids overflow before the shift.
        return (int) (((long) op1 * op2) >> 16);
    }
    
    public static int divideFixed(int op1, int op2)
    {
        // Shifting left 32 and then right 16 keeps 16 fractional bits, so 0x30000 divided by
        // 0x20000 gives 0x18000; a zero op2 throws ArithmeticException.
        return (int) ((((long) op1 << 32) / op2) >> 16);
    }
    
    public static short fixedToShort(int op)
    {
        // Rounds half up using bit 15: 0x18000 becomes 2 and 0x17FFF becomes 1.
        if ((op & 0x8000) != 0)
            return (short) ((op >> 16) + 1);
        
        return (short) (op >> 16);
    }
    
    public static String relativePath(String base, String path, char newSeparator, char separator)
    {
    
        char[] base2 = base.toCharArray();
        char[] path2 = path.toCharArray();
        
        // Both strings get '/' replaced by separator before any searching.
        for(int i = 0; i != base2.length; i++)
            if (base2[i] == '/')
                base2[i] = separator;
       
        for(int i = 0; i != path2.length; i++)
            if (path2[i] == '/')
                path2[i] = separator;
        
        String path3 = new String(path2);
        String base3 = new String(base2);
        
        int pos = -1;
        int count = 0;
        int found;
        String token = "..".concat(String.valueOf(separator));
        // Counts every ".." plus separator token and leaves pos on the separator after the last
        // one, or at -1 if there is none.
        while((found = path3.indexOf(token, pos + 1)) != -1)
        {
            pos = found + 2;
            count++;
        }
       
        int end = base3.length() - 1;
        
        // Drops one trailing component of base per token: base "a/b/c" with path "../d" gives
        // "a/b/d", while base "a/b" with path "c" gives "a/b/c".
        for(int i = count; i != 0; i--)
            end = base3.lastIndexOf(separator, end) - 1;
        
        return base3.substring(0, end + 1) + (separator) + path3.substring(pos + 1);
    }
}
