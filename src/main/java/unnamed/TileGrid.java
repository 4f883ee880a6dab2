/*
 * Maintains a grid of map cells, the screen position of each cell, and several cell-keyed indexes
 * of the game objects that stand on or cover those cells. Drawing and area walks go to a
 * GridRenderer for scene kind 1 or a PathFinder for scene kind 4. An added or refreshed object
 * passes through indexDrawnCells, moveFootprint, indexEntity and refreshEntityPosition in that
 * order, and removal and moves undo and redo the same indexes. getTileAt and isCellFree read the
 * footprint maps that moveFootprint fills, and the index tables exist only after createTerrain
 * runs with enabled set. Coordinate methods return the shared screenPoint array, so each call
 * overwrites the previous result.
 */
package unnamed;

public abstract class TileGrid extends Scene {
    public short tileWidth;
    public short tileHeight;
    public short halfTileWidth;
    public short halfTileHeight = 0;
    /**
     * Indexed [row][column]: terrain.length is the row count and terrain[0].length the column
     * count, which every bounds check here relies on.
     */
    public byte[][] terrain;
    public byte[][] cellFlags;
    public short[] rowOffsets;
    /**
     * One entry per cell, reached through rowOffsets; each holds the packed positions (row first)
     * of the objects whose drawn area covers the cell, or null when none do.
     */
    public short[][] cellEntities;
    /**
     * unmappedCells and groundCells map an object's packed position (row first) to the drawn cells
     * added for it, split by whether the cell lies outside or inside the grid; removeCellIndices
     * needs groundCells to find the cellEntities slots to clear.
     */
    private ShortKeyMap unmappedCells;
    public ShortKeyMap groundCells;
    public short[] slopeTable;
    /**
     * Chooses the slot order in returnBufferFor.
     */
    public byte phase = 0;
    /**
     * wallCells (object types 1 and 2) and overlayCells (types 3 and 4) map a column-first cell
     * key to the ids of objects whose footprint covers that cell.
     */
    public ShortKeyMap wallCells;
    public ShortKeyMap overlayCells;
    /**
     * pointCells and lineCells map the column-first key of an object's own position to that
     * object; types 1 and 2 go to lineCells, all others to pointCells.
     */
    public ShortKeyMap pointCells;
    public ShortKeyMap lineCells;
    public short scrollOffset = 0;
    public ShortKeyMap dirtyRegion = new ShortKeyMap();
    public ShortKeyMap tempCells = new ShortKeyMap(false, false);
    public int[] tmpCoords = new int[2];
    /**
     * Shared result buffer for cellToScreen, cellToScreenOffset and gridToScreen; callers must
     * copy it before the next call.
     */
    public int[] screenPoint = new int[2];
    public byte[] scratchBytes = new byte[2];
    public short[] scratchShorts = new short[2];
    public static byte[] sharedScratch = new byte[2];
    public ShortKeyMap changedCells = new ShortKeyMap(false, false);
    /**
     * Per [row][column], the screen position of the corner of the cell's bounding box, horizontal
     * in the high 16 bits and vertical in the low 16, as paintChanged reads it.
     */
    public int[][] packedCoords;
    public int[] originOffset = new int[2];
    public short[][] cellSlots;
    public byte[][] cellTypes;
    public int[] layerOffsets = new int[2];
    public int baseOffset;
    public int pixelWidth;
    public int pixelHeight;
    public byte renderFlags;
    private Object[] returnBuffer;
    public byte[][] tilePairs;
    public GridRenderer gridRenderer;
    public PathFinder pathFinder;

    public abstract int getColumnCount();

    public abstract int getRowCount();

    public abstract void attachObject(Object object);

    public abstract int clearInternal();

    public abstract int getTileCount();

    public abstract void detachObject(Object object);

    public abstract Object createObjectState();

    public abstract void paintTile(byte col, byte row, int x, int y);

    public abstract void paintCell(int x, int y, int value);

    public abstract void paintOverlay(byte col, byte row, int x, int y);

    public final void initRenderer() {
        // Only scene kinds 1 and 4 get a renderer, and the dispatch methods below use gridRenderer
        // for kind 1 and pathFinder for kind 4, so this must run before them.
        switch (sceneKind) {
            case 1:
                layerOffsets[0] = -1;
                layerOffsets[1] = -1;
                gridRenderer = new GridRenderer(this);
                break;
            case 4:
                layerOffsets[0] = -1;
                layerOffsets[1] = -1;
                pathFinder = new PathFinder(this);
                break;
        }
        // objectType 6 is set after either renderer is created, including for kinds that create no
        // renderer.
        objectType = 6;
    }

    public ChainNode createController() {
        // The MapLoader wrapping the Scene's controller is kept in controller, which updateTiles,
        // computeCellCoordinates and refreshCells cast back to MapLoader.
        this.controller = new MapLoader(super.createController(), this);
        return this.controller;
    }

