/*
 * Builds a 1×1 indexed-colour PNG in memory and checks that GameState's palette helpers rewrite
 * its PLTE data and keep the chunk's CRC valid. png() lays out the 8-byte signature, then IHDR,
 * PLTE and IEND chunks through chunk(), so the PLTE data always starts at byte 41: 8 signature
 * bytes, 25 for IHDR (4 length, 4 type, 13 data, 4 CRC), then 8 for PLTE's length and type. data()
 * and assertCrc() read the result back at that fixed offset.
 */
package MireTec;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import org.junit.Test;

/** The palette calls on a PNG whose PLTE data starts at offset 41. */
public class PaletteTest {

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // A chunk is its big-endian data length, the four-letter type, the data, then a CRC over
        // type and data.
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt(crc(type.getBytes(), data));
    }

    static int crc(byte[] type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        // getValue() gives the unsigned 32-bit CRC in a long; the cast keeps those same 32 bits,
        // which writeInt stores and assertCrc rebuilds.
        return (int) crc.getValue();
    }

    static byte[] png(byte[] palette) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Width 1, height 1, bit depth 8, colour type 3 (indexed), then compression, filter and
        // interlace 0.
        chunk(out, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", palette);
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static byte[] data(byte[] png, int length) {
        byte[] data = new byte[length];
        System.arraycopy(png, 41, data, 0, length);
        return data;
    }

    /** The CRC right after the data must be CRC-32 over the chunk type and the data. */
    static void assertCrc(byte[] png, int length) {
        // Rebuilds the big-endian CRC stored in the 4 bytes right after the palette data.
        int stored = (png[41 + length] & 255) << 24 | (png[42 + length] & 255) << 16 | (png[43 + length] & 255) << 8 | png[44 + length] & 255;
        assertEquals(crc("PLTE".getBytes(), data(png, length)), stored);
    }

    @Test
    public void embedKeyOrsTheKeyIntoEveryEntry() throws IOException {
        byte[] original = png(new byte[]{1, 2, 3, 4, 5, 6});
        byte[] keyed = GameState.embedKey(original, 0x102030);
        // Each RGB entry is ORed with 0x10, 0x20, 0x30: entry 4,5,6 becomes 0x14,0x25,0x36.
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x14, 0x25, 0x36}, data(keyed, 6));
        assertCrc(keyed, 6);
        assertEquals("input left alone", 1, original[41]);
    }

    @Test
    public void writeEntryOverwritesOneEntry() throws IOException {
        byte[] written = GameState.writeEntry(png(new byte[]{1, 2, 3, 4, 5, 6}), 1, 0xABCDEF);
        // Entry 1 is bytes 3 to 5, so only the second triple changes.
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, data(written, 6));
        assertCrc(written, 6);
    }

    @Test
    public void replacePayloadResizesToTheNewData() throws IOException {
        byte[] original = png(new byte[]{1, 2, 3});
        byte[] replaced = GameState.replacePayload(original, new byte[]{9, 8, 7, 6, 5, 4});
        assertEquals(original.length + 3, replaced.length);
        // The 4-byte big-endian length starts at 33, right after IHDR, so byte 36 is its low byte.
        assertEquals("chunk length", 6, replaced[36]);
        assertArrayEquals(new byte[]{9, 8, 7, 6, 5, 4}, data(replaced, 6));
        assertCrc(replaced, 6);
    }

    @Test
    public void lengthsNotAMultipleOfThreeGiveNull() throws IOException {
        assertNull(GameState.embedKey(png(new byte[]{1, 2, 3, 4}), 1));
        assertNull(GameState.replacePayload(png(new byte[]{1, 2, 3, 4}), new byte[]{1, 2, 3}));
        assertNull(GameState.replacePayload(png(new byte[]{1, 2, 3}), new byte[]{1, 2, 3, 4}));
    }
}
