/*
 * Keeps a map's current cell and scroll origin in step with a rectangular view, the footprint,
 * measured in the map's pixel space. moveTo centers the footprint on a cell; slide then walks up
 * and left to the cell that still overlaps it, stores that cell in layerOffsets and stores its
 * polygon in cellQuad. snapTo instead nudges layerOffsets to one overlapping neighbour.
 * walkAlongPath visits, row by row, the cells whose screen rectangles meet a box, recording keys,
 * painting tiles or marking layer cells. TileGrid.screenPoint serves as scratch output and is
 * overwritten by snapTo, moveTo and walkWithListener.
 */
package unnamed;

public final class PathFinder {
    /**
     * Polygon of the current cell, refilled from layerOffsets whenever the cell changes or a
     * non-snapping slide ends.
     */
    public PolygonShape cellQuad = null;
    public PolygonShape border = null;
    /**
     * Scratch quad for the candidate cells tested in snapTo.
     */
    public PolygonShape probe = null;
    /**
     * The view rectangle in map pixels, with corners stored clockwise from top-left; it is built
     * by updateFootprint, or temporarily by slide.
     */
    public PolygonShape footprint = null;
    public TileGrid map = null;
    /**
     * Origin of the most recent walkAlongPath call; it holds -1000 in each coordinate until the
     * first walk.
     */
    private int[] lastOffset = {-1000, -1000};

    public PathFinder(TileGrid grid) {
        cellQuad = new PolygonShape(4);
        border = new PolygonShape(4);
        probe = new PolygonShape(4);
        footprint = new PolygonShape(4);
        map = grid;
    }

