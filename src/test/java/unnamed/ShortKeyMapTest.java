/*
 * Exercises ShortKeyMap, which keeps its short keys sorted and gives each key a short value list,
 * an object, or both. As the tests use it, the first constructor flag enables value lists and the
 * second enables objects. The tests build maps from a stream, grow them past their first capacity,
 * and remove values, subarrays and objects. A key stays while it still holds values or an object,
 * and goes when it holds neither.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ShortKeyMapTest {

    @Test
    public void readFromParsesKeyedValueListsAndKeepsKeysSorted() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream is an entry count, then for each entry a key, a value count and that many
        // values: 40 with [7, 7], -5 with [9], and 12 with [1, 2, 3].
        out.writeShort(3);
        out.writeShort(40); out.writeShort(2); out.writeShort(7); out.writeShort(7);
        out.writeShort(-5); out.writeShort(1); out.writeShort(9);
        out.writeShort(12); out.writeShort(3); out.writeShort(1); out.writeShort(2); out.writeShort(3);
        ShortKeyMap map = new ShortKeyMap(true, false);
        map.readFrom(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals(3, map.size);
        // The keys come back sorted as -5, 12, 40, though they were written 40, -5, 12; only the
        // first size slots are compared because the keys array can be longer.
        assertArrayEquals(new short[] {-5, 12, 40}, java.util.Arrays.copyOf(map.keys, 3));
        assertArrayEquals(new short[] {7}, map.getValues((short) 40)); // no duplicates by default
        assertArrayEquals(new short[] {1, 2, 3}, map.getValues((short) 12));
        assertNull(map.getValues((short) 13));
        assertFalse(map.containsKey((short) 13));
    }

    @Test
    public void removingTheLastValueDropsTheKeyUnlessAnObjectHoldsIt() {
        ShortKeyMap map = new ShortKeyMap(true, true);
        // lookupOrInsert puts the value under its key and creates the key when it is absent.
        map.lookupOrInsert((short) 1, (short) 10);
        map.lookupOrInsert((short) 2, (short) 20);
        Object held = new Object();
        map.putObject((short) 2, held);

        // Removing key 1's only value returns 0 and drops the key, since no object holds it; key 2
        // keeps its object after losing its last value.
        assertEquals(0, map.removeValue((short) 1, (short) 10));
        assertFalse(map.containsKey((short) 1));
        map.removeValue((short) 2, (short) 20);
        assertTrue(map.containsKey((short) 2));
        assertSame(held, map.getObject((short) 2));
        // A key that is not present gives -1.
        assertEquals(-1, map.removeValue((short) 3, (short) 99));
    }

    @Test
    public void subarraysAndValuesAreRemovedAcrossKeys() {
        ShortKeyMap map = new ShortKeyMap(true, false);
        map.addValues((short) 5, new short[] {1, 2, 3, 4});
        map.addValues((short) 5, new short[] {2, 3}); // already a subarray: not added again
        assertArrayEquals(new short[] {1, 2, 3, 4}, map.getValues((short) 5));
        // Taking the subarray [2, 3] out of [1, 2, 3, 4] leaves [1, 4].
        map.removeValues((short) 5, new short[] {2, 3});
        assertArrayEquals(new short[] {1, 4}, map.getValues((short) 5));

        map.lookupOrInsert((short) 6, (short) 4);
        // Value 4 sits under both keys 5 and 6, so removeFromAll reports 2; key 6 loses its only
        // value and is dropped, while key 5 keeps [1].
        assertEquals(2, map.removeFromAll((short) 4));
        assertArrayEquals(new short[] {1}, map.getValues((short) 5));
        assertFalse(map.containsKey((short) 6));
    }

    @Test
    public void growsPastItsInitialCapacityAndClears() {
        ShortKeyMap map = new ShortKeyMap(false, true);
        // Counting down from 20 means each new key sorts before all existing keys, and 20 entries
        // grow the map past its first capacity.
        for (short k = 20; k > 0; k--) {
            map.putObject(k, Short.valueOf(k));
        }
        assertEquals(20, map.size);
        assertEquals(Short.valueOf((short) 17), map.getObject((short) 17));
        // removeByObject returns 1 for the single entry it removed.
        assertEquals(1, map.removeByObject(Short.valueOf((short) 2)));
        assertNull(map.getObject((short) 2));
        // clear returns the 19 entries left after that removal and empties the map.
        assertEquals(19, map.clear());
        assertNull(map.getObject((short) 17));
    }

    @Test
    public void valuesRemovedFromAKeyThatHoldsAnObjectLeaveOnlyTheObject() {
        ShortKeyMap map = new ShortKeyMap(true, true);
        map.putObject((short) 1, "one");
        assertEquals("no value list to remove from", -1, map.removeValue((short) 1, (short) 5));
        // Removing values from a key that holds only an object leaves it as it was.
        map.removeValues((short) 1, new short[] {5});
        map.addValues((short) 1, new short[] {5, 6});
        // Adding [5, 6] and then removing both returns 0 and removes the value list, but key 1
        // stays because of its object.
        assertEquals(0, map.removeValues((short) 1, new short[] {5, 6}));
        assertNull(map.getValues((short) 1));
        assertEquals("one", map.getObject((short) 1));
    }

    @Test
    public void removeByObjectRemovesEveryEntryHoldingIt() {
        ShortKeyMap map = new ShortKeyMap(false, true);
        map.putObject((short) 1, "x");
        map.putObject((short) 2, "x");
        map.putObject((short) 3, "y");
        // Both keys holding "x" are removed, so only key 3 is left.
        map.removeByObject("x");
        assertEquals(1, map.size);
        assertEquals("y", map.getObject((short) 3));
    }
}
