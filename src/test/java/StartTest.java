/*
 * Checks start-up: the game runs, its first screen was 44, and once the main menu, screen 1, is
 * reached the language code is en.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void loadsThenAsksForTheLanguageThenShowsTheMainMenu() throws Exception {
        assertTrue(((Boolean) Game.get("running")).booleanValue());
        assertEquals(44, Game.firstScreen);
        Game.mainMenu();
        assertEquals(1, Game.screen());
        assertEquals("en", Game.get("languageCode"));
    }
}
