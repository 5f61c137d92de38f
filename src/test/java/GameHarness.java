import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs PuzzleWorld in MicroEmulator with no display and drives its canvas as a player would.
 * The canvas class comes from MicroEmulator's class loader, so its members are reached by name.
 */
public abstract class GameHarness {
    /**
     * press turns a key into a flag name by -key - 1, so these codes must stay in the flag array's
     * order: UP (-1) is upHeld at 0, and CANCEL (-7) is cancelPressed at 6.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, CANCEL = -7;

    static Object canvas;
    static MIDlet midlet;

    @After
    public void end() throws Exception {
        if (canvas != null) {
            stop();
        }
    }

    /** Starts the MIDlet, from an empty record store when fresh is set. */
    static Object start(boolean fresh) throws Exception {
        // The old canvas can still be current while it ends, so it is kept here to keep the search
        // below from taking it again.
        Object previous = canvas;
        if (previous != null) {
            stop();
        }
        if (fresh) {
            // Removing the emulator's folder under the user's home makes the game start with no
            // stored records.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "PuzzleWorld"});
            }
        });
        // A daemon thread, so an emulator run that never returns does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        canvas = null;
        for (long end = System.currentTimeMillis() + 20000; canvas == null; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no PuzzleCanvas shown");
            }
            // midletContexts is private, so it is read by reflection to list every running MIDlet.
            Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
            contexts.setAccessible(true);
            Object[] running = ((Map) contexts.get(null)).values().toArray();
            for (int i = 0; i < running.length; i++) {
                MIDlet candidate = ((MIDletContext) running[i]).getMIDlet();
                Object current = candidate == null ? null : Display.getDisplay(candidate).getCurrent();
                if (current != null && current != previous && current.getClass().getName().equals("PuzzleCanvas")) {
                    canvas = current;
                    midlet = candidate;
                    if (get("exiting").equals(Boolean.TRUE)) {
                        canvas = null; // the last test's canvas, still ending
                    }
                }
            }
        }
        return canvas;
    }

    /** Ends the running MIDlet as its exit does: exiting ends the canvas loop. */
    static void stop() throws Exception {
        set("exiting", Boolean.TRUE);
        awaitDestroyed();
    }

    /**
     * Waits until the MIDlet has ended (notifyDestroyed) and the emulator's launcher is the current
     * MIDlet again, then forgets its canvas. The emulator ends whichever MIDlet is current when
     * notifyDestroyed comes, so a MIDlet still ending would end the next one started.
     */
    static void awaitDestroyed() throws Exception {
        // record and the error helper bind this thread to the MIDlet, and that binding is dropped
        // before waiting for the MIDlet to go.
        MIDletBridge.setThreadMIDletContext(null);
        for (int waited = 0; MIDletBridge.getMIDletContext(midlet) != null || !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); waited += 50) {
            if (waited > 30000) {
                throw new AssertionError("the MIDlet did not end");
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
        canvas = null;
    }

    /**
     * listFiles gives null for a plain file or a missing path, so those are deleted directly;
     * deleting a missing path just returns false.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }

    /** Starts from an empty store and picks English on the first-run list: the title shows. */
    static void startAtTitle() throws Exception {
        start(true);
        waitFor("screenState", 12, 20000);
        idle();
        press(FIRE);
        waitFor("screenState", 3, 5000);
        idle();
    }

    /** Opens the main menu from the title and selects the entry with the given action. */
    static void chooseFromMainMenu(int action) throws Exception {
        press(CANCEL);
        idle();
        choose(action);
    }

    /** Moves the menu selection to the entry with the given action and activates it. */
    static void choose(int action) throws Exception {
        // There is no bound here, so an action the menu lacks runs off the end with
        // ArrayIndexOutOfBoundsException.
        byte[] actions = (byte[]) get("menuActions");
        int index = 0;
        while (actions[index] != action) {
            index++;
        }
        // This assumes DOWN steps through every entry; a selection it never reaches keeps this
        // loop pressing.
        while (((Number) get("menuSelection")).intValue() != index) {
            press(DOWN);
        }
        press(FIRE);
        idle();
    }

    /** Presses a key and releases it once the game has taken it (or after a while). */
    /** Starts a level from the main menu: action 13 the tutorial, 0 a new game. */
    static void startGameFromMenu(int action) throws Exception {
        startAtTitle();
        chooseFromMainMenu(action);
        waitFor("screenState", 1, 5000);
        idle();
    }

    /** Walks right, jumping at the tutorial's step and closing message boxes, until the result. */
    static void playToResult() throws Exception {
        // At most 120 rounds, and it stops as soon as the level ends.
        for (int i = 0; i < 120 && num("screenState") == 1; i++) {
            if (get("hintShown").equals(Boolean.TRUE)) {
                press(FIRE);
            }
            if (num("level") == 0 && num("playerX") >= 160 && num("playerX") < 190) {
                invoke("keyPressed", new Object[] {new Integer(UP)});
                hold(RIGHT, 400);
                invoke("keyReleased", new Object[] {new Integer(UP)});
            }
            // These runs only cross the level: the invulnerability timer keeps level 2's walker
            // from costing lives on the way.
            set("timer", new Integer(100));
            hold(RIGHT, 300);
        }
        waitFor("screenState", 7, 3000);
        idle();
    }

    static void press(int key) throws Exception {
        // Only the seven codes above map to a flag; any other key fails the array index.
        String flag = new String[] {"upHeld", "downHeld", "leftHeld", "rightHeld", "fireHeld", "backPressed", "cancelPressed"}[-key - 1];
        invoke("keyPressed", new Object[] {new Integer(key)});
        // The game clears the flag when it takes the key, so this waits up to 40 × 25 ms = 1 s for
        // that.
        for (int i = 0; i < 40 && get(flag).equals(Boolean.TRUE); i++) {
            Thread.sleep(25);
        }
        invoke("keyReleased", new Object[] {new Integer(key)});
        // The pause lets the game see the release before the next press.
        Thread.sleep(120);
    }

    static void hold(int key, long millis) throws Exception {
        invoke("keyPressed", new Object[] {new Integer(key)});
        Thread.sleep(millis);
        invoke("keyReleased", new Object[] {new Integer(key)});
        Thread.sleep(120);
    }

    /** Waits until fades, slides and the blocking wait screen are over. */
    static void idle() throws Exception {
        // Four quiet checks in a row, 60 ms apart, are needed (about 240 ms), and any busy check
        // starts the count again. There is no time limit.
        for (int quiet = 0; quiet < 4; Thread.sleep(60)) {
            boolean busy = ((Number) get("fadeMode")).intValue() > 0 || ((Number) get("animMode")).intValue() != 0;
            quiet = busy ? 0 : quiet + 1;
        }
    }

    static void waitFor(String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Compared as strings, so an Integer 12 matches a byte, short or int field, and Boolean
        // fields match Boolean values.
        while (!String.valueOf(get(field)).equals(String.valueOf(value))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(field) + ", not " + value);
            }
            Thread.sleep(30);
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static String text(int index) throws Exception {
        return ((String[]) get("texts"))[index];
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        // Only fields declared on the canvas class itself are found, not inherited ones.
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls a method of the canvas by name and argument count. */
    static Object invoke(String name, Object[] args) throws Exception {
        Method[] methods = canvas.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matched by name and argument count only, so the first overload with that count is
            // the one called.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Calls a canvas method that fails on its own thread, in the MIDlet's context: the error
     * alert must show texts[44] and hold that thread until fire, and the MIDlet must then end.
     */
    static void assertErrorAlertEndsOnFire(final String name, final Object[] args) throws Exception {
        Thread error = new Thread(new Runnable() {
            public void run() {
                try {
                    // The failing call runs on its own thread because the alert holds that thread
                    // until fire, and it needs the MIDlet's context to reach its resources.
                    MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
                    invoke(name, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        error.start();
        for (int i = 0; i < 40 && !(Display.getDisplay(midlet).getCurrent() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        Object shown = Display.getDisplay(midlet).getCurrent();
        Assert.assertTrue(shown instanceof Alert);
        Assert.assertEquals(text(44), ((Alert) shown).getString());
        // Still alive means the alert is holding the failing thread.
        Assert.assertTrue(error.isAlive());
        invoke("keyPressed", new Object[] {new Integer(FIRE)});
        error.join(3000);
        Assert.assertFalse(error.isAlive());
        Assert.assertEquals(Boolean.TRUE, get("exiting"));
        MIDlet ended = midlet;
        awaitDestroyed();
        Assert.assertNull(MIDletBridge.getMIDletContext(ended));
    }

    /** Reads a record of the game's store "PWData" in the MIDlet's own context. */
    static byte[] record(int id) throws Exception {
        // Opening a record store resolves against the thread's MIDlet context; the finally block
        // unbinds it again.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        // With false the store must already exist, or opening it fails.
        RecordStore store = RecordStore.openRecordStore("PWData", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
            MIDletBridge.setThreadMIDletContext(null);
        }
    }
}
