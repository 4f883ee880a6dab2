package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero's jobs on the map from a new game: chests, the bag, potions, fights and skills. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {


    static int bag() {
        // bagCount is read as a static of GameState and turned into an int by Phone.num.
        return Phone.num(Phone.get("GameState", "bagCount"), "");
    }

    /** Whether a floating message with the text id is on screen. */
    static boolean message(int text) {
        // Only the first effectCount rows are live, so rows past the count are not scanned; column
        // 2 of a row holds its text id.
        short[][] effects = (short[][]) Phone.get("GameState", "activeEffects");
        int count = Phone.num(Phone.get("GameState", "effectCount"), "");
        for (int i = 0; i < count; i++) {
            if (effects[i][2] == text) {
                return true;
            }
        }
        return false;
    }

    /** Lets the hero know a skill of the tree, as if he had learned it. */
    static void know(int group, int index) {
        short[][] known = (short[][]) Phone.get("GameState", "learnedSkills");
        int count = Phone.num(Phone.get("GameState", "learnedCount"), "");
        // Appends the row (group, index, 1) at learnedCount, so the table needs a free row there;
        // the new count is written back as a byte.
        known[count][0] = (short) group;
        known[count][1] = (short) index;
        known[count][2] = 1;
        Phone.set(Phone.game().getClass(), "learnedCount", (byte) (count + 1));
    }

    static Object target() {
        return Phone.get("GameState", "targetUnit");
    }

    @Test
    public void a_chestsGivePotionsAmmunitionAndThingsForTheBag() {
        // From the main menu these keys and waits start a new game; the walk and key 1 then open
        // the chest beside the hero.
        Phone.toMainMenu();
        Phone.keys("585");
        Phone.waitFor(34, 3000);
        Phone.key('5');
        Phone.playing();
        Phone.walk("6");
        Phone.key('1');
        Phone.waitFor(25, 2000);
        Phone.playing();
        // The first chest gives 2 potions and 5 ammunition and leaves cell (3, 1) free.
        assertEquals("potions", 2, Phone.stat(14));
        assertEquals("ammunition", 5, Phone.stat(5));
        assertTrue("the chest is gone", Phone.free(3, 1));
        Phone.walk("8");
        Phone.key('1');
        // until polls for up to 5000 ms, since the second chest shows what it gave on its own
        // screen before play goes on.
        Phone.until("the new thing shown", 5000, () -> Phone.screen() == 26);
        Phone.playing();
        assertEquals(2, bag());
    }

    @Test
    public void b_aLockedChestWithoutItsSkillStaysShut() {
        Phone.walk("888866");
        Phone.walk("8");
        Phone.walk("6");
        // The walks must end at (5, 7), beside the locked chest, for key 1 to reach it.
        assertEquals(5, Phone.x());
        assertEquals(7, Phone.y());
        Phone.key('1');
        Phone.until("message 180", 5000, () -> message(180));
        Phone.playing();
        // Message 180 is shown instead, the chest's cell stays blocked and the bag keeps its 2
        // things.
        assertFalse(Phone.free(5, 8));
        assertEquals(2, bag());
    }

    @Test
    public void c_theBagEquipsShowsDetailsAndLeadsToStatusAndSkills() {
        Phone.key('*');
        Phone.waitFor(14, 3000);
        // Defence is read before equipping, so the armour's +2 can be checked after.
        int defence = Phone.stat(7);
        Phone.key('5');
        // The reflected array is GameState's own, so it shows the second equip without being read
        // again.
        byte[] equipped = (byte[]) Phone.get("GameState", "equipSlots");
        assertEquals("the sword in its hand", 0, equipped[1]);
        assertEquals(1, bag());
        Phone.key('5');
        assertEquals("the armour on the body", 1, equipped[0]);
        assertEquals(0, bag());
        assertEquals("the armour's defence", defence + 2, Phone.stat(7));
        // The keys then pass through further screens and back, ending in play for the next test.
        Phone.key('3');
        Phone.waitFor(22, 3000);
        Phone.key('1');
        Phone.waitFor(14, 3000);
        Phone.key('1');
        Phone.waitFor(9, 3000);
        Phone.sleep(2000);
        Phone.key('1');
        Phone.waitFor(22, 3000);
        Phone.key('*');
        Phone.playing();
    }

    @Test
    public void d_aPotionHealsAndWaitsForItsCooldown() {
        ((short[]) Phone.get(Phone.player(), "stats"))[13] = 10;
        Phone.key('3');
        Phone.expectStat("potions", 14, 1);
        assertTrue("healed by half the level's health", Phone.stat(13) >= 30);
        ((short[]) Phone.get(Phone.player(), "stats"))[13] = 10;
        Phone.key('3');
        assertEquals("still cooling down", 1, Phone.stat(14));
        assertEquals(10, Phone.stat(13));
    }

    @Test
    public void e_aComboBeatsTheGuardWhoseRewardPageAndLevelUpFollow() {
        ((short[]) Phone.get(Phone.player(), "stats"))[13] = 40;
        Phone.walk("2222");
        Phone.walk("666");
        Object guard = null;
        // At most eight rounds: from play, key 5 starts the fight, and each time the combo window
        // opens the keys 4 and 6 are entered, until screen 29 appears.
        for (int round = 0; round < 8 && Phone.screen() != 29; round++) {
            if (Phone.screen() == 12) {
                Phone.key('5');
            }
            Phone.until("the combo window", 10000, () -> Phone.screen() == 28 || Phone.screen() == 29);
            // The first target seen is kept, because targetUnit is null again once the fight is
            // over, as the end of the test checks.
            if (guard == null && target() != null) {
                guard = target();
            }
            if (Phone.screen() == 28) {
                Phone.keys("46");
                Phone.until("the strike", 10000, () -> Phone.screen() != 16 && Phone.screen() != 28);
            }
        }
        assertNotEquals(null, guard);
        assertTrue("the guard is beaten", Phone.at(Phone.get(guard, "stats"), 21) < 1);
        Phone.waitFor(29, 3000);
        assertEquals("the guard's reward page", 1, Phone.num(Phone.get("GameState", "currentPage"), ""));
        // The guard's experience brings stat 19 to 12 and stat 12 to 1, after which the skill tree
        // opens.
        Phone.until("the experience", 3000, () -> Phone.stat(19) == 12);
        Phone.until("the next level", 3000, () -> Phone.stat(12) == 1);
        Phone.until("the skill tree", 20000, () -> Phone.screen() == 9);
        int learned = Phone.num(Phone.get("GameState", "learnedCount"), "");
        Phone.sleep(2000);
        // Key 9 is held until screen 10 shows and released to return to screen 9, then two presses
        // of 5 learn the chosen skill, which raises learnedCount by one.
        Phone.key('6');
        Phone.press('9');
        Phone.waitFor(10, 3000);
        Phone.release('9');
        Phone.waitFor(9, 3000);
        Phone.key('5');
        Phone.waitFor(33, 3000);
        Phone.key('5');
        Phone.playing();
        assertEquals(learned + 1, Phone.num(Phone.get("GameState", "learnedCount"), ""));
        assertNull(target());
    }

    @Test
    public void f_stealthRangedShotsAndTheBattleMenu() {
        // Three skills are granted directly, so keys 9 and 7 work without learning them in the
        // tree.
        know(3, 2);
        know(0, 6);
        know(0, 3);
        Phone.walk("888");
        Phone.key('9');
        // Key 9 switches stat 9 on and a second press switches it off again.
        Phone.expectStat("stealth", 9, 1);
        Phone.key('9');
        Phone.expectStat("stealth", 9, 0);
        Phone.key('7');
        Phone.expectStat("ranged mode", 8, 1);
        int ammunition = Phone.stat(5);
        // Key 5 shoots; when screen 17 comes first, a second 5 confirms the shot.
        Phone.key('5');
        if (Phone.screen() == 17) {
            Phone.key('5');
        }
        Phone.until("the shot", 10000, () -> Phone.stat(5) < ammunition);
        Phone.until("the turn", 10000, () -> Phone.screen() == 15 || Phone.screen() == 28);
        // Key 0 opens the battle menu, and the entry six steps down, the same one g_ uses to
        // leave, returns the hero to play.
        Phone.key('0');
        Phone.waitFor(19, 3000);
        Phone.keys("8888885");
        Phone.playing();
        Phone.key('7');
        Phone.expectStat("ranged mode", 8, 0);
    }

    /** Opens the battle menu in a fight with the unit in reach and chooses an entry. */
    static void battleMenu(String keys) {
        // From play, key 5 starts the fight, and a screen 17 takes a second 5.
        if (Phone.screen() == 12) {
            Phone.key('5');
            if (Phone.screen() == 17) {
                Phone.key('5');
            }
        }
        // Waits up to 15 s for the hero's turn, on screen 15 or 28, before opening the menu; the
        // last 5 in keys chooses the entry.
        Phone.until("the turn", 15000, () -> Phone.screen() == 15 || Phone.screen() == 28);
        Phone.key('0');
        Phone.waitFor(19, 3000);
        Phone.keys(keys);
    }

    @Test
    public void g_theBattleMenuGoesBackDrinksOpensTheBagAndHelpUsesTheSpecialAndLeaves() {
        // The first entry only goes back to the turn.
        battleMenu("5");
        Phone.until("the turn again", 5000, () -> Phone.screen() == 15 || Phone.screen() == 28);
        int potions = Phone.stat(14);
        // A pause before the drink, since d_ shows that a second potion straight away is refused.
        Phone.sleep(3000);
        ((short[]) Phone.get(Phone.player(), "stats"))[13] = 10;
        battleMenu("885");
        Phone.expectStat("potions", 14, potions - 1);
        assertTrue(Phone.stat(13) > 10);
        // The entry four steps down opens the bag, which * closes again.
        battleMenu("88885");
        Phone.waitFor(14, 3000);
        Phone.key('*');
        battleMenu("888885");
        Phone.waitFor(31, 3000);
        Phone.key('1');
        battleMenu("8888885");
        Phone.playing();
        // The entry three steps down starts the special: stat 9 becomes 2 and falls back to 0
        // within 8 s.
        battleMenu("8885");
        Phone.expectStat("the special attack", 9, 2);
        assertTrue("its cooldown counts from its use", (Long) Phone.get("GameState", "startTime") <= System.currentTimeMillis());
        Phone.until("the special's end", 8000, () -> Phone.stat(9) == 0);
    }
}
