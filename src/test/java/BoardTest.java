/*
 * Drives the running game through Game's key presses, frame painting and reflective field access
 * to check the booth boards: the tutorial and a full board, the rewards of a won booth, a free
 * battle's penalty and hit strength, cheat codes, and how matches and recipes are counted. All
 * tests share the game's static state, so most tests that overwrite fields save them first and put
 * them back in a finally block. Several return to the main menu at the end so that the next test
 * can start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {
    @BeforeClass
    public static void start() throws Exception {
        // Game.start starts the MIDlet only once per run, so this class and the other test classes
        // share the one running game.
        Game.start();
    }

    @Test
    public void theFirstBoothGameIsTheTutorialAndTheNextOneAFullBoard() throws Exception {
        Game.enterRoom();
        Game.openBooth();
        assertEquals(17, Game.screen());
        // Up on the booth's screen 17 goes on to its board, here the tutorial.
        Game.press(-1);
        // the tutorial's texts show over the board (screen 65) and each waits for fire; at its
        // end the game goes back to the room
        boolean text = false;
        int moves = 0;
        long end = System.currentTimeMillis() + 60000;
        // The loop ends once a tutorial text has been seen and the room (screen 10) is back; the
        // 60-second cap lets a stuck tutorial fail at the asserts below instead of hanging.
        while (!(text && Game.screen() == 10) && System.currentTimeMillis() < end) {
            Game.frames(5);
            if (Game.screen() == 65) {
                text = true;
                Object dragging = Game.get("dragging");
                Game.press(-5);
                // the fire that closes the text neither takes up nor lets go a tile
                assertEquals(dragging, Game.get("dragging"));
            } else if (Game.screen() == 64 && Game.getInt("currentState") == 0
                    && ((Boolean) Game.get("tutorialInputAllowed")).booleanValue()) {
                // A move is made only while the board is idle (currentState 0) and the tutorial
                // takes input; move adds 0 when the game's search finds no candidate.
                moves += move();
            }
        }
        assertTrue(text);
        assertTrue(moves > 0);
        assertEquals(10, Game.screen());
        // Frames are painted in the room before the booth is opened a second time, which now leads
        // to a full board.
        Game.frames(100);
        Game.openBooth();
        Game.press(-1);
        Game.waitFor(64);
        Game.frames(20);
        assertEquals(64, Game.screen());
        int filled = 0;
        for (int cell : (int[]) Game.get("grid")) {
            // Only the low byte of a cell holds its tile, so a cell counts as filled when that
            // byte is not 0; 49 is every cell of the 7 by 7 grid.
            if ((byte) cell != 0) {
                filled++;
            }
        }
        assertEquals(49, filled);
        Game.mainMenu();
    }

    @Test
    public void aWonBoothGrantsTheCardsNamedForIt() throws Exception {
        Object phase = Game.get("menuPhase");
        Object opponent = Game.get("opponentIndex");
        Object owned = Game.get("ownedCardBits");
        try {
            // With no card owned beforehand, the bits set afterwards are exactly the reward: 3 is
            // bits 0 and 1.
            Game.set("menuPhase", Integer.valueOf(2));
            Game.set("opponentIndex", Integer.valueOf(3));
            Game.set("ownedCardBits", Integer.valueOf(0));
            Game.call("rewardWonBooth", Game.NONE);
            // the cards named 120 and 121 are records 0 and 1
            assertEquals(3, Game.getInt("ownedCardBits"));
        } finally {
            // The three fields go back to their saved values so that later tests see the game as
            // it was.
            Game.set("menuPhase", phase);
            Game.set("opponentIndex", opponent);
            Game.set("ownedCardBits", owned);
        }
    }

    /** Byte b of /demondata's entry n: 0-2 stats, 3 rank, 4 element, 5 penalty, 6 opponent + 1. */
    static int demon(int n, int b) throws Exception {
        java.io.InputStream in = BoardTest.class.getResourceAsStream("/demondata");
        // Only as many bytes as entry n needs are read: a 2-byte header, then 8 bytes per entry;
        // for n = 2 and b = 5 that is 26 bytes and the result is data[23]. A shorter resource
        // makes readFully throw EOFException, and the byte comes back signed.
        byte[] data = new byte[2 + 8 * (n + 1)];
        new java.io.DataInputStream(in).readFully(data);
        in.close();
        return data[2 + 8 * n + b];
    }

    @Test
    public void aWonBoothBoardPaysForItsLevelAndPlayAndUnlocksTheItemItsOpponentGives() throws Exception {
        Object tutorial = Game.get("pendingTutorialChapter");
        Object stage = Game.get("defaultUnlockStage");
        Object position = Game.get("playerX");
        Object turn = Game.get("playerTurn");
        Object paid = Game.get("moneyEnabled");
        Game.set("pendingTutorialChapter", Integer.valueOf(0));
        Game.set("defaultUnlockStage", Integer.valueOf(0));
        // With all eight low bits locked, the unlock shows up as exactly one cleared bit, checked
        // below as 255 & ~(1 << item).
        Game.set("lockedItemBits", Integer.valueOf(255));
        boolean[] won = null;
        try {
            Game.enterRoom();
            // The won flags are cloned before the board so that the finally block can put back the
            // booth as not yet won.
            won = ((boolean[]) Game.get("boothsWon")).clone();
            Game.openBooth();
            Game.press(-1);
            Game.waitFor(64);
            int item = Game.getInt("opponentIndex");
            // Byte 6 of the opponent's entry is its own index plus 1, which ties the item won
            // later to this opponent.
            assertEquals(item + 1, demon(item, 6));
            int level = Game.getInt("opponentLevel");
            int money = Game.getInt("playerMoney");
            // Level 1 with 0 points makes the result predictable: the points after the board are
            // just the level's score plus 10%.
            Game.set("playerLevel", Integer.valueOf(1));
            Game.set("playerPoints", Integer.valueOf(0));
            int points = 0;
            // Holding paintLock keeps frames from being painted between these direct calls.
            synchronized (Game.get("paintLock")) {
                // the tutorial's third chapter turns the money on
                Game.call("handleAction", Game.INT, 2);
                // each board starts at power and bonus level 0
                assertEquals(0, Game.getInt("currentPowerLevel"));
                assertEquals(0, Game.getInt("moneyBonusLevel"));
                Game.set("playerTurn", Boolean.TRUE);
                Class<?>[] feed = {int.class, int.class, boolean.class};
                Game.call("updateLevelCounters", feed, 7, 10, Boolean.TRUE);
                Game.call("updateLevelCounters", feed, 6, 10, Boolean.TRUE);
                Game.call("updateLevelCounters", feed, 6, 13, Boolean.TRUE);
                assertEquals(1, Game.getInt("currentPowerLevel"));
                assertEquals(2, Game.getInt("moneyBonusLevel"));
                // the board's record keeps what is left to the next levels
                Game.call("saveRecordStore", new Class<?>[] {String.class}, "susigf");
                // The two fields are zeroed before the record is loaded back, so the 10 and 7
                // below can only come from the saved record.
                Game.set("powerRemaining", Integer.valueOf(0));
                Game.set("bonusRemaining", Integer.valueOf(0));
                Game.call("loadRecordStore", new Class<?>[] {String.class}, "susigf");
                assertEquals(10, Game.getInt("powerRemaining"));
                assertEquals(7, Game.getInt("bonusRemaining"));
                // A pool left to the player and none to the opponent makes checkLevelComplete end
                // the board as won.
                Game.set("playerPool", Integer.valueOf(1));
                Game.set("opponentPool", Integer.valueOf(0));
                Game.call("checkLevelComplete", Game.NONE);
            }
            // For example, at level 3 the base is 3 << 3 = 24 and the bonus 24 * 120 / 100 = 28
            // after integer division, shown below as "24 +20% = 28".
            int bonus = (level << 3) * 120 / 100;
            assertEquals(money + bonus, Game.getInt("playerMoney"));
            int score = ((Integer) Game.call("scoreOfLevel", Game.INT, level)).intValue();
            assertEquals(points + score * 110 / 100, Game.getInt("playerPoints"));
            // the points reach level 2 (31), and the result says the level rose
            assertEquals(2, Game.getInt("playerLevel"));
            assertEquals(Boolean.TRUE, Game.get("playerLevelRaised"));
            Game.waitFor(68);
            assertEquals(item, Game.getInt("wonItemIndex"));
            // unlocked: the shop offers it
            assertEquals(255 & ~(1 << item), Game.getInt("lockedItemBits"));
            // the result counts the bonus line up to the bonus paid
            while (Game.getInt("resultRevealStep") < 10) {
                Game.frames(5);
            }
            synchronized (Game.get("paintLock")) {
                // Step 9 with a deadline that never passes holds the bonus line on screen, and one
                // paint into the test's own Graphics leaves that line's text in textBuffer;
                // screenGraphics is cleared right after.
                Game.set("resultRevealStep", Integer.valueOf(9));
                Game.set("messageDeadline", Integer.valueOf(Integer.MAX_VALUE));
                Game.set("screenGraphics", Game.graphics());
                Game.call("drawScoreScreen", new Class<?>[] {boolean.class}, Boolean.TRUE);
                Game.set("screenGraphics", null);
                assertEquals((level << 3) + " +20% = " + bonus, Game.get("textBuffer").toString());
            }
            // Fire leads from the result to screen 69, whose header ends with the won item's
            // string (348 plus its index), and the next fire goes back to the room.
            Game.press(-5);
            Game.waitFor(69);
            assertTrue(Game.shown(), Game.shown().endsWith((String) Game.call("getString", Game.INT, 348 + item)));
            Game.press(-5);
            assertEquals(10, Game.screen());
        } finally {
            Game.set("pendingTutorialChapter", tutorial);
            Game.set("defaultUnlockStage", stage);
            Game.set("playerTurn", turn);
            Game.set("moneyEnabled", paid);
            Game.set("boothsWon", won);
            Game.set("playerX", position);
            // Going to the main menu also ends the room, so the next test starts from the menu.
            Game.mainMenu();
        }
    }

    private static int strength(int level) throws Exception {
        // levelStrength gives the amount a hit of a side at that level takes from the other side's
        // pool.
        return ((Integer) Game.call("levelStrength", Game.INT, level)).intValue();
    }

    @Test
    public void aFreeBattleOpponentPlaysWithThePenaltyOfItsData() throws Exception {
        Game.pick(9);
        Game.press(-5);
        assertEquals(51, Game.screen());
        // the box under the opponent follows the pick
        Game.call("writeCurrentSlot", Game.INT, 0);
        Game.frames(2);
        int[] box = Game.pixels(0, 90, 176, 80);
        Game.press(-4);
        Game.press(-4);
        Game.frames(2);
        assertTrue(!java.util.Arrays.equals(box, Game.pixels(0, 90, 176, 80)));
        Game.press(-5);
        Game.waitFor(64);
        assertEquals(2, Game.getInt("opponentIndex"));
        // The board's penalty is 100 less byte 5 of the opponent's data.
        assertEquals(100 - demon(2, 5), Game.getInt("penalty"));
        // a hit is as strong as its side's level: the player's, and the opponent's that its box shows
        synchronized (Game.get("paintLock")) {
            // The names are crossed on purpose: player holds the pool the player's hits lower
            // (opponentPool), and opponent the pool the opponent's hits lower (playerPool).
            int player = Game.getInt("opponentPool");
            int opponent = Game.getInt("playerPool");
            Game.set("playerTurn", Boolean.FALSE);
            // With playerTurn false the attack is the opponent's, at the strength of its rank
            // (demonRanks[2]); with playerTurn true it is the player's, at the strength of
            // playerLevel.
            Game.call("startBossAttack", Game.NONE);
            Game.set("playerTurn", Boolean.TRUE);
            Game.call("startBossAttack", Game.NONE);
            assertEquals(player - strength(Game.getInt("playerLevel")), Game.getInt("opponentPool"));
            assertEquals(opponent - strength(((byte[]) Game.get("demonRanks"))[2]), Game.getInt("playerPool"));
        }
        // the pause offers no retry outside training
        Game.press(-7);
        // The right soft key opens the pause menu (screen 2), and none of its listed cells may be
        // the retry cell 15.
        assertEquals(2, Game.screen());
        int[] entries = (int[]) Game.get("listCells");
        for (int n = 0; n < Game.getInt("listCellCount"); n++) {
            assertTrue(entries[n] != 15);
        }
        Game.mainMenu();
    }

    @Test
    public void aBoothBoardWithEveryCardOwnedPaintsEachCardInAUnit() throws Exception {
        // no tutorial is pending, so the first booth's board is the one that follows the
        // tutorial; once in the room, ownedCardBits 127 owns records 0 to 6 (the cards and the
        // tutorial units)
        Object owned = Game.get("ownedCardBits");
        Object tutorial = Game.get("pendingTutorialChapter");
        Object stage = Game.get("defaultUnlockStage");
        Object position = Game.get("playerX");
        Game.set("pendingTutorialChapter", Integer.valueOf(0));
        Game.set("defaultUnlockStage", Integer.valueOf(0));
        try {
            Game.enterRoom();
            Game.set("ownedCardBits", Integer.valueOf(127));
            Game.openBooth();
            Game.press(-1);
            Game.waitFor(64);
            assertEquals(64, Game.screen());
            // Unit 0's recipe is overwritten below; the saved ownedCardBits goes back in the
            // finally block.
            assertEquals(3, Game.getInt("unitCount"));
            // a frame that throws fails the test; each record in turn is unit 0's card
            int[] units = (int[]) Game.get("unitRecipes");
            // cardCount + 3 covers every card record and the three after it; Game.call rethrows
            // what a paint throws, so any record that fails to paint fails the test.
            for (int card = 0; card < Game.getInt("cardCount") + 3; card++) {
                units[0] = card;
                Game.frames(10);
            }
            Game.mainMenu();
        } finally {
            Game.set("ownedCardBits", owned);
            Game.set("pendingTutorialChapter", tutorial);
            Game.set("defaultUnlockStage", stage);
            // the next visit enters the room afresh
            Game.set("playerX", position);
        }
    }

    @Test
    public void cheatCodesTypedOnABoardWorkOnlyWhileTheJadSwitchesThemOn() throws Exception {
        Game.pick(9);
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(64);
        int pool = Game.getInt("opponentPool");
        // Each char is sent as its own key code, '*' 42, '#' 35 and '0' to '9' 48 to 57, the MIDP
        // numeric key codes; while cheats are off the code leaves the pool as it was.
        type("*4946#");
        assertEquals(pool, Game.getInt("opponentPool"));
        // what Enable-Cheats: TRUE in the JAD sets at the start
        Game.set("cheatsEnabled", Boolean.TRUE);
        try {
            // a tile at the cursor's cell, then the opponent's pool emptied: the next turn wins
            int[] grid = (int[]) Game.get("grid");
            int cell = Game.getInt("cursorY") * 7 + Game.getInt("cursorX");
            // The new tile always differs from the one in the cell, so the change can be seen: a 7
            // becomes 6, anything else becomes 7, typed as "*1007#" or "*1006#".
            int tile = (byte) grid[cell] == 7 ? 6 : 7;
            type("*100" + tile + "#");
            assertEquals(tile, (byte) grid[cell]);
            type("*4946#");
            assertEquals(0, Game.getInt("opponentPool"));
        } finally {
            Game.set("cheatsEnabled", Boolean.FALSE);
        }
        // The first move ends the player's turn, and with the opponent's pool at 0 the board goes
        // to the result screen 68.
        move();
        Game.waitFor(68);
        assertEquals(68, Game.screen());
        Game.mainMenu();
    }

    /** Types a code with the keys. */
    private static void type(String code) throws Exception {
        for (char key : code.toCharArray()) {
            Game.press(key);
        }
    }

    /** Makes the first move the game's own search finds, with the keys: the cursor to its tile,
     * fire to take the tile up, then the push's direction. */
    private static int move() throws Exception {
        // The argument false is passed as the tests' board moves use it; the first candidate found
        // is the one played.
        Game.call("generateMoves", new Class<?>[] {boolean.class}, Boolean.FALSE);
        if (Game.getInt("candidateCount") == 0) {
            return 0;
        }
        int x = ((byte[]) Game.get("candX"))[0];
        int y = ((byte[]) Game.get("candY"))[0];
        // At most 7 presses per axis, so the loop ends even when the cursor cannot reach the cell;
        // -4 moves right and -3 left.
        for (int step = 0; step < 7 && Game.getInt("cursorX") != x; step++) {
            Game.press(Game.getInt("cursorX") < x ? -4 : -3);
        }
        for (int step = 0; step < 7 && Game.getInt("cursorY") != y; step++) {
            Game.press(Game.getInt("cursorY") < y ? -2 : -1);
        }
        int dirX = ((byte[]) Game.get("candDirX"))[0];
        int dirY = ((byte[]) Game.get("candDirY"))[0];
        Game.press(-5);
        // A horizontal push takes precedence; with no horizontal part a positive dirY pushes down,
        // and otherwise up.
        Game.press(dirX > 0 ? -4 : dirX < 0 ? -3 : dirY > 0 ? -2 : -1);
        return 1;
    }

    private static void fill(int[] grid) {
        // no two neighbours alike in a row (types step by 1) or a column (types step by 2)
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // For example, row 0 reads 1 2 3 4 1 2 3 and row 1 reads 3 4 1 2 3 4 1, so the
                // grid holds only types 1 to 4 and no run of even two.
                grid[row * 7 + col] = (col + 2 * row) % 4 + 1;
            }
        }
    }

    private static int matches() throws Exception {
        return ((Integer) Game.call("countAllMatches", Game.NONE)).intValue();
    }

    @Test
    public void runsOfThreeMatchButEmptyTilesNeverDoAndTypesFiveAndNinePair() throws Exception {
        // The game's own grid is swapped for a scratch array and put back in the finally block, so
        // the board a later test sees is unchanged.
        int[] saved = (int[]) Game.get("grid");
        int[] grid = new int[49];
        Game.set("grid", grid);
        try {
            fill(grid);
            assertEquals(0, matches());
            // Cells 46 to 48 are the last three of the bottom row.
            grid[7 * 6 + 4] = grid[7 * 6 + 5] = grid[7 * 6 + 6] = 1;
            assertEquals(1, matches());
            fill(grid);
            // A run of four down column 3 still counts as one match.
            grid[3] = grid[10] = grid[17] = grid[24] = 2;
            assertEquals(1, matches());
            fill(grid);
            grid[0] = grid[1] = grid[2] = 8;
            assertEquals(0, matches());
            // Types 5 and 9 match each other, so 5, 9, 5 makes one run of three.
            grid[0] = 5;
            grid[1] = 9;
            grid[2] = 5;
            assertEquals(1, matches());
        } finally {
            Game.set("grid", saved);
        }
    }

    @Test
    public void matchesCountOnlyForUnitsWhoseRecipeNeedsTheTileAndSatisfyThem() throws Exception {
        // The menu is reached first, so no board is being played while its unit fields are
        // swapped.
        Game.mainMenu();
        Object units = Game.get("unitCount");
        Object markers = Game.get("unitRecipes");
        Object counts = Game.get("matchCounts");
        try {
            int recipe = 0;
            int needed = -1;
            int unneeded = -1;
            for (int slot = 0; slot < 7; slot++) {
                // The slots of recipe 0 are searched for the first one it needs and the first one
                // it does not; unneeded stays -1 if it needs every slot.
                int required = ((Integer) Game.call("getRequired", Game.INT2, recipe, slot)).intValue();
                if (required > 0 && needed < 0) {
                    needed = slot;
                } else if (required == 0 && unneeded < 0) {
                    unneeded = slot;
                }
            }
            int[][] matched = new int[2][7];
            Game.set("unitCount", Integer.valueOf(2));
            Game.set("unitRecipes", new int[] {recipe, -1});
            Game.set("matchCounts", matched);
            // The tile type is the slot plus 1; unit 1 has no recipe (-1) and must get nothing.
            Game.call("addMatches", Game.INT2, needed + 1, 2);
            assertEquals(2, matched[0][needed]);
            assertEquals(0, matched[1][needed]);
            if (unneeded >= 0) {
                Game.call("addMatches", Game.INT2, unneeded + 1, 5);
                assertEquals(0, matched[0][unneeded]);
            }
            for (int slot = 0; slot < 7; slot++) {
                // With 99 in every slot the recipe is surely met, so clearing the one needed slot
                // shows that isSatisfied reads that slot.
                matched[0][slot] = 99;
            }
            assertEquals(true, ((Boolean) Game.call("isSatisfied", Game.INT, 0)).booleanValue());
            matched[0][needed] = 0;
            assertEquals(false, ((Boolean) Game.call("isSatisfied", Game.INT, 0)).booleanValue());
        } finally {
            Game.set("unitCount", units);
            Game.set("unitRecipes", markers);
            Game.set("matchCounts", counts);
        }
    }
}
