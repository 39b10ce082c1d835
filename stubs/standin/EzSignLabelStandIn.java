package standin;

import android.nfc.tech.IsoDep;

import app.velmeria.nfc.EzSignProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Stand-in for the EZ Sign e-paper label (a device these machines lack), played over IsoDep as
 * EzSignProtocol's comments describe it. SELECT, AUTH and REFRESH answer 90 00; INFO answers the
 * display descriptor; each image command (F0 D3) is kept by block and chunk; POLL answers 01 while
 * the display refreshes, then 00; anything else gets 6D 00. On REFRESH the label rebuilds the
 * picture it shows from the blocks it kept (LZO literal run and 2-bit packing undone).
 */
@Implements(IsoDep.class)
public class EzSignLabelStandIn extends ShadowIsoDep {
    /** A 250 x 128 display in colour mode 7 (first dimension 500, stored doubled), 32 block rows. */
    public static final byte[] DESCRIPTOR = {(byte) 0xA0, 7, 0, 7, 32, 0x01, (byte) 0xF4, 0, (byte) 0x80};
    private static final int[] PALETTE = {0xFF000000, 0xFFFFFFFF, 0xFFFFFF00, 0xFFFF0000};
    private static final byte[] OK = {(byte) 0x90, 0};

    private static byte[] descriptor = DESCRIPTOR;
    private static final List<String> received = new ArrayList<>();
    private static final TreeMap<Integer, byte[]>[] chunks = newChunks();
    private static final byte[] packed = new byte[8000];
    private static int[] picture;
    private static int refreshPolls;

    /** Puts the label back as it came: standard descriptor, nothing received, no picture. */
    public static synchronized void reset() {
        descriptor = DESCRIPTOR;
        received.clear();
        for (TreeMap<Integer, byte[]> block : chunks) block.clear();
        Arrays.fill(packed, (byte) 0);
        picture = null;
        refreshPolls = 0;
    }

    /** Lets a test give the label another INFO answer (without the status word). */
    public static synchronized void setDescriptor(byte[] value) {
        descriptor = value;
    }

    /** The picture the label shows, 250 x 128 ARGB row-major, or null before a refresh. */
    public static synchronized int[] picture() {
        return picture == null ? null : picture.clone();
    }

    /** The names of the commands received, in order (SELECT, AUTH, INFO, IMAGE, REFRESH, POLL, ?). */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Unlike IsoDep, whose transceive sends the bytes to a tag over NFC, needs connect() to have
     * been called first and throws IOException when the tag is lost or the exchange times out,
     * this one never checks the connection, never throws and talks to no radio: every instance
     * answers from the same static state, so a test sees whatever earlier commands left unless
     * reset() is called first.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] command) {
        synchronized (EzSignLabelStandIn.class) {
            if (Arrays.equals(command, EzSignProtocol.SELECT) || Arrays.equals(command, EzSignProtocol.AUTH)) {
                received.add(Arrays.equals(command, EzSignProtocol.SELECT) ? "SELECT" : "AUTH");
                return OK;
            }
            if (Arrays.equals(command, EzSignProtocol.INFO)) {
                received.add("INFO");
                return concat(descriptor, OK);
            }
            if (command.length > 7 && command[0] == (byte) 0xF0 && command[1] == (byte) 0xD3
                    && (command[4] & 0xFF) == command.length - 5 && command[5] >= 0 && command[5] < 4) {
                received.add("IMAGE");
                chunks[command[5]].put(command[6] & 0xFF, Arrays.copyOfRange(command, 7, command.length));
                return command[3] == 1 && !unpackBlock(command[5]) ? new byte[] {0x6A, (byte) 0x80} : OK;
            }
            if (Arrays.equals(command, EzSignProtocol.REFRESH)) {
                received.add("REFRESH");
                picture = unpackPicture();
                refreshPolls = 1;
                return OK;
            }
            if (Arrays.equals(command, EzSignProtocol.POLL)) {
                received.add("POLL");
                return concat(new byte[] {(byte) (refreshPolls-- > 0 ? 1 : 0)}, OK);
            }
            received.add("?");
            return new byte[] {0x6D, 0};
        }
    }

    /** Joins a block's chunks and undoes the literal run: header, 2000 bytes, end marker 11 00 00. */
    private static boolean unpackBlock(int block) {
        byte[] stream = new byte[0];
        for (byte[] chunk : chunks[block].values()) stream = concat(stream, chunk);
        chunks[block].clear();
        int offset = 0;
        int length = stream.length > 0 ? stream[offset++] & 0xFF : 0;
        if (length == 0) {
            length = 18;
            while (offset < stream.length && stream[offset] == 0) {
                length += 255;
                offset++;
            }
            length += offset < stream.length ? stream[offset++] & 0xFF : 0;
        } else {
            length -= 17;
        }
        if (length != 2000 || stream.length != offset + length + 3
                || !Arrays.equals(Arrays.copyOfRange(stream, offset + length, stream.length), new byte[] {0x11, 0, 0})) {
            return false;
        }
        System.arraycopy(stream, offset, packed, block * 2000, 2000);
        return true;
    }

    /** Byte x * 32 + b holds column 249 - x; its pixel p (low bits first) is row 127 - ((31 - b) * 4 + p). */
    private static int[] unpackPicture() {
        int[] pixels = new int[250 * 128];
        for (int x = 0; x < 250; x++) {
            for (int b = 0; b < 32; b++) {
                for (int p = 0; p < 4; p++) {
                    int code = (packed[x * 32 + b] >> (p * 2)) & 3;
                    pixels[(127 - ((31 - b) * 4 + p)) * 250 + (249 - x)] = PALETTE[code];
                }
            }
        }
        return pixels;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<Integer, byte[]>[] newChunks() {
        TreeMap<Integer, byte[]>[] blocks = new TreeMap[4];
        for (int index = 0; index < 4; index++) blocks[index] = new TreeMap<>();
        return blocks;
    }
}
