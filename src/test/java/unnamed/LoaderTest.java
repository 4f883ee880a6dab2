/*
 * Builds records in memory and reads them back through `GameObject.load`, checking which fields
 * each object type takes from which bytes. The tests cover an actor (type 2), a segment (type 4),
 * a polygon (type 10) and an unknown type (99). They also check format errors from a negative
 * point count and from a store header that `SaveStore.readState` rejects, and a header read from a
 * stream that gives one byte per read. Two tests cover `ChunkReader` failing through its parent
 * and a registry path that names no resource.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Records read through their loader chains: a type byte, the id, then each loader's part. */
public class LoaderTest {

    /**
     * Holds one record's bytes: the constructor writes the type byte and the short id, and each
     * test appends the rest through `out`.
     */
    static final class Record {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Record(int type, int id) throws IOException {
            out.writeByte(type);
            out.writeShort(id);
        }

        GameObject load() throws IOException {
            // Each call reads a fresh copy of everything written so far, so all fields must be
            // appended before loading.
            return GameObject.load(new ByteArrayInputStream(bytes.toByteArray()));
        }
    }

    @Test
    public void anActorReadsItsMapFrameCellAndVisibility() throws IOException {
        Record r = new Record(2, 7);
        // Actor fields in order: short 305 is `actorId`. The first int, 1, is not checked; then
        // come 2 as `direction` and 3 as `frame`. Ints 9 and 4 are the position and come back as
        // shorts. Byte -1 is `extraType` and false is `visible`.
        r.out.writeShort(305);
        r.out.writeInt(1);
        r.out.writeInt(2);
        r.out.writeInt(3);
        r.out.writeInt(9);
        r.out.writeInt(4);
        r.out.writeByte(-1);
        r.out.writeBoolean(false);
        ActorState actor = (ActorState) r.load();
        assertEquals(7, actor.objectId);
        assertEquals(2, actor.objectType);
        assertEquals(305, actor.actorId);
        assertEquals(2, actor.direction);
        assertEquals(3, actor.frame);
        assertArrayEquals(new short[] {9, 4}, actor.position);
        assertEquals(-1, actor.extraType);
        assertFalse(actor.visible);
    }

    @Test
    public void aSegmentAndAShapeReadTheirParts() throws IOException {
        Record r = new Record(4, 3);
        // Segment fields: ints 5 and 8 are the position, true is `enabled`, and the second boolean
        // is not checked. Byte 2 is `transform`, short 260 is `ownerId`, and the last byte, -1, is
        // not checked.
        r.out.writeInt(5);
        r.out.writeInt(8);
        r.out.writeBoolean(true);
        r.out.writeBoolean(false);
        r.out.writeByte(2);
        r.out.writeShort(260);
        r.out.writeByte(-1);
        Segment segment = (Segment) r.load();
        assertArrayEquals(new short[] {5, 8}, segment.position);
        assertTrue(segment.enabled);
        assertEquals(2, segment.transform);
        assertEquals("the owner sprite's id", 260, segment.ownerId);

        Record shape = new Record(10, 1);
        // An int count of 2, then that many x values (10, 20) and that many y values (30, 40). The
        // arrays come back three long, with the third point at zero.
        shape.out.writeInt(2);
        shape.out.writeInt(10);
        shape.out.writeInt(20);
        shape.out.writeInt(30);
        shape.out.writeInt(40);
        PolygonShape polygon = (PolygonShape) shape.load();
        assertEquals("at least three points", 3, polygon.xs.length);
        assertArrayEquals(new short[] {10, 20, 0}, polygon.xs);
        assertArrayEquals(new short[] {30, 40, 0}, polygon.ys);
    }

    @Test
    public void aNegativeCountOrAnotherStoreVersionIsAFormatError() throws IOException {
        Record r = new Record(10, 1);
        // A count below zero must end in an `IOException` carrying `ERR_FORMAT`, not in an array
        // size error.
        r.out.writeInt(-2);
        try {
            r.load();
            fail();
        } catch (IOException e) {
            assertEquals(ChunkReader.ERR_FORMAT, e.getMessage());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        // This differs from the header the next test reads without error only in the last of these
        // three bytes, 1 instead of 0.
        out.write(new byte[] {1, 2, 1});
        try {
            new SaveStore().readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            fail();
        } catch (IOException e) {
            assertEquals(ChunkReader.ERR_FORMAT, e.getMessage());
        }
    }

    @Test
    public void aStoreHeaderIsReadWholeFromAStreamThatGivesAByteAtATime() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header in order: a short, three bytes, an empty UTF string, 16 data bytes, a short,
        // another empty UTF string, an int and a byte.
        out.writeShort(1);
        out.write(new byte[] {1, 2, 0});
        out.writeUTF("");
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        out.write(data);
        out.writeShort(0);
        out.writeUTF("");
        out.writeInt(0);
        out.writeByte(0);
        SaveStore store = new SaveStore();
        // Each read gives at most one byte, so the 16 data bytes arrive whole only if `readState`
        // keeps reading until the array is full.
        store.readState(new DataInputStream(MapTest.byteAtATime(bytes.toByteArray())));
        assertArrayEquals(data, store.data);
    }

    @Test
    public void anUnknownTypeLoadsNothing() throws IOException {
        // An unregistered type yields null rather than an exception.
        assertEquals(null, new Record(99, 1).load());
    }

    @Test
    public void aNodeWhoseParentUpdateFailsFailsToo() {
        ChunkReader failing = new ChunkReader((byte) 8, null, null); // accepts nothing by default
        assertFalse(failing.handleUpdate(null));
        // Type 9 here gets no reader of its own; it returns false because its parent, the failing
        // node, does.
        assertFalse(new ChunkReader((byte) 9, failing, null).handleUpdate(null));
    }

    @Test
    public void aRegistryPathNamingNoResourceLoadsNoRegistry() throws IOException {
        // Saves the current path so the `finally` block can put it back for the tests that follow.
        String path = GameObject.getPropertiesPath();
        try {
            GameObject.setPropertiesPath("/no/such.properties");
            assertFalse(GameObject.loadRegistry());
            assertEquals(null, GameObject.createInstance(new Byte((byte) 10)));
        } finally {
            GameObject.setPropertiesPath(path);
        }
        // With the path restored, type 10 yields a `PolygonShape` again.
        assertTrue(GameObject.createInstance(new Byte((byte) 10)) instanceof PolygonShape);
    }
}
