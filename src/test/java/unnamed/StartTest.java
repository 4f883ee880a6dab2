/*
 * Starts the MIDlet through Phone and checks that the rules and store are loaded. It then moves
 * the main-menu highlight: two presses of 8 take it from item 0 to 2, and one 2 brings it back to
 * 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletLoadsItsDataAndPlaysTheIntroToTheMainMenu() {
        Phone.start();
        assertTrue("rules and store loaded", (Boolean) Phone.get(Phone.game(), "ready"));
        Phone.toMainMenu();
        assertEquals(0, Phone.num(Phone.game(), "currentMenu"));
        assertEquals(0, Phone.num(Phone.game(), "menuItem"));
        Phone.keys("88");
        assertEquals("2 and 8 move the highlight", 2, Phone.num(Phone.game(), "menuItem"));
        Phone.key('2');
        assertEquals(1, Phone.num(Phone.game(), "menuItem"));
    }
}
