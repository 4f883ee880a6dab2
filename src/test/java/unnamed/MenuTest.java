/*
 * Plays the running game through `Phone`: it presses keys, waits for screen states and reads game
 * fields by name. All tests share one MIDlet, so JUnit runs them in name order. Each test begins
 * on the screen where the one before it stopped: `a_` first reaches the main menu and `h_` finally
 * ends the MIDlet. `e_` starts a key server as a separate process on port 8642, and
 * `stopKeyServer` ends it after the class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's jobs and the phone's: sound, help, about, the key entry, pause, state 42, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The server process started by `e_`; it stays null if that test never got as far as starting
     * it.
     */
    static Process keyServer;

    @AfterClass
    public static void stopKeyServer() {
        if (keyServer != null) {
            keyServer.destroy();
        }
    }

    static short sound() {
        // Index [0][1] of the menu text ids; the tests expect 183 while sound is on and 182 while
        // it is off.
        return ((short[][]) Phone.get("GameState", "menuTextIds"))[0][1];
    }

    static int counter() {
        // With an empty path, `num` converts the value it is given rather than walking any fields.
        return Phone.num(Phone.get("GameState", "textScrollY"), "");
    }

    /**
     * The main menu's highlighted entry, read from the game instance.
     */
    static int phase() {
        return Phone.num(Phone.game(), "menuItem");
    }

    /** Moves the main menu's highlight to the entry and chooses it. */
    static void choose(int entry) {
        // Key 8 steps the highlight down until it reaches the entry; key 5 then chooses it.
        while (phase() != entry) {
            Phone.key('8');
        }
        Phone.key('5');
    }

    @Test
    public void a_soundGoesOffAndOnFromTheMainMenu() {
        Phone.toMainMenu();
        assertEquals("on at every start", 183, sound());
        choose(1);
        assertEquals(182, sound());
        // The new text id for the sound entry also appears at [4][3].
        assertEquals(182, ((short[][]) Phone.get("GameState", "menuTextIds"))[4][3]);
        // The highlight is still on the sound entry, so choosing again switches sound back on.
        Phone.key('5');
        assertEquals(183, sound());
    }

    @Test
    public void b_helpScrollsWithTwoAndEightAndAnotherKeyClosesIt() {
        choose(2);
        Phone.waitFor(31, 3000);
        // Key 2 is held (`press`, not `key`) while the first visible line goes back down, then
        // released.
        Phone.until("the text scrolled in", 5000, () -> Phone.num(Phone.get("GameState", "firstTextLine"), "") > 0);
        Phone.press('2');
        int line = Phone.num(Phone.get("GameState", "firstTextLine"), "");
        Phone.until("scrolled back", 5000, () -> Phone.num(Phone.get("GameState", "firstTextLine"), "") < line);
        Phone.release('2');
        // Any key other than 2 or 8 closes the help and returns to the main menu, screen 5.
        Phone.key('1');
        Phone.waitFor(5, 3000);
    }

    @Test
    public void c_aboutScrollsByItselfAndFiveClosesIt() {
        choose(3);
        Phone.waitFor(30, 3000);
        int start = counter();
        // Nothing is pressed here; the scroll counter has to change by itself.
        Phone.until("the text moves", 3000, () -> counter() != start);
        Phone.key('5');
        Phone.waitFor(5, 3000);
    }

    @Test
    public void d_exitAsksFirstAndNoReturnsToTheMenu() {
        choose(5);
        Phone.waitFor(7, 3000);
        // The confirmation opens with entry 2 highlighted, the "no", so key 5 goes back to the
        // menu.
        assertEquals("no is chosen first", 2, phase());
        Phone.key('5');
        Phone.waitFor(5, 3000);
    }

    @Test
    public void e_aKeyIsRefusedByTheKeyServerAndNothingIsInstalled() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server's single source file with the JVM's own `java` launcher, passing the
        // port.
        keyServer = new ProcessBuilder(java, "stubs/keyserver/KeyServer.java", "8642").inheritIO().start();
        Phone.until("the key server", 30000, () -> {
            // Polls for up to 30 s until a connection is accepted; try-with-resources closes each
            // probe socket.
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), 8642)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        choose(4);
        // The game waits in its move to state 39 until the form's command.
        Object form = Phone.await("the key form", () -> Phone.get(Phone.midlet, "form"));
        assertSame(form, MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().getCurrent());
        ((TextField) Phone.get(Phone.midlet, "textField")).setString("1234");
        Command ok = (Command) Phone.get(Phone.midlet, "command");
        // Sends the OK command by calling `commandAction` directly with the form as the source.
        Phone.midlet.getClass().getMethod("commandAction", Command.class, Displayable.class).invoke(Phone.midlet, ok, form);
        Phone.waitFor(41, 10000);
        // After screen 41, a level number of 3 is what the test takes as the refused connection.
        assertEquals("the connection was refused", 3, Phone.num(Phone.get("GameState", "levelNumber"), ""));
        // Gives the game a moment to fill `textBuffer` before it is read.
        Phone.sleep(300);
        assertEquals("the failure text", "Text 246", Phone.get("GameState", "textBuffer").toString());
        Object store = Phone.get(Phone.game(), "strings");
        assertFalse("the sold level stays out", (Boolean) Phone.invoke(store, "isPersistent", new Class<?>[] {short.class}, (short) 294));
        Phone.waitFor(5, 8000);
    }

    @Test
    public void f_pausingThePhoneStopsTheGameAndResumingGoesOnWithoutLoadingAgain() throws Exception {
        // Captures the store before the new game so that the object after resuming can be compared
        // by identity.
        Object store = Phone.get(Phone.game(), "strings");
        Phone.key('5');
        Phone.waitFor(6, 3000);
        Phone.keys("85");
        Phone.waitFor(34, 3000);
        Phone.key('5');
        Phone.playing();
        Phone.sleep(1000);
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue((Boolean) Phone.get("GameState", "appPaused"));
        // A pass under way when pauseApp came in still reads the keys: the key waits for the pause.
        Phone.loopWaits();
        Phone.hold('6', 1500);
        // The hero stays at column 1 despite the held key, because the loop waits on `appPaused`.
        assertEquals("the game stood still", 1, Phone.x());
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        assertFalse((Boolean) Phone.get("GameState", "appPaused"));
        assertSame("nothing loaded again", store, Phone.get(Phone.game(), "strings"));
        Phone.walk("6");
        // One step right from column 1 proves the game runs again after `startApp`.
        assertEquals("the game goes on", 2, Phone.x());
    }

    @Test
    public void g_aPageKeepsTheFlagForTheHarderGameWhichTheSecondNewGameThenOffers() {
        Phone.until("the hero standing", 5000, () -> Phone.num(Phone.get("GameState", "state"), "") == 0);
        Phone.walk("888");
        Phone.walk("4");
        // Three steps down and one left bring the hero to where page 50 opens.
        Phone.until("page 50", 10000, () -> Phone.num(Phone.get("GameState", "currentPage"), "") == 50);
        Phone.waitFor(5, 10000);
        Phone.key('5');
        Phone.waitFor(6, 3000);
        // Entry [1][2] becomes enabled once page 50 has set the flag.
        assertTrue("the second New game", ((boolean[][]) Phone.get(Phone.game(), "menuItemEnabled"))[1][2]);
        Phone.keys("885");
        Phone.waitFor(34, 3000);
        assertTrue((Boolean) Phone.get("GameState", "doubleDamage"));
        Phone.key('5');
        Phone.playing();
    }

    @Test
    public void h_exitYesEndsTheMidlet() {
        // Taken before quitting, because the static instance may be cleared when the MIDlet ends.
        Object game = Phone.game();
        Phone.quitToMenu();
        choose(5);
        Phone.waitFor(7, 3000);
        // Key 2 moves the highlight from "no" up to "yes", and 5 chooses it.
        Phone.keys("25");
        // Either static going null ends the wait; the assertions below then require the MIDlet's
        // own to be null.
        Phone.until("the MIDlet's end", 5000, () -> Phone.get("GameState", "instance") == null
                || Phone.get(Phone.midlet, "instance") == null);
        assertNull(Phone.get(Phone.midlet, "instance"));
        assertTrue((Boolean) Phone.get(game, "finished"));
    }
}
