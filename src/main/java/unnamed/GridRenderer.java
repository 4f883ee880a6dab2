package unnamed;

/**
 * Walks the cells of a plain (scene kind 1) grid that fall inside a screen box, the rectangular
 * counterpart of PathFinder for the diamond layout. Cell keys hold the row in the high byte and the
 * column in the low byte.
 */
public final class GridRenderer {
    public TileGrid map = null;

    public GridRenderer(TileGrid grid) {
        map = grid;
    }

    /**
     * Takes the cell under the top-left corner of the box, relative to the map origin, as the first
     * visible cell.
     */
    public final void scrollTo(int x, int y) {
        // layerOffsets holds the column first, then the row. For example, x 40 with originOffset 8
        // and tile width 32 gives column 1, and clamp keeps the result within 0 to count-1.
        map.layerOffsets[0] = clamp((x + map.originOffset[0]) / map.tileWidth, map.terrain[0].length);
        map.layerOffsets[1] = clamp((y + map.originOffset[1]) / map.tileHeight, map.terrain.length);
    }

    /**
     * Centres a box of the given size on the cell and commits the first visible cell.
     */
    public final void centreOn(int col, int row, int x, int y, int width, int height) {
        // With column 3, tile width 32, half width 16 and box width 176, the origin is 96 + 16 -
        // 88 = 24.
        map.originOffset[0] = col * map.tileWidth + map.halfTileWidth - width / 2;
        map.originOffset[1] = row * map.tileHeight + map.halfTileHeight - height / 2;
        scrollTo(x, y);
    }

    public final void collectCells(int x, int y, int width, int height, int col, int row, ShortKeyMap cells) {
        // The zero origin ignores the col and row arguments, nothing is painted and no layers are
        // marked.
        int[] origin = {0, 0};
        renderAreaWithTiles(x, y, width, height, origin, cells, false, false, null);
    }

    /**
     * Visits every cell that the box covers once the grid is shifted by origin: its key goes into
     * cells, its terrain tile is painted when asked, and it is marked changed in each layer.
     */
    public final void renderAreaWithTiles(int left, int top, int width, int height, int[] origin, ShortKeyMap cells,
            boolean paintTiles, boolean unused, TileGrid[] layers) {
        int firstCol = clamp((left + origin[0]) / map.tileWidth, map.terrain[0].length);
        int firstRow = clamp((top + origin[1]) / map.tileHeight, map.terrain.length);
        // Subtracting one keeps a box that ends on a tile edge out of the next tile; left 0 and
        // width 32 over 32-wide tiles give last column 0.
        int lastCol = clamp((left + origin[0] + width - 1) / map.tileWidth, map.terrain[0].length);
        int lastRow = clamp((top + origin[1] + height - 1) / map.tileHeight, map.terrain.length);
        int layerCount = layers == null ? 0 : layers.length;
        // Layers are cleared before the walk, so changedCells holds only the cells of this pass.
        for (int n = 0; n < layerCount; n++) {
            layers[n].originOffset[0] = origin[0];
            layers[n].originOffset[1] = origin[1];
            layers[n].changedCells.clear();
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // Row and column are cut to a byte each, so keys stay distinct only up to 256
                // cells per side.
                short key = GameObject.combineBytes((byte) row, (byte) col);
                if (cells != null) {
                    cells.lookupOrInsert(key, (short) -32768);
                }
                // Terrain ids are one-based; 0 leaves the cell unpainted.
                int tile = map.terrain[row][col] - 1;
                if (paintTiles && tile >= 0) {
                    map.paintCell(tile, col * map.tileWidth - origin[0], row * map.tileHeight - origin[1]);
                }
                for (int n = 0; n < layerCount; n++) {
                    if (layers[n].terrain[row][col] != 0) {
                        layers[n].changedCells.lookupOrInsert(key, (short) -32768);
                    }
                    if (layers[n].enabled) {
                        layers[n].changedCells.insertKeys(layers[n].cellEntities[layers[n].rowOffsets[row] + col]);
                    }
                }
            }
        }
    }

    private static int clamp(int value, int count) {
        // With 10 columns, 12 becomes 9 and -3 becomes 0.
        return value < 0 ? 0 : (value >= count ? count - 1 : value);
    }
}
