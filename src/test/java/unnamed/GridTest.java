/*
 * Tests for a map layer's grid, which it builds directly rather than loading. `layer` sets up a
 * 3-row, 4-column grid of 24x12 tiles, and `actor` makes a unit at a given cell. The first test
 * checks where cells are drawn in the diamond layout (kind 4) and the plain layout (kind 1). The
 * second follows one unit through `addObject`, `setObjectRegion` and `removeObject`. After each
 * step it checks the cell's occupancy, the id stored in the cell, the cell's object buffer and the
 * id lookup.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A map layer's cells: where they are drawn and which objects stand on them. */
public class GridTest {

    /** A layer of 3 rows and 4 columns of 24x12 tiles, in the given layout, within a level. */
    static TileMap layer(byte kind) {
        TileMap map = new TileMap();
        map.sceneKind = kind;
        map.setTileWidth((short) 24);
        map.setTileHeight((short) 12);
        map.createTerrain(3, 4);
        map.initRenderer();
        map.computeCellCoordinates();
        map.level = new ColorFill();
        return map;
    }

    /**
     * Builds a unit whose only frame has one anchor, packed from the shorts 8 and 20, standing at
     * column x and row y.
     */
    static ActorState actor(int x, int y) {
        TileSprite frames = new TileSprite();
        frames.anchors = new int[][] {{GameObject.packShorts((short) 8, (short) 20)}};
        frames.maxCellWidth = 16;
        frames.maxCellHeight = 24;
        ActorState actor = new ActorState(frames);
        actor.position[0] = (short) x;
        actor.position[1] = (short) y;
        return actor;
    }

    @Test
    public void cellsAreLaidOutAsADiamondOrAsAPlainGrid() {
        TileMap diamond = layer((byte) 4);
        // In the diamond layout the expected corner fits x = (2 - 1) * 24/2 = 12 and y = (2 + 1) *
        // 12/2 = 18. The centre then adds half a tile each way: 12 + 12 = 24 and 18 + 6 = 24.
        assertArrayEquals(new int[] {12, 18}, diamond.gridToScreen(2, 1).clone());
        assertArrayEquals("the centre of the cell", new int[] {24, 24}, diamond.cellToScreen(2, 1).clone());
        TileMap plain = layer((byte) 1);
        // In the plain layout the corner is 2 * 24 = 48 and 1 * 12 = 12. The centre is 48 + 12 =
        // 60 and 12 + 6 = 18, so the first argument is the column.
        assertArrayEquals(new int[] {48, 12}, plain.gridToScreen(2, 1).clone());
        assertArrayEquals(new int[] {60, 18}, plain.cellToScreen(2, 1).clone());
    }

    @Test
    public void aUnitTakesItsCellUntilItMovesOnOrLeaves() {
        TileMap map = layer((byte) 4);
        assertTrue(map.isCellFree(1, 1));
        // Column 4 is one past the last of the four columns, 0 to 3.
        assertFalse("outside the grid", map.isCellFree(4, 0));
        assertFalse(map.isCellFree(0, -1));
        ActorState actor = actor(1, 1);
        // The id returned by `addObject` is what the occupied cell stores, as `getTileAt` shows
        // next.
        short id = (short) map.addObject(actor, true);
        assertFalse(map.isCellFree(1, 1));
        assertEquals(id, map.getTileAt(1, 1));
        assertSame(actor, map.returnBufferFor((byte) 1, (byte) 1)[0]);
        // Placing the unit also sets its pixel position to its cell's centre.
        assertArrayEquals("drawn at its cell's centre", map.cellToScreen(1, 1).clone(), actor.pixelPosition);

        // Moving to column 2 must free the old cell and clear its buffer slot, not just take the
        // new cell.
        map.setObjectRegion(actor, (short) 2, (short) 1);
        assertTrue(map.isCellFree(1, 1));
        assertFalse(map.isCellFree(2, 1));
        assertNull(map.returnBufferFor((byte) 1, (byte) 1)[0]);

        // Removal both frees the cell and drops the id, so `getObjectById` then gives null.
        map.removeObject(actor);
        assertTrue(map.isCellFree(2, 1));
        assertNull(map.getObjectById(id));
    }
}
