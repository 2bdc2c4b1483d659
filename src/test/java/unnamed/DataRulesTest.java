/*
 * Checks two parts of GameEngine's data handling against known values. recolorImage patches a
 * PNG's palette entry in place and rewrites that chunk's CRC. readEntry pulls big-endian elements
 * out of a packed table whose headers give each entry's offset, count and element width. Both the
 * CRC and GameEngine.crc32 are compared with java.util.zip.CRC32 on the same bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The PNG palette patch with its CRC, and the packed tables' element reader. */
public class DataRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Harness.start();
    }

    @Test
    public void recolorImageWritesPaletteEntryAndItsCrc() {
        // recolorImage writes into this same array, so the checks below read the patched bytes
        // from png.
        byte[] png = GameEngine.loadResource(0x23);
        Image image = GameEngine.recolorImage(png, 1, 0x336699);
        assertEquals(3, image.getWidth());
        // PNG chunks start after the 8-byte signature. Each chunk is a 4-byte length, a 4-byte
        // type, the data and a 4-byte CRC, so the next chunk is 12 + length bytes on.
        int pos = 8;
        while (!new String(png, pos + 4, 4).equals("PLTE")) {
            pos += 12 + ((png[pos] & 0xff) << 24 | (png[pos + 1] & 0xff) << 16 | (png[pos + 2] & 0xff) << 8 | png[pos + 3] & 0xff);
        }
        int size = png[pos + 3] & 0xff;
        // Palette entry 1 starts 3 bytes into the chunk data (pos + 8), and 0x336699 lands there
        // as its red, green and blue bytes.
        assertEquals(0x33, png[pos + 8 + 3] & 0xff);
        assertEquals(0x66, png[pos + 8 + 4] & 0xff);
        assertEquals(0x99, png[pos + 8 + 5] & 0xff);
        CRC32 crc = new CRC32();
        // The PNG CRC covers the type and the data but not the length, so it starts at pos + 4 and
        // runs 4 + size bytes.
        crc.update(png, pos + 4, 4 + size);
        int end = pos + 8 + size;
        int stored = (png[end] & 0xff) << 24 | (png[end + 1] & 0xff) << 16 | (png[end + 2] & 0xff) << 8 | png[end + 3] & 0xff;
        assertEquals((int) crc.getValue(), stored);

        // Bytes with the top bit set check that crc32 treats them as unsigned, and offset 1 with
        // length 4 checks that it reads only that sub-range.
        byte[] high = {(byte) 0x80, (byte) 0xff, 0x00, 0x7f, (byte) 0xc3};
        crc.reset();
        crc.update(high, 1, 4);
        assertEquals((int) crc.getValue(), GameEngine.crc32(high, 1, 4));
    }

    @Test
    public void readEntryReadsBigEndianElementsAfterTheHeaders() {
        // The table holds a 2-byte entry count (3), then three 5-byte headers: a 2-byte offset, a
        // 2-byte element count and a 1-byte width. The element data follows, and the offsets 0, 6
        // and 10 count from where the headers end.
        byte[] data = {
            0, 3,
            0, 0, 0, 2, 3,
            0, 6, 0, 2, 2,
            0, 10, 0, 1, 4,
            1, 2, 3, (byte) 0xff, (byte) 0xff, (byte) 0xfe,
            1, 44, 0, 1,
            (byte) 0x80, 0, 0, 0};
        // Entry 0, element 0 is the bytes 01 02 03, read big-endian as 0x010203. Element 1 is ff
        // ff fe and stays 0xfffffe, so 3-byte elements are not sign-extended.
        assertEquals(0x010203, GameEngine.readEntry(data, 0, 0));
        assertEquals(0xfffffe, GameEngine.readEntry(data, 0, 1));
        // Entry 1 starts 6 bytes into the data, and its 2-byte elements are 0x012c (300) and
        // 0x0001.
        assertEquals(300, GameEngine.readEntry(data, 1, 0));
        assertEquals(1, GameEngine.readEntry(data, 1, 1));
        assertEquals("a 4-byte element above 0x7fffffff is negative", Integer.MIN_VALUE, GameEngine.readEntry(data, 2, 0));
    }
}