    public final int addObject(GameObject object, boolean loaded) {
        int id;
        // Indexing runs only when the Scene accepted the object (id not -1). Drawn cells come
        // first, then the footprint with the current position as target, so nothing is removed,
        // then the position index and screen position.
        if ((id = super.addObject(object, loaded)) != -1) {
            indexDrawnCells(object);
            moveFootprint(object, (byte) object.position[0], (byte) object.position[1]);
            indexEntity(object);
            refreshEntityPosition(object);
        }
        return id;
    }

    /**
     * Object types other than 1 and 2 are left unchanged. packedCoords must already exist, because
     * cellToScreen does not build it.
     */
    public final void refreshEntityPosition(GameObject object) {
        final short posX = object.position[0];
        final short posY = object.position[1];

        screenPoint = cellToScreen(posX, posY);

        switch (object.objectType) {
            case 1: {
                AnimatedSprite tileMap;
                (tileMap = (AnimatedSprite) object).mapPosition[0] = screenPoint[0];
                tileMap.mapPosition[1] = screenPoint[1];
                break;
            }
            case 2: {
                ActorState actor;
                (actor = (ActorState) object).pixelPosition[0] = screenPoint[0];
                actor.pixelPosition[1] = screenPoint[1];
                // tileUnder copies the flag of the cell the actor stands on, indexed
                // [row][column].
                actor.tileUnder = cellFlags[posY][posX];
                break;
            }
        }
    }

    /**
     * Gives the centre of the cell: its packed corner plus half a tile each way, so corner (100,
     * 40) with 32x16 tiles gives (116, 48). The result is the shared screenPoint array.
     */
    public final int[] cellToScreen(int posX, int posY) {
        GameObject.unpackInt(packedCoords[posY][posX], scratchShorts, 0);
        screenPoint[0] = scratchShorts[0] + halfTileWidth;
        screenPoint[1] = scratchShorts[1] + halfTileHeight;
        return screenPoint;
    }

    public final void refreshAllEntities() {
        // Only enabled grids keep these maps. The four object maps are emptied and refilled from
        // each live object's current state, and objectsById may hold null gaps below its size.
        if (enabled) {
            wallCells.clear();
            overlayCells.clear();
            pointCells.clear();
            lineCells.clear();

            int cap = objectsById.size;
            Object[] items = objectsById.objects;
            GameObject object = null;

            for (int i = 0; i < cap; ++i) {
                if ((object = (GameObject) items[i]) != null) {
                    indexDrawnCells(object);
                    moveFootprint(object, (byte) object.position[0], (byte) object.position[1]);
                    indexEntity(object);
                    refreshEntityPosition(object);
                }
            }
        }
    }

    public final void indexEntity(GameObject entity) {
        // The key is column first, the same layout getTileAt, isCellFree and moveFootprint use,
        // unlike the row-first keys of cellEntities and groundCells.
        final short cellKey = GameObject.combineBytes((byte) entity.position[0], (byte) entity.position[1]);

        switch (entity.objectType) {
            case 1:
            case 2:
                lineCells.putObject(cellKey, entity);
                break;
            default:
                pointCells.putObject(cellKey, entity);
                break;
        }
    }

    public final int removeObject(GameObject entity) {
        return removeById(entity.objectId);
    }

    public final int removeById(short id) {
        // Returns -1 when indexing is disabled or the id is unknown. Cell indices are removed
        // before the Scene removal because removeCellIndices finds them by the object's current
        // position.
        int result = -1;

        GameObject entity;
        if (enabled && (entity = getObjectById(id)) != null) {
            removeCellIndices((byte) entity.position[0], (byte) entity.position[1]);
            unlinkEntity(entity);
            pointCells.removeByObject(entity);
            lineCells.removeByObject(entity);
            result = super.removeById(id);
        }

        return result;
    }

    public final void setObjectRegion(GameObject entity, short targetX, short targetY) {
        // The ground-cell move and moveFootprint both read the old position from entity.position,
        // so they must run before it is overwritten. The position index is rebuilt afterwards
        // under the new key.
        moveCellEntries((byte) entity.position[0], (byte) entity.position[1], (byte) targetX, (byte) targetY);
        moveFootprint(entity, (byte) targetX, (byte) targetY);
        pointCells.removeByObject(entity);
        lineCells.removeByObject(entity);

        entity.position[0] = targetX;
        entity.position[1] = targetY;

        indexEntity(entity);
    }

