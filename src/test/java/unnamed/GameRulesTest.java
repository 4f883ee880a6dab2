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
            return values[next++ % values.length];
        }
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameState.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void ruleRecordsAreFoundPastVariableLengthEntriesCombosAndTails() {
        GameState.gameRules = new short[] {3,
                // record 0: head, one effect, combo 4 6, a tail with one link and one needed rule
                10, 11, 12, 13, 14, 15, 16, 17, 18, 1, 1, 2, 3, 4, 5, 6, 7, 2, 4, 6, 1, 0, 1, 99, 2,
                // record 1: head only
                20, 21, 22, 23, 24, 25, 26, 27, 28, 0, 0, 0,
                // record 2: head, no effect, combo 5, no tail
                30, 31, 32, 33, 34, 35, 36, 37, 38, 0, 1, 5, 0};
        assertEquals(3, GameState.readRuleCount());
        assertEquals(17, GameState.getRuleValue((short) 0, (short) 7));
        assertEquals(24, GameState.getRuleValue((short) 1, (short) 4));
        assertEquals(38, GameState.getRuleValue((short) 2, (short) 8));
        assertArrayEquals(new short[] {4, 6}, GameState.readShortArrayAt((short) 0));
        assertNull(GameState.readShortArrayAt((short) 1));
        assertArrayEquals(new short[] {5}, GameState.readShortArrayAt((short) 2));
        assertArrayEquals("the needed rules follow the links", new short[] {2}, GameState.readShortArray((short) 0));
        assertNull(GameState.readShortArray((short) 2));
    }

    @Test
    public void anAttackRollHitsBelowTheWindowMissesInsideItAndIsParriedAboveIt() throws Exception {
        Class<?>[] types = {short.class, short.class, short.class, short.class, short.class, short.class, short[].class};
        short[] outcome = new short[2];
        // attacker 30, defender 20 and margin 15: the window is 45 to 60
        GameState.random = new Rolls(30, 50, 70, 10);
        assertEquals((short) 1, call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 3, outcome));
        assertEquals("base plus extra less the reduction", 7, outcome[1]);
        assertEquals((short) 0, call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 3, outcome));
        assertEquals((short) 2, call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 3, outcome));
        call("rollOutcome", types, (short) 30, (short) 20, (short) 4, (short) 6, (short) 15, (short) 20, outcome);
        assertEquals("a hit never heals", 0, outcome[1]);
    }

    @Test
    public void enemyDamageGrowsByHalfOnTheHardGameAndDoublesOnTheMapAndEndsStealth() throws Exception {
        ActorState enemy = new ActorState();
        enemy.pathData = new short[28];
        enemy.pathData[3] = 50;
        enemy.pathData[22] = 10;
        enemy.pathData[23] = 10;
        GameState.player = new ActorState();
        GameState.player.pathData = new short[28];
        GameState.player.pathData[7] = 0;
        GameState.player.pathData[3] = 10;
        GameState.player.pathData[9] = 1;
        GameState.random = new Rolls(0, 0);
        short[] outcome = new short[2];
        Class<?>[] types = {ActorState.class, short[].class};

        GameState.doubleDamage = true;
        GameState.state = 0;
        assertEquals((short) 1, call("computeDamage", types, enemy, outcome));
        assertEquals(15, outcome[1]);
        assertEquals("an enemy's hit ends stealth", 0, GameState.player.pathData[9]);

        GameState.doubleDamage = false;
        GameState.state = 12;
        call("computeDamage", types, enemy, outcome);
        assertEquals(20, outcome[1]);
    }

    @Test
    public void theKeyQueueKeepsOrderHoldsFourteenEventsAndRefusesMore() throws Exception {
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
                byte[] event = (byte[]) call("popPair", new Class<?>[0]);
                assertEquals(key, event[0]);
            }
            assertNull(call("popPair", new Class<?>[0]));
            call("resetEventQueue", new Class<?>[0]);
            call("enqueueEvent", pair, (byte) 7, (byte) 2);
            assertEquals(7, ((byte[]) call("popPair", new Class<?>[0]))[0]);
        }
    }

    @Test
    public void timerSlotsAreTakenInOrderAndFreedSlotsComeBack() throws Exception {
        GameState.timestamps = new long[] {-1, 5, -1};
        assertEquals((short) 0, call("allocSlot", new Class<?>[0]));
        assertEquals((short) 2, call("allocSlot", new Class<?>[0]));
        assertEquals("all taken", (short) -1, call("allocSlot", new Class<?>[0]));
        call("freeSlot", new Class<?>[] {short.class}, (short) 2);
        call("freeSlot", new Class<?>[] {short.class}, (short) -1);
        assertEquals(-1L, GameState.timestamps[2]);
        assertEquals((short) 2, call("allocSlot", new Class<?>[0]));
    }
}
