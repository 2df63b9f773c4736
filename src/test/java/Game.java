import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game once per test run in MicroEmulator's headless mode (RMS in memory, the MIDlet
 * loaded by the system class loader so the tests see its static state), and reaches into the
 * MIDlet's static members by name.
 */
final class Game {
    /**
     * The class is loaded by name. With the system class loader it is the same class the emulator
     * runs.
     */
    static final Class<?> APP = load();
    private static boolean started;
    /** The screen shown when loading had finished. */
    static int firstScreen;
    private static Image screen;

    private static Class<?> load() {
        try {
            return Class.forName("AppTHQsusi");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the MIDlet and waits until the loader has finished (the first key event). */
    static synchronized void start() throws Exception {
        // Every test class calls start, so the flag keeps the MIDlet to one launch per run.
        if (started) {
            return;
        }
        started = true;
        Headless headless = new Headless();
        // The Common instance is read from Headless's private field emulator.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "AppTHQsusi", "--propertiesjad", "AppTHQsusi.jad"));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // The image is 176 by 208, the size paintScreen is given each frame.
        screen = Image.createImage(176, 208);
        long end = System.currentTimeMillis() + 30000;
        // Waits at most 30 seconds for running. On timeout it carries on, and later asserts fail.
        while (!((Boolean) get("running")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        frames(5);
        firstScreen = screen();
    }

    /** Goes from the language list to the main menu as a player does; from elsewhere the game's
     * own way back to the menu (dispatch 37, which also ends the room or board) is taken. */
    static void mainMenu() throws Exception {
        // Screen 44 is the language list, which fire leaves.
        if (screen() == 44) {
            press(-5);
        } else if (screen() != 1) {
            call("dispatchAction", INT, 37);
        }
        // waitFor gives up silently after ten seconds, so callers assert the screen themselves.
        waitFor(1);
    }

    /** Picks an entry of the main menu with the fire key. */
    static void pick(int entry) throws Exception {
        mainMenu();
        call("writeCurrentSlot", INT, entry);
        press(-5);
    }

    /** Picks the list entry of a cell on the current screen (its id in the tables) with fire. */
    static void pickCell(int cell) throws Exception {
        int[] entries = (int[]) get("listCells");
        int entry = 0;
        // A cell missing from the list runs past the array's end and throws.
        while (entries[entry] != cell) {
            entry++;
        }
        call("writeCurrentSlot", INT, entry);
        press(-5);
    }

    /** Plays from the main menu into the room, past its entrance. */
    static void enterRoom() throws Exception {
        pick(0);
        waitFor(10);
        frames(150);
    }

    /** Walks left to the first booth, the one always open, until fire opens it (screen 17). */
    static void openBooth() throws Exception {
        // Each try presses fire first, then walks left for 300 ms. Twelve tries bound the walk.
        for (int tries = 0; tries < 12 && screen() == 10; tries++) {
            press(-5);
            if (screen() == 10) {
                hold(-3, 300);
            }
        }
    }

    /** Holds a key down for the given time while frames are painted. */
    static void hold(int key, int millis) throws Exception {
        call("onKeyPressed", INT, key);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frames(1);
        }
        call("onKeyReleased", INT, key);
        frames(2);
    }

    /** Paints frames until the screen shows, for at most ten seconds. */
    static void waitFor(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screen() != wanted && System.currentTimeMillis() < end) {
            frames(5);
        }
    }

    static Object get(String name) throws Exception {
        Field field = APP.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields are read, so no instance is passed.
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = APP.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    /** Calls a static method; types name its parameter types. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = APP.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The game's own exception is unwrapped, so tests see it. Errors stay wrapped.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    static final Class<?>[] NONE = {};
    static final Class<?>[] INT = {int.class};
    static final Class<?>[] INT2 = {int.class, int.class};
    static final Class<?>[] INT3 = {int.class, int.class, int.class};

    /** Paints n frames the way the canvas does, with a short pause between them. */
    static void frames(int n) throws Exception {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            call("paintScreen", new Class<?>[] {Graphics.class, int.class, int.class}, g, 176, 208);
            // The 20 ms pause lets the game's time-based code move on between frames.
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key (a MIDP key code: -1 up, -2 down, -3 left, -4 right, -5 fire,
     * -6 and -7 the soft keys), then paints a few frames. */
    static void press(int key) throws Exception {
        // Press and release happen under the game's lock, as one step to any code holding it.
        synchronized (get("lock")) {
            call("onKeyPressed", INT, key);
            call("onKeyReleased", INT, key);
        }
        frames(4);
    }

    /** The text the current screen shows. */
    static String shown() throws Exception {
        return (String) call("currentHeaderText", NONE);
    }

    static int screen() throws Exception {
        return getInt("currentScreen");
    }

    static Graphics graphics() {
        return screen.getGraphics();
    }

    /** The colours of the last painted frame in a rectangle. */
    static int[] pixels(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        // The values come back as 0xAARRGGBB, as MIDP's getRGB gives them.
        screen.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }
}