    public final void setEntityPosition(AnimatedSprite tileMap, int row, int col) {
        // Stores the row and column that getTileCell uses to choose the footprint, then recomputes
        // it in place. With the target equal to the current position, moveFootprint removes
        // nothing and only inserts the new footprint's cells.
        tileMap.currentRow = row;
        tileMap.currentCol = col;
        moveFootprint(tileMap, (byte) tileMap.position[0], (byte) tileMap.position[1]);
    }

    public final void setSpritePosition(ActorState actor, int xCoord, int yCoord) {
        // xCoord becomes actor.animation and yCoord actor.direction, the two values moveFootprint
        // passes to getTileCell. The footprint is then recomputed at the actor's current position,
        // as in setEntityPosition.
        actor.animation = xCoord;
        actor.direction = yCoord;
        moveFootprint(actor, (byte) actor.position[0], (byte) actor.position[1]);
    }

    public final Object[] returnBufferFor(byte posX, byte posY) {
        // Fills the shared two-slot buffer with the line-map and point-map objects at the cell.
        // Phases 0 and 2 put the line object first, 1 and 3 the point object first, and other
        // phases leave the buffer as it was. returnBuffer exists only after allocateCellTables, so
        // before that this returns null.
        if (enabled) {
            short cellKey = GameObject.combineBytes(posX, posY);

            switch (phase) {
                case 0:
                    returnBuffer[1] = pointCells.getObject(cellKey);
                    returnBuffer[0] = lineCells.getObject(cellKey);
                    break;
                case 1:
                    returnBuffer[0] = pointCells.getObject(cellKey);
                    returnBuffer[1] = lineCells.getObject(cellKey);
                    break;
                case 2:
                    returnBuffer[1] = pointCells.getObject(cellKey);
                    returnBuffer[0] = lineCells.getObject(cellKey);
                    break;
                case 3:
                    returnBuffer[0] = pointCells.getObject(cellKey);
                    returnBuffer[1] = lineCells.getObject(cellKey);
                    break;
            }
        }

        return returnBuffer;
    }

    public final short getTileAt(int tileX, int tileY) {
        // Returns the id of the first object whose footprint covers the cell, checking wallCells
        // before overlayCells. It returns 0 when the cell is outside the grid, indexing is off or
        // nothing covers it. wallCells is consulted only while typeTwoObjects is non-empty, and
        // overlayCells only while typeFourObjects is.
        if (tileX >= 0 && tileX < terrain[0].length && tileY >= 0 && tileY < terrain.length) {
            if (enabled) {
                final short cellKey = GameObject.combineBytes((byte) tileX, (byte) tileY);

                short[] entityList;
                if (typeTwoObjects != null && typeTwoObjects.size > 0) {
                    if ((entityList = wallCells.getValues(cellKey)) != null && entityList.length > 0) {
                        return entityList[0];
                    }
                }

                if (typeFourObjects != null && typeFourObjects.size > 0) {
                    if ((entityList = overlayCells.getValues(cellKey)) != null && entityList.length > 0) {
                        return entityList[0];
                    }
                }
            }

            return 0;
        } else return 0;
    }

