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
        assertEquals(2, Game.getInt("comboCount"));
        Game.press(-5);
        assertEquals(73, Game.screen());
        Game.frames(2);
        // the level's title over its detail
        assertEquals(Game.call("getString", Game.INT, 106), Game.get("firstChoiceText"));
        Game.press(-5);
        Game.waitFor(64);
        Game.frames(20);
        assertEquals(64, Game.screen());
        assertEquals(3, Game.getInt("doMode"));
        assertEquals(1, Game.getInt("menuPhase"));
        assertEquals(2, Game.getInt("challengeIndex"));
        byte[] board = board(3);
        assertEquals(49, board.length);
        int[] grid = (int[]) Game.get("grid");
        int tiles = 0;
        int moverX = -1;
        int moverY = -1;
        for (int cell = 0; cell < 49; cell++) {
            if (board[cell] > 0) {
                assertEquals("cell " + cell, board[cell], (byte) grid[cell]);
                tiles++;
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
        while (Game.getInt("currentState") != 0 && System.currentTimeMillis() < end) {
            Game.frames(5);
        }
        for (int step = 0; step < 7 && Game.getInt("cursorX") != moverX; step++) {
            Game.press(Game.getInt("cursorX") < moverX ? -4 : -3);
        }
        for (int step = 0; step < 7 && Game.getInt("cursorY") != moverY; step++) {
            Game.press(Game.getInt("cursorY") < moverY ? -2 : -1);
        }
        Game.press(-5);
        Game.press(-4);
        Game.waitFor(68);
        assertEquals(68, Game.screen());
        assertTrue(((Boolean) Game.get("hasBonus")).booleanValue());
        // the level's best result, one move, is kept
        assertEquals(1, ((byte[]) Game.get("levelResults"))[2]);
        Game.press(-5);
        Game.waitFor(72);
        assertEquals(72, Game.screen());
        Game.press(-7);
        assertEquals(1, Game.screen());
    }
}
