/*
 * Calls GameState's static rule methods, the private ones through call() by reflection, on
 * hand-built state: rule tables as flat short arrays, small grid layers from GridTest, and a
 * Random that hands out fixed values. All tests share GameState's statics and nothing resets them
 * between tests, so each test first sets every field its method reads. They cover rule-record
 * parsing, attack and damage rolls, the event queue, timer slots, status and skill effects, a
 * unit's wait before attacking, finding units in line, blocked moves and stat refresh.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** The rules GameState holds that the jobs rest on, run on GameState's own static state. */
public class GameRulesTest {

    /** Gives fixed numbers, so randomInRange(0, 100) returns each roll in turn. */
    static final class Rolls extends Random {
        private final int[] values;
        private int next;

        Rolls(int... values) {
            this.values = values;
        }

        public int nextInt() {
            // The values repeat after the last one, so Rolls(0, 0) gives 0 on every call.
            return values[next++ % values.length];
        }
    }

    /**
     * Reflection unboxes each argument, so int literals have to be cast to short as the tests do;
     * an Integer is not narrowed to a short parameter.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameState.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            // The cause is rethrown, so a failure inside the method shows its own exception rather
            // than the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }

    static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field field = GameState.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The hero at (1, 1) and a unit of the given health at (x, y) on a layer of 3 rows and 4 columns. */
    static ActorState unitBesideTheHero(int x, int y, int health) {
        // Sets every static these tests read: a layer of 3 rows and 4 columns, four empty effect
        // rows, eight free timer slots (-1), no learned skills, no target, state 0, and zeroed
        // 28-entry stats with the unit's health in stat 21.
        GameState.level = GridTest.layer((byte) 4);
        GameState.activeEffects = new short[4][7];
        GameState.effectCount = 0;
        GameState.timestamps = new long[] {-1, -1, -1, -1, -1, -1, -1, -1};
        GameState.learnedCount = 0;
        GameState.targetUnit = null;
        GameState.state = 0;
        GameState.player = GridTest.actor(1, 1);
        GameState.player.stats = new short[28];
        ActorState unit = GridTest.actor(x, y);
        unit.stats = new short[28];
        unit.stats[21] = (short) health;
        return unit;
    }

    @Test
    public void ruleRecordsAreFoundPastVariableLengthEntriesCombosAndTails() {
        // The leading 3 is the record count; each record is 9 head values, an effect count
        // followed by seven values per effect, a combo length followed by its keys, then a tail,
        // so records have to be walked in order.
        GameState.gameRules = new short[] {3,
                // record 0: head, one effect, combo 4 6, a tail with one link and one needed rule
                10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 1, 2, 3, 4, 5, 6, 7, 2, 4, 6, 1, 0, 1, 99, 2,
                // record 1: head only
                20, 21, 22, 23, 24, 25, 26, 27, 28, 0, 0, 0,
                // record 2: head, no effect, combo 5, no tail
                30, 31, 32, 33, 34, 35, 36, 37, 38, 0, 1, 5, 0};
        assertEquals(3, GameState.readRuleCount());
        // getRuleValue reads a head value: record 0 index 7 is 17, and record 2 index 8 is 38,
        // found only after skipping record 0's 25 values and record 1's 12.
        assertEquals(17, GameState.getRuleValue((short) 0, (short) 7));
        assertEquals(24, GameState.getRuleValue((short) 1, (short) 4));
        assertEquals(38, GameState.getRuleValue((short) 2, (short) 8));
        assertArrayEquals(new short[] {4, 6}, GameState.readCombo((short) 0));
        assertNull(GameState.readCombo((short) 1));
        assertArrayEquals(new short[] {5}, GameState.readCombo((short) 2));
        assertArrayEquals("the needed rules follow the links", new short[] {2}, GameState.readRequiredRules((short) 0));
        assertNull(GameState.readRequiredRules((short) 2));
    }

