/*
 * Checks two stream helpers of the PNG codec. BitUnpacker spreads packed samples of 1, 2 or 4 bits
 * into one byte each, taking bits from the top of each byte down and stopping at the requested
 * count. LimitedInputStream passes through at most its limit of bytes from a shared stream, and
 * these assertions show that its mark, reset, skip and available move the shared stream with it.
 */
package codec.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class StreamHelpersTest
{
    @Test
    public void bitUnpackerGivesOneByteASample()
    {
        final byte[] src = { (byte) 0xB4, (byte) 0x5F };

        final byte[] ones = new byte[13];
        BitUnpacker.unpackSamples(1, src, ones, 13);
        assertArrayEquals(new byte[] { 1, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0, 1, 1 }, ones);

        final byte[] twos = new byte[7];
        BitUnpacker.unpackSamples(2, src, twos, 7);
        assertArrayEquals(new byte[] { 2, 3, 1, 0, 1, 1, 3 }, twos);

        final byte[] fours = new byte[3];
        BitUnpacker.unpackSamples(4, src, fours, 3);
        assertArrayEquals(new byte[] { 11, 4, 5 }, fours);
    }

    @Test
    public void limitedStreamEndsAtItsLimitAndLeavesTheStreamOpen() throws IOException
    {
        final ByteArrayInputStream shared = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6, 7 });
        final LimitedInputStream limited = new LimitedInputStream(shared, 5);

        assertEquals(1, limited.read());
        limited.mark(10);
        assertEquals(1, limited.skip(1));
        final byte[] buffer = new byte[8];
        // Only three bytes are left before the limit of 5, though the buffer holds 8.
        assertEquals(3, limited.read(buffer));
        assertEquals(4, buffer[1]);
        assertEquals(-1, limited.read());
        assertEquals(-1, limited.read(buffer, 0, 8));
        limited.reset();
        // After reset, the position is back at the mark after one byte, so 4 of the 5 remain.
        assertEquals(4, limited.available());
        assertEquals(2, limited.read());

        limited.close();
        // The shared stream stands after byte 2, so skipping 3 makes the next read return 6.
        shared.skip(3);
        assertEquals(6, shared.read());
    }
}
