/*
 * Builds a compact tile image for a TileMap. prepare decodes the tile sheet named by the map's
 * scrollOffset from SaveStore and gets per-tile source positions from buildTiles. It then fills
 * the map's tilePairs table according to mode, calls renderTiles to replace tileImage, and runs
 * remapValues on the map's dirty region. Each tilePairs row holds a tile index and a transform,
 * and -1 marks an unused row. renderTiles copies each needed tile once into a one-tile-wide column
 * and rewrites the rows to point at the new slots, so after prepare the table indexes the new
 * image, not the sheet.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TileImageLoader extends MapLoader {

    public TileImageLoader(ChainNode node, TileMap map) {
        super(node, map);
    }

    public final void prepare(ShortKeyMap keyMap, byte mode, byte threshold) throws IOException {
        TileMap map;
        map = ((TileMap) this.grid);
        map.tileImage = Image.createImage(SaveStore.getInstance().openStream(map.scrollOffset, false));
        byte tileCount;
        int width = map.tileImage.getWidth();
        int height = map.tileImage.getHeight();
        // The count is cast to byte, so a sheet of more than 127 tiles can wrap to zero or below
        // and skip all processing; for a 64x32 sheet of 16x16 tiles it is 2 * 4 = 8.
        if ((tileCount = ((byte) ((height / map.tileHeight) * (width / map.tileWidth)))) > 0) {
            // keyMap must hold at least one key, since keys[size - 1] is read before the mode is
            // checked; this last key sizes the table in modes 3 and 4.
            short lastKey = keyMap.keys[(keyMap.size - 1)];
            map.cellSlots = buildTiles(width, height);
            short[][] topEntries = null;
            switch (mode) {
                // Mode 0 leaves tilePairs untouched, and renderTiles returns null for it, so
                // tileImage ends up null.
                case 0:
                    break;
                case 1:
                    map.tilePairs = new byte[((tileCount * 4) + 1)][2];
                    buildPairs(keyMap, tileCount);
                    break;
                case 2:
                    map.tilePairs = new byte[keyMap.size][2];
                    rebuildMap(keyMap, tileCount);
                    break;
                case 3:
                case 4:
                    int aboveCount;
                    // Rows are prefilled with -1 so that any row left unfilled is skipped by
                    // renderTiles, which ignores tile -1.
                    map.tilePairs = new byte[(lastKey + 1)][2];
                    int index = 0;
                    while (index < map.tilePairs.length) {
                        map.tilePairs[index][0] = ((byte) -1);
                        map.tilePairs[index][1] = ((byte) -1);
                        index++;
                    }
                    aboveCount = countAbove(keyMap, tileCount);
                    // When countAbove reports nothing, the mode is downgraded to 4, so renderTiles
                    // takes the path that never reads topEntries, which stays null.
                    if ((mode == 4) || (aboveCount <= 0)) {
                        rebuildMap(keyMap, tileCount);
                        mode = 4;
                    } else {
                        topEntries = collectTopEntries(keyMap, tileCount, threshold, aboveCount);
                    }
            }
            // renderTiles reads map.tileImage as its source and clears it before returning the new
            // image, which is stored back here.
            map.tileImage = renderTiles(map.tilePairs, mode, topEntries);
            remapValues(map.dirtyRegion);
            System.gc();
        }
    }

    // Copies the used tiles into a single column image and points the pair table at the new slots.
    private Image renderTiles(byte[][] pairs, byte mode, short[][] topEntries) throws IOException {
        Image result;
        TileMap map = ((TileMap) this.grid);
        switch (mode) {
            case 1:
                result = map.tileImage;
                break;
            case 2:
            case 3:
            case 4:
                ShortKeyMap groups = new ShortKeyMap(true, false);
                int plainCount = 0;
                int groupCount = 0;
                int transformedCount = 0;
                int found = 0;
                short row = 0;
                // Counting pass: each plain row (transform 0) gets its own slot, while a
                // transformed row is grouped by tile only when no row uses that tile
                // untransformed; groupCount counts the distinct grouped tiles.
                while (row < pairs.length) {
                    if ((pairs[row][1] == 0) && (pairs[row][0] != -1)) {
                        plainCount++;
                    } else if (pairs[row][0] != -1) {
                        transformedCount++;
                        int other = 0;
                        while (other < pairs.length) {
                            if ((pairs[other][0] == pairs[row][0]) && (pairs[other][1] == 0)) {
                                found = 1;
                                break;
                            }
                            other++;
                        }
                        if (found == 0) {
                            if (!groups.containsKey(pairs[row][0])) {
                                groupCount++;
                            }
                            groups.lookupOrInsert(pairs[row][0], row);
                        }
                        // found must be reset, or the next transformed row would be treated as
                        // having a plain counterpart.
                        found = 0;
                    }
                    row = ((short) (row + 1));
                }
                int canvasHeight = 0;
                switch (mode) {
                    case 2:
                        // Mode 2 bakes every transformed row into its own slot; for example, 3
                        // plain and 2 transformed rows at tileHeight 16 give a height of 80.
                        canvasHeight = (map.tileHeight * (plainCount + transformedCount));
                        break;
                    case 3:
                        // Rows listed in topEntries as (row, tile) leave their groups because they
                        // get their own baked slot later, and a group emptied this way stops
                        // counting.
                        short[] keys = groups.keys;
                        short[] values = null;
                        int keyIndex = 0;
                        while (keyIndex < groups.size) {
                            values = groups.getValues(keys[keyIndex]);
                            int valueIndex = 0;
                            while (valueIndex < values.length) {
                                int entry = 0;
                                while (entry < topEntries.length) {
                                    if ((topEntries[entry][0] == values[valueIndex]) && (topEntries[entry][1] == keys[keyIndex])) {
                                        groups.removeValue(keys[keyIndex], values[valueIndex]);
                                        if (!groups.containsKey(keys[keyIndex])) {
                                            groupCount -= 1;
                                        }
                                    }
                                    entry += 1;
                                }
                                valueIndex++;
                            }
                            keyIndex++;
                        }
                        canvasHeight = (map.tileHeight * (((plainCount + groupCount) + topEntries.length)));
                        break;
                    case 4:
                        canvasHeight = (map.tileHeight * (plainCount + groupCount));
                }
                PixelCanvas canvas = new PixelCanvas();
                canvas.setSize(map.tileWidth, canvasHeight);
                // y always equals slot * tileHeight, so slot n starts at row n * tileHeight of the
                // column; slot is a byte, so more than 127 slots would wrap.
                int y = 0;
                byte slot = 0;
                int index = 0;
                while (index < pairs.length) {
                    byte tile = pairs[index][0];
                    byte transform;
                    if (((transform = pairs[index][1]) == 0) && (tile != -1)) {
                        // Every row with this source tile is pointed at the new slot. In modes 3
                        // and 4 this includes transformed rows, which keep their own transform
                        // byte, while mode 2 leaves them for the baked pass.
                        if (slot != tile) {
                            int match = 0;
                            while (match < pairs.length) {
                                if ((pairs[match][0] == tile) && ((mode != 2) || (pairs[match][1] == 0))) {
                                    pairs[match][0] = slot;
                                }
                                match++;
                            }
                        }
                        canvas.drawTile(map.tileImage, map.cellSlots[tile][0], map.cellSlots[tile][1], map.tileWidth, map.tileHeight, 0, y, transform, ((byte) 100));
                        y += map.tileHeight;
                        slot += 1;
                    }
                    index++;
                }
                switch (mode) {
                    case 2:
                        short entryRow = 0;
                        while (entryRow < pairs.length) {
                            // The transform is drawn into the copy, so the row is reset to
                            // transform 0 and the transform is not applied twice.
                            if ((pairs[entryRow][1] != 0) && (pairs[entryRow][0] != -1)) {
                                byte tile = pairs[entryRow][0];
                                byte transform = pairs[entryRow][1];
                                canvas.drawTile(map.tileImage, map.cellSlots[tile][0], map.cellSlots[tile][1], map.tileWidth, map.tileHeight, 0, y, transform, ((byte) 100));
                                pairs[entryRow][0] = slot;
                                pairs[entryRow][1] = 0;
                                y += map.tileHeight;
                                slot += 1;
                            }
                            entryRow = ((short) (entryRow + 1));
                        }
                        break;
                    case 3:
                    case 4:
                        short[] keys = groups.keys;
                        short[] values = null;
                        int keyIndex = 0;
                        while (keyIndex < groups.size) {
                            byte tile = ((byte) keys[keyIndex]);
                            // Each group's tile is copied once untransformed, and all its rows
                            // point at that slot while keeping their transform bytes.
                            canvas.drawTile(map.tileImage, map.cellSlots[tile][0], map.cellSlots[tile][1], map.tileWidth, map.tileHeight, 0, y, 0, ((byte) 100));
                            values = groups.getValues(((short) tile));
                            int valueIndex = 0;
                            while (valueIndex < values.length) {
                                pairs[values[valueIndex]][0] = slot;
                                valueIndex++;
                            }
                            y += map.tileHeight;
                            slot += 1;
                            keyIndex++;
                        }
                        System.gc();
                        // Each top entry gets a copy baked with its row's transform, and that row
                        // then refers to the copy with transform 0.
                        if (mode == 3) {
                            short target;
                            int entry = 0;
                            while (entry < topEntries.length) {
                                target = topEntries[entry][0];
                                byte tile = ((byte) topEntries[entry][1]);
                                byte transform = pairs[target][1];
                                canvas.drawTile(map.tileImage, map.cellSlots[tile][0], map.cellSlots[tile][1], map.tileWidth, map.tileHeight, 0, y, transform, ((byte) 100));
                                pairs[target][0] = slot;
                                pairs[target][1] = 0;
                                y += map.tileHeight;
                                slot += 1;
                                entry++;
                            }
                        }
                }
                System.gc();
                groups.clear();
                // The last reference held here to the source sheet is dropped before the new image
                // is built from the canvas.
                map.tileImage = null;
                System.gc();
                result = ((Image) canvas.toImage());
                canvas.release();
                break;
            default:
                return null;
        }
        System.gc();
        return result;
    }
}