    public final void moveFootprint(GameObject entity, byte targetCol, byte targetRow) {
        // Moves an object's entries in its footprint map from its current position to targetCol,
        // targetRow; object types outside 1 to 4 and a missing level are ignored. The map values
        // are object ids.
        if (level == null) {
            return;
        }

        final short entityKey = entity.objectId;
        ShortKeyMap cellSource;
        short[] footprint;

        // Each footprint entry is a cell offset from the object's position, with the column in the
        // first byte; types 1 and 2 use wallCells and 3 and 4 overlayCells, matching the queries
        // in getTileAt and isCellFree.
        switch (entity.objectType) {
            case 1: {
                cellSource = wallCells;
                AnimatedSprite tileMap = (AnimatedSprite) entity;
                footprint = level.getTileCell(tileMap, tileMap.currentRow, tileMap.currentCol);
                break;
            }
            case 2: {
                cellSource = wallCells;
                ActorState actor = (ActorState) entity;
                footprint = level.getTileCell(actor.actorMap, actor.animation, actor.direction);
                break;
            }
            case 3: {
                cellSource = overlayCells;
                Sprite sprite = (Sprite) entity;
                footprint = level.getObjectCells(sprite);
                break;
            }
            case 4: {
                cellSource = overlayCells;
                Segment segment = (Segment) entity;
                footprint = level.getObjectCells(segment.owner);
                break;
            }
            default:
                return;
        }


        final byte originX = (byte) entity.position[0];
        final byte originY = (byte) entity.position[1];
        int originCovered = 0;

        if (footprint != null) {
            final int fpLen = footprint.length;
            final byte[] newCell = new byte[2];
            final byte[] oldCell = new byte[2];
            byte[] scratch = new byte[2];

            // For each part, the old cell is the offset plus the current position and the new cell
            // is the offset plus the target, each coordinate truncated to a byte.
            for (int i = 0; i < fpLen; ++i) {
                GameObject.writeShort(footprint[i], scratch, 0);

                oldCell[0] = (byte) (scratch[0] + originX);
                oldCell[1] = (byte) (scratch[1] + originY);
                newCell[0] = (byte) (scratch[0] + targetCol);
                newCell[1] = (byte) (scratch[1] + targetRow);

                if (oldCell[0] != newCell[0] || oldCell[1] != newCell[1]) {
                    int jj = 0;
                    boolean seen = false;

                    // the old cell is only released if no earlier footprint part still covers it
                    while (jj < i) {
                        GameObject.writeShort(footprint[jj], scratch, 0);
                        ++jj;
                        scratch[0] += originX;
                        scratch[1] += originY;

                        if (scratch[0] == oldCell[0] && scratch[1] == oldCell[1]) {
                            seen = true;
                            break;
                        }
                    }

                    if (!seen) {
                        final short cellKey = GameObject.readShort(oldCell, 0);
                        cellSource.removeValue(cellKey, entityKey);
                    }
                }

                // The new cell is inserted on every pass, moved or not, and originCovered records
                // whether any new cell lands on the old origin.
                final short cellKey = GameObject.readShort(newCell, 0);
                cellSource.lookupOrInsert(cellKey, entityKey);
                originCovered |= (originX == newCell[0] && originY == newCell[1] ? 1 : 0);
            }
        }

        // The origin cell itself is released only when the object moved and no new footprint cell
        // covers it, and the target cell is then always inserted. Example: offset (0, 1) moving
        // from (5, 5) to (6, 5) releases (5, 6) and (5, 5) and inserts (6, 6) and (6, 5).
        if ((originX != targetCol || originY != targetRow) && originCovered == 0) {
            final short cellKey = GameObject.combineBytes(originX, originY);
            cellSource.removeValue(cellKey, entityKey);
        }

        final short cellKey = GameObject.combineBytes(targetCol, targetRow);
        cellSource.lookupOrInsert(cellKey, entityKey);
    }

    public final void unlinkEntity(GameObject entity) {
        // Removes the id from every cell of the object's footprint map, whatever its position; the
        // null checks cover grids whose tables were never allocated.
        switch (entity.objectType) {
            case 1:
            case 2:
                if (wallCells != null) {
                    wallCells.removeFromAll(entity.objectId);
                }
                break;
            case 3:
            case 4:
                if (overlayCells != null) {
                    overlayCells.removeFromAll(entity.objectId);
                }
                break;
        }
    }

    /**
     * Appends the position key to the cellEntities slot of each in-grid cell in cells[start..end)
     * and records that cell under the key in groundCells; cells outside the grid go only to
     * unmappedCells. Cells are row first, so with 20 columns, row 3 column 4 lands in slot 64.
     */
    private void addCellIndices(short[] cells, int start, int end, byte posX, byte posY) {
        // The key packs row first and column second, the reverse of the keys in indexEntity;
        // removeCellIndices and moveCellEntries build their keys the same way and must stay in
        // step.
        final short entityKey = GameObject.combineBytes(posY, posX);
        int cap = 0;

        for (int pos = start; pos < end; ++pos) {
            GameObject.writeShort(cells[pos], scratchBytes, 0);

            if (scratchBytes[0] >= 0 && scratchBytes[0] < rowOffsets.length && scratchBytes[1] >= 0 && scratchBytes[1] < terrain[scratchBytes[0]].length) {
                final short linearIdx = (short) (rowOffsets[scratchBytes[0]] + scratchBytes[1]);

                // Each slot array grows by one and the old entries are copied, so a slot holding
                // [k1] becomes [k1, key]; cap is the index of the new last entry.
                if (cellEntities[linearIdx] == null) {
                    cellEntities[linearIdx] = new short[1];
                    cap = 0;
                } else {
                    short[] expanded = new short[(cap = cellEntities[linearIdx].length) + 1];
                    System.arraycopy(cellEntities[linearIdx], 0, expanded, 0, cap);
                    cellEntities[linearIdx] = expanded;
                }

                if (cap >= 0 && cap < cellEntities[linearIdx].length) {
                    cellEntities[linearIdx][cap] = entityKey;
                    groundCells.lookupOrInsert(entityKey, cells[pos]);
                }
            } else {
                unmappedCells.lookupOrInsert(entityKey, cells[pos]);
            }
        }
    }

