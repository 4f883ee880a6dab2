package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless host, once per test JVM (the pom forks one for each
 * test class), and plays it through the canvas the MIDlet created. The host loads the MIDlet's
 * classes in its own class loader, as it does for the README's start command, so the game's
 * fields are read by name.
 */
final class Phone {

    /**
     * The class the host is told to start.
     */
    static final String MIDLET = "com.quarotix.j2me.games.fourthseal.FourthSealMIDlet";

    /**
     * Set once per JVM, and every later start() returns it.
     */
    static MIDlet midlet;

    private Phone() {
    }

    /** Starts the MIDlet unless it runs already, and waits for its game thread. */
    static synchronized MIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {MIDLET});
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 s. get returns null on any exception, so the loop also runs while
            // the game's classes are not loaded yet.
            while (System.currentTimeMillis() < end
                    && (MIDletBridge.getCurrentMIDlet() == null || get("GameState", "instance") == null
                    || get(get("GameState", "instance"), "gameThread") == null)) {
                sleep(50);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** One of the game's classes (in package unnamed), as the host loaded it. */
    static Class<?> loaded(String className) {
        try {
            // Loaded through the MIDlet's class loader: the same class loaded by the test's loader
            // would be a separate class with its own statics.
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed." + className);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of one of the game's classes (in package unnamed). */
    static Object get(String className, String field) {
        try {
            Class<?> type = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed." + className);
            return field(type, field).get(null);
        } catch (Exception e) {
            // Null instead of a failure, so start() can poll before the class exists.
            return null;
        }
    }

    /** A field of a game object; a path like "player.position" walks through several. */
    static Object get(Object target, String path) {
        try {
            // split takes a regex, so the dot is escaped.
            for (String name : path.split("\\.")) {
                target = field(target.getClass(), name).get(target);
            }
            return target;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            // A Class target stands for a static field, which is set with a null instance.
            field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String path) {
        // An empty path takes the target itself as the number, as for a static field already read
        // with get.
        return ((Number) (path.isEmpty() ? target : get(target, path))).intValue();
    }

    static int at(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only a class's own fields, so the superclasses are searched as
        // well, nearest first.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The GameState instance. */
    static Object game() {
        return get("GameState", "instance");
    }

    static Object player() {
        return get("GameState", "player");
    }

    static int screen() {
        return num(game(), "screenState");
    }

    /** Calls a static method of GameState. */
    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            // Only GameState's own methods are found, and a null receiver means only static ones
            // can be called.
            Method method = game().getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of a game object. */
    static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = null;
            for (Class<?> c = target.getClass(); method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(name, types);
                } catch (NoSuchMethodException e) {
                    // At the top of the hierarchy the lookup fails. Without this check, c would
                    // become null on the next pass.
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a cell of the current level is free of units and objects. */
    static boolean free(int x, int y) {
        return (Boolean) invoke(get("GameState", "level"), "isCellFree", new Class<?>[] {int.class, int.class}, x, y);
    }

    /** The code of a cell of the current level. */
    static int code(int x, int y) {
        // The rows come first, so the cell is [y][x].
        return ((byte[][]) get(get("GameState", "level"), "cellFlags"))[y][x];
    }

    /** Waits up to 3 s for the hero's stat to take the value, as the game thread sets it. */
    static void expectStat(String what, int index, int value) {
        until(what + " " + value + " (stat " + index + " is " + stat(index) + ")", 3000, () -> stat(index) == value);
    }

    /** Waits up to 5 s for a value to be there and returns it. */
    static Object await(String what, java.util.concurrent.Callable<Object> value) {
        Object[] found = new Object[1];
        // The array holds the value, because the lambda cannot assign a local variable.
        until(what, 5000, () -> (found[0] = value.call()) != null);
        return found[0];
    }

    /** Waits until the condition holds, and fails after the timeout. */
    static void until(String what, long timeoutMillis, java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!condition.call()) {
                // Checked only after the condition failed, so a condition that holds at the
                // deadline still passes.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
                }
                sleep(20);
            }
        } catch (AssertionError e) {
            // The timeout's own error is passed on as it is, not wrapped like the other
            // exceptions.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the game thread sleeps in its loop itself (GameState.run calling Thread.sleep), as
     * in the wait on appPaused or the intro's wait on its music. No pass is under way then, so no pass
     * begun before the test's last call reads its next key or shares its next read.
     */
    static void loopWaits() {
        Thread thread = (Thread) get(game(), "gameThread");
        until("the game loop's wait", 5000, () -> {
            StackTraceElement[] stack = thread.getStackTrace();
            // Starts at 1 so that stack[i - 1], the frame the game method called, exists. Only the
            // topmost game frame decides.
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getClassName().startsWith("unnamed.")) {
                    return stack[i].getMethodName().equals("run") && stack[i - 1].getMethodName().equals("sleep");
                }
            }
            return false;
        });
    }

    private static void canvas(String method, char key) {
        try {
            Object canvas = get(midlet, "gameCanvas");
            // The character's code is the key code: '5' is 53, MIDP's KEY_NUM5.
            canvas.getClass().getMethod(method, int.class).invoke(canvas, (int) key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void press(char key) {
        canvas("keyPressed", key);
        sleep(250);
    }

    static void release(char key) {
        canvas("keyReleased", key);
        sleep(250);
    }

    /** Presses and releases a phone key: '0' to '9', '*' or '#'. */
    static void key(char key) {
        canvas("keyPressed", key);
        // The gaps leave the game thread time to handle the press and the release before the next
        // key.
        sleep(120);
        canvas("keyReleased", key);
        sleep(250);
    }

    static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /** Holds a key down for the given time, as walking needs. */
    static void hold(char key, long millis) {
        canvas("keyPressed", key);
        sleep(millis);
        canvas("keyReleased", key);
        sleep(250);
    }

    static int x() {
        return at(get(player(), "position"), 0);
    }

    static int y() {
        return at(get(player(), "position"), 1);
    }

    /** The hero's stat at the index. */
    static int stat(int index) {
        return at(get(player(), "stats"), index);
    }

    /**
     * Walks one cell: holds the key until the hero starts his step (or a second has passed), then
     * waits until he stands still again.
     */
    static void step(char key) {
        canvas("keyPressed", key);
        long end = System.currentTimeMillis() + 1000;
        // State 0 means standing still. The key is let go once the step begins, so one press walks
        // one cell.
        while (num(get("GameState", "state"), "") == 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        canvas("keyReleased", key);
        end = System.currentTimeMillis() + 2000;
        while (num(get("GameState", "state"), "") != 0 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        sleep(150);
    }

    /** Walks one cell for each key: 2 up, 8 down, 4 left, 6 right. */
    static void walk(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            step(keys.charAt(i));
        }
    }

    /** Waits until the hero stands on the map. */
    static void playing() {
        until("the map", 20000, () -> screen() == 12 && num(get("GameState", "state"), "") == 0);
    }

    /** Quits a game through the pause menu's last entry and its "yes", back to the main menu. */
    static void quitToMenu() {
        key('0');
        waitFor(20, 3000);
        keys("88888");
        key('5');
        waitFor(7, 3000);
        keys("25");
        waitFor(5, 5000);
    }

    /** Waits until the game shows the given screen state, and fails after the timeout. */
    static void waitFor(int screenState, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (screen() != screenState && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // Asserted after the wait, so a timeout fails with the screen actually shown.
        assertEquals("screen state", screenState, screen());
    }

    /**
     * Plays through the intro to the main menu: key 5 ends the wait on the intro music and skips
     * the scroll, and any key leaves the title.
     */
    static void toMainMenu() {
        start();
        // Screens 3, 35, 4 and 5 follow as in the comment above: intro, scroll, title and main
        // menu.
        waitFor(3, 20000);
        key('5');
        waitFor(35, 5000);
        key('5');
        waitFor(4, 5000);
        key('5');
        waitFor(5, 5000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
