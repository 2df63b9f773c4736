/*
 * Exercises buying, selling, card trades, the records screen, saving and loading, the claw prize
 * screen and the menu link. Money and ownership bits are set directly, then read back through the
 * game's own methods; ownership of items and cards is one bit per index in an int, tested with
 * getBoolean. Most tests begin from the main menu with content unlocked and end back there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {
    /**
     * Parameter types for calling getBoolean(int, int) by name: the bit set, then the index.
     */
    private static final Class<?>[] BITS = {int.class, int.class};

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    private static boolean owned(int item) throws Exception {
        return ((Boolean) Game.call("getBoolean", BITS, Game.getInt("ownedItemBits"), item)).booleanValue();
    }

    private static int price(String which, int item) throws Exception {
        return ((Integer) Game.call(which, Game.INT, item)).intValue();
    }

    /** Opens a main menu entry with everything unlocked and 1000 money, and returns the entry
     * under the list cursor. */
    private static int openWith1000(int entry) throws Exception {
        Game.mainMenu();
        Game.call("unlockContent", Game.NONE);
        Game.set("playerMoney", Integer.valueOf(1000));
        Game.pick(entry);
        // visibleIndices maps a list row to its item index, so the row at listScroll is the entry
        // under the cursor.
        return ((byte[]) Game.get("visibleIndices"))[Game.getInt("listScroll")];
    }

    @Test
    public void theRecordsShowTheLevelAndPoints() throws Exception {
        Game.mainMenu();
        Game.set("playerLevel", Integer.valueOf(5));
        Game.set("playerPoints", Integer.valueOf(123));
        Game.pick(13);
        assertEquals(89, Game.screen());
        // level 5: its strength is 26
        assertTrue(Game.shown(), Game.shown().matches(".*241 5, \\d+, 26, 123, .*"));
        // Put back to 0 so other tests start at level 0 with no points.
        Game.set("playerLevel", Integer.valueOf(0));
        Game.set("playerPoints", Integer.valueOf(0));
        Game.mainMenu();
    }

    @Test
    public void buyingAnItemTakesItsPriceAndSellingGivesHalfBack() throws Exception {
        int item = openWith1000(12);
        assertEquals(93, Game.screen());
        assertTrue(!owned(item));
        Game.press(-5);
        assertEquals(96, Game.screen());
        // The confirm screen, 96, ends with the item's buy price.
        assertTrue(Game.shown().endsWith(" " + price("buyPrice", item)));
        Game.press(-5);
        assertEquals(1000 - price("buyPrice", item), Game.getInt("playerMoney"));
        assertTrue(owned(item));
        Game.mainMenu();
        Game.pick(11);
        int money = Game.getInt("playerMoney");
        // The sell list has its own cursor, so the item sold is read from it rather than assumed
        // to be the one bought.
        int sold = ((byte[]) Game.get("visibleIndices"))[Game.getInt("listScroll")];
        Game.press(-5);
        // Money rises by exactly the item's sell price, and its ownership bit is cleared.
        assertEquals(money + price("sellPrice", sold), Game.getInt("playerMoney"));
        assertTrue(!owned(sold));
        Game.mainMenu();
    }

    @Test
    public void aSavedGameReadsBackTheSameProgress() throws Exception {
        Game.mainMenu();
        Game.set("playerMoney", Integer.valueOf(4321));
        Game.set("playerLevel", Integer.valueOf(2));
        Game.set("ownedCardBits", Integer.valueOf(5));
        Game.set("ownedItemBits", Integer.valueOf(6));
        Game.call("handleAction", Game.INT, 2);   // the money, as the tutorial's third chapter turns it on
        // Saved with these values, which are then zeroed so loading must bring each one back.
        Game.call("saveGame", Game.NONE);
        Game.set("playerMoney", Integer.valueOf(0));
        Game.set("playerLevel", Integer.valueOf(0));
        Game.set("ownedCardBits", Integer.valueOf(0));
        Game.set("ownedItemBits", Integer.valueOf(0));
        Game.set("moneyEnabled", Boolean.FALSE);
        Game.call("loadGame", Game.NONE);
        assertEquals(4321, Game.getInt("playerMoney"));
        assertEquals(2, Game.getInt("playerLevel"));
        assertEquals(5, Game.getInt("ownedCardBits"));
        assertEquals(6, Game.getInt("ownedItemBits"));
        assertEquals(Boolean.TRUE, Game.get("moneyEnabled"));
        // Turned off again so other tests start with money disabled.
        Game.set("moneyEnabled", Boolean.FALSE);
    }

    @Test
    public void aCardTradeChangesTheMoneyAndWhetherTheCardIsOwned() throws Exception {
        int card = openWith1000(10);
        assertEquals(57, Game.screen());
        // Ownership of the card under the cursor decides the screen: 61 for an owned card, 62 for
        // one not owned.
        boolean before = ((Boolean) Game.call("getBoolean", BITS, Game.getInt("ownedCardBits"), card)).booleanValue();
        Game.press(-5);
        assertEquals(before ? 61 : 62, Game.screen());
        Game.press(-5);
        // Either way the trade moves money away from 1000 and flips the card's bit.
        assertTrue(Game.getInt("playerMoney") != 1000);
        assertEquals(!before, ((Boolean) Game.call("getBoolean", BITS, Game.getInt("ownedCardBits"), card)).booleanValue());
        Game.mainMenu();
    }

    @Test
    public void aCardWonAtTheClawOpensThePrizeScreen() throws Exception {
        Game.enterRoom();
        Game.set("wonCardIndex", Integer.valueOf(0));
        // Action 70 queued with card 0 as the win makes the next frames open screen 69; fire
        // returns to the room, 10.
        Game.set("nextAction", Integer.valueOf(70));
        Game.frames(5);
        assertEquals(69, Game.screen());
        Game.press(-5);
        assertEquals(10, Game.screen());
        // Reset to -1 for the tests that follow.
        Game.set("wonCardIndex", Integer.valueOf(-1));
        Game.mainMenu();
    }

    @Test
    public void theLinksTheJadEnablesShowInTheMenuAndOpenTheirAddress() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // Collects the text of each message the emulator reports; the list is locked because the
        // listener and the test both touch it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (requests) {
                    requests.add(text);
                }
            }
        });
        Game.mainMenu();
        int entries = Game.getInt("listCellCount");
        // Enabling the link with a name and address and rebuilding the menu adds one entry.
        Game.set("gameLinkEnabled", Boolean.TRUE);
        Game.set("gameLinkUrl", "http://localhost/game");
        Game.set("gameLinkName", "More games");
        Game.call("showMainMenu", Game.NONE);
        Game.frames(2);
        assertEquals(entries + 1, Game.getInt("listCellCount"));
        // With the link shown, entry 8 opens it, which should report one request ending with its
        // address.
        Game.pick(8);
        Game.set("gameLinkEnabled", Boolean.FALSE);
        Game.call("showMainMenu", Game.NONE);
        // Half a second for the request to be reported before counting.
        Thread.sleep(500);
        synchronized (requests) {
            assertEquals(1, requests.size());
            assertTrue(requests.get(0).endsWith("http://localhost/game"));
        }
        // With the link disabled and the menu rebuilt, the entry count is back to what it was.
        assertEquals(entries, Game.getInt("listCellCount"));
    }
}
