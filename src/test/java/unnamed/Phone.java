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

    static final String MIDLET = "com.quarotix.j2me.games.fourthseal.FourthSealMIDlet";

    static MIDlet midlet;

    private Phone() {
    }

    /** Starts the MIDlet unless it runs already, and waits for its game thread. */
    static synchronized MIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {MIDLET});
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end
                    && (MIDletBridge.getCurrentMIDlet() == null || get("GameState", "instance") == null
                    || get(get("GameState", "instance"), "gameThread") == null)) {
                sleep(50);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** A static field of one of the game's classes (in package unnamed). */
    static Object get(String className, String field) {
        try {
            Class<?> type = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed." + className);
            return field(type, field).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** A field of a game object; a path like "player.position" walks through several. */
    static Object get(Object target, String path) {
        try {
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
            field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String path) {
        return ((Number) get(target, path)).intValue();
    }

    static int at(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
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
            Method method = game().getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void canvas(String method, char key) {
        try {
            Object canvas = get(midlet, "gameCanvas");
            canvas.getClass().getMethod(method, int.class).invoke(canvas, (int) key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a phone key: '0' to '9', '*' or '#'. */
    static void key(char key) {
        canvas("keyPressed", key);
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

    /** Waits until the game shows the given screen state, and fails after the timeout. */
    static void waitFor(int screenState, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (screen() != screenState && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals("screen state", screenState, screen());
    }

    /**
     * Plays through the intro to the main menu: key 5 ends the wait on the intro music and skips
     * the scroll, and any key leaves the title.
     */
    static void toMainMenu() {
        start();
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
            Thread.currentThread().interrupt();
        }
    }
}
