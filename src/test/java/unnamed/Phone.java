package unnamed;

import static org.junit.Assert.assertEquals;

import com.quarotix.j2me.games.fourthseal.FourthSealMIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless host, once per test JVM (the pom forks one for each
 * test class), and plays it through the canvas the MIDlet created.
 */
final class Phone {

    static FourthSealMIDlet midlet;

    private Phone() {
    }

    /** Starts the MIDlet unless it runs already; its classes share this JVM's class loader. */
    static synchronized FourthSealMIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", FourthSealMIDlet.class.getName()});
            long end = System.currentTimeMillis() + 20000;
            while ((FourthSealMIDlet.instance == null || GameState.instance == null || GameState.instance.gameThread == null)
                    && System.currentTimeMillis() < end) {
                sleep(50);
            }
            midlet = FourthSealMIDlet.instance;
        }
        return midlet;
    }

    static GameState game() {
        return GameState.instance;
    }

    /** Presses and releases a phone key: '0' to '9', '*' or '#'. */
    static void key(char key) {
        GameCanvas canvas = (GameCanvas) midlet.gameCanvas;
        canvas.keyPressed(key);
        sleep(120);
        canvas.keyReleased(key);
        sleep(250);
    }

    static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /** Holds a key down for the given time, as walking needs. */
    static void hold(char key, long millis) {
        GameCanvas canvas = (GameCanvas) midlet.gameCanvas;
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        sleep(250);
    }

    /** Waits until the game shows the given screen state, and fails after the timeout. */
    static void waitFor(int screenState, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (game().screenState != screenState && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals("screen state", screenState, game().screenState);
    }

    /** Plays through the intro to the main menu: key 5 ends the wait on the intro music and skips the scroll, any key leaves the title. */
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

    static void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