    public final void removeCellIndices(byte posX, byte posY) {
        // Undoes addCellIndices for the object at posX, posY by cutting the first occurrence of
        // its key from the cellEntities slot of each cell recorded in groundCells. groundCells
        // only receives cells that passed a bounds check, so rowOffsets is indexed here without
        // one.
        final short entityKey = GameObject.combineBytes(posY, posX);
        short[] footprint;

        if ((footprint = groundCells.getValues(entityKey)) != null) {
            for (int i = 0; i < footprint.length; ++i) {
                GameObject.writeShort(footprint[i], scratchBytes, 0);
                final short linearIdx = (short) (rowOffsets[scratchBytes[0]] + scratchBytes[1]);
                short[] mapped;

                if ((mapped = cellEntities[linearIdx]) != null) {
                    int len;
                    int trimmedEnd = (len = mapped.length) - 1;

                    // The slot shrinks by one, or becomes null when the key was its only entry.
                    // Example: removing b from [a, b, c] copies a, then c, giving [a, c].
                    for (int jj = 0; jj < len; ++jj) {
                        if (mapped[jj] == entityKey) {
                            if (len == 1) {
                                cellEntities[linearIdx] = null;
                                break;
                            } else {
                                short[] trimmed = new short[trimmedEnd];
                                int srcPos, dstPos, copyLen;

                                if (jj == 0) {
                                    srcPos = 1;
                                    dstPos = 0;
                                    copyLen = trimmedEnd;
                                } else if (jj == trimmedEnd) {
                                    srcPos = 0;
                                    dstPos = 0;
                                    copyLen = trimmedEnd;
                                } else {
                                    System.arraycopy(mapped, 0, trimmed, 0, jj);
                                    srcPos = jj + 1;
                                    dstPos = jj;
                                    copyLen = trimmedEnd - jj;
                                }

                                System.arraycopy(mapped, srcPos, trimmed, dstPos, copyLen);
                                cellEntities[linearIdx] = trimmed;
                                break;
                            }
                        }
                    }
                }
            }

            // Both entries for the key are dropped only when groundCells had one for this
            // position.
            groundCells.removeKey(entityKey);
            unmappedCells.removeKey(entityKey);
        }
    }

    public final void moveCellEntries(byte fromX, byte fromY, byte toX, byte toY) {
        // Unpacked cells hold the row in byte 0 and the column in byte 1, so rowShift is added to
        // byte 0 and colShift to byte 1.
        final int colShift = toX - fromX;
        final int rowShift = toY - fromY;
        final short fromKey = GameObject.combineBytes(fromY, fromX);
        // The unmapped cells are fetched before removeCellIndices runs, because it drops the
        // unmappedCells entry for fromKey.
        short[] unmapped = unmappedCells.getValues(fromKey);
        short[] gridCells;

        // Nothing moves unless the source position has in-grid cells. Each cell is shifted by the
        // move, so going from column 2 to column 4 in the same row turns row 5 column 1 into row 5
        // column 3.
        if ((gridCells = groundCells.getValues(fromKey)) != null) {
            removeCellIndices(fromX, fromY);

            for (int i = 0; i < gridCells.length; ++i) {
                GameObject.writeShort(gridCells[i], scratchBytes, 0);
                scratchBytes[0] += rowShift;
                scratchBytes[1] += colShift;
                gridCells[i] = GameObject.combineBytes(scratchBytes[0], scratchBytes[1]);
            }

            if (unmapped != null && unmapped.length > 0) {
                for (int i = 0; i < unmapped.length; ++i) {
                    GameObject.writeShort(unmapped[i], scratchBytes, 0);
                    scratchBytes[0] += rowShift;
                    scratchBytes[1] += colShift;
                    unmapped[i] = GameObject.combineBytes(scratchBytes[0], scratchBytes[1]);
                }

                // Unmapped cells are appended after the grid cells, and addCellIndices sorts the
                // combined list into grid and unmapped again at the new position, so a cell can
                // cross the grid edge either way.
                short[] merged = new short[gridCells.length + unmapped.length];
                System.arraycopy(gridCells, 0, merged, 0, gridCells.length);
                System.arraycopy(unmapped, 0, merged, gridCells.length, unmapped.length);
                gridCells = merged;
            }

            addCellIndices(gridCells, 0, gridCells.length, toX, toY);
        }
    }

    private ShortKeyMap buildOffsetList(ShortKeyMap source, byte offsetX, byte offsetY) {
        // Shifts every key of source by offsetY rows and offsetX columns into tempCells, which is
        // cleared first and is itself the return value. Each key gets the value -32768, and
        // indexDrawnCells reads only the keys.
        tempCells.clear();

        int cap;
        if ((cap = source.size) > 0) {
            short[] srcKeys = source.keys;

            for (int ii = 0; ii < cap; ++ii) {
                GameObject.writeShort(srcKeys[ii], scratchBytes, 0);
                scratchBytes[0] += offsetY;
                scratchBytes[1] += offsetX;
                tempCells.lookupOrInsert(GameObject.combineBytes(scratchBytes[0], scratchBytes[1]), (short) -32768);
            }
        }

        return tempCells;
    }

