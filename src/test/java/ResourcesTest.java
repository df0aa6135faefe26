/*
 * Runs TextMenu's readers of the string table, packed resource files, fonts and record stores
 * against the files the game ships, once the MIDlet has reached the main menu. Special string ids
 * are also checked: -2 reads out the output buffer, -3 gives the version, and an id past the
 * table's end gives an empty array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers of the string table, fonts, packed files and record stores, on the files the game ships. */
public class ResourcesTest {
    @BeforeClass
    public static void startHost() {
        Emu.toMainMenu();
    }

    @Test
    public void stringTableHoldsEveryIdAndTheSpecialIds() {
        for (int id = 0; id <= 59; id++) {
            // Ids 3, 17, 21, 34 and 35 are left out of the check; every other id from 0 to 59 must
            // give a non-empty string.
            if (id != 3 && id != 17 && id != 21 && id != 34 && id != 35) {
                assertTrue("string " + id, TextMenu.getString(id).length > 0);
            }
        }
        assertEquals("Main menu", new String(TextMenu.getString(19)));
        assertEquals(0, TextMenu.getString(60).length);
        // Id -2 returns what was appended to outputBuffer and leaves the buffer empty afterwards.
        TextMenu.outputBuffer.append("built");
        assertEquals("built", new String(TextMenu.getString(-2)));
        assertEquals(0, TextMenu.outputBuffer.length());
        assertEquals("1.0.0", new String(TextMenu.getString(-3)));
    }

    @Test
    public void placeholdersAreReplacedInTheOutputBuffer() {
        TextMenu.clearBuffer();
        TextMenu.appendString(49, false);
        // The expected "007" shows the number 7 written with three digits in place of its
        // placeholder.
        TextMenu.replaceWithNumber(8, 7, 3);
        TextMenu.replaceWithString(10, 37);
        String text = new String(TextMenu.getString(-2));
        assertTrue(text, text.startsWith("Jump 007, :11:"));
    }

    @Test
    public void packedFilesReadByRecord() throws Exception {
        byte[] glyphs = TextMenu.readResourceBytes("/FNT.bin", 1);
        // The count is read big-endian from two bytes, with the low byte masked by 0xff so it is
        // not sign-extended: for example, bytes 0x00 and 0x37 give 55.
        assertEquals(GLYPH_COUNT, (glyphs[0] << 8) | (glyphs[1] & 0xff));
        DataInputStream in = TextMenu.openResourceStream("/FNT.bin", 3);
        // Record 3 of the same file also starts with the glyph count, here read as a short.
        assertEquals(GLYPH_COUNT, in.readShort());
        assertNull(TextMenu.readResourceBytes("/missing.bin", 0));
        // Index -1 is passed for f.bin, whose data is read back as at least 14 int arrays.
        int[][] curves = (int[][]) TextMenu.readArrayOfArrays(TextMenu.openResourceStream("/f.bin", -1), 4, 2);
        assertTrue(curves.length >= 14);
    }

    @Test
    public void fontsMeasureBothCasesAlike() {
        int a = TextMenu.measureChar(0, 'a', false);
        assertEquals(5, a);
        assertEquals(a, TextMenu.measureChar(0, 'A', false));
        // Two 5-pixel letters with one pixel between them give 11.
        assertEquals(5 + 1 + 5, TextMenu.measureChars(0, "Ab".toCharArray(), 0, 2));
        assertEquals(10, TextMenu.measureChar(2, '7', false));
        assertTrue(TextMenu.getFontGap(0) > 7);
    }

    @Test
    public void recordStoreKeepsTheLastWrite() throws Exception {
        assertFalse(TextMenu.hasRecord("probe"));
        for (int value = 1; value <= 2; value++) {
            // Both writes go to the same name, so the store must hold only the second value and a
            // single record.
            DataOutputStream out = TextMenu.openRecordOutput("probe", false);
            out.writeInt(value);
            TextMenu.closeRecordOutput();
        }
        assertTrue(TextMenu.hasRecord("probe"));
        DataInputStream in = TextMenu.openRecordInput("probe");
        assertEquals(2, in.readInt());
        TextMenu.closeStore(TextMenu.recordStore);
        assertEquals(1, javax.microedition.rms.RecordStore.openRecordStore("probe", false).getNumRecords());
    }

    /**
     * The count expected at the start of records 1 and 3 of FNT.bin.
     */
    private static final int GLYPH_COUNT = 55;
}
