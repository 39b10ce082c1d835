/*
 * Checks EzSignProtocol's helpers without any NFC: status checking, parsing of the display
 * descriptor, the refresh-state byte, packing of a 250 x 128 picture into 2-bit colour indices,
 * the literal-only compressed framing, and the split of the framed image into commands. The last
 * test ties these together. imageCommands must equal pack's output cut into 2000-byte blocks, each
 * run through literalLzo and split into chunks.
 */
package app.velmeria.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EzSignProtocolTest {
    /**
     * Truncates each int to a byte, so values such as 0x90 and 0xF4 can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int index = 0; index < values.length; index++) result[index] = (byte) values[index];
        return result;
    }

    private static EzSignProtocol.Device device(int... values) throws IOException {
        return EzSignProtocol.device(bytes(values));
    }

    @Test
    public void checkedAcceptsOnly9000() throws IOException {
        // Only a trailing 90 00 counts as success; it is stripped and the rest returned, possibly
        // empty. Any other status fails with its two bytes in hex, and a response shorter than two
        // bytes, or null, fails too.
        assertArrayEquals(bytes(1, 2), EzSignProtocol.checked(bytes(1, 2, 0x90, 0)));
        assertArrayEquals(new byte[0], EzSignProtocol.checked(bytes(0x90, 0)));
        assertEquals("Display rejected command (6A80).",
                assertThrows(IOException.class, () -> EzSignProtocol.checked(bytes(1, 0x6A, 0x80))).getMessage());
        assertThrows(IOException.class, () -> EzSignProtocol.checked(bytes(0x90, 1)));
        assertThrows(IOException.class, () -> EzSignProtocol.checked(bytes(0x90)));
        assertThrows(IOException.class, () -> EzSignProtocol.checked(null));
    }

    @Test
    public void deviceReadsTheDescriptor() throws IOException {
        // Among the descriptors shown, supported() is true only for this colour mode 7 one; mode 3
        // below is readable but unsupported.
        EzSignProtocol.Device doubled = device(0xA0, 7, 0, 7, 32, 0x01, 0xF4, 0, 0x80);
        assertTrue(doubled.supported());
        assertEquals("250 x 128, color mode 7, block rows 32", doubled.description());
        // Either orientation, other tags skipped.
        EzSignProtocol.Device turned = device(0xB1, 2, 9, 9, 0xA0, 7, 0, 7, 32, 0x01, 0x00, 0, 0xFA, 0xC0, 0);
        assertEquals("250 x 128, color mode 7, block rows 32", turned.description());
        // Only colour mode 7 doubles the first dimension.
        EzSignProtocol.Device plain = device(0xA0, 7, 0, 3, 16, 0, 0xFA, 0, 0x80);
        assertEquals("250 x 128, color mode 3, block rows 16", plain.description());
        assertFalse(plain.supported());

        // Each of these must fail: a changed size byte, the descriptor given twice, a length byte
        // that doesn't match, no descriptor at all, empty input, and descriptors cut off before
        // their end.
        assertThrows(IOException.class, () -> device(0xA0, 7, 0, 7, 32, 0x01, 0xF5, 0, 0x80));
        assertThrows(IOException.class, () -> device(0xA0, 7, 0, 7, 32, 1, 0xF4, 0, 0x80, 0xA0, 7, 0, 7, 32, 1, 0xF4, 0, 0x80));
        assertThrows(IOException.class, () -> device(0xA0, 6, 0, 7, 32, 1, 0xF4, 0));
        assertThrows(IOException.class, () -> device(0xB1, 1, 0));
        assertThrows(IOException.class, () -> device());
        assertThrows(IOException.class, () -> device(0xA0, 7, 0, 7, 32));
        assertThrows(IOException.class, () -> device(0xB1, 1, 0, 0xA0));
    }

    @Test
    public void refreshedReadsOneStateByte() throws IOException {
        // The state must be exactly one byte: 0 means refreshed, 1 not yet, and any other value or
        // length is an error.
        assertTrue(EzSignProtocol.refreshed(bytes(0)));
        assertFalse(EzSignProtocol.refreshed(bytes(1)));
        assertThrows(IOException.class, () -> EzSignProtocol.refreshed(bytes(2)));
        assertThrows(IOException.class, () -> EzSignProtocol.refreshed(bytes(0, 0)));
        assertThrows(IOException.class, () -> EzSignProtocol.refreshed(new byte[0]));
    }

    @Test
    public void packMapsNearestColoursIntoColumnsRightToLeft() {
        // 32000 = 250 x 128 pixels, all white except the ones set below.
        int[] pixels = new int[32000];
        Arrays.fill(pixels, 0xFFFFFF);
        // Column 249, rows 3, 2, 1, 0 go to byte 0, lowest bits first: black, white, yellow, red.
        pixels[3 * 250 + 249] = 0x202020;
        pixels[2 * 250 + 249] = 0xF0F0F0;
        pixels[1 * 250 + 249] = 0xC0C000;
        pixels[249] = 0x900000;
        // Column 249, rows 127 down to 124 go to byte 31; ties keep the lower index.
        pixels[127 * 250 + 249] = 0x649B00; // black or yellow: black
        pixels[126 * 250 + 249] = 0xFF649B; // white or red: white
        pixels[125 * 250 + 249] = 0xFF0000;
        pixels[124 * 250 + 249] = 0x000000;
        pixels[0] = 0; // column 0 is the last 32 bytes, row 0 the top pixel of their byte 0
        byte[] packed = EzSignProtocol.pack(pixels);
        // Two bits per pixel: 32000 / 4 = 8000 bytes, which is 32 bytes for each 128-row column.
        assertEquals(8000, packed.length);
        // Black, white, yellow and red pack as 0, 1, 2 and 3, so rows 3 to 0 give 00, 01, 10 and
        // 11 from the low bits up, which reads 0b11100100.
        assertEquals((byte) 0b11100100, packed[0]);
        // Rows 127 to 124 give black 00, white 01, red 11 and black 00, i.e. 0b00110100; each tie
        // colour is equally far from both candidates and takes the lower index.
        assertEquals((byte) 0b00110100, packed[31]);
        // Column 0 starts at byte 249 x 32; its row 0 is black (00) and rows 1 to 3 white (01),
        // giving 0b00010101.
        assertEquals((byte) 0b00010101, packed[249 * 32]);
        // Byte 32 starts column 248, which is all white: four 01 pairs make 0x55.
        assertEquals((byte) 0x55, packed[32]);
        // A pixel array of any length other than 32000 is rejected.
        assertThrows(IllegalArgumentException.class, () -> EzSignProtocol.pack(new int[31999]));
    }

    @Test
    public void literalLzoWritesOneLiteralRun() {
        // Four bytes become a header of 17 + 4 = 21, the bytes themselves, and the three-byte end
        // 11 00 00.
        assertArrayEquals(bytes(21, 1, 2, 3, 4, 0x11, 0, 0), EzSignProtocol.literalLzo(bytes(1, 2, 3, 4)));
        // The one-byte header covers up to 238 bytes: 17 + 238 = 255.
        assertEquals(255, EzSignProtocol.literalLzo(new byte[238])[0] & 0xFF);
        // From 239 bytes on, a 0 byte starts a long count of the length minus 18: 239 gives 221
        // and 273 gives 255.
        assertArrayEquals(bytes(0, 221), Arrays.copyOf(EzSignProtocol.literalLzo(new byte[239]), 2));
        assertArrayEquals(bytes(0, 255), Arrays.copyOf(EzSignProtocol.literalLzo(new byte[273]), 2));
        // At 274 the count of 256 no longer fits in one byte: each extra 0 byte adds 255, so 0, 0,
        // 1 means 255 + 1.
        assertArrayEquals(bytes(0, 0, 1), Arrays.copyOf(EzSignProtocol.literalLzo(new byte[274]), 3));
        byte[] data = new byte[2000];
        Arrays.fill(data, (byte) 7);
        byte[] lzo = EzSignProtocol.literalLzo(data);
        // For 2000 bytes the count is 1982 = 7 x 255 + 197, written as 0, seven 0 bytes and 197; 9
        // header bytes + 2000 data bytes + 3 end bytes = 2012.
        assertEquals(2012, lzo.length);
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 0, 0, 0, 197, 7), Arrays.copyOf(lzo, 10));
        assertArrayEquals(bytes(7, 0x11, 0, 0), Arrays.copyOfRange(lzo, 2008, 2012));
        // Too short and too long inputs both throw: 3 bytes and 2001 bytes.
        assertThrows(IllegalArgumentException.class, () -> EzSignProtocol.literalLzo(new byte[3]));
        assertThrows(IllegalArgumentException.class, () -> EzSignProtocol.literalLzo(new byte[2001]));
    }

    @Test
    public void imageCommandsSplitEachBlockIntoNineChunks() {
        int[] pixels = new int[32000];
        // Every seventh pixel is red and the rest yellow, so the packed blocks aren't uniform.
        for (int index = 0; index < pixels.length; index++) pixels[index] = index % 7 == 0 ? 0xFF0000 : 0xFFFF00;
        List<byte[]> commands = EzSignProtocol.imageCommands(pixels);
        // 8000 packed bytes make 4 blocks of 2000; each framed block is 2012 bytes, i.e. 8 chunks
        // of 250 plus one of 12, so there are 9 commands per block.
        assertEquals(36, commands.size());
        byte[] packed = EzSignProtocol.pack(pixels);
        for (int block = 0; block < 4; block++) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int chunk = 0; chunk < 9; chunk++) {
                byte[] command = commands.get(block * 9 + chunk);
                int length = chunk == 8 ? 12 : 250;
                // Each command starts with a 7-byte header: F0 D3 00, a last-chunk flag, the
                // payload length plus 2, the block number and the chunk number; the payload
                // follows.
                assertArrayEquals(bytes(0xF0, 0xD3, 0, chunk == 8 ? 1 : 0, length + 2, block, chunk), Arrays.copyOf(command, 7));
                assertEquals(length + 7, command.length);
                stream.write(command, 7, length);
            }
            // The payloads of one block, joined in order, must equal literalLzo of that block's
            // packed bytes exactly.
            assertArrayEquals(EzSignProtocol.literalLzo(Arrays.copyOfRange(packed, block * 2000, block * 2000 + 2000)),
                    stream.toByteArray());
        }
    }
}
