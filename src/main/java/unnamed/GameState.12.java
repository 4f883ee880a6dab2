package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas and state machine.
 */
public final class GameState extends BaseCanvas implements Runnable, GameCallback {

    public static final byte ACTION_ATTACK = -25;

    public static final byte ACTION_DEFEND = -26;

    public static final byte ACTION_ITEM = -37;

    public static final byte ACTION_ESCAPE = -127;

    public static final byte ACTION_CANCEL = -2;

    public static boolean optionEnabled = false;
    public static final String STORE_NAME_1 = "a";
    public static final String STORE_NAME_2 = "b";
    public static final String STORE_NAME_3 = "c";
    public static boolean optionToggled = false;
    public static int stepSize = 1;
    public static byte currentMode = 0;

    public static final short[] BASE_STAT_VALUES = new short[]{21, 44, 124, 14};

    /** Ring buffer of queued two-byte events. */
    public static byte[][] eventQueue = (byte[][]) null;
    /** Write index into the event queue. */
    public static int queueHead = 0;
    /** Read index into the event queue. */
    public static int queueTail = 0;
    public static short[][] progressDefs = (short[][]) null;
    public static byte[] progressState = null;
    public static byte[] initialProgressState = null;
    public static short[][] progressEntries = (short[][]) null;
    public static byte progressCount = 0;
    public static byte initialProgressCount = 0;
    public static short[][][] unitTemplates = (short[][][]) null;
    public static LevelData levelData = null;
    public static Level level = null;
    public static byte[][] initialTiles = (byte[][]) null;
    public static Unit player = null;
    public static boolean[] switches = null;
    public static byte[] inventory = null;
    public static byte inventoryCount = 0;
    public static byte[] equipped = new byte[3];
    public static byte inventoryCursor = -1;
    public static GameState instance = null;
    public TextBank textBank = null;
    public static int textAreaHeight = 0;
    public ScreenLayer layer = null;
    public static GameFont font = null;
    public static StringBuffer textBuffer = null;
    /** Positions of the marker characters found in {@link #textBuffer}. */
    public static StringBuffer markerPositions = null;
    public static short savedLevelId = 0;
    public static short currentLevelId = 0;
    public static long playStartTime = System.currentTimeMillis();
    public static int stepCounter = 0;
    public static boolean starterKitGiven = false;
    public static boolean progressFlag = false;
    public static short textScrollY = 0;
    public static short textState = 0;
    public static short textLine = 0;
    public static short lineHeight = 0;
    public static short visibleLines = 0;
    private static ShortMap pendingMap = new ShortMap();
    private static Unit[] removedUnits = null;
    private static byte savedRemovedUnitCount = 0;
    private static byte removedUnitCount = 0;
    private static Actor[] removedActors = null;
    private static byte savedRemovedActorCount = 0;
    private static byte removedActorCount = 0;
    private static Prop[] collectedProps = null;
    private static byte collectedPropCount = 0;
    private static byte savedCollectedPropCount = 0;
    /** Original tile values of cells changed by {@link #replaceTile}, keyed by packed cell. */
    private static ShortMap cacheMapB = null;
    private static ShortMap savedTileChanges = null;
    /** Start times of the timer slots; negative means the slot is free. */
    public static long[] timerStarts = null;
    public static boolean newGameFlag = true;
    public static boolean completionFlag = false;
    public static short defaultLevelId = 0;
    /** Unit moves that could not be applied yet while loading: {unit id, packed cell}. */
    private static short[][] pendingMoves = (short[][]) null;