    // collects the cells covered by the entity's footprint and indexes them around its position
    public final void indexDrawnCells(GameObject entity) {
        short width = 0;
        short height = 0;
        int startX = 0;
        int startY = 0;
        byte centerCol = 0;
        byte centerRow = 0;
        short[] position;
        short[] anchor;

        // Without an anchor, the width and height stay 0 and the box starts at 0, 0.
        switch (entity.objectType) {
            case 1: {
                AnimatedSprite tileMap = (AnimatedSprite) entity;
                position = tileMap.position;
                if ((anchor = tileMap.anchor) != null) {
                    width = (short) tileMap.maxCellWidth;
                    height = (short) tileMap.maxCellHeight;
                }
                break;
            }
            case 2: {
                ActorState actor = (ActorState) entity;
                position = actor.position;
                if ((anchor = actor.getAnchor()) != null) {
                    width = (short) actor.actorMap.maxCellWidth;
                    height = (short) actor.actorMap.maxCellHeight;
                }
                break;
            }
            case 3: {
                Sprite sprite = (Sprite) entity;
                position = sprite.position;
                if ((anchor = sprite.getAnchor()) != null) {
                    width = sprite.getTileWidth();
                    height = sprite.getTileHeight();
                }
                break;
            }
            case 4: {
                Segment segment = (Segment) entity;
                position = segment.position;
                if ((anchor = segment.getAnchor()) != null) {
                    width = segment.owner.getTileWidth();
                    height = segment.owner.getTileHeight();
                }
                break;
            }
            default:
                return;
        }

        // The box is measured around the grid's centre cell; 20 columns and 10 rows give centre
        // column 10, row 5. The anchor offset is projected from there and clamped at 0.
        if (anchor != null && terrain != null && terrain[0] != null) {
            centerCol = (byte) (terrain[0].length / 2);
            centerRow = (byte) (terrain.length / 2);
            int[] origin;
            if ((origin = cellToScreenOffset(centerCol, centerRow, anchor[0], anchor[1])) != null) {
                startX = origin[0];
                startY = origin[1];
                if (startX < 0) {
                    startX = 0;
                }
                if (startY < 0) {
                    startY = 0;
                }
            }
        }

        dirtyRegion.clear();
        renderAreaCells(startX, startY, width, height, centerCol, centerRow, dirtyRegion);

        // The collected cells are shifted from the centre to the object's own position and then
        // indexed under its position key. For an object at column 13, row 7, the shift is 3
        // columns and 2 rows.
        if (dirtyRegion.size > 0) {
            byte posX = (byte) position[0];
            byte posY = (byte) position[1];
            tempCells = buildOffsetList(dirtyRegion, (byte) (posX - centerCol), (byte) (posY - centerRow));
            addCellIndices(tempCells.keys, 0, tempCells.size, posX, posY);
            dirtyRegion.clear();
            tempCells.clear();
        }
    }

    public final int[] cellToScreenOffset(int posX, int posY, short offsetX, short offsetY) {
        // Builds packedCoords on first use, then returns in the shared screenPoint the cell's
        // centre minus the given offset; centre (116, 48) with offset (10, 30) gives (106, 18).
        if (packedCoords == null) {
            computeCellCoordinates();
        }
        GameObject.unpackInt(packedCoords[posY][posX], scratchShorts, 0);
        screenPoint[0] = scratchShorts[0] + halfTileWidth - offsetX;
        screenPoint[1] = scratchShorts[1] + halfTileHeight - offsetY;
        return screenPoint;
    }

    public final void setTileHeight(short height) {
        // Integer halving: a height of 33 gives halfTileHeight 16.
        this.tileHeight = height;
        halfTileHeight = (short) (this.tileHeight / 2);
    }

    public final void setTileWidth(short width) {
        this.tileWidth = width;
        halfTileWidth = (short) (this.tileWidth / 2);
    }

    public final void createTerrain(int rows, int columns) {
        // terrain is always allocated, but the index tables only when indexing is enabled, so the
        // occupancy and indexing methods need enabled set before this call.
        terrain = new byte[rows][columns];
        if (enabled) {
            allocateCellTables(rows, columns);
        }
    }

    public final void allocateCellTables(int rows, int columns) {
        // rowOffsets holds each row's first slot in the flat cellEntities array, so 20 columns
        // give 0, 20, 40; every slot starts null.
        cellFlags = new byte[rows][columns];
        cellEntities = new short[rows * columns][];
        rowOffsets = new short[rows];
        for (int row = 0; row < rows; row++) {
            rowOffsets[row] = (short) (row * columns);
        }
        groundCells = new ShortKeyMap(true, false);
        wallCells = new ShortKeyMap(true, false);
        overlayCells = new ShortKeyMap(true, false);
        pointCells = new ShortKeyMap(false, true);
        lineCells = new ShortKeyMap(false, true);
        unmappedCells = new ShortKeyMap(true, false);
        returnBuffer = new Object[2];
    }

