/*
 * Holds fixed command byte arrays for a display, checks and strips response status bytes, parses
 * the display descriptor and refresh state, and turns a 250 x 128 RGB image into a list of chunked
 * image-write commands. Image data goes from pack, which maps each pixel through palette, into
 * four 2000-byte blocks; literalLzo wraps each block and imageCommands cuts it into 250-byte
 * command payloads. device and refreshed parse payloads without the two trailing status bytes,
 * which checked removes. The image path assumes the one layout that Device.supported accepts.
 */
package app.velmeria.nfc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EzSignProtocol {
    public static final byte[] SELECT = {
            0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
            (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00
    };

    public static final byte[] AUTH = {
            0x00, 0x20, 0x00, 0x01, 0x04,
            0x20, 0x09, 0x12, 0x10
    };

    public static final byte[] INFO = {
            0x00, (byte) 0xD1, 0x00, 0x00, 0x00
    };

    public static final byte[] REFRESH = {
            (byte) 0xF0, (byte) 0xD4, (byte) 0x85, (byte) 0x80, 0x00
    };

    public static final byte[] POLL = {
            (byte) 0xF0, (byte) 0xDE, 0x00, 0x00, 0x01
    };

    private EzSignProtocol() {
    }

    /**
     * device() sets width to the longer side; blockRows is copied from the descriptor unchanged.
     */
    public static final class Device {
        public final int width;
        public final int height;
        public final int colorMode;
        public final int blockRows;

        Device(int width, int height, int colorMode, int blockRows) {
            this.width = width;
            this.height = height;
            this.colorMode = colorMode;
            this.blockRows = blockRows;
        }

        /**
         * Only the layout that pack and imageCommands are written for passes: 250 x 128, color
         * mode 7, 32 block rows.
         */
        public boolean supported() {
            return width == 250 && height == 128 && colorMode == 7 && blockRows == 32;
        }

        public String description() {
            return width + " x " + height + ", color mode " + colorMode + ", block rows " + blockRows;
        }
    }

    /**
     * Requires the last two bytes to be 0x90 0x00 and returns a new array without them, so {0x01,
     * 0x90, 0x00} gives {0x01}; null or fewer than two bytes throws.
     */
    public static byte[] checked(byte[] response) throws IOException {
        if (response == null || response.length < 2) {
            throw new IOException("Display returned a truncated response.");
        }
        int sw1 = response[response.length - 2] & 0xFF;
        int sw2 = response[response.length - 1] & 0xFF;
        if (sw1 != 0x90 || sw2 != 0) {
            throw new IOException(String.format("Display rejected command (%02X%02X).", sw1, sw2));
        }
        return Arrays.copyOf(response, response.length - 2);
    }

    public static Device device(byte[] response) throws IOException {
        Device parsed = null;
        // Walks the payload as tag, one-byte length, value records. Records with other tags are
        // skipped whole. Each length is bounds-checked before use, so a truncated record throws
        // instead of reading past the end.
        for (int offset = 0; offset < response.length; ) {
            if (offset + 2 > response.length) {
                throw new IOException("Truncated display information.");
            }
            int tag = response[offset] & 0xFF;
            int length = response[offset + 1] & 0xFF;
            offset += 2;
            if (offset + length > response.length) {
                throw new IOException("Truncated display information.");
            }

            if (tag == 0xA0) {
                // Exactly one seven-byte 0xA0 record is allowed; a second one throws even if it is
                // identical.
                if (length != 7 || parsed != null) {
                    throw new IOException("Invalid display descriptor.");
                }
                // Value byte 0 is not read; byte 1 is the color mode, byte 2 the block rows, and
                // bytes 3-4 and 5-6 are two big-endian 16-bit sizes.
                int colorMode = response[offset + 1] & 0xFF;
                // In color mode 7 the first size is halved and must be even: first 500 and height
                // 128 give width 250, while an odd first value throws.
                int divisor = colorMode == 7 ? 2 : 1;
                int first = ((response[offset + 3] & 0xFF) << 8) | (response[offset + 4] & 0xFF);
                int height = ((response[offset + 5] & 0xFF) << 8) | (response[offset + 6] & 0xFF);
                int width = first / divisor;
                if (first % divisor != 0) {
                    throw new IOException("Invalid display dimensions.");
                }
                // The larger size becomes width, so sizes of 128 and 250 in either order still
                // yield 250 x 128.
                parsed = new Device(
                        Math.max(width, height),
                        Math.min(width, height),
                        colorMode,
                        response[offset + 2] & 0xFF
                );
            }
            offset += length;
        }
        // An empty payload, or one with no 0xA0 record, ends here.
        if (parsed == null) {
            throw new IOException("Display does not expose an EZ Sign descriptor.");
        }
        return parsed;
    }

    public static boolean refreshed(byte[] response) throws IOException {
        // The payload must be exactly one byte of 0 or 1; 0 returns true and 1 returns false, so a
        // payload still carrying status bytes throws.
        if (response.length != 1 || (response[0] != 0 && response[0] != 1)) {
            throw new IOException("Unknown display refresh state.");
        }
        return response[0] == 0;
    }

    /**
     * Returns the 2-bit code 0-3 of the nearest of black, white, yellow and red by squared RGB
     * distance; ties keep the lower index because the compare is strict. Example: 0x808080 is
     * 48387 from white, 48642 from yellow, 48897 from red and 49152 from black, so it maps to 1.
     */
    private static int palette(int rgb) {
        int[] colors = {0x000000, 0xFFFFFF, 0xFFFF00, 0xFF0000};
        int selected = 0;
        long nearest = Long.MAX_VALUE;
        for (int index = 0; index < colors.length; index++) {
            int dr = ((rgb >> 16) & 255) - ((colors[index] >> 16) & 255);
            int dg = ((rgb >> 8) & 255) - ((colors[index] >> 8) & 255);
            int db = (rgb & 255) - (colors[index] & 255);
            long distance = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (distance < nearest) {
                nearest = distance;
                selected = index;
            }
        }
        return selected;
    }

    /**
     * Expects 32000 row-major pixels indexed y * 250 + x and produces 8000 bytes: 32 bytes per
     * output column, with four 2-bit pixels per byte, low bits first.
     */
    public static byte[] pack(int[] rgbPixels) {
        if (rgbPixels.length != 32000) {
            throw new IllegalArgumentException("Expected 250 x 128 pixels.");
        }
        byte[] packed = new byte[8000];
        for (int x = 0; x < 250; x++) {
            for (int byteIndex = 0; byteIndex < 32; byteIndex++) {
                int colors = 0;
                for (int pixelIndex = 0; pixelIndex < 4; pixelIndex++) {
                    // Output column x reads source column 249 - x. Byte b holds source rows 4b+3
                    // down to 4b in bit pairs 0-1 through 6-7, so packed[0] takes column 249, rows
                    // 3, 2, 1, 0.
                    int logicalRow = 31 - byteIndex;
                    int sourceX = 249 - x;
                    int sourceY = 127 - (logicalRow * 4 + pixelIndex);
                    colors |= palette(rgbPixels[sourceY * 250 + sourceX]) << (pixelIndex * 2);
                }
                packed[x * 32 + byteIndex] = (byte) colors;
            }
        }
        return packed;
    }

    /**
     * Wraps the data as one uncompressed literal run followed by the three-byte 0x11 0x00 0x00
     * trailer, with no compression; only 4 to 2000 bytes are accepted.
     */
    public static byte[] literalLzo(byte[] data) {
        if (data.length < 4 || data.length > 2000) {
            throw new IllegalArgumentException("Invalid LZO block.");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Up to 238 bytes, the length is stored as the single byte length + 17. Longer runs store
        // a zero, then one zero for each 255 of length - 18 above 255, then the remainder. For
        // 2000 bytes, 1982 loses 255 seven times to leave 197, so the header is 0, seven zeros,
        // 197 and the result is 2012 bytes.
        if (data.length <= 238) {
            output.write(data.length + 17);
        } else {
            output.write(0);
            int remaining = data.length - 18;
            while (remaining > 255) {
                output.write(0);
                remaining -= 255;
            }
            output.write(remaining);
        }
        output.write(data, 0, data.length);
        output.write(0x11);
        output.write(0);
        output.write(0);
        return output.toByteArray();
    }

    public static List<byte[]> imageCommands(int[] rgbPixels) {
        byte[] packed = pack(rgbPixels);
        List<byte[]> commands = new ArrayList<>();
        // Each 2000-byte block is wrapped separately. A 2012-byte wrapped block becomes eight
        // 250-byte chunks plus one 12-byte chunk, giving 36 commands in total.
        for (int block = 0; block < 4; block++) {
            byte[] raw = Arrays.copyOfRange(packed, block * 2000, (block + 1) * 2000);
            byte[] lzo = literalLzo(raw);
            int chunk = 0;
            for (int offset = 0; offset < lzo.length; offset += 250) {
                int length = Math.min(250, lzo.length - offset);
                // Each command is a five-byte header, then the block number, the chunk number and
                // up to 250 payload bytes. The fifth byte counts those data bytes (252 for a full
                // chunk), and the fourth byte is 1 only on a block's last chunk.
                byte[] command = new byte[length + 7];
                command[0] = (byte) 0xF0;
                command[1] = (byte) 0xD3;
                command[2] = 0;
                command[3] = (byte) (offset + length == lzo.length ? 1 : 0);
                command[4] = (byte) (length + 2);
                command[5] = (byte) block;
                // Chunk numbers restart at 0 for each block.
                command[6] = (byte) chunk;
                System.arraycopy(lzo, offset, command, 7, length);
                commands.add(command);
                chunk++;
            }
        }
        return commands;
    }
}
