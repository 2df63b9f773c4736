/*
 * Opens main menu entries and checks the screen each shows, switches the music channel and steps
 * its volume, and looks for the help text's pixels. The open helper backs out after each entry, so
 * every entry is tried from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** Picks main menu entry i and returns the screen it opens, after going back to the menu. */
    private static int open(int entry) throws Exception {
        Game.pick(entry);
        int shown = Game.screen();
        // Some screens sit more than one back press deep; the loop stops at the menu or after
        // three presses, and the assertion names the screen that did not return.
        for (int backs = 0; backs < 3 && Game.screen() != 1; backs++) {
            Game.press(-7);
        }
        assertEquals("back from screen " + shown, 1, Game.screen());
        return shown;
    }

    @Test
    public void everyMainMenuEntryOpensItsScreenAndBackReturns() throws Exception {
        assertEquals(48, open(1));
        assertEquals(97, open(2));
        assertEquals(38, open(3));
        assertEquals(72, open(5));
        assertEquals(56, open(6));
        assertEquals(54, open(8));
        assertEquals(89, open(13));
        assertEquals(78, open(14));
    }

    @Test
    public void optionsSwitchTheSoundOffAndOn() throws Exception {
        Game.pick(1);
        assertEquals(48, Game.screen());
        boolean[] enabled = (boolean[]) Game.get("channelEnabled");
        boolean before = enabled[1];
        // Action 31 flips whether channel 1 plays, so doing it twice leaves the setting as it was.
        Game.call("dispatchAction", Game.INT, 31);
        assertEquals(!before, enabled[1]);
        Game.call("dispatchAction", Game.INT, 31);
        assertEquals(before, enabled[1]);
        // the music entry's volume: left and right step it by one, wrapping past 0 and 4
        Game.call("writeCurrentSlot", Game.INT, 1);
        // Slot 1 puts the cursor on the music entry; fire opens its volume screen, 42.
        Game.press(-5);
        assertEquals(42, Game.screen());
        int[] volume = (int[]) Game.get("channelVolume");
        Game.call("setMusicVolume", Game.INT, 3);
        Game.press(-3);
        assertEquals(2, volume[1]);
        Game.press(-3);
        assertEquals(1, volume[1]);
        Game.call("setMusicVolume", Game.INT, 4);
        Game.press(-4);
        // From 4 a right press wraps to 0, which also turns the channel off; the next press gives
        // 1 and turns it back on.
        assertEquals(0, volume[1]);
        assertEquals(false, enabled[1]);
        Game.press(-4);
        assertEquals(1, volume[1]);
        assertEquals(true, enabled[1]);
        Game.mainMenu();
    }

    @Test
    public void helpShowsItsTextInTheBoxUnderItsTitle() throws Exception {
        Game.pick(14);
        assertEquals(78, Game.screen());
        // forceRedraw makes the next two frames repaint, so the pixels read below show the help
        // screen.
        Game.set("forceRedraw", Boolean.TRUE);
        Game.frames(2);
        int white = 0;
        for (int rgb : Game.pixels(16, 48, 144, 130)) {
            // The mask drops the alpha byte, so only the colour must be pure white.
            if ((rgb & 0xFFFFFF) == 0xFFFFFF) {
                white++;
            }
        }
        assertTrue(white > 0);
        Game.mainMenu();
    }
}
