/*
 * Reads a tile map from a binary stream into a shared TileGrid, then rebuilds the grid's derived
 * data: cell screen positions, tile source corners, a slope table and key-mapping tables. loadSelf
 * fills the terrain, the optional cell flags and the cellTypes pairs. It then sets up the renderer
 * and, for scene kind 4, a border painter. update recomputes offsets and packed coordinates, runs
 * the overridable prepare hook, and rebuilds the tile and slope tables. The remaining methods
 * translate terrain keys held in ShortKeyMap instances, writing into the grid's dirtyRegion map
 * and tilePairs table; rebuildMap and buildPairs clear dirtyRegion before refilling it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Loads a TileGrid's terrain and cell flags from a stream and keeps its derived tables up to date.
public class MapLoader extends ChainNode {

    /**
     * Set by the constructor; every method reads and writes this grid's fields rather than keeping
     * copies of its own.
     */
    public TileGrid grid;
    /**
     * Created only for scene kind 4 by createBorderPainter; refresh paints it only while it is
     * non-null.
     */
    private MapBorderPainter borderPainter;

    /**
     * The border painter is not built here; it appears only after loadSelf has run on a scene kind
     * 4 grid.
     */
    public MapLoader(ChainNode parent, TileGrid map) {
        super(parent);
        this.borderPainter = null;
        this.grid = map;
    }

    /**
     * Builds a painter over the grid's pathFinder for scene kind 4; for any other kind the field
     * keeps its current value, which is null unless an earlier load created one.
     */
    private void createBorderPainter() {
        switch (this.grid.sceneKind) {
            case 4:
                this.borderPainter = new MapBorderPainter(
                    this.grid.pathFinder, this.grid);
                break;
            default:
                break;
        }
    }

    /**
     * Reads in this order: a short scroll offset, short tile width and height, a byte phase, int
     * rows and int cols, rows×cols terrain bytes row by row, the same number of cell flag bytes
     * only when grid.enabled is set, a type count byte, that many byte pairs, and one trailing
     * byte. A 2×3 map with flags off and one type takes 6+1+8+6+1+2+1 = 25 bytes. A short stream
     * throws EOFException and leaves the grid partly filled.
     */
    public final void loadSelf(DataInputStream input) throws IOException {
        this.grid.scrollOffset = input.readShort();
        this.grid.setTileWidth(input.readShort());
        this.grid.setTileHeight(input.readShort());
        this.grid.phase = input.readByte();
        int rows = input.readInt();
        int cols = input.readInt();
        // Negative sizes are rejected before anything is allocated; zero rows or columns pass and
        // read no terrain bytes.
        if (rows < 0 || cols < 0) {
            throw new IOException(
                "Invalid map dimensions: " + rows + "x" + cols);
        }
        // createTerrain must leave terrain, and cellFlags when enabled, with rows arrays of at
        // least cols bytes, because readFully writes straight into them.
        this.grid.createTerrain(rows, cols);

        for (int row = 0; row < rows; ++row) {
            input.readFully(this.grid.terrain[row], 0, cols);
        }

        // Flag bytes appear in the stream only for enabled grids, so a disabled grid's stream goes
        // straight from terrain to the type count.
        if (this.grid.enabled) {
            for (int row = 0; row < rows; ++row) {
                input.readFully(this.grid.cellFlags[row], 0, cols);
            }
        }

        int typeCount =
            GameObject.toUnsigned(input.readByte());
        // The count passes through GameObject.toUnsigned before use; each pair is stored exactly
        // as read, first byte then second.
        if (typeCount != 0) {
            this.grid.cellTypes = new byte[typeCount][2];
            for (int type = 0; type < typeCount; ++type) {
                this.grid.cellTypes[type][0] = input.readByte();
                this.grid.cellTypes[type][1] = input.readByte();
            }
        } else {
            // The key-mapping methods below read cellTypes.length, so they need a non-zero type
            // count.
            this.grid.cellTypes = null;
        }

        // Consumed so the stream is positioned past the whole map record; the value is not used.
        input.readByte(); // discard
        // Renderer and border painter setup run only after every read, so they see the loaded
        // sizes and scene kind.
        this.grid.initRenderer();
        this.createBorderPainter();
    }

    /**
     * Returns false only when prepare throws IOException. The refresh before it always runs, and a
     * failure skips the tile and slope rebuild, leaving the previous cellSlots and slopeTable in
     * place.
     */
    public final boolean update(
        ShortKeyMap newTiles, byte mode, byte threshold)  {
        boolean ok = true;
        this.refresh();

        try {
            this.prepare(newTiles, mode, threshold);

            // clearInternal's result is passed as the pixel width and getTileCount's as the
            // height.
            this.grid.cellSlots = this.buildTiles(
                (this.grid.clearInternal()), this.grid.getTileCount());

            // Takes the screen step from cell (0,0) to the next row, or to the next column when
            // there is only one row; on a 1×1 map both points coincide and no table is built.
            if (this.grid.terrain != null) {
                int[] before;
                int dx1 = (before = this.grid.cellToScreen(0, 0))[0];
                int dy1 = before[1];
                int[] after = before;

                if (this.grid.terrain.length > 1) {
                    after = this.grid.cellToScreen(1, 0);
                } else if (this.grid.terrain[0].length > 1) {
                    after = this.grid.cellToScreen(0, 1);
                }

                int dx2 = after[0];
                int dy2 = after[1];
                // The slope table is rebuilt only when the step moves on both axes; a step from
                // (0,0) to (32,16) uses interpolate(0,0,32,16), while a purely horizontal or
                // vertical step keeps the old table.
                if (dx1 != dx2 && dy1 != dy2) {
                    this.grid.slopeTable =
                        this.interpolate(dx1, dy1, dx2, dy2);
                }
            }
        } catch (IOException e) {
            ok = false;
        }

        return ok;
    }

    /**
     * Lays out tile top-left corners row by row; integer division drops partial tiles at the right
     * and bottom. Width 100, height 64 and 32×32 tiles give 3×2 = 6 entries:
     * (0,0),(32,0),(64,0),(0,32),(32,32),(64,32). Returns null when either dimension holds no full
     * tile.
     */
    public final short[][] buildTiles(int width, int height) {
        int tilesPerRow = width / this.grid.tileWidth;
        int tilesPerCol = height / this.grid.tileHeight;
        int total = tilesPerRow * tilesPerCol;
        short[][] tileTable = null;
        if (total > 0) {
            tileTable = new short[total][2];
            int col = 0;
            int row = 0;
            short px = 0;
            short py = 0;

            for (int i = 0; i < total; ++i) {
                tileTable[i][0] = px;
                tileTable[i][1] = py;
                ++col;
                if (col >= tilesPerRow) {
                    col = 0;
                    ++row;
                }

                // The next corner is computed after the wrap check, so the row advances exactly
                // when the column returns to 0; both values are cast to short.
                px = (short) (col * this.grid.tileWidth);
                py = (short) (row * this.grid.tileHeight);
            }
        }

        return tileTable;
    }

    /**
     * Hook that update calls between refresh and the tile rebuild; it does nothing here, and an
     * IOException from an override makes update return false.
     */
    public void prepare(
            ShortKeyMap keys, byte mode, byte limit) throws IOException {
    }

    /**
     * Computes baseOffset before packing coordinates, copies the column and row counts into
     * pixelWidth and pixelHeight, and repaints the border for scene kind 4 once a painter exists.
     */
    public final void refresh() {
        this.grid.baseOffset = this.computeBaseOffset();
        this.computePackedCoords();
        this.grid.pixelWidth = this.grid.getColumnCount();
        this.grid.pixelHeight = this.grid.getRowCount();
        switch (this.grid.sceneKind) {
            case 4:
                if (this.borderPainter != null) {
                    this.borderPainter.paint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores each cell's screen position as one int via GameObject.packShorts, with both
     * coordinates cast to short; gridToScreen takes the column first. The table is allocated only
     * on first use, sized from the terrain at that time. Cells for which gridToScreen returns null
     * keep their earlier packed value.
     */
    public final void computePackedCoords() {
        if (this.grid.terrain != null) {
            int rows = this.grid.terrain.length;
            int cols = this.grid.terrain[0].length;
            if (this.grid.packedCoords == null) {
                this.grid.packedCoords = new int[rows][cols];
            }

            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    int[] pos = this.grid.gridToScreen(col, row);
                    if (pos != null) {
                        this.grid.packedCoords[row][col] =
                            GameObject.packShorts((short) pos[0], (short) pos[1]);
                    }
                }
            }
        }
    }

    /**
     * Builds cumulative y steps along x by integer error accumulation: each entry adds dy to the
     * error, and once twice the error reaches dx the value rises and dx is subtracted. From (0,0)
     * to (4,2) it yields 1,1,2,2,3. It writes dx+1 entries, so dx must not exceed halfTileWidth;
     * later entries stay 0.
     */
    public final short[] interpolate(int x0, int y0, int x1, int y1) {
        short[] diffTable = new short[this.grid.halfTileWidth + 1];
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int acc = 0;
        short value = 0;

        for (int i = 0, end = Math.abs(x1 - x0) + 1; i < end; ++i) {
            acc += dy;
            if (acc << 1 >= dx) {
                ++value;
                acc -= dx;
            }

            diffTable[i] = value;
        }

        return diffTable;
    }

    /**
     * For scene kind 4 returns (rows − 1) × halfTileWidth, so 10 rows with half width 16 give 144;
     * every other kind gives 0. Kind 4 needs terrain loaded.
     */
    public final int computeBaseOffset() {
        int result = 0;
        switch (this.grid.sceneKind) {
            case 4:
                result = this.grid.terrain.length *
                    this.grid.halfTileWidth - this.grid.halfTileWidth;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Replaces each non-zero terrain byte with the first value listed for it in keys, looked up
     * through GameObject.toUnsigned and cast back to byte; zero cells and keys without a list stay
     * as they are.
     */
    public final void remapValues(ShortKeyMap keys) {
        for (int i = 0; i < this.grid.terrain.length; ++i) {
            for (int j = 0; j < this.grid.terrain[i].length; ++j) {
                byte cell = this.grid.terrain[i][j];
                if (cell != 0) {
                    short[] values =
                        keys.getValues((short)GameObject.toUnsigned(cell));
                    if (values != null) {
                        this.grid.terrain[i][j] = (byte)values[0];
                    }
                }
            }
        }
    }

    /**
     * Gathers keys above index with their first values, sorts both arrays through
     * GameObject.insertionSort on the values, then walks from the end taking at most min(count,
     * filtered) keys. filtered must be at least the number of keys above index, since the arrays
     * are sized by it. Each taken key records cellTypes[key − index][0] − 1, so key 7 with index 4
     * reads row 3. A key past cellTypes is not kept and the next key reuses its slot, so trailing
     * rows can stay zero.
     */
    public final short[][] collectTopEntries(
        ShortKeyMap map, int index, int count, int filtered) {
        int totalKeys = map.size;
        int resultCount = count;
        if (count > filtered) {
            resultCount = filtered;
        }

        short[][] result = null;

        if (filtered > 0) {
            result = new short[resultCount][2];

            short[] keys = new short[filtered];
            short[] vals = new short[filtered];
            short[] mapKeys =
                map.keys;
            int filterIdx = 0;

            int i;
            for (i = 0; i < totalKeys; ++i) {
                if (mapKeys[i] > index) {
                    keys[filterIdx] = mapKeys[i];
                    vals[filterIdx++] =
                        map.getValues(mapKeys[i])[0];
                }
            }

            GameObject.insertionSort(vals, keys, 0, filtered);

            int last = filtered - 1;
            i = last;

            for (int out = 0; i > last - resultCount; --i) {
                result[out][0] = keys[i];
                int cellIdx;
                if ((cellIdx = (short) (keys[i] - 1) - index + 1) <
                    this.grid.cellTypes.length) {
                    short newKey = (short) (this.grid.cellTypes[cellIdx][0] - 1);
                    result[out][1] = newKey;
                    ++out;
                }
            }

            // rebuildMap numbers each source key by its 1-based position in dirtyRegion; the loop
            // below turns each collected key into that position minus 1, so with keys 3, 5, 9 key
            // 9 becomes 2.
            this.rebuildMap(map, index);

            i = 0;
            mapKeys = this.grid.dirtyRegion.keys;

            for (; i < this.grid.dirtyRegion.size; ++i) {
                for (int j = 0; j < result.length; ++j) {
                    if (mapKeys[i] == result[j][0]) {
                        short mappedKey = (short) (
                            this.grid.dirtyRegion.getValues(mapKeys[i])[0] - 1);
                        result[j][0] = mappedKey;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Rows 1..minKey get their own index as group; from minKey + 1 the rows are filled in triples
     * sharing one group, with sub-index 1, 2, 3 and groups counting from 1. With minKey 2 and 9
     * rows, rows 3–5 are group 1 and rows 6–8 group 2. Each step writes three rows, so the row
     * count after minKey must be a multiple of 3.
     */
    public final void buildPairs(ShortKeyMap map, int minKey) {
        this.grid.dirtyRegion.clear();

        int i;
        for (i = 1; i <= minKey; ++i) {
            this.grid.tilePairs[i][0] = (byte)i;
        }

        i = minKey + 1;
        byte group = 1;

        for (; i < this.grid.tilePairs.length; i += 3) {
            this.grid.tilePairs[i][0] = group;
            this.grid.tilePairs[i][1] = 1;
            this.grid.tilePairs[i + 1][0] = group;
            this.grid.tilePairs[i + 1][1] = 2;
            this.grid.tilePairs[i + 2][0] = group;
            this.grid.tilePairs[i + 2][1] = 3;
            ++group;
        }

        // dirtyRegion was cleared above, so afterwards it holds only the mappings copyMapping
        // adds.
        copyMapping(map, this.grid.dirtyRegion, minKey,
            this.grid, this.grid.tilePairs);
    }

    /**
     * For each source key above minKey whose cellTypes row exists, finds the first tilePairs row j
     * after minKey whose group equals that row's type, and adds j + offset − 3 under the same key
     * (cast to byte) in dst. With minKey 2, key 4 reads cellTypes[2]; with type 2 on the
     * buildPairs layout j is 6, so offset 1 gives 4. Keys with no matching group add nothing.
     */
    public static final void copyMapping(
        ShortKeyMap src, ShortKeyMap dst,
        int minKey, TileGrid grid, byte[][] tilePairs) {
        short[] srcKeys =
            src.keys;

        for (int i = 0; i < src.size; ++i) {
            int keyIdx;
            int cellIdx;
            if ((keyIdx = srcKeys[i] - 1) >= minKey &&
                (cellIdx = keyIdx - minKey + 1) <
                    grid.cellTypes.length) {
                byte newKey = (byte) (keyIdx + 1);
                byte type = grid.cellTypes[cellIdx][0];
                byte offset = grid.cellTypes[cellIdx][1];

                for (int j = minKey + 1; j < tilePairs.length; ++j) {
                    if (type == tilePairs[j][0]) {
                        dst.lookupOrInsert(newKey, (short) (j + offset - 3));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Numbers every key of map from 1 in ascending key order into dirtyRegion and writes row i of
     * tilePairs as (terrain value, cell type). Keys at or below minKey give (key − 1, 0); keys
     * above it whose cellTypes row exists give that row's first byte − 1 and its second byte. With
     * minKey 4, key 3 gives (2, 0) and key 7 reads cellTypes[3]. tilePairs needs at least map.size
     * rows.
     */
    public final void rebuildMap(ShortKeyMap map, int minKey) {
        short[] keys =
            map.keys;
        int cellIdx = 0;
        this.grid.dirtyRegion.clear();

        for (int i = 0; i < map.size; ++i) {
            int terrainValue = keys[i] - 1;
            byte cellType = 0;
            if (terrainValue >= minKey && (cellIdx = terrainValue - minKey + 1) <
                this.grid.cellTypes.length) {
                terrainValue = this.grid.cellTypes[cellIdx][0] - 1;
                cellType = this.grid.cellTypes[cellIdx][1];
            }

            // Entries are numbered from 1 in the order of the source keys
            byte mappedKey = (byte) (i + 1);

            this.grid.dirtyRegion.lookupOrInsert(keys[i], mappedKey);
            int slot = mappedKey - 1;
            this.grid.tilePairs[slot][0] = (byte) terrainValue;
            this.grid.tilePairs[slot][1] = cellType;
        }
    }

    /**
     * Counts keys greater than index (key − 1 ≥ index); keys 3, 5, 9 with index 4 give 2.
     */
    public static int countAbove(ShortKeyMap map, int index) {
        int count = 0;
        short[] keys =
            map.keys;

        for (short i = 0; i < map.size; ++i) {
            if (keys[i] - 1 >= index) {
                ++count;
            }
        }

        return count;
    }
}
