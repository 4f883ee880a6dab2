package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletLoadsItsDataAndPlaysTheIntroToTheMainMenu() {
        Phone.start();
        GameState game = Phone.game();
        assertTrue("rules and store loaded", game.stopRequested);
        Phone.toMainMenu();
        assertEquals(0, game.menuRow);
        assertEquals(0, game.introPhase);
        Phone.key('8');
        Phone.key('8');
        assertEquals("2 and 8 move the highlight", 2, game.introPhase);
        Phone.key('2');
        assertEquals(1, game.introPhase);
        assertFalse(game.exiting);
    }
}