    /**
     * Rebuilds the footprint from the current originOffset, then tests neighbours of the cell in
     * layerOffsets in a fixed order: the three cells above (left, same, right), then the left
     * cell. Only if none overlaps and the current cell itself no longer overlaps does it go on to
     * the right cell, then below-left, then below. The first overlapping candidate becomes
     * layerOffsets and cellQuad is refilled. When nothing matches, including when the current cell
     * still overlaps, layerOffsets and cellQuad stay unchanged.
     */
    public final void snapTo(int footX, int footY, int footW, int footH) {
        boolean found = false;
        updateFootprint(footX, footY, footW, footH);
        map.screenPoint[0] = map.layerOffsets[0] - 1;
        map.screenPoint[1] = map.layerOffsets[1] - 1;
        map.fillQuad(map.screenPoint[0], map.screenPoint[1], probe);
        // A candidate here also needs both coordinates non-negative, so a cell off the top or left
        // edge is rejected even if its quad overlaps.
        if (footprint.overlaps(probe) && map.screenPoint[0] >= 0 && map.screenPoint[1] >= 0) {
            found = true;
        } else {
            map.screenPoint[0] = map.layerOffsets[0] + 0;
            map.screenPoint[1] = map.layerOffsets[1] - 1;
            map.fillQuad(map.screenPoint[0], map.screenPoint[1], probe);
            if (footprint.overlaps(probe) && map.screenPoint[0] >= 0 && map.screenPoint[1] >= 0) {
                found = true;
            } else {
                map.screenPoint[0] = map.layerOffsets[0] + 1;
                map.screenPoint[1] = map.layerOffsets[1] - 1;
                map.fillQuad(map.screenPoint[0], map.screenPoint[1], probe);
                if (footprint.overlaps(probe) && map.screenPoint[0] >= 0 && map.screenPoint[1] >= 0) {
                    found = true;
                } else {
                    map.screenPoint[0] = map.layerOffsets[0] - 1;
                    map.screenPoint[1] = map.layerOffsets[1] + 0;
                    map.fillQuad(map.screenPoint[0], map.screenPoint[1], probe);
                    if (footprint.overlaps(probe) && map.screenPoint[0] >= 0 && map.screenPoint[1] >= 0) {
                        found = true;
                    } else {
                        // The current cell is checked only at this point; if it still overlaps,
                        // the right and lower candidates are skipped and found stays false.
                        map.fillQuad(map.layerOffsets[0], map.layerOffsets[1], probe);
                        if (!footprint.overlaps(probe)) {
                            map.screenPoint[0] = map.layerOffsets[0] + 1;
                            map.screenPoint[1] = map.layerOffsets[1] + 0;
                            map.fillQuad(map.screenPoint[0], map.screenPoint[1], probe);
                            if (footprint.overlaps(probe) && map.screenPoint[0] >= 0 && map.screenPoint[1] >= 0) {
                                found = true;
                            } else {
                                map.screenPoint[0] = map.layerOffsets[0] - 1;
                                map.screenPoint[1] = map.layerOffsets[1] + 1;
                                map.fillQuad(map.screenPoint[0], map.screenPoint[1], probe);
                                if (footprint.overlaps(probe) && map.screenPoint[0] >= 0 && map.screenPoint[1] >= 0) {
                                    found = true;
                                } else {
                                    map.screenPoint[0] = map.layerOffsets[0] + 0;
                                    map.screenPoint[1] = map.layerOffsets[1] + 1;
                                    map.fillQuad(map.screenPoint[0], map.screenPoint[1], probe);
                                    if (footprint.overlaps(probe)) {
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (found) {
            map.layerOffsets[0] = map.screenPoint[0];
            map.layerOffsets[1] = map.screenPoint[1];
            map.fillQuad(map.layerOffsets[0], map.layerOffsets[1], cellQuad);
        }
    }

    /**
     * Converts a view-relative box to map pixels by adding originOffset. Example: x 10, y 20, w
     * 176, h 208 with originOffset (28, -56) gives left 38, top -36, right 214 and bottom 172.
     * Results are cast to short, so coordinates beyond the short range wrap.
     */
    private void updateFootprint(int x, int y, int w, int h) {
        short left = (short) (x + map.originOffset[0]);
        short top = (short) (y + map.originOffset[1]);
        footprint.setPoint(0, top, left);
        footprint.setPoint(1, top, (short) (left + w));
        footprint.setPoint(2, (short) (top + h), (short) (left + w));
        footprint.setPoint(3, (short) (top + h), left);
    }

    /**
     * Centers the footprint on cell (col, row), then settles on the upper-left cell that still
     * overlaps it. computeOffset and slide both return map.screenPoint itself, so these
     * assignments rebind the same array; slide reads the pixel origin from it before overwriting
     * it with cell coordinates.
     */
    public final void moveTo(int col, int row, int footX, int footY, int footW, int footH) {
        map.screenPoint = computeOffset(col, row, footW, footH);
        map.screenPoint = slide(col, row, footX, footY, footW, footH, map.screenPoint, true);
        map.layerOffsets[0] = map.screenPoint[0];
        map.layerOffsets[1] = map.screenPoint[1];
        map.fillQuad(map.layerOffsets[0], map.layerOffsets[1], cellQuad);
    }

    /**
     * Returns the pixel origin that puts the middle of a width-by-height box over the cell's
     * centre. Example: cell at (100, 40), width 176, height 208, halfTileWidth 16, halfTileHeight
     * 8 gives (100 - 88 + 16, 40 - 104 + 8) = (28, -56). Odd sizes round down when halved. A cell
     * outside terrain's bounds yields (0, 0), and terrain must have at least one row because
     * terrain[0] is read first.
     */
    private int[] computeOffset(int col, int row, int width, int height) {
        map.screenPoint[0] = 0;
        map.screenPoint[1] = 0;
        if (col >= 0 && col < map.terrain[0].length && row >= 0 && row < map.terrain.length) {
            int halfW = width / 2;
            int halfH = height / 2;
            GameObject.unpackInt(map.packedCoords[row][col], map.scratchShorts, 0);
            map.screenPoint[0] = map.scratchShorts[0] - halfW + map.halfTileWidth;
            map.screenPoint[1] = map.scratchShorts[1] - halfH + map.halfTileHeight;
        }
        return map.screenPoint;
    }

    /**
     * Moves the cell (col, row) up and left while its quad still overlaps the footprint, then
     * returns that cell in screenPoint. When snap is true, the map origin is set from origin and
     * kept. When snap is false, the footprint is moved only for this search and its old corners
     * are put back afterwards.
     */
    private int[] slide(int col, int row, int footX, int footY, int footW, int footH, int origin[], boolean snap) {
        // Corners are saved before any change so the non-snapping path can restore them at the
        // end.
        short x0 = footprint.xs[0];
        short x1 = footprint.xs[1];
        short x2 = footprint.xs[2];
        short x3 = footprint.xs[3];
        short y0 = footprint.ys[0];
        short y1 = footprint.ys[1];
        short y2 = footprint.ys[2];
        short y3 = footprint.ys[3];
        // snap writes the pixel origin into map.originOffset, which later snapTo and
        // updateFootprint calls reuse. origin must be read here because moveTo passes
        // map.screenPoint, which is overwritten just below.
        if (snap) {
            map.originOffset[0] = (short) origin[0];
            map.originOffset[1] = (short) origin[1];
            updateFootprint(footX, footY, footW, footH);
        } else {
            short left = (short) (footX + origin[0]);
            short top = (short) (footY + origin[1]);
            footprint.setPoint(0, top, left);
            footprint.setPoint(1, top, (short) (left + footW));
            footprint.setPoint(2, (short) (top + footH), (short) (left + footW));
            footprint.setPoint(3, (short) (top + footH), left);
        }
        map.screenPoint[0] = col;
        map.screenPoint[1] = row;
        boolean scanDiagonal = true;
        // the diagonal scan runs once; after it steps back the search restarts without it
        restart:
        while (true)
        {
            boolean diagonal = scanDiagonal;
            // Steps diagonally up-left while each new cell overlaps. The first miss steps back and
            // restarts with the diagonal disabled; reaching column 0 or row 0 falls through
            // without stepping back.
            while (diagonal && col > 0 && row > 0)
            {
                col--;
                row--;
                map.fillQuad(col, row, cellQuad);
                if (!footprint.overlaps(cellQuad))
                {
                    col++;
                    row++;
                    scanDiagonal = false;
                    continue restart;
                }
            }
            boolean searching = true;
            // Example: from (5, 3) with cell (3, 1) not overlapping, the diagonal visits (4, 2)
            // and (3, 1), returns to (4, 2), and the interior branch below runs from there.
            if (col == 0 && row == 0) {
            // no-op
            } else if (col == 0) {
                // On column 0: climb rows while they overlap. At the first miss, step back and try
                // the cell one up and one right; follow that up-right diagonal while it overlaps,
                // or stay put if it does not.
                while (searching && row != 0) {
                    col += 0;
                    row -= 1;
                    map.fillQuad(col, row, cellQuad);
                    if (!footprint.overlaps(cellQuad)) {
                        col += 0;
                        row += 1;
                        col += 1;
                        row -= 1;
                        map.fillQuad(col, row, cellQuad);
                        if (footprint.overlaps(cellQuad)) {
                            while (searching && col != 0) {
                                col += 1;
                                row -= 1;
                                map.fillQuad(col, row, cellQuad);
                                if (!footprint.overlaps(cellQuad)) {
                                    col -= 1;
                                    row += 1;
                                    map.fillQuad(col, row, cellQuad);
                                    searching = false;
                                }
                            }
                        } else {
                            col -= 1;
                            row += 1;
                        }
                        searching = false;
                    }
                }
            } else if (row == 0) {
                // On row 0: move left while cells overlap and keep the last overlapping column.
                while (searching && col != 0) {
                    col -= 1;
                    row += 0;
                    map.fillQuad(col, row, cellQuad);
                    if (!footprint.overlaps(cellQuad)) {
                        col += 1;
                        row += 0;
                        searching = false;
                    }
                }
            } else {
                // Interior cell: follow the up-right diagonal while cells overlap, stopping at the
                // last column. Then take one step up if that cell overlaps, or else one step left
                // if that one does.
                while (searching && col != (map.terrain[0].length - 1)) {
                    col += 1;
                    row -= 1;
                    map.fillQuad(col, row, cellQuad);
                    if (!footprint.overlaps(cellQuad)) {
                        col -= 1;
                        row += 1;
                        searching = false;
                    }
                }
                int nextCol = col;
                int nextRow = row;
                nextCol += 0;
                nextRow -= 1;
                map.fillQuad(nextCol, nextRow, cellQuad);
                if (!footprint.overlaps(cellQuad)) {
                    nextCol = col - 1;
                    nextRow = row + 0;
                    map.fillQuad(nextCol, nextRow, cellQuad);
                    if (footprint.overlaps(cellQuad)) {
                        col = nextCol;
                        row = nextRow;
                    }
                } else {
                    col = nextCol;
                    row = nextRow;
                }
            }
            // The chosen cell is returned in screenPoint, the same array as map.screenPoint.
            map.screenPoint[0] = col;
            map.screenPoint[1] = row;
            // The probing fillQuad calls leave cellQuad describing the last cell tested, so it is
            // refilled from layerOffsets along with the restored footprint.
            if (!snap) {
                footprint.setPoint(0, y0, x0);
                footprint.setPoint(1, y1, x1);
                footprint.setPoint(2, y2, x2);
                footprint.setPoint(3, y3, x3);
                map.fillQuad(map.layerOffsets[0], map.layerOffsets[1], cellQuad);
            }
            return map.screenPoint;
        }
    }

    /**
     * Records into cells every cell covering the box (x, y, w, h) taken at a zero origin, without
     * painting or touching layers. packedCoords is built first if absent because walkAlongPath
     * reads it. The start cell comes from a non-snapping slide, so originOffset, layerOffsets and
     * the footprint are left as they were.
     */
    public final void walkWithListener(int x, int y, int w, int h, int col, int row, ShortKeyMap cells) {
        if (map.packedCoords == null)
            map.computeCellCoordinates();
        map.tmpCoords[0] = 0;
        map.tmpCoords[1] = 0;
        map.screenPoint = slide(col, row, x, y, w, h, map.tmpCoords, false);
        walkAlongPath(x, y, w, h, map.screenPoint[0], map.screenPoint[1], map.tmpCoords, cells, false, null);
    }

    /**
     * Scans from (startCol, startRow), stepping right while the next cell's position, less origin,
     * stays within the box's right and bottom edges, then moving down a row. For each visited cell
     * it adds a key to cells, marks matching layers and, when paintTiles is set, draws terrain
     * value minus one, so a value of 0 draws nothing.
     */
    public final void walkAlongPath(int left, int top, int width, int height, int startCol, int startRow, int origin[],
            ShortKeyMap cells, boolean paintTiles, TileGrid layers[]) {
        lastOffset[0] = origin[0];
        lastOffset[1] = origin[1];
        boolean checkLayers = false;
        int layerCount = 0;
        if (layers != null) {
            checkLayers = true;
            layerCount = layers.length;
            // Each layer's origin is aligned with this walk and its changedCells emptied, so the
            // sets hold only cells from this call.
            for (int n = 0; n < layerCount; n++) {
                layers[n].originOffset[0] = origin[0];
                layers[n].originOffset[1] = origin[1];
                layers[n].changedCells.clear();
            }
        }

        int rowStart = startCol;
        int col = startCol;
        int row = startRow;
        // Positions come from packedCoords: x from the high 16 bits via >>> 16, and a signed y
        // from the low 16 bits via a short cast.
        GameObject.unpackInt(map.packedCoords[row][col], map.scratchShorts, 0);
        int posX = map.scratchShorts[0] - origin[0];
        int posY = map.scratchShorts[1] - origin[1];
        // Right and bottom edges of the box, in the same origin-relative pixels as posX and posY.
        int boxRight = left + width;
        int boxBottom = top + height;
        while (true)
        {
            byte cellX = (byte) col;
            byte cellY = (byte) row;
            // The key is row << 8 | col, so col 3 and row 5 give 1283. Both are truncated to a
            // byte, so only a 256 by 256 grid gets distinct keys.
            if (cells != null)
                cells.lookupOrInsert((short) ((cellY & 0xff) << 8 | cellX & 0xff), (short) -32768);
            if (paintTiles) {
                int tile = map.terrain[cellY][cellX] - 1;
                if (tile >= 0)
                    map.paintCell(tile, (map.packedCoords[cellY][cellX] >>> 16) - map.originOffset[0],
                            (short) map.packedCoords[cellY][cellX] - map.originOffset[1]);
            }
            if (checkLayers) {
                for (int n = 0; n < layerCount; n++) {
                    if (layers[n].terrain[cellY][cellX] != 0)
                        layers[n].changedCells.lookupOrInsert((short) ((cellY & 0xff) << 8 | cellX & 0xff), (short) -32768);
                    if (layers[n].enabled) {
                        int idx = layers[n].rowOffsets[cellY] + cellX;
                        layers[n].changedCells.insertKeys(layers[n].cellEntities[idx]);
                    }
                }

            }

            col++;
            // Past the last column the position is not refreshed, and the column test below forces
            // a row change.
            if (col < map.terrain[0].length) {
                posX = (map.packedCoords[row][col] >>> 16) - origin[0];
                posY = (short) map.packedCoords[row][col] - origin[1];
            }
            if (posX <= boxRight && posY <= boxBottom && col < map.terrain[0].length) {
                continue;
            }
            row++;
            nextRow:
            {
                if (row < map.terrain.length) {
                    // A new row may start one column left of the previous start. That cell is used
                    // only if its tile rectangle meets the box on every side; otherwise the row
                    // starts at rowStart.
                    if (rowStart != 0) {
                        col = rowStart - 1;
                        int testX = (map.packedCoords[row][col] >>> 16) - origin[0];
                        int testY = (short) map.packedCoords[row][col] - origin[1];
                        if (testX <= boxRight && testY <= boxBottom && testX + map.tileWidth >= left && testY + map.tileHeight >= top)
                            rowStart = col;
                        else
                            col = rowStart;
                    } else {
                        col = rowStart;
                    }
                    posX = (map.packedCoords[row][col] >>> 16) - origin[0];
                    posY = (short) map.packedCoords[row][col] - origin[1];
                    // A start cell wholly left of the box and vertically inside it is advanced
                    // along the row until a tile reaches the box. Hitting the last column leaves
                    // the labelled block without updating rowStart.
                    if (posX < left && posX + map.tileWidth < left && posY >= top && posY + map.tileHeight <= boxBottom) {
                        int endX;
                        int endY;
                        do {
                            if (col >= map.terrain[0].length - 1) {
                                break nextRow;
                            }
                            col++;
                            posX = (map.packedCoords[row][col] >>> 16) - origin[0];
                            posY = (short) map.packedCoords[row][col] - origin[1];
                            endX = posX + map.tileWidth;
                            endY = posY + map.tileHeight;
                        } while (endX < left || endY < top || posX + map.tileWidth > boxRight && posY + map.tileHeight > boxBottom);
                        rowStart = col;
                    }
                }
            }
            // Stops when rows run out, or when the current cell lies fully left or right of the
            // box and is either inside the box vertically or below it.
            if (row >= map.terrain.length
                    || (posX < left && posX + map.tileWidth < left || posX > boxRight)
                    && (posY >= top && posY + map.tileHeight <= boxBottom || posY > boxBottom)) {
                return;
            }
        }
    }
}
