/*
 * Calls the game's text and drawing helpers by reflection to check where lines break, how nested
 * clip frames are pushed and popped, and how numbered markers are replaced.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {
    /**
     * The parameter types of findLineBreak as the calls below pass them: 1, a width in pixels, the
     * text and 0.
     */
    private static final Class<?>[] BREAK = {int.class, int.class, String.class, int.class};

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    private static int lineBreak(int width, String text) throws Exception {
        return ((Integer) Game.call("findLineBreak", BREAK, 1, width, text, 0)).intValue();
    }

    private static int width(String text) throws Exception {
        return ((Integer) Game.call("textWidth", new Class<?>[] {int.class, Object.class}, 1, text)).intValue();
    }

    @Test
    public void linesBreakAfterTheLastSpaceThatFitsOrAtABar() throws Exception {
        String text = "aaaa bbbb cccc";
        // Two pixels more than "aaaa bbbb" lets that line fit, and the break index 10 takes the
        // space after it.
        int wide = width("aaaa bbbb") + 2;
        assertEquals("aaaa bbbb ".length(), lineBreak(wide, text));
        // the spaces after a full line are taken with it, and the next word starts the next line
        assertEquals("aaaa bbbb  ".length(), lineBreak(wide, "aaaa bbbb  cccc"));
        // "aaaa bbbb" does not fit this width, so the break falls after the first space, at 5.
        assertEquals("aaaa ".length(), lineBreak(width("aaaa bb"), text));
        // a line one pixel narrower than its drawn width (spacing included) does not fit
        assertEquals("aaaa ".length(), lineBreak(width("aaaa bbbb") - 1, text));
        // A wide line holds the whole text, and the break is its length, 14.
        assertEquals(text.length(), lineBreak(1000, text));
        // The break comes right after the bar, at index 3.
        assertEquals(3, lineBreak(1000, "ab|cd"));
    }

    @Test
    public void popStateRestoresTheParentFrame() throws Exception {
        // the game's own frames use the same clip stack, so they wait
        synchronized (Game.get("paintLock")) {
            Graphics g = Game.graphics();
            Object old = Game.get("screenGraphics");
            Game.set("screenGraphics", g);
            // The stack's top is kept so the end can check that the three pushes and three pops
            // balance.
            int top = Game.getInt("clipStackTop");
            Class<?>[] frame = {int.class, int.class, int.class, int.class};
            Game.call("pushStateAt", frame, 0, 0, 176, 208);
            Game.call("pushStateAt", frame, 10, 20, 50, 40);
            assertEquals(50, Game.getInt("screenWidth"));
            assertEquals(10, g.getTranslateX());
            // Translations add up through the frames: 10 + 5 = 15 and 20 + 5 = 25.
            Game.call("pushStateAt", frame, 5, 5, 30, 30);
            assertEquals(15, g.getTranslateX());
            assertEquals(25, g.getTranslateY());
            Game.call("popState", Game.NONE);
            assertEquals(10, g.getTranslateX());
            assertEquals(50, Game.getInt("screenWidth"));
            assertEquals(40, Game.getInt("screenHeight"));
            // The clip is the parent frame's 40 pixels again, not the child's 30.
            assertEquals(40, g.getClipHeight());
            Game.call("popState", Game.NONE);
            assertEquals(0, g.getTranslateX());
            assertEquals(176, Game.getInt("screenWidth"));
            Game.call("popState", Game.NONE);
            assertEquals(top, Game.getInt("clipStackTop"));
            // The game's own Graphics goes back in place while the lock is still held.
            Game.set("screenGraphics", old);
        }
    }

    @Test
    public void markersAreReplacedByNumber() throws Exception {
        StringBuffer text = new StringBuffer("{1} of {2}");
        // Only marker {2} is replaced, so {1} stays in the text.
        Game.call("substituteMarkers", new Class<?>[] {StringBuffer.class, int.class, String.class}, text, 2, "5");
        assertEquals("{1} of 5", text.toString());
    }
}