    public final boolean isCellFree(int tileX, int tileY) {
        // Uses the same checks as getTileAt, but a cell outside the grid counts as not free,
        // whereas getTileAt returns 0 for it.
        if (tileX >= 0 && tileX < terrain[0].length && tileY >= 0 && tileY < terrain.length) {
            if (enabled) {
                final short cellKey = GameObject.combineBytes((byte) tileX, (byte) tileY);

                short[] entityList;
                if (typeTwoObjects != null && typeTwoObjects.size > 0) {
                    if ((entityList = wallCells.getValues(cellKey)) != null && entityList.length > 0) {
                        return false;
                    }
                }

                if (typeFourObjects != null && typeFourObjects.size > 0) {
                    if ((entityList = overlayCells.getValues(cellKey)) != null && entityList.length > 0) {
                        return false;
                    }
                }
            }

            return true;
        }
        return false;
    }

    public final int[] gridToScreen(int col, int row) {
        // Kind 1 lays tiles out in a rectangle and kind 4 uses a diamond projection: column 3, row
        // 1 with 32x16 tiles gives (32 + baseOffset, 32). Other kinds return screenPoint
        // unchanged.
        switch (sceneKind) {
            case 1:
                screenPoint[0] = col * tileWidth;
                screenPoint[1] = row * tileHeight;
                break;
            case 4:
                screenPoint[0] = (col - row) * halfTileWidth;
                screenPoint[1] = (col + row) * halfTileHeight;
                screenPoint[0] += baseOffset;
                break;
        }
        return screenPoint;
    }

    public final void paintChanged(Object state) {
        // attachObject runs first in either branch. Each changed key holds the row in its high
        // byte and the column in its low byte, and the cell's packed position is split into x
        // (high 16 bits) and y (low 16). Cells are drawn relative to originOffset, with
        // paintOverlay when indexing is enabled and paintTile otherwise.
        short[] keys = changedCells.keys;
        attachObject(state);

        if (enabled) {
            for (int ii = 0; ii < changedCells.size; ii++) {
                scratchBytes[0] = (byte) (keys[ii] >>> 8);
                scratchBytes[1] = (byte) keys[ii];

                scratchShorts[0] = (short) (packedCoords[scratchBytes[0]][scratchBytes[1]] >>> 16);
                scratchShorts[1] = (short) (packedCoords[scratchBytes[0]][scratchBytes[1]]);

                paintOverlay(scratchBytes[1], scratchBytes[0], scratchShorts[0] - originOffset[0], scratchShorts[1] - originOffset[1]);
            }
        } else {
            for (int ii = 0; ii < changedCells.size; ii++) {
                scratchBytes[0] = (byte) (keys[ii] >>> 8);
                scratchBytes[1] = (byte) keys[ii];

                scratchShorts[0] = (short) (packedCoords[scratchBytes[0]][scratchBytes[1]] >>> 16);
                scratchShorts[1] = (short) (packedCoords[scratchBytes[0]][scratchBytes[1]]);

                paintTile(scratchBytes[1], scratchBytes[0], scratchShorts[0] - originOffset[0], scratchShorts[1] - originOffset[1]);
            }
        }

    }

    public final void updateTiles(ShortKeyMap indices, byte mode, byte threshold) {
        ((MapLoader) this.controller).update(indices, mode, threshold);
    }

    public final void fillQuad(int x, int y, PolygonShape quad) {
        // Sets the cell's four diamond vertices, vertical coordinate first: top, right, bottom,
        // left. Corner (100, 40) with 32x16 tiles gives (40, 116), (48, 132), (56, 116), (48,
        // 100), and cells outside the grid get (-1, -1) for all four.
        if (x >= 0 && y >= 0 && x < terrain[0].length && y < terrain.length) {
            GameObject.unpackInt(packedCoords[y][x], scratchShorts, 0);

            quad.setPoint(0, scratchShorts[1], (short) (scratchShorts[0] + halfTileWidth));
            quad.setPoint(1, (short) (scratchShorts[1] + halfTileHeight), (short) (scratchShorts[0] + tileWidth));
            quad.setPoint(2, (short) (scratchShorts[1] + tileHeight), (short) (scratchShorts[0] + halfTileWidth));
            quad.setPoint(3, (short) (scratchShorts[1] + halfTileHeight), scratchShorts[0]);
        } else {
            quad.setPoint(0, (short) -1, (short) -1);
            quad.setPoint(1, (short) -1, (short) -1);
            quad.setPoint(2, (short) -1, (short) -1);
            quad.setPoint(3, (short) -1, (short) -1);
        }
    }


