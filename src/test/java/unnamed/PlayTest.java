/*
 * Plays one game session through the Phone helper by sending keypad digits and reading game fields
 * by name, then checks the hero's cell, stats, bag and level after each scripted walk. All tests
 * share the running game. The name-ascending method order makes a through k run as a chain, so
 * each test starts where the one before stopped, and running one alone or renaming a test breaks
 * the later checks. Every wait has a millisecond limit, so a stalled game fails the test rather
 * than hanging it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays a game from the main menu through the shipped levels: each test is one job and goes on
 * from where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Reads GameState's levelIndex through Phone.num with an empty path; 0 is the first shipped
     * level and 1 the one its exit loads.
     */
    static int level() {
        return Phone.num(Phone.get("GameState", "levelIndex"), "");
    }


    @Test
    public void a_newGameWithTheTutorialStartsOnTheFirstLevel() {
        // Returning to the main menu first lets this test start the chain from a known place,
        // whatever ran before it in the JVM.
        Phone.toMainMenu();
        Phone.key('5');
        Phone.waitFor(6, 3000);
        // Row 1, column 0 of menuItemEnabled is false here and true in test g after a save, which
        // is how both tests tell whether there is a game to continue.
        assertFalse("nothing to continue", ((boolean[][]) Phone.get(Phone.game(), "menuItemEnabled"))[1][0]);
        // As StartTest checks, 8 moves the highlight down one item, and 5 then picks the
        // highlighted item.
        Phone.keys("85");
        Phone.waitFor(34, 3000);
        // At this choice, 5 on the top item starts with the tutorial; test k picks the item below
        // to start without it.
        Phone.key('5');
        Phone.playing();
        assertTrue((Boolean) Phone.get("GameState", "startWithTutorial"));
        assertEquals(0, level());
        // The tutorial level places the hero at cell (1, 1).
        assertEquals(1, Phone.x());
        assertEquals(1, Phone.y());
    }

    @Test
    public void b_heldKeysWalkWallsStopTheHeroAndAChestFillsTheBag() {
        // Walking 2 from (1, 1) leaves y at 1, so 2 moves up here and the row above is wall, while
        // 8 moves down.
        Phone.walk("2");
        assertEquals("the wall above", 1, Phone.y());
        Phone.walk("6");
        assertEquals(2, Phone.x());
        Phone.walk("8");
        // Key 1 opens the chest; until polls for up to 10 seconds for its contents screen, and
        // playing returns to play before the next test.
        Phone.key('1');
        Phone.until("the chest's things", 10000, () -> Phone.screen() == 26);
        Phone.playing();
    }

    @Test
    public void c_platesTakeAwayAndPutBackTheGateBesideThem() {
        assertFalse(Phone.free(3, 5));
        Phone.walk("888");
        assertEquals(9, Phone.num(Phone.get(Phone.player(), "tileUnder"), ""));
        assertTrue("plate 9 took the gate away", Phone.free(3, 5));
        // Going right crosses the now open cell (3, 5) up to x 6, and plate 10 on the way closes
        // the gate again.
        Phone.walk("6666");
        assertEquals(6, Phone.x());
        assertFalse("plate 10 put it back", Phone.free(3, 5));
        // Heading back left from x 6, the hero stops at x 4 because the closed gate holds x 3.
        Phone.walk("444");
        assertEquals("the gate stops the hero", 4, Phone.x());
    }

    @Test
    public void d_teleportsCarryTheHeroToTheirExits() {
        Phone.walk("8444");
        assertEquals(1, Phone.x());
        // A single step onto the teleport at (1, 6) lands the hero on (10, 7); the next step down
        // reaches a second teleport whose exit is (1, 8).
        Phone.step('8');
        Phone.playing();
        assertEquals(10, Phone.x());
        assertEquals(7, Phone.y());
        Phone.step('8');
        Phone.playing();
        assertEquals(1, Phone.x());
        assertEquals(8, Phone.y());
    }

    @Test
    public void e_theSwitchClearsTheCellsItOpens() {
        // Before the switch, cell (7, 9) has code 25 and is blocked; stepping on the switch sets
        // it to 0, which free then reports as open.
        assertFalse(Phone.free(7, 9));
        assertEquals(25, Phone.code(7, 9));
        Phone.walk("8");
        assertTrue(Phone.free(7, 9));
        assertEquals(0, Phone.code(7, 9));
    }

    @Test
    public void f_aTriggerCellOpensItsMessagePageOnce() {
        // Walks from the switch to the trigger cell at (4, 3); the page index starts at 0, and
        // once play resumes the cell's code is 0, so the message cannot open again.
        Phone.walk("6222222");
        Phone.walk("66");
        Phone.waitFor(29, 3000);
        assertEquals(0, Phone.num(Phone.get("GameState", "currentPage"), ""));
        Phone.playing();
        assertEquals("the trigger is used up", 0, Phone.code(4, 3));
    }

    @Test
    public void g_thePauseMenuResumesSavesAndQuitsToTheMenuAndContinueRestoresTheGame() {
        // Three pause-menu rounds follow: 5 on the top item resumes, 8 then 5 saves, and 8885
        // opens the sound setting.
        Phone.key('0');
        Phone.waitFor(20, 3000);
        Phone.key('5');
        Phone.playing();
        Phone.key('0');
        Phone.waitFor(20, 3000);
        Phone.keys("85");
        Phone.playing();
        // The stats are cloned right after the save, so later changes to the game's own array do
        // not alter the expected values.
        short[] saved = ((short[]) Phone.get(Phone.player(), "stats")).clone();
        Phone.key('0');
        Phone.waitFor(20, 3000);
        Phone.keys("8885");
        // menus is read only once yet is checked again after key 5, so the toggle changes this
        // array in place, moving [4][3] from 182 to 183.
        short[][] menus = (short[][]) Phone.get("GameState", "menuTextIds");
        assertEquals("sound off", 182, menus[4][3]);
        assertEquals(182, menus[0][1]);
        assertNull("the tracks are released", Phone.get("GameState", "players"));
        Phone.key('5');
        assertEquals("and on again", 183, menus[4][3]);
        // Three presses of 2 bring the highlight back to the top item, and 5 resumes; one step
        // down then sets the cell that quitting must save.
        Phone.keys("2225");
        Phone.playing();
        Phone.walk("8");
        Phone.quitToMenu();

        Phone.key('5');
        Phone.waitFor(6, 3000);
        assertTrue("a game to continue", ((boolean[][]) Phone.get(Phone.game(), "menuItemEnabled"))[1][0]);
        // The top item continues the saved game.
        Phone.key('5');
        Phone.playing();
        assertEquals(0, level());
        assertEquals("quitting saved the last cell", 4, Phone.x());
        assertEquals(4, Phone.y());
        // Stats 14 and 12, which test k reads as potions and level, must equal the copy taken
        // after the pause-menu save.
        assertEquals(saved[14], Phone.stat(14));
        assertEquals(saved[12], Phone.stat(12));
        // The restored bag holds two entries, 0 then 1.
        assertEquals("the bag", 2, Phone.num(Phone.get("GameState", "bagCount"), ""));
        byte[] bag = (byte[]) Phone.get("GameState", "bag");
        assertEquals(0, bag[0]);
        assertEquals(1, bag[1]);
    }

    @Test
    public void h_theExitLoadsTheNextLevel() {
        Phone.walk("888888");
        Phone.walk("666666");
        // Loading the level takes time, so until waits up to 20 seconds for level 1 and screen 12
        // together; the hero starts at (1, 1).
        Phone.until("the next level", 20000, () -> level() == 1 && Phone.screen() == 12);
        assertEquals(1, Phone.x());
        assertEquals(1, Phone.y());
    }

    @Test
    public void i_aLevelThatIsNotInstalledShowsTheCustomText() {
        Phone.walk("88888");
        Phone.walk("66666");
        Phone.until("the custom text", 20000, () -> Phone.screen() == 38);
        // The next exit leads to a level whose page is not installed, and its text is read from
        // GameState's textBuffer.
        assertEquals("This level is not installed.", Phone.get("GameState", "textBuffer").toString());
        Phone.key('5');
        Phone.waitFor(5, 3000);
    }

    /**
     * Setting stat 13 to 1 in the player's live stats array lets the brute to the right kill the
     * hero quickly; then the test waits for the death message and the screen after it.
     */
    static void dieNearTheBrute() {
        ((short[]) Phone.get(Phone.player(), "stats"))[13] = 1;
        Phone.walk("6666");
        Phone.until("the death message", 30000, () -> Phone.screen() == 23);
        Phone.waitFor(24, 5000);
    }

    @Test
    public void j_dyingShowsTheDeathMessageAndTheGameOverMenuLoadsTheLastSaveOrQuits() {
        Phone.key('5');
        Phone.waitFor(6, 3000);
        Phone.key('5');
        Phone.playing();
        // Continuing now loads the save made when level 1 began, not the tutorial save from test
        // g.
        assertEquals("the save made at the level's start", 1, level());
        int health = Phone.stat(13);
        dieNearTheBrute();
        // After death the highlight rests on item 1, so 5 loads the last save.
        assertEquals(1, Phone.num(Phone.game(), "menuItem"));
        Phone.key('5');
        Phone.playing();
        assertEquals(1, level());
        assertEquals(1, Phone.x());
        // The health is read before the first death, so this proves the reload undid the 1 that
        // dieNearTheBrute wrote.
        assertEquals(health, Phone.stat(13));
        dieNearTheBrute();
        // This time 8 then 5 picks the item below and quits to the menu.
        Phone.keys("85");
        Phone.waitFor(5, 5000);
    }

    @Test
    public void k_aNewGameWithoutTheTutorialGivesTheStarterKitAndItsFirstSkill() {
        Phone.key('5');
        Phone.waitFor(6, 3000);
        Phone.keys("85");
        Phone.waitFor(34, 3000);
        // Picking the second item at the tutorial choice skips the tutorial and goes straight to
        // the skill tree.
        Phone.keys("85");
        Phone.until("the skill tree", 20000, () -> Phone.screen() == 9);
        assertFalse((Boolean) Phone.get("GameState", "startWithTutorial"));
        assertEquals(0, level());
        assertEquals("potions", 3, Phone.stat(14));
        assertEquals("ammunition", 15, Phone.stat(5));
        assertEquals("two things in the bag", 2, Phone.num(Phone.get("GameState", "bagCount"), ""));
        assertEquals("level", 1, Phone.stat(12));
        // learnedCount is taken before the pick, so the final check shows that exactly one skill
        // was added by confirming.
        int learned = Phone.num(Phone.get("GameState", "learnedCount"), "");
        Phone.sleep(2000);
        Phone.key('5');
        Phone.waitFor(33, 3000);
        Phone.key('5');
        Phone.playing();
        assertEquals(learned + 1, Phone.num(Phone.get("GameState", "learnedCount"), ""));
    }
}
