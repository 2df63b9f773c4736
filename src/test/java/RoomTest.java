/*
 * Walks the player through the room reached from the main menu: moving with the left and right
 * keys, pausing, opening a booth's claw machine, and leaving past the last booth. Each test
 * restores the fields it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoomTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    private static int playerX() throws Exception {
        // spriteX holds fixed-point positions with 12 fraction bits, so the shift gives whole
        // pixels, e.g. 0x5800 gives 5.
        return ((int[]) Game.get("spriteX"))[Game.getInt("playerIndex")] >> 12;
    }

    @Test
    public void playEntersTheRoomWhereThePlayerWalksAndTheRightSoftKeyPauses() throws Exception {
        Game.pick(0);
        Game.waitFor(10);
        assertEquals(10, Game.screen());
        // the entrance walks the player in; wait until walking is free
        Game.frames(150);
        int x = playerX();
        // Holding -4 for 1.5 seconds moves right; -3 below moves back left.
        Game.hold(-4, 1500);
        assertTrue(playerX() > x);
        int right = playerX();
        Game.hold(-3, 1000);
        assertTrue(playerX() < right);
        Game.press(-7);
        assertEquals(2, Game.screen());
        Game.mainMenu();
    }

    @Test
    public void aBoothOpensItsClawMachineWhichRunsAndEnds() throws Exception {
        Game.enterRoom();
        Game.openBooth();
        assertEquals(17, Game.screen());
        Game.press(-5);
        assertEquals(29, Game.screen());
        int phase = Game.getInt("clawPhase");
        Game.frames(100);
        // 100 frames are enough for the claw machine to leave the phase it opened in.
        assertTrue(Game.getInt("clawPhase") != phase);
        Game.press(-7);
        assertEquals(17, Game.screen());
        Game.press(-7);
        assertEquals(10, Game.screen());
        Game.mainMenu();
    }

    @Test
    public void pastTheLastBoothWithTheBoothsBeforeItWonThePlayerLeavesForTheMenu() throws Exception {
        Game.enterRoom();
        // leaving drops a tutorial not played yet; in play the first booth is that tutorial
        Object tutorial = Game.get("pendingTutorialChapter");
        boolean[] won = (boolean[]) Game.get("boothsWon");
        for (int booth = 0; booth < 4; booth++) {
            won[booth] = true;
        }
        // placeBooths lays the booths out again from boothsWon, so the four wins count before
        // walking.
        Game.call("placeBooths", Game.NONE);
        // Six seconds of walking right carries the player to location 4, past the last booth.
        Game.hold(-4, 6000);
        assertEquals(4, Game.getInt("roomLocation"));
        Game.press(-5);
        Game.waitFor(11);
        assertEquals(11, Game.screen());
        Game.waitFor(1);
        assertEquals(1, Game.screen());
        // Both fields are put back so later tests in this class find the booths and tutorial as
        // before.
        Arrays.fill(won, false);
        Game.set("pendingTutorialChapter", tutorial);
    }
}
