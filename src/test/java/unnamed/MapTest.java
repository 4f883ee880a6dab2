/*
 * Checks how map data becomes a level and how a scene keeps its objects. `MapLoader` reads a
 * layer's map part, including more than 127 cell types and from a stream giving one byte per read.
 * `LevelLoader` merges cell types from a sublayer into the main layer, renumbering codes of 128
 * and up, and reports progress through a `Listener`. The remaining tests cover a path finder's
 * footprint after a walk, `refreshCells` remapping a code, `removeAllMatching` removing only owned
 * segments, and `SectionReader` on a scene with no actor or segment indexes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map layers as they load and merge into a level, and the objects a scene keeps. */
public class MapTest {

    @BeforeClass
    public static void startHost() {
        org.microemu.app.Headless.main(new String[0]);
    }

    /** A layer's map part: 2 rows of 3 cells, their codes, then the given number of cell types. */
    static byte[] mapPart(int types) throws IOException {
        // Map part layout: a short (430) and two shorts for the tile size (24, 12), then a byte
        // (0). Next come the int row count (2) and int column count (3), six terrain codes and
        // then six cell flags. A byte gives the type count, two bytes follow per type, and a
        // closing byte (0) ends the part.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(430);
        out.writeShort(24);
        out.writeShort(12);
        out.writeByte(0);
        out.writeInt(2);
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        // For 129 types this writes the byte 0x81, so the loader must take the count as unsigned;
        // read signed it would be -127.
        out.writeByte(types);
        for (int t = 0; t < types; t++) {
            // The type byte is 127 - t truncated to a byte, so t = 128 gives -1. Its second byte
            // is 128 % 4 = 0, hence {-1, 0} at index 128 below.
            out.writeByte(127 - t);
            out.writeByte(t % 4);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static TileMap load(java.io.InputStream in) throws IOException {
        TileMap map = new TileMap();
        // The diamond layout is chosen, as in `GridTest`, before the part is loaded.
        map.sceneKind = 4;
        new MapLoader(null, map).loadSelf(new DataInputStream(in));
        return map;
    }

    /** A stream whose every read gives at most one byte. */
    static ByteArrayInputStream byteAtATime(byte[] bytes) {
        // Caps every bulk read at one byte, so a loader that expects one `read` call to fill its
        // buffer would come up short.
        return new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    static Scene scene() {
        return new Scene() {
            public void render(Object graphics) {}
        };
    }

    @Test
    public void aMapLoadsWholeFromAStreamThatGivesAByteAtATime() throws IOException {
        TileMap map = load(byteAtATime(mapPart(1)));
        // The first six bytes after the counts fill `terrain` row by row and the next six fill
        // `cellFlags`.
        assertArrayEquals(new byte[][] {{1, 2, 3}, {4, 5, 6}}, map.terrain);
        assertArrayEquals(new byte[][] {{7, 8, 9}, {10, 11, 12}}, map.cellFlags);
        assertArrayEquals(new byte[][] {{127, 0}}, map.cellTypes);
    }

    @Test
    public void aMapLoadsMoreThan127CellTypes() throws IOException {
        TileMap map = load(new ByteArrayInputStream(mapPart(129)));
        assertEquals(129, map.cellTypes.length);
        assertArrayEquals(new byte[] {-1, 0}, map.cellTypes[128]);
    }

    @Test
    public void cellsOf128AndMoreAreRenumberedWhenLayersMerge() {
        TileMap floor = GridTest.layer((byte) 4);
        floor.objectId = 10;
        // Each layer carries two cell types, and a code of 128 is used in each, on the floor and
        // on the sublayer.
        floor.terrain[0][0] = (byte) 128;
        floor.cellTypes = new byte[][] {{127, 0}, {5, 1}};
        floor.tileImage = Image.createImage(24, 12);
        floor.controller = new MapLoader(null, floor); // reads no tile sheet from the store
        TileMap things = GridTest.layer((byte) 4);
        things.objectId = 11;
        things.terrain[1][1] = (byte) 128;
        things.cellTypes = new byte[][] {{127, 0}, {9, 3}};
        ColorFill level = new ColorFill();
        level.mainLayer = floor;
        level.subLayers = new Scene[] {things};
        // The merge appends the sublayer's second type, {9, 3}, to the floor's list as its third
        // entry. It also rewrites the sublayer's cell from 128 to 129.
        assertTrue(new LevelLoader(null, level).loadResources(null, false, false, true, (byte) 2, (byte) 0));
        assertEquals("after the floor's own type", (byte) 129, things.terrain[1][1]);
        assertArrayEquals(new byte[][] {{127, 0}, {5, 1}, {9, 3}}, floor.cellTypes);
    }

    @Test
    public void theLoadTotalAnnouncedMatchesTheStepsReportedWhenTileMapsLoadToo() {
        TileMap floor = GridTest.layer((byte) 4);
        floor.objectId = 10;
        floor.cellTypes = new byte[][] {{127, 0}};
        floor.tileImage = Image.createImage(24, 12);
        floor.controller = new MapLoader(null, floor);
        TileMap things = GridTest.layer((byte) 4);
        things.objectId = 11;
        things.cellTypes = new byte[][] {{127, 0}};
        TileSprite frames = new TileSprite();
        frames.objectId = 12;
        frames.frameCounts = new byte[0][];
        ColorFill level = new ColorFill();
        level.mainLayer = floor;
        level.subLayers = new Scene[] {things};
        level.addObject(frames);
        // Slot 0 keeps the last total announced through `onKeyDown`, and slot 1 the last step
        // reported through `onKeyUp`.
        final int[] announcedAndReported = new int[2];
        Listener progress = new Listener() {
            public void onKeyDown(int total) {
                announcedAndReported[0] = total;
            }

            public void onKeyUp(int step) {
                announcedAndReported[1] = step;
            }
        };
        assertTrue(new LevelLoader(null, level).loadResources(progress, true, true, true, (byte) 2, (byte) 0));
        // The total of 5 must equal the last step reported. The level holds the two tile maps and
        // one `TileSprite`.
        assertArrayEquals(new int[] {5, 5}, announcedAndReported);
    }

    @Test
    public void walkingABoxLeavesTheFootprintWhereItWas() {
        PathFinder finder = GridTest.layer((byte) 4).pathFinder;
        finder.snapTo(0, 6, 40, 10);
        // Copies are taken because the footprint arrays are compared after the walk.
        short[] xs = finder.footprint.xs.clone();
        short[] ys = finder.footprint.ys.clone();
        finder.walkWithListener(0, 0, 30, 20, 2, 1, new ShortKeyMap());
        assertArrayEquals(xs, finder.footprint.xs);
        assertArrayEquals(ys, finder.footprint.ys);
    }

    @Test
    public void aMergedLayerRemapsCellsOf128AndMore() {
        TileMap map = GridTest.layer((byte) 4);
        // Row 2, column 3 is the last cell of the 3x4 grid. 200 does not fit a signed byte and is
        // stored as -56.
        map.terrain[2][3] = (byte) 200;
        ShortKeyMap cells = new ShortKeyMap();
        // Maps key 200 to 3, so `refreshCells` replaces the cell's code 200 with 3.
        cells.lookupOrInsert((short) 200, (short) 3);
        map.refreshCells(cells);
        assertEquals(3, map.terrain[2][3]);
    }

    @Test
    public void removingASpriteTakesOnlyTheSegmentsItOwns() {
        Scene scene = scene();
        Sprite chest = new DrawableImage();
        Segment lid = new Segment();
        lid.owner = chest;
        ActorState guard = new ActorState();
        scene.addObject(lid, true);
        scene.addObject(guard, true);
        // Only the lid has the chest as its owner, so the count is 1 and the guard stays findable
        // by its id.
        assertEquals(1, scene.removeAllMatching(chest));
        assertSame(guard, scene.getObjectById(guard.objectId));
    }

    @Test
    public void aSectionWithoutActorOrSegmentIndexesIsReady() {
        Scene scene = scene();
        scene.level = new ColorFill();
        // Both indexes are null here, and `handleEvent` must still report the section ready.
        scene.typeTwoObjects = null;
        scene.typeFourObjects = null;
        assertTrue(new SectionReader(null, scene).handleEvent(null));
    }
}
