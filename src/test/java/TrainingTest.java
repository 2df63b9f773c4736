/*
 * Plays training levels and an item's challenge on the 7 by 7 board, comparing the grid with
 * boards read straight from the challengedata resource. The tests pick a level, steer the cursor
 * to a tile and push it, then check the result screen, the kept best move count, the way back to
 * the list, and a retry from the pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrainingTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** Record n of /challengedata: training level n's board (n from 1), 49 bytes. */
    private static byte[] board(int level) throws Exception {
        // Each record is an unsigned 16-bit length then that many bytes; records are skipped until
        // the one asked for, so level n is record n counting from 0, and reading past the end
        // throws EOFException.
        DataInputStream in = new DataInputStream(TrainingTest.class.getResourceAsStream("/challengedata"));
        try {
            for (int record = 0; ; record++) {
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                if (record == level) {
                    return data;
                }
            }
        } finally {
            in.close();
        }
    }

    @Test
    public void aLevelPickedFromTheListStartsItsBoardInTrainingModeAndASolveReturnsToTheList() throws Exception {
        Game.pick(5);
        assertEquals(72, Game.screen());
        Game.press(-4);
        Game.press(-4);
        // Two right presses leave the list on index 2, the third level, hence board(3) below.
        assertEquals(2, Game.getInt("trainingLevelIndex"));
        Game.press(-5);
        assertEquals(73, Game.screen());
        Game.frames(2);
        // the level's title over its detail
        assertEquals(Game.call("getString", Game.INT, 106), Game.get("firstChoiceText"));
        Game.press(-5);
        Game.waitFor(64);
        Game.frames(20);
        assertEquals(64, Game.screen());
        // A board from the training list runs with playMode 3 and menuPhase 1; an item's challenge
        // below has menuPhase 3.
        assertEquals(3, Game.getInt("playMode"));
        assertEquals(1, Game.getInt("menuPhase"));
        assertEquals(2, Game.getInt("challengeIndex"));
        byte[] board = board(3);
        assertEquals(49, board.length);
        int[] grid = (int[]) Game.get("grid");
        int tiles = 0;
        int moverX = -1;
        int moverY = -1;
        // Cell numbers are y * 7 + x, e.g. cell 23 is column 2, row 3; tile cells must match the
        // record, the rest must hold 8.
        for (int cell = 0; cell < 49; cell++) {
            if (board[cell] > 0) {
                assertEquals("cell " + cell, board[cell], (byte) grid[cell]);
                tiles++;
                // Column 6 is the right edge; the last tile found elsewhere is the one pushed
                // right.
                if (cell % 7 != 6) {
                    moverX = cell % 7;
                    moverY = cell / 7;
                }
            } else {
                assertEquals("cell " + cell, 8, (byte) grid[cell]);
            }
        }
        assertEquals(3, tiles);
        // the one tile off column 6, pushed right, makes the run that solves the level
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for currentState 0 before moving the cursor.
        while (Game.getInt("currentState") != 0 && System.currentTimeMillis() < end) {
            Game.frames(5);
        }
        // Each axis takes at most 7 steps, the board's width, so a cursor that never reaches the
        // tile cannot hang the loop.
        for (int step = 0; step < 7 && Game.getInt("cursorX") != moverX; step++) {
            Game.press(Game.getInt("cursorX") < moverX ? -4 : -3);
        }
        for (int step = 0; step < 7 && Game.getInt("cursorY") != moverY; step++) {
            Game.press(Game.getInt("cursorY") < moverY ? -2 : -1);
        }
        // Fire on the tile, then -4 pushes it right: one move.
        Game.press(-5);
        Game.press(-4);
        Game.waitFor(68);
        assertEquals(68, Game.screen());
        assertTrue(((Boolean) Game.get("boardWon")).booleanValue());
        // the level's best result, one move, is kept
        assertEquals(1, ((byte[]) Game.get("levelResults"))[2]);
        // Fire on the won screen returns to the level list, 72; back then goes to the menu.
        Game.press(-5);
        Game.waitFor(72);
        assertEquals(72, Game.screen());
        Game.press(-7);
        assertEquals(1, Game.screen());
    }

    /** The cells of the board's own tiles (the rest is empty) are the board's of record n. */
    private static void assertBoard(int record) throws Exception {
        // Unlike the first test, cells without a tile are not checked to hold 8.
        byte[] board = board(record);
        int[] grid = (int[]) Game.get("grid");
        for (int cell = 0; cell < 49; cell++) {
            if (board[cell] > 0) {
                assertEquals("cell " + cell, board[cell], (byte) grid[cell]);
            }
        }
    }

    @Test
    public void anItemsDetailShowsItsChallengeWhichPlaysAndLeadsBackToTheList() throws Exception {
        Game.mainMenu();
        // Bit 0 owned makes item 0 the first entry of category 0's list.
        Game.set("ownedItemBits", Integer.valueOf(1));
        Game.set("itemCategory", Integer.valueOf(0));
        Game.pick(11);
        assertEquals(93, Game.screen());
        assertEquals(0, ((byte[]) Game.get("visibleIndices"))[0]);
        // -6 opens the item's detail, screen 94.
        Game.press(-6);
        assertEquals(94, Game.screen());
        // item 0's challenge: level 1 pays 50, its reward 2, not played yet
        assertTrue(Game.shown(), Game.shown().endsWith("242 50, 2, --"));
        Game.press(-5);
        Game.waitFor(64);
        Game.frames(20);
        assertEquals(3, Game.getInt("playMode"));
        assertEquals(3, Game.getInt("menuPhase"));
        assertEquals(0, Game.getInt("challengeIndex"));
        assertBoard(1);
        // A forced loss ends on screen 67; fire there goes back to the item list, 93.
        Game.set("boardWon", Boolean.FALSE);
        Game.set("boardOver", Boolean.TRUE);
        Game.waitFor(67);
        Game.press(-5);
        assertEquals(93, Game.screen());
        Game.set("boardOver", Boolean.FALSE);
        Game.mainMenu();
    }

    @Test
    public void aTrainingLevelStartsAgainFromThePause() throws Exception {
        Game.pick(5);
        // Slot 4 puts the list on level index 4, the fifth level, hence board 5 and challengeIndex
        // 4 below.
        Game.call("writeCurrentSlot", Game.INT, 4);
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(64);
        Game.frames(20);
        // level 5's one tile off column 6 (2, 5) pushed left does not solve it; then the
        // pause's retry
        while (Game.getInt("cursorX") != 2) {
            Game.press(Game.getInt("cursorX") < 2 ? -4 : -3);
        }
        while (Game.getInt("cursorY") != 5) {
            Game.press(Game.getInt("cursorY") < 5 ? -2 : -1);
        }
        Game.press(-5);
        // Pushing left makes one move that does not end the level, so moveCount is 1 after 40
        // frames.
        Game.press(-3);
        Game.frames(40);
        assertEquals(1, Game.getInt("moveCount"));
        Game.press(-7);
        assertEquals(2, Game.screen());
        // Cell 15 of the pause screen restarts the same level with moveCount 0 and the board as in
        // record 5.
        Game.pickCell(15);
        Game.waitFor(64);
        Game.frames(20);
        assertEquals(1, Game.getInt("menuPhase"));
        assertEquals(4, Game.getInt("challengeIndex"));
        assertEquals(0, Game.getInt("moveCount"));
        assertBoard(5);
        Game.mainMenu();
    }
}