    public final void paintSprite(byte mode, int boxX, int boxY, int boxWidth, int boxHeight) {
        // Scene kinds other than 1 and 4 do nothing. Kind 1 scrolls to the box origin, while kind
        // 4 also receives the box size.
        switch (sceneKind) {
            case 1:
                gridRenderer.scrollTo(boxX, boxY);
                break;
            case 4:
                pathFinder.snapTo(boxX, boxY, boxWidth, boxHeight);
                break;
        }
    }

    public final void renderArea(int cellX, int cellY, int boxX, int boxY, int boxWidth, int boxHeight) {
        // As in paintSprite, only kinds 1 and 4 act, and both receive the cell and the box.
        switch (sceneKind) {
            case 1:
                gridRenderer.centreOn(cellX, cellY, boxX, boxY, boxWidth, boxHeight);
                break;
            case 4:
                pathFinder.moveTo(cellX, cellY, boxX, boxY, boxWidth, boxHeight);
                break;
        }
    }

    public final void renderAreaCells(int boxX, int boxY, int boxWidth, int boxHeight, int cellX, int cellY, ShortKeyMap cells) {
        // Fills cells with the cell keys the chosen renderer collects for the box around cellX,
        // cellY; indexDrawnCells relies on this for an object's drawn area.
        switch (sceneKind) {
            case 1:
                gridRenderer.collectCells(boxX, boxY, boxWidth, boxHeight, cellX, cellY, cells);
                break;
            case 4:
                pathFinder.walkWithListener(boxX, boxY, boxWidth, boxHeight, cellX, cellY, cells);
                break;
        }
    }

    public final void computeCellCoordinates() {
        // A controller created only for this call is disposed afterwards, while an existing
        // controller is used and kept.
        boolean createdCtrl = false;
        if (this.controller == null) {
            createController();
            createdCtrl = true;
        }
        ((MapLoader) this.controller).computePackedCoords();
        if (createdCtrl) {
            disposeController();
        }
    }

    public final void renderAreaWithTiles(int boxX, int boxY, int boxWidth, int boxHeight, int startCol, int startRow, int[] viewOrigin, ShortKeyMap cellKeys, boolean drawTiles, boolean unusedFlag, TileGrid[] mergedLayers) {
        // startCol and startRow reach only the PathFinder branch, and unusedFlag only the
        // GridRenderer branch.
        switch (sceneKind) {
            case 1:
                gridRenderer.renderAreaWithTiles(boxX, boxY, boxWidth, boxHeight, viewOrigin, cellKeys, drawTiles, unusedFlag, mergedLayers);
                break;
            case 4:
                pathFinder.walkAlongPath(boxX, boxY, boxWidth, boxHeight, startCol, startRow, viewOrigin, cellKeys, drawTiles, mergedLayers);
                break;
        }
    }

    public final void refreshCells(ShortKeyMap cells) {
        // Uses the same temporary-controller pattern as computeCellCoordinates.
        boolean createdCtrl = false;
        if (this.controller == null) {
            createController();
            createdCtrl = true;
        }
        ((MapLoader) this.controller).remapValues(cells);
        if (createdCtrl) {
            disposeController();
        }
    }

    public void onReset() {
        // Scene state is reset first. The index maps are emptied and released only when indexing
        // is enabled.
        super.onReset();
        // ------------do clear lists------------
        terrain = null;
        cellFlags = null;
        rowOffsets = null;
        cellEntities = null;
        slopeTable = null;

        if (enabled) {
            if (unmappedCells != null) {
                unmappedCells.clear();
                unmappedCells = null;
            }
            if (groundCells != null) {
                groundCells.clear();
                groundCells = null;
            }
            if (wallCells != null) {
                wallCells.clear();
                wallCells = null;
            }
            if (overlayCells != null) {
                overlayCells.clear();
                overlayCells = null;
            }
            if (pointCells != null) {
                pointCells.clear();
                pointCells = null;
            }
            if (lineCells != null) {
                lineCells.clear();
                lineCells = null;
            }
        }
        // The shared buffers are released too, including the static sharedScratch that every
        // TileGrid shares. TileGrid itself never reallocates them, so its indexing and coordinate
        // methods dereference null after a reset.
        dirtyRegion.clear();
        dirtyRegion = null;
        tempCells.clear();
        tempCells = null;
        tmpCoords = null;
        screenPoint = null;
        scratchBytes = null;
        scratchShorts = null;
        sharedScratch = null;
        changedCells.clear();
        changedCells = null;

        packedCoords = null;
        originOffset = null;
        cellSlots = null;
        cellTypes = null;
        layerOffsets = null;

        returnBuffer = null;
        tilePairs = null;
    }
}
