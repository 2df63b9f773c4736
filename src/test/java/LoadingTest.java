/*
 * Checks what the loader leaves in place after start-up, then checks the table cell decoder
 * against a small table swapped in for the loaded ones. Table 0 must hold 118 rows, every string
 * must end with its own id, and the first picture and sound must exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void theLoaderLeavesTablesStringsPicturesAndSoundsInPlace() throws Exception {
        assertEquals(118, ((short[]) Game.get("tableRowCounts"))[0]);
        String[] strings = (String[]) Game.get("strings");
        for (int id = 0; id < strings.length; id++) {
            // the id, then the markers the code fills in for it, e.g. "en 241 {0}, {1}"
            assertTrue(strings[id].replaceAll(",? \\{\\d+\\}", "").endsWith(String.valueOf(id)));
        }
        assertNotNull(((Image[]) Game.get("images"))[0]);
        assertNotNull(((Object[]) Game.get("soundData"))[0]);
    }

    @Test
    public void packedCellsAreReadColumnByColumnWithTheFirstByteSigned() throws Exception {
        Object data = Game.get("tableData");
        Object widths = Game.get("tableColumnWidths");
        Object rows = Game.get("tableRowCounts");
        try {
            // two rows; column 0 one byte wide, column 1 two bytes wide
            Game.set("tableData", new byte[][] {{5, -3, 1, 2, (byte) 0xFF, (byte) 0x80}});
            Game.set("tableColumnWidths", new byte[][] {{1, 2}});
            Game.set("tableRowCounts", new short[] {2});
            assertEquals(5, ((Integer) Game.call("readTableCell", Game.INT3, 0, 0, 0)).intValue());
            assertEquals(-3, ((Integer) Game.call("readTableCell", Game.INT3, 0, 1, 0)).intValue());
            // Column 1 starts after column 0's two one-byte cells, so row 0 is bytes 2 and 3 read
            // big-endian: 1 * 256 + 2 = 0x102.
            assertEquals(0x102, ((Integer) Game.call("readTableCell", Game.INT3, 0, 0, 1)).intValue());
            // Row 1 of column 1 is 0xFF, 0x80; the first byte counts as -1, so -1 * 256 + 128 =
            // -128.
            assertEquals(-128, ((Integer) Game.call("readTableCell", Game.INT3, 0, 1, 1)).intValue());
        } finally {
            // Restored in finally so later tests read the loaded tables even when an assertion
            // above fails.
            Game.set("tableData", data);
            Game.set("tableColumnWidths", widths);
            Game.set("tableRowCounts", rows);
        }
    }
}