    @Test
    public void anAttackRollHitsBelowTheWindowMissesInsideItAndIsParriedAboveIt() throws Exception {
        Class<?>[] types = {short.class, short.class, short.class, short.class, short.class, short.class, short[].class};
        short[] outcome = new short[2];
        // attacker 30, defender 20 and margin 15: the window is 45 to 60
        GameState.random = new Rolls(30, 50, 70, 10);
        assertEquals((short) 1, call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 3, outcome));
        // The damage is 4 + 6 - 3 = 7.
        assertEquals("base plus extra less the reduction", 7, outcome[1]);
        assertEquals((short) 0, call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 3, outcome));
        assertEquals((short) 2, call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 3, outcome));
        // The fourth roll, 10, hits again but with a reduction of 20: 4 + 6 - 20 = -10, which is
        // held at 0.
        call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 20, outcome);
        assertEquals("a hit never heals", 0, outcome[1]);
    }

    @Test
    public void enemyDamageGrowsByHalfOnTheHardGameAndDoublesOnTheMapAndEndsStealth() throws Exception {
        ActorState enemy = new ActorState();
        enemy.stats = new short[28];
        enemy.stats[3] = 50;
        enemy.stats[22] = 10;
        enemy.stats[23] = 10;
        GameState.player = new ActorState();
        GameState.player.stats = new short[28];
        GameState.player.stats[7] = 0;
        GameState.player.stats[3] = 10;
        GameState.player.stats[9] = 1;
        // Rolls of 0 make both calls hit.
        GameState.random = new Rolls(0, 0);
        short[] outcome = new short[2];
        Class<?>[] types = {ActorState.class, short[].class};

        GameState.doubleDamage = true;
        GameState.state = 0;
        assertEquals((short) 1, call("computeDamage", types, enemy, outcome));
        // A damage of 10 becomes 15 with doubleDamage set and state 0.
        assertEquals(15, outcome[1]);
        assertEquals("an enemy's hit ends stealth", 0, GameState.player.stats[9]);

        GameState.doubleDamage = false;
        GameState.state = 12;
        call("computeDamage", types, enemy, outcome);
        // With doubleDamage cleared and state 12 the same 10 becomes 20.
        assertEquals(20, outcome[1]);
    }

    @Test
    public void theKeyQueueKeepsOrderHoldsFourteenEventsAndRefusesMore() throws Exception {
        // 15 rows but room for only 14 events, as the loop below shows.
        GameState.eventQueue = new byte[15][2];
        call("resetEventQueue", new Class<?>[0]);
        Class<?>[] pair = {byte.class, byte.class};
        assertTrue((Boolean) call("isQueueEmpty", new Class<?>[0]));
        for (int round = 0; round < 2; round++) {
            // The second round starts with head and tail at the end of the array, so the head
            // wraps round to it.
            for (byte key = 0; key < 14; key++) {
                assertTrue((Boolean) call("enqueueEvent", pair, key, (byte) 1));
            }
            assertFalse("full", (Boolean) call("enqueueEvent", pair, (byte) 99, (byte) 1));
            for (byte key = 0; key < 14; key++) {
                // Events come out in the order they went in.
                byte[] event = (byte[]) call("popEvent", new Class<?>[0]);
                assertEquals(key, event[0]);
            }
            // An empty queue gives null rather than an event.
            assertNull(call("popEvent", new Class<?>[0]));
            call("resetEventQueue", new Class<?>[0]);
            call("enqueueEvent", pair, (byte) 7, (byte) 2);
            assertEquals(7, ((byte[]) call("popEvent", new Class<?>[0]))[0]);
        }
    }

    @Test
    public void timerSlotsAreTakenInOrderAndFreedSlotsComeBack() throws Exception {
        // -1 marks a free slot; the 5 in slot 1 keeps it taken.
        GameState.timestamps = new long[] {-1, 5, -1};
        // allocSlot takes the lowest free index, 0 and then 2, and returns -1 once none is left.
        assertEquals((short) 0, call("allocSlot", new Class<?>[0]));
        assertEquals((short) 2, call("allocSlot", new Class<?>[0]));
        assertEquals("all taken", (short) -1, call("allocSlot", new Class<?>[0]));
        call("freeSlot", new Class<?>[] {short.class}, (short) 2);
        // Freeing -1 raises no exception, and slot 2 comes back free.
        call("freeSlot", new Class<?>[] {short.class}, (short) -1);
        assertEquals(-1L, GameState.timestamps[2]);
        assertEquals((short) 2, call("allocSlot", new Class<?>[0]));
    }

    @Test
    public void aStatusRaisesTheHerosMappedStatAndTakesATargetsHealthAsDamage() throws Exception {
        GameState.targetUnit = unitBesideTheHero(2, 1, 50);
        GameState.playerStatMap = new short[28];
        // Stat 9 of the hero is mapped to stat 2, whose base value at this level is 80.
        GameState.playerStatMap[9] = 2;
        GameState.targetStatMap = new short[28];
        GameState.targetStatMap[21] = 21;
        GameState.statTables = new short[1][11][1];
        GameState.statTables[0][2][0] = 80;
        GameState.playerBaseStats = new short[9];
        Class<?>[] types = {short.class, int.class, short.class, short.class, short.class, short.class, short.class, short.class, short.class, short.class};
        // effect 6 on the hero: 25% of the level's base value of stat 9's mapped stat 2
        assertEquals(true, call("applyStatus", types, (short) 1, 0, (short) -1, (short) -1, (short) 9, (short) 25, (short) 6, (short) 0, (short) 0, (short) 0));
        // 25% of 80 is 20, written into playerBaseStats[2].
        assertEquals(20, GameState.playerBaseStats[2]);
        // effect 3 on the target: 10% of its health taken from it
        call("applyStatus", types, (short) 1, 0, (short) -1, (short) -1, (short) 21, (short) 10, (short) 3, (short) 0, (short) 0, (short) 1);
        // 10% of the target's 50 health is 5, so 45 are left.
        assertEquals(45, GameState.targetUnit.stats[21]);
    }

    @Test
    public void aSkillTakesHealthFromItsOwnSideAndNumbersEachEffectSlotByItsPlace() throws Exception {
        unitBesideTheHero(2, 1, 50);
        GameState.playerStatMap = new short[28];
        GameState.player.stats[21] = 20;
        // The fresh map and queue keep earlier tests from leaving queued effects behind.
        field("effectSlots").set(null, new ShortKeyMap(true, false));
        field("queuedSlots").set(null, new short[10][3]);
        field("queuedCount").set(null, (byte) 0);
        GameState.gameRules = new short[] {3,
                // rule 0: the hero loses 5 of stat 21 (opcode 1), with no unit targeted
                0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 0, 21, 0, 1, 5, 0, 0, 0, 0,
                // rules 1 and 2: effects of two stages on stats 16 and 17, passive
                0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 16, 0, 0, 3, 0, 2, 0, 0,
                0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 17, 0, 0, 4, 0, 2, 0, 0};
        Class<?>[] types = {short.class, boolean.class, short.class};
        call("applySkill", types, (short) 0, false, (short) 1);
        // Rule 0 takes 5 from the hero's stat 21: 20 becomes 15.
        assertEquals(15, GameState.player.stats[21]);

        call("applySkill", types, (short) 1, false, (short) 1);
        call("applySkill", types, (short) 2, false, (short) 1);
        assertEquals("the second slot is queued as slot 1", 1, ((short[][]) field("queuedSlots").get(null))[1][0]);
        // After the two passive rules, the second queued entry and the hero's effect-slot value
        // both hold 1.
        assertEquals(1, ((ShortKeyMap) field("effectSlots").get(null)).getValues(GameState.player.objectId)[11 + 10]);
    }

    @Test
    public void aUnitInReachWaitsItsLagBeforeItsFirstAttack() throws Exception {
        ActorState guard = unitBesideTheHero(3, 1, 50);
        GameState.player.stats[13] = 10;
        // The guard is two cells from the hero, at (3, 1), with 3 in stat 4 and 1000 in stat 5.
        guard.stats[1] = 1;
        guard.stats[4] = 3;
        guard.stats[5] = 1000;
        call("updateGhost", new Class<?>[] {ActorState.class}, guard);
        // After one update stat 0 holds 3, so the guard waits rather than attacking at once.
        assertEquals("waiting to attack", 3, guard.stats[0]);
    }

    @Test
    public void axisModeFindsAUnitInLineWithoutLeavingTheMapAtItsEdges() throws Exception {
        ActorState unit = unitBesideTheHero(2, 1, 50);
        // The unit has to be added to the layer for the search to find it.
        GameState.level.addObject(unit, true);
        GameState.player.position[0] = 0;
        // With the hero at column 0 and stat 8 set, the search starts at the left edge and still
        // returns the unit at (2, 1) in the same row.
        GameState.player.stats[8] = 1;
        GameState.activeUnits = new ActorState[20];
        assertEquals((byte) 1, call("collectNearbyUnits", new Class<?>[] {short.class}, (short) 2));
        assertEquals(unit, GameState.activeUnits[0]);
    }

    @Test
    public void aUnitCannotStepOntoACellAnotherUnitIsEntering() throws Exception {
        ActorState unit = unitBesideTheHero(1, 1, 50);
        // Empty kind arrays mean no target, exit, entrance or trigger kind can match.
        GameState.targetKinds = GameState.exitKinds = GameState.entranceKinds = GameState.triggerKinds = new short[0];
        for (int code = 4; code <= 7; code++) {
            // Each code from -4 to -7 is tried in turn, and moveActor must refuse the step for
            // every one.
            GameState.level.cellFlags[1][2] = (byte) -code;
            assertEquals(false, call("moveActor", new Class<?>[] {ActorState.class, byte.class, boolean.class, short.class, short.class, short.class},
                    unit, (byte) 1, true, (short) 0, (short) 0, (short) 0));
        }
    }

    @Test
    public void theTurnWaitIsRebuiltOnEveryRefresh() throws Exception {
        unitBesideTheHero(1, 1, 50);
        // One rule record whose head value 7 is 300, the value item 8 works with.
        GameState.gameRules = new short[] {1, 0, 0, 0, 0, 0, 1, 0, 300, 0, 0, 0, 0};
        GameState.boardTiles = new short[][] {{-1}, {-1, -1, -1, 0}};
        GameState.columnProgress = new byte[2];
        GameState.statTables = new short[1][11][1];
        GameState.itemTable = new short[9][5];
        GameState.equipSlots = new byte[] {-1, -1, 8};
        // Level value 6 is 7, which must reach stat 3 unchanged.
        GameState.statTables[0][6][0] = 7;
        call("refreshStats", new Class<?>[] {short.class}, (short) -1);
        assertEquals("the level's margin is not scaled", 7, GameState.player.stats[3]);
        // Refreshing twice still gives -300, not -600, so the value is rebuilt on each refresh
        // rather than added to.
        call("refreshStats", new Class<?>[] {short.class}, (short) 1);
        call("refreshStats", new Class<?>[] {short.class}, (short) 1);
        assertEquals("item 8 shortens it once", -300, GameState.maxValue);
    }
}
