/*
 * Drives the main menu through a new game, a purchase with too little money and a free battle,
 * setting and reading the game's fields by name to steer and check each step. Each test returns to
 * the main menu, screen 1, so the next one starts from a known place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void newGameResetsAndSavesTheProgressThenTheStoryOpensAndGoesBack() throws Exception {
        Game.mainMenu();
        // Chapter 0 takes the path with no question; money 500 and money turned on make the reset
        // visible.
        Game.set("playerMoney", Integer.valueOf(500));
        Game.set("storyChapter", Integer.valueOf(0));
        Game.set("checksumSeed", Integer.valueOf(0));
        Game.set("moneyEnabled", Boolean.TRUE);
        Game.pick(4);
        assertEquals(27, Game.screen());
        // Every string ends with its id, so text ending in 325 means string 325 is on screen.
        assertTrue(Game.shown(), Game.shown().endsWith("325"));
        assertEquals(0, Game.getInt("playerMoney"));
        assertEquals(Boolean.FALSE, Game.get("moneyEnabled"));
        Game.set("playerMoney", Integer.valueOf(777));
        // The new game was saved as it reset, so loading brings back the saved 0, not 777.
        Game.call("loadGame", Game.NONE);
        assertEquals(0, Game.getInt("playerMoney"));
        Game.press(-7);
        assertEquals(1, Game.screen());
        // past the first chapter, new game asks first: back keeps the progress, fire resets it
        Game.set("storyChapter", Integer.valueOf(3));
        Game.set("playerMoney", Integer.valueOf(500));
        Game.pick(4);
        assertEquals(53, Game.screen());
        Game.press(-7);
        assertEquals(1, Game.screen());
        assertEquals(500, Game.getInt("playerMoney"));
        Game.pick(4);
        Game.press(-5);
        assertEquals(27, Game.screen());
        assertEquals(0, Game.getInt("storyChapter"));
        assertEquals(0, Game.getInt("playerMoney"));
        Game.press(-5);
        // Fire on screen 27 leads on to screen 10, which is waited for here.
        Game.waitFor(10);
        assertEquals(10, Game.screen());
        Game.mainMenu();
    }

    @Test
    public void anItemDearerThanTheMoneyShowsTheNotice() throws Exception {
        Game.mainMenu();
        Game.call("unlockContent", Game.NONE);
        Game.set("playerMoney", Integer.valueOf(0));
        Game.pick(12);
        assertEquals(93, Game.screen());
        // With 0 money, fire on the item opens screen 59 with transaction type 1 instead of a
        // purchase; back returns to the list.
        Game.press(-5);
        assertEquals(59, Game.screen());
        assertEquals(1, Game.getInt("transactionType"));
        Game.press(-7);
        assertEquals(93, Game.screen());
        Game.mainMenu();
    }

    @Test
    public void aFreeBattleEndsInTheLostOrWonResult() throws Exception {
        for (int won = 0; won < 2; won++) {
            Game.pick(9);
            assertEquals(50, Game.screen());
            Game.press(-5);
            Game.press(-5);
            Game.waitFor(64);
            // Forces the board to end: revealStep at 7 and boardOver set, with boardWon choosing
            // result screen 67 (lost) or 68 (won).
            Game.set("revealStep", Integer.valueOf(7));
            Game.set("boardWon", Boolean.valueOf(won == 1));
            Game.set("boardOver", Boolean.TRUE);
            Game.waitFor(won == 1 ? 68 : 67);
            assertEquals(won == 1 ? 68 : 67, Game.screen());
            if (won == 1) {
                // Reaching the won screen sets revealStep back below 7.
                assertTrue(Game.getInt("revealStep") < 7);
            }
            // the result screens keep the board's clock running
            int ticks = Game.getInt("tickCount");
            Game.frames(5);
            assertTrue(Game.getInt("tickCount") > ticks);
            Game.press(-5);
            assertEquals(50, Game.screen());
            // Cleared so the next round's board does not end at once.
            Game.set("boardOver", Boolean.FALSE);
            Game.mainMenu();
        }
    }
}