    /**
     * Writes the current game state to the record store.
     */
    private static void saveGame() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // Field order and widths here must match loadGame read for read; any added or
            // reordered field shifts everything after it.
            out.writeBoolean(progressFlag);
            out.writeBoolean(starterKitGiven);
            out.writeBoolean(completionFlag);
            out.writeShort(currentLevelId);
            out.writeByte(inventoryCount);
            for (int i = 0; i < inventoryCount; i++) {
                out.writeByte(inventory[i]);
            }
            for (int i = 0; i < equipped.length; i++) {
                out.writeByte(equipped[i]);
            }
            out.writeShort(progressCount);
            for (int i = 0; i < progressCount; i++) {
                out.writeShort(progressEntries[i][0]);
                out.writeShort(progressEntries[i][1]);
                out.writeShort(progressEntries[i][2]);
            }
            // The player is taken off the map and its cell gets its ground tile back while saving,
            // then it is re-added at the end.
            level.removeActor(player);
            level.tiles[player.position[1]][player.position[0]] = player.groundTile;
            out.writeShort(player.position[0]);
            out.writeShort(player.position[1]);
            out.writeShort(player.stats[5]);
            out.writeShort(player.stats[12]);
            out.writeShort(player.stats[16]);
            out.writeShort(player.stats[13]);
            out.writeShort(player.stats[14]);
            out.writeShort(player.stats[10]);
            out.writeShort(player.stats[11]);
            out.writeShort(player.stats[9]);
            out.writeShort(player.stats[19]);
            out.writeShort(player.stats[8]);
            out.writeByte(player.groundTile);
            savedRemovedUnitCount = removedUnitCount;
            out.writeByte(savedRemovedUnitCount);
            for (int i = 0; i < savedRemovedUnitCount; i++) {
                out.writeShort(removedUnits[i].id);
            }
            savedRemovedActorCount = removedActorCount;
            out.writeByte(savedRemovedActorCount);
            for (int i = 0; i < savedRemovedActorCount; i++) {
                out.writeShort(removedActors[i].id);
            }
            savedCollectedPropCount = collectedPropCount;
            out.writeByte(savedCollectedPropCount);
            for (int i = 0; i < savedCollectedPropCount; i++) {
                out.writeShort(collectedProps[i].id);
            }
            Object[] liveUnits = level.units.elements;
            int liveCount = level.units.size;
            out.writeShort(liveCount);
            for (int i = 0; i < liveCount; i++) {
                Unit unit = (Unit) liveUnits[i];
                out.writeShort(unit.id);
                out.writeShort(unit.stats[21]);
                out.writeShort(unit.stats[16]);
                out.writeShort(unit.stats[17]);
                out.writeShort(unit.stats[1]);
                out.writeShort(unit.stats[19]);
                out.writeShort(unit.stats[20]);
                out.writeShort(unit.stats[26]);
                // stats[1] is written twice; loadGame reads both into stats[1], so the second copy
                // is the one kept.
                out.writeShort(unit.stats[1]);
                out.writeShort(unit.stats[0]);
                out.writeShort(unit.position[0]);
                out.writeShort(unit.position[1]);
                out.writeByte(unit.groundTile);
            }
            // Move the pending tile changes into the saved set before writing it
            short[] changedCells = cacheMapB.keys;
            int changedCount = cacheMapB.size;
            for (int i = 0; i < changedCount; i++) {
                savedTileChanges.put(changedCells[i], cacheMapB.get(changedCells[i])[0]);
            }
            // After the merge the current map becomes the baseline, so loadGame has no newer
            // changes to undo until replaceTile runs again.
            cacheMapB.clear();
            short[] savedCells = savedTileChanges.keys;
            int savedCount = savedTileChanges.size;
            // Only the cells are written, not their original values; loadGame sets every saved
            // cell to tile 0.
            out.writeShort(savedCount);
            for (int i = 0; i < savedCount; i++) {
                out.writeShort(savedCells[i]);
            }
            // Elapsed play time is stored, not the start time. loadGame rebases it: 60000 ms saved
            // and loaded at time T gives playStartTime = T - 60000.
            out.writeLong(System.currentTimeMillis() - playStartTime);
            out.writeBoolean(newGameFlag);
            out.flush();
            byte[] data = byteStream.toByteArray();
            // The store is deleted and recreated so that the single record is always record 1,
            // which loadGame reads. The first save has no store to delete, so that failure is
            // ignored.
            try {
                RecordStore.deleteRecordStore("a");
            } catch (Exception e) {}
            RecordStore store = RecordStore.openRecordStore("a", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            out.close();
            byteStream.close();
            level.addActor(player, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Restores the game state from the record store, or starts a fresh game
     * when no usable record exists.
     */
    private static void loadGame() {
        stepCounter = 0;
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = -1;
        }
        progressCount = initialProgressCount;
        inventoryCount = 0;
        try {
            // An existing player is taken off the map with its ground tile restored, the same way
            // saveGame does it, before the record is read.
            if (player != null) {
                player.active = true;
                player.stats[12] = 0;
                level.removeActor(player);
                short[] position = player.position;
                level.tiles[position[1]][position[0]] = player.groundTile;
            }
            RecordStore store = RecordStore.openRecordStore("a", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            progressFlag = in.readBoolean();
            starterKitGiven = in.readBoolean();
            completionFlag = in.readBoolean();
            savedLevelId = in.readShort();
            // Reloading the level already in memory resets its tiles from initialTiles. Any other
            // level switches state and reads nothing more when no level data is present.
            if (savedLevelId == currentLevelId && levelData != null) {
                savedLevelId = -1;
                instance.setState((byte) 37);
                instance.pendingState = instance.savedState;
                for (int row = 0; row < level.tiles.length; row++) {
                    System.arraycopy(initialTiles[row], 0, level.tiles[row], 0, level.tiles[row].length);
                }
            } else {
                instance.setState((byte) 13);
                if (levelData == null) {
                    instance.setState((byte) 38);
                    return;
                }
            }
            progressCount = initialProgressCount;
            inventoryCount = 0;
            // Progress state is reset from its initial copy before the saved entries overwrite it.
            System.arraycopy(initialProgressState, 0, progressState, 0, progressState.length);
            inventoryCount = in.readByte();
            for (int i = 0; i < inventoryCount; i++) {
                inventory[i] = in.readByte();
            }
            // The cursor is -1 exactly when the inventory is empty.
            inventoryCursor = inventoryCount > 0 ? (byte) 0 : (byte) -1;
            for (int i = 0; i < equipped.length; i++) {
                equipped[i] = in.readByte();
            }
            int defCount = progressDefs.length;
            for (int i = 0; i < defCount; i++) {
                progressState[i] = 0;
            }
            progressCount = (byte) in.readShort();
            for (int i = 0; i < progressCount; i++) {
                short entryId = in.readShort();
                short entryValue = in.readShort();
                progressEntries[i][0] = entryId;
                progressEntries[i][1] = entryValue;
                progressEntries[i][2] = in.readShort();
                // Stored as value + 1, so 0 in progressState means no entry for that id.
                progressState[entryId] = (byte) (entryValue + 1);
            }
            short playerX = in.readShort();
            short playerY = in.readShort();
            player.stats[5] = in.readShort();
            player.stats[12] = in.readShort();
            player.stats[16] = in.readShort();
            player.stats[13] = in.readShort();
            player.stats[14] = in.readShort();
            player.stats[10] = in.readShort();
            player.stats[11] = in.readShort();
            player.stats[9] = in.readShort();
            player.stats[19] = in.readShort();
            player.stats[8] = in.readShort();
            player.groundTile = in.readByte();
            level.tiles[playerY][playerX] = player.groundTile;
            // Units removed since the last save sit after the saved count in removedUnits; they go
            // back on the map before the saved list replaces it.
            for (int index = savedRemovedUnitCount; index < removedUnitCount; index++) {
                level.addActor(removedUnits[index], false);
            }
            savedRemovedUnitCount = in.readByte();
            removedUnitCount = savedRemovedUnitCount;
            for (int i = 0; i < savedRemovedUnitCount; i++) {
                short unitId = in.readShort();
                Unit unit = (Unit) level.findActor(unitId);
                if (unit != null) {
                    level.removeActor(unit);
                    level.tiles[unit.position[1]][unit.position[0]] = unit.groundTile;
                    removedUnits[i] = unit;
                }
            }
            for (int index = savedRemovedActorCount; index < removedActorCount; index++) {
                level.addActor(removedActors[index], false);
            }
            removedActorCount = savedRemovedActorCount = in.readByte();
            for (int i = 0; i < savedRemovedActorCount; i++) {
                short actorId = in.readShort();
                Actor actor = level.findActor(actorId);
                if (actor != null) {
                    removedActors[i] = actor;
                    level.removeActor(actor);
                    // Removed actors leave tile 0 behind, while removed units leave their ground
                    // tile.
                    level.tiles[actor.position[1]][actor.position[0]] = 0;
                }
            }
            savedCollectedPropCount = collectedPropCount = in.readByte();
            for (int i = 0; i < savedCollectedPropCount; i++) {
                short propId = in.readShort();
                Prop prop = (Prop) level.findActor(propId);
                if (prop != null) {
                    level.removeActor(prop);
                    collectedProps[i] = prop;
                }
            }
            short unitCount = in.readShort();
            // Sized for every unit, but only the first pendingCount rows are filled; the rest keep
            // id 0, which resolvePendingMoves treats as already done.
            pendingMoves = new short[unitCount][2];
            int pendingCount = 0;
            for (int i = 0; i < unitCount; i++) {
                short unitId = in.readShort();
                Unit unit = (Unit) level.findActor(unitId);
                unit.stats[0] = 0;
                unit.moveTimer = 0;
                unit.stats[21] = in.readShort();
                unit.stats[16] = in.readShort();
                unit.stats[17] = in.readShort();
                unit.stats[1] = in.readShort();
                unit.stats[19] = in.readShort();
                unit.stats[20] = in.readShort();
                unit.stats[26] = in.readShort();
                unit.stats[1] = in.readShort();
                unit.stats[0] = in.readShort();
                short cellX = in.readShort();
                short cellY = in.readShort();
                short[] position = unit.position;
                // The unit's old cell gets its ground tile back before the new ground tile is
                // written to the target cell.
                level.tiles[position[1]][position[0]] = unit.groundTile;
                unit.groundTile = in.readByte();
                level.tiles[cellY][cellX] = unit.groundTile;
                // Another unit may still hold this cell because it has not been moved yet, so the
                // move is deferred rather than dropped.
                if (level.isCellFree(cellX, cellY)) {
                    level.moveActor((Actor) unit, cellX, cellY);
                    System.arraycopy(level.cellToScreen((int) unit.position[0], (int) unit.position[1]), 0, unit.screenPosition, 0, 2);
                } else {
                    // Cell still occupied; retry after all units are placed
                    pendingMoves[pendingCount][0] = unit.id;
                    pendingMoves[pendingCount][1] = Actor.packCell((byte) cellX, (byte) cellY);
                    pendingCount++;
                }
                unit.frameIndex = 0;
                unit.frameTick = 0;
            }
            // Units still blocked after this stay in their current cells.
            resolvePendingMoves();
            int liveCount = level.units.size;
            Object[] liveUnits = level.units.elements;
            for (int i = 0; i < liveCount; i++) {
                if (liveUnits[i] != null) {
                    Unit unit = (Unit) liveUnits[i];
                    unit.frameTick = 0;
                    unit.frameIndex = 0;
                    unit.moveTimer = 0;
                }
            }
            // Restore the original tiles of cells changed since the last save
            int changedCount = cacheMapB.size;
            for (int i = 0; i < changedCount; i++) {
                short cell = cacheMapB.keys[i];
                // Undoes replaceTile changes made since the last save by writing back each cell's
                // original tile; this must come before the saved cells below are cleared.
                byte cellColumn = (byte) (cell >> 8 & 0xff);
                level.tiles[(byte) (cell & 0xff)][cellColumn] = (byte) cacheMapB.get(cell)[0];
            }
            cacheMapB.clear();
            savedTileChanges.clear();
            short savedCount = in.readShort();
            // Values are discarded; only the set of cells matters here.
            for (int i = 0; i < savedCount; i++) {
                short cell = in.readShort();
                savedTileChanges.put(cell, cell);
                level.tiles[(byte) (cell & 0xff)][(byte) (cell >> 8 & 0xff)] = 0;
            }
            playStartTime = System.currentTimeMillis() - in.readLong();
            newGameFlag = in.readBoolean();
            refreshState(false);
            applyMode((short) 1);
            store.closeRecordStore();
            in.close();
            byteStream.close();
            placePlayer(playerX, playerY);
            player.frameIndex = 0;
            player.frameTick = 0;
            selectRow((byte) 0);
            updateView();
            player.active = true;
        } catch (Exception e) {
            savedLevelId = newGameFlag ? (short) 0 : defaultLevelId;
            instance.setState((byte) 13);
            if (levelData == null) {
                instance.setState((byte) 38);
                return;
            }
            placePlayer((short) -1, (short) -1);
            player.stats[5] = 0;
            player.stats[14] = 0;
            player.stats[19] = 0;
            player.stats[13] = unitTemplates[0][8][0];
            refreshState(false);
            applyMode((short) 1);
            boolean kitGiven;
            // Only a game that is not new gets the starter stats and two inventory items.
            if (!newGameFlag) {
                player.stats[5] = 15;
                player.stats[14] = 3;
                player.stats[19] = 100;
                inventory[0] = 5;
                inventory[1] = 0;
                inventoryCount = 2;
                player.stats[12]++;
                kitGiven = true;
            } else {
                kitGiven = false;
            }
            starterKitGiven = kitGiven;
        }
        pendingMap.clear();
        resetEventQueue();
    }

    /**
     * Places the units whose target cells were occupied during loading,
     * passing over the list again as long as some unit could be placed.
     */
    private static void resolvePendingMoves() {
        int index = 0;
        int remaining = pendingMoves.length;
        boolean progressed = false;
        while (remaining > 0) {
            short unitId = pendingMoves[index][0];
            // Unit ids must be positive; 0 marks a placed or unused row.
            if (unitId > 0) {
                Unit unit = (Unit) level.findActor(unitId);
                byte[] cell = new byte[2];
                Actor.unpackCell(pendingMoves[index][1], cell, 0);
                if (level.isCellFree(cell[0], cell[1])) {
                    level.moveActor((Actor) unit, (short) cell[0], (short) cell[1]);
                    System.arraycopy(level.cellToScreen((int) unit.position[0], (int) unit.position[1]), 0, unit.screenPosition, 0, 2);
                    pendingMoves[index][0] = 0;
                    remaining--;
                    progressed = true;
                }
            } else {
                remaining--;
            }
            index++;
            // Each wrap starts another pass over the rows.
            if (index == pendingMoves.length) {
                index = 0;
                if (!progressed) {
                    remaining = 0;
                }
            }
        }
        // The list is only valid during one load.
        pendingMoves = (short[][]) null;
    }

    /**
     * Loads a text into the text buffer, records the positions of its '$' and
     * '\u00ac' markers and resets the text scrolling state.
     */
    private void prepareText(short textId) {
        textBuffer.setLength(0);
        textBank.appendText(textId, false, textBuffer);
        markerPositions.setLength(0);
        int length = textBuffer.length();
        // Each marker's index is stored as one char, so positions up to 65535 are representable.
        for (int i = 0; i < length; i++) {
            char ch = textBuffer.charAt(i);
            if (ch == '$' || ch == '\u00ac') {
                markerPositions.append((char) i);
            }
        }
        // Scrolling starts one full text-area height down.
        textScrollY = (short) textAreaHeight;
        textLine = 0;
        // Line spacing is 1.5 times the font height: height 10 gives 15.
        lineHeight = (short) (font.height + (font.height >> 1));
        // Lines fitting the area plus 3 spare, for example 100 / 15 + 3 = 9.
        visibleLines = (short) (textAreaHeight / lineHeight + 3);
        textState = -2;
    }

    /**
     * Takes a free timer slot and stores the current time in it.
     *
     * @return the slot index, or -1 when all slots are in use
     */
    private static short allocateTimer() {
        int length = timerStarts.length;
        for (short slot = 0; slot < length; slot++) {
            if (timerStarts[slot] < 0L) {
                timerStarts[slot] = System.currentTimeMillis();
                return slot;
            }
        }
        return -1;
    }

    /**
     * Out-of-range slots are ignored, including -1 from a failed allocateTimer.
     */
    private static void releaseTimer(short slot) {
        if (slot > -1 && slot < timerStarts.length) {
            timerStarts[slot] = -1L;
        }
    }

    /**
     * Head and tail both move downward and wrap from below 0 to 14, so events come out in the
     * order they went in. The method returns false and drops the event when the queue is judged
     * full.
     */
    private static synchronized boolean enqueueEvent(byte first, byte second) {
        // Equal indices mean empty, so head must never be moved onto tail by a write.
        if (queueTail != queueHead - 1 && (queueTail != 15 || queueHead != 0)) {
            eventQueue[queueHead][0] = first;
            eventQueue[queueHead][1] = second;
            queueHead--;
            if (queueHead < 0) {
                queueHead = 14;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the stored array itself, not a copy; a later enqueue into the same slot overwrites
     * it.
     */
    private static synchronized byte[] dequeueEvent() {
        // Null means no event is waiting.
        if (queueTail == queueHead) {
            return null;
        }
        byte[] event = eventQueue[queueTail--];
        if (queueTail < 0) {
            queueTail = 14;
        }
        return event;
    }

    /**
     * All queue methods lock the class, so updates to the indices from different threads do not
     * interleave.
     */
    private static synchronized boolean isEventQueueEmpty() {
        if (queueTail == queueHead) {
            return true;
        }
        return false;
    }

    private static synchronized void resetEventQueue() {
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Replaces every tile of one type on the map and remembers the original
     * value of each changed cell.
     */
    private static final void replaceTile(short tileType, short replacement) {
        // Width is taken from row 0, so all rows are assumed to be the same length.
        int mapWidth = level.tiles[0].length;
        int mapHeight = level.tiles.length;
        for (int row = 0; row < mapWidth; row++) {
            for (int col = 0; col < mapHeight; col++) {
                if (level.tiles[col][row] == tileType) {
                    // The packed key puts the column (x) in the high byte and the row (y) in the
                    // low byte, despite the loop names; x=3, y=5 gives 0x0305 = 773. loadGame
                    // unpacks it the same way and casts each half to byte, so only coordinates
                    // 0..127 come back as valid indices.
                    short coords = (short) ((row << 8) | col);
                    level.tiles[col][row] = (byte) replacement;
                    // Stores the tile type that was replaced as the cell's original value.
                    cacheMapB.put(coords, (short) tileType);
                }
            }
        }
    }
}
