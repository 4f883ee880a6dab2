package unnamed;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds the whole level state in static fields; instance is only used for resource loading and
 * transitions.
 */
public final class GameState extends Painter implements Runnable, Listener
{
    public static final byte    ACTION_ATTACK      = -25;
    public static final byte    ACTION_DEFEND      = -26;
    public static final byte    ACTION_ESCAPE      = -127;
    public static final byte    ACTION_CANCEL      = -2;
    public static final char    NBSP_CHAR          = '\u00ac';
    public static boolean       paused2            = false;
    public static long          elapsedTicks;
    public static final String  LEFT_TAG           = "a";
    public static final String  PARAM_NAME_B       = "b";
    public static final String  CONFIG_STORE_NAME  = "c";
    public static boolean       paused3            = false;
    public static TileGrid      level           = null;
    public static ActorState player            = null;
    public static TileMap2      heroSprite              = null;
    public static ProgressBar   assets             = null;
    public static short[][][]   animationFrames               = null;
    public static byte[]        flags               = null;
    public static short[][]     exitCells          = null;
    public static boolean[]     flags2             = null;
    public static ActorState[]  activeUnits               = null;
    public static byte          activeCount2         = 0;
    public static GameState     instance           = null;
    public TileMap2             arrowSprite             = null;
    public static short         fadeLevel           = 0;
    public static short         counter2           = 0;
    public static short[]       slotKinds            = null;
    public static short[]       targetKinds         = null;
    public static short[]       boxKinds            = null;
    public static short[]       exitTable            = null;
    public static short[][]     bufferTableB       = null;
    public static short         currentPage       = 0;
    private static GameObject[]    cells             = null;
    private static byte         effectCount2         = 0;
    private static Segment[]    dialogs            = null;
    private static byte         itemCount          = 0;
    private static byte         dialogCount          = 0;
    public static boolean       musicOn            = true;
    public static boolean       musicAvailable     = true;
    public static String[]      midiPaths        = null;
    public static Player[]      players          = null;
    public static short         currentPlayer      = -1;

    private static void buildTileIndex()
    {
        int targetCount;
        // Each target kind records at most 10 cell positions, with flags counting how many are
        // filled. Cells are scanned column by column.
        animationFrames = new short[targetCount = targetKinds.length][10][2];
        flags = new byte[targetCount];
        int boxCount;
        exitCells = new short[boxCount = boxKinds.length][2];
        short x = 0;
        short col;
        while ((short)(col = x) < level.cellFlags[0].length)
        {
            short y = 0;
            short row;
            while ((short)(row = y) < level.cellFlags.length)
            {
                int found = 0;
                short t = 0;
                short target;
                while ((short)(target = t) < targetCount)
                {
                    if (level.cellFlags[row][col] == targetKinds[target])
                    {
                        animationFrames[target][flags[target]][0] = col;
                        animationFrames[target][flags[target]][1] = row;
                        flags[target]++;
                        found = 1;
                    }
                    t = (short)(target + 1);
                }
                // Exit cells are searched only where no target kind matched. If several cells
                // match, the last one scanned wins, and an exit never found keeps (0, 0).
                // exitTable must be at least as long as boxKinds.
                if (found == 0)
                {
                    short b = 0;
                    short box;
                    while ((short)(box = b) < boxCount)
                    {
                        if (level.cellFlags[row][col] == exitTable[box])
                        {
                            exitCells[box][0] = col;
                            exitCells[box][1] = row;
                        }
                        b = (short)(box + 1);
                    }
                }
                y = (short)(row + 1);
            }
            x = (short)(col + 1);
        }
    }

    private static void loadMusic()
    {
        int length;
        players = new Player[length = midiPaths.length];
        int i = 0;
        while (i < length)
        {
            try
            {
                final InputStream resourceAsStream = instance.getClass().getResourceAsStream(midiPaths[i]);
                // Each track is realized up front and set to play once. After a failure the
                // remaining entries stay null and musicAvailable is false.
                players[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
                players[i].realize();
                players[i].setLoopCount(1);
                ++i;
                continue;
            }
            catch (Exception ex)
            {
                musicAvailable = false;
            }
            // stop loading after the first failure
            return;
        }
    }

    private static void releaseMusic()
    {
        if (players != null)
        {
            for (int i = 0; i < players.length; ++i)
            {
                try
                {
                    // A null entry left by a failed load throws here and is swallowed; the finally
                    // still clears the slot.
                    players[i].deallocate();
                    players[i].close();
                }
                catch (Exception ex)
                {}
                finally
                {
                    players[i] = null;
                }
            }
        }
        players = null;
        // -1 marks that no track is selected.
        currentPlayer = -1;
    }

    private static boolean setupLevel(final TileMap2[] sprites)
    {
        SaveStore store;
        // Record 304 must load as a TileMap2.
        heroSprite = (TileMap2)(store = SaveStore.getInstance()).loadRecord((short)304, false);
        short row = 0;
        while (true)
        {
            short current;
            if ((short)(current = row) >= heroSprite.rowCounts.length)
            {
                break;
            }
            // A null sprite array is traversed with a count of 0.
            final int count = (sprites != null) ? sprites.length : 0;
            heroSprite.traverse(sprites, count, current, true, true, false, null);
            row = (short)(current + 1);
        }
        heroSprite.finish();
        (player = new ActorState(heroSprite)).pathData = heroSprite.columnIds;
        player.kind = heroSprite.selectedIndex;
        player.phase = 0;
        player.tileX = 0;
        // tileY uses moveHero's direction numbering, so 1 is the +x direction; tileX 0 is the
        // not-moving state.
        player.tileY = 1;
        player.tileZ = 0;
        // The progress bar is built once and kept across later setups.
        if (assets == null)
        {
            (assets = new ProgressBar((short)315, (short)0, (short)1, (short)0, (byte)5)).build(100, (short)(heroSprite.primaryMax >> 1), (byte)4, false, (byte)100, (byte)100, (byte)100);
            assets.row = 0;
        }
        return true;
    }

    private static boolean moveHero(final ActorState actor, final byte direction, final boolean checkBlock, final short targetX, final short targetY, final short range)
    {
        int nx = actor.position[0];
        int ny = actor.position[1];
        int facingValue = 0;
        int spare = 0;
        int inRange = 1;
        int free = 1;
        int newFacing = 0;
        // 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1, with facings 1, 3, 5 and 7. Any other value
        // keeps the current cell and facing 0.
        switch (direction)
        {
            case 0:
            {
                nx += 0;
                ny -= 1;
                newFacing = 1;
                break;
            }
            case 1:
            {
                nx += 1;
                ny += 0;
                newFacing = 3;
                break;
            }
            case 2:
            {
                nx += 0;
                ny += 1;
                newFacing = 5;
                break;
            }
            case 3:
            {
                nx -= 1;
                ny += 0;
                newFacing = 7;
                break;
            }
        }
        facingValue = newFacing;
            short cell;
        // With checkBlock false, the step is taken without looking at the grid.
        if (checkBlock)
        {
                // A positive range keeps the destination within range of (targetX, targetY) on
                // both axes; 0 turns the check off.
                if (range > 0 && (Math.abs(nx - targetX) > range || Math.abs(ny - targetY) > range))
                {
                inRange = 0;
                }

            // Code 1 and the negative occupied markers block a step, so an actor cannot enter a
            // cell marked as taken.
            free = ((cell = (short)level.cellFlags[ny][nx]) != 1 && cell != -4 && cell != -127 && cell != -10 && cell != -11 && cell != -2 && cell != -9 && cell != -37 && cell != -39 && cell != -25 && cell != -26 && inRange != 0 && level.isCellFree(nx, ny)) ? 1 : 0;
            // other actors may not step onto any special tile kind
            if (actor != player)
            {
                // The exit, box and slot tables are read up to targetKinds.length too, so each
                // must be at least that long.
                final int count = targetKinds.length;
                for (int j = 0; j < count; ++j)
                {
                    if (cell == targetKinds[j])
                    {
                        free = 0;
                    }
                }
                if (free != 0)
                {
                    for (int j = 0; j < count; ++j)
                    {
                        if (cell == exitTable[j])
                        {
                            free = 0;
                        }
                    }
                    if (free != 0)
                    {
                        for (int j = 0; j < count; ++j)
                        {
                            if (cell == boxKinds[j])
                            {
                                free = 0;
                            }
                        }
                        if (free != 0)
                        {
                            for (int j = 0; j < count; ++j)
                            {
                                if (cell == slotKinds[j])
                                {
                                    free = 0;
                                }
                            }
                        }
                    }
                }
            }

        }
        boolean moved;
        if (free != 0)
        {
            actor.facing = (byte)facingValue;
            actor.timer = System.currentTimeMillis();
            actor.targetCell[0] = (short)nx;
            actor.targetCell[1] = (short)ny;
            System.arraycopy(level.cellToScreen(nx, ny), 0, actor.offsets, 0, 2);
            // The old cell gets back the tile code the actor stood on, and phase then takes the
            // destination's code. So phase always holds the tile under the actor, while the grid
            // shows a negative marker where it stands.
            level.cellFlags[actor.position[1]][actor.position[0]] = actor.phase;
            actor.phase = level.cellFlags[ny][nx];
            byte[] rowCells;
            int cellX;
            byte newCell;
            switch (actor.phase)
            {
                case 0:
                {
                    (rowCells = level.cellFlags[ny])[cellX = nx] = (newCell = -127);
                    break;
                }
                case 2:
                {
                    // The player breaks out before the marker write, so code 2 stays in the grid
                    // under it.
                    if (actor == player)
                    {
                        instance.transition((byte)37);
                        player.facing = 0;
                        fadeLevel = (short)(counter2 + 1);
                        break;
                    }
                    (rowCells = level.cellFlags[ny])[cellX = nx] = (newCell = -2);
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 11:
                case 25:
                case 26:
                case 37:
                case 39:
                {
                    (rowCells = level.cellFlags[ny])[cellX = nx] = (newCell = (byte)(-actor.phase));
                    break;
                }
                case 9:
                {
                    if (actor == player)
                    {
                        // All four neighbours are read with no edge test, so a code 9 tile must
                        // not lie on the grid border. Type 4 objects on adjacent code 11 cells are
                        // taken off the level and kept in dialogs for case 10 to restore.
                        for (int side = 0; side < 4; ++side)
                        {
                            int cx = nx;
                            int cy = ny;
                            switch (side)
                            {
                                case 0:
                                {
                                    --cy;
                                    break;
                                }
                                case 1:
                                {
                                    ++cx;
                                    break;
                                }
                                case 2:
                                {
                                    ++cy;
                                    break;
                                }
                                case 3:
                                {
                                    --cx;
                                    break;
                                }
                            }

                            if (level.cellFlags[cy][cx] == 11)
                            {
                                Object[] objs;
                                int count = (objs = level.getEntitiesAt((byte)cx, (byte)cy)).length;
                                for (int k = 0; k < count; ++k)
                                {
                                    GameObject obj;
                                    if (objs[k] != null && (obj = (GameObject)objs[k]).objectType == 4)
                                    {
                                        level.removeObject(obj);
                                        // The cast requires every object of type 4 to be a
                                        // Segment.
                                        dialogs[itemCount++] = (Segment)obj;
                                    }
                                }
                            }
                        }
                    }
                    (rowCells = level.cellFlags[ny])[cellX = nx] = (newCell = -9);
                    break;
                }
                case 10:
                {
                    byte kept = 0;
                    if (actor == player)
                    {
                        // put back stored objects whose cell is empty, keep the rest
                        for (int side = 0; side < itemCount; ++side)
                        {
                            int empty = 1;
                            Object[] objs;
                            int count = (objs = level.getEntitiesAt((byte)dialogs[side].position[0], (byte)dialogs[side].position[1])).length;
                            for (int j = 0; j < count; ++j)
                            {
                                if (objs[j] != null)
                                {
                                    empty = 0;
                                    break;
                                }
                            }
                            if (empty != 0)
                            {
                                level.addObject(dialogs[side], false);
                            }
                            else
                            {
                                // Entries that stay stored are swapped to the front, so [0, kept)
                                // holds them in order. For example, with three stored and only the
                                // second blocked, it moves to index 0 and kept ends at 1.
                                final Segment seg = dialogs[side];
                                dialogs[side] = dialogs[kept];
                                final Segment[] dialogs1 = dialogs;
                                final byte idx = kept;
                                ++kept;
                                dialogs1[idx] = seg;
                            }
                        }
                        // Both counters shrink to the entries not put back.
                        dialogCount = kept;
                        itemCount = kept;
                    }
                    (rowCells = level.cellFlags[ny])[cellX = nx] = (newCell = -10);
                    break;
                }
                default:
                {
                    if (actor == player)
                    {
                        collectObjectsAt((short)player.phase, false);
                        // Reads as (musicOn && counter2 == 0) || counter2 > 0, so a positive
                        // counter2 runs the lookup whatever musicOn is.
                        if ( musicOn && counter2 == 0 || counter2 > 0)
                        {
                            final short code = (short)actor.phase;
                            final int length = bufferTableB.length;
                            for (int side = 0; side < length; ++side)
                            {
                                if (bufferTableB[side][2] == code)
                                {
                                    currentPage = (short)side;
                                    // When column 3 differs from the code just stepped on, that
                                    // code goes to replaceTile with 0 and phase is reset, so 0 is
                                    // written back when the player leaves.
                                    if (bufferTableB[currentPage][3] != actor.phase)
                                    {
                                        replaceTile((short)actor.phase, (short)0);
                                        actor.phase = 0;
                                    }
                                    instance.transition((byte)29);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        level.cellFlags[ny][nx] = (byte)(-actor.phase);
                    }
                    (rowCells = level.cellFlags[ny])[cellX = nx] = (newCell = -127);
                    break;
                }
            }
            actor.previousCell[0] = actor.position[0];
            actor.previousCell[1] = actor.position[1];
            // Read after the restore above, so this is the tile being left; 4 or -4 selects move
            // state 2 instead of 1.
            byte under = level.cellFlags[actor.previousCell[1]][actor.previousCell[0]];
            // Only steps toward +y or +x re-register the actor at its target cell here.
            if (direction == 2 || direction == 1)
            {
                level.setObjectRegion(actor, actor.targetCell[0], actor.targetCell[1]);
            }
            ActorState mover;
            int moveState;
            if (under != 4 && under != -4)
            {
                mover = actor;
                moveState = 1;
            }
            else
            {
                mover = actor;
                moveState = 2;
            }
            mover.tileX = moveState;
            moved = true;
        }
        else
        {
            moved = false;
            // A blocked step still turns the actor toward the direction and sets move state 0.
            actor.tileY = direction;
            actor.tileX = 0;
        }
        return moved;
    }


    private static boolean collectObjectsAt(final short kind, final boolean replaceIfMissing)
    {
        boolean found = false;
        final int count = targetKinds.length;
        short i = 0;
        short slot;
        while ((short)(slot = i) < count)
        {
            // slotKinds[i] triggers the cells recorded for targetKinds[i] by buildTileIndex; only
            // the first matching slot is handled.
            if (kind == slotKinds[slot] && animationFrames[slot] != null)
            {
                final byte frameCount = flags[slot];
                for (int f = 0; f < frameCount; ++f)
                {
                    final short x = animationFrames[slot][f][0];
                    final short y = animationFrames[slot][f][1];
                    // The old code is read before the cell is cleared, so a nonzero one can still
                    // be passed to replaceTile.
                    final byte cellValue = level.cellFlags[y][x];
                    level.cellFlags[y][x] = 0;

                    Object[] objs = level.getEntitiesAt((byte)x, (byte)y);
                    if (cellValue != 0)
                    {
                        replaceTile((short)cellValue, (short)0);
                    }
                    if (objs != null)
                    {
                        for (Object entry : objs)
                        {
                        	GameObject obj;
                            if ((obj = (GameObject)entry) != null)
                            {
                                level.removeObject(obj);
                                // Removed objects are appended to cells, with effectCount2 as the
                                // running count.
                                cells[effectCount2++] = obj;
                            }
                        }
                    }
                }
                found = true;
                break;
            }
            i = (short)(slot + 1);
        }
        if (!found && replaceIfMissing)
        {
            replaceTile(kind, (short)0);
        }
        return found;
    }



    private static boolean handleMoveKey()
    {
        int spare = 0;
        boolean moved = false;
        int state = 0;
        int direction = 0;
        final boolean hasKey = flags2[2];
        int pressed;
        // Keys are tried in the order 2, 8, 4, 6, mapping to directions 0, 2, 3, 1. Only the first
        // held key is used.
        if (hasKey)
        {
            direction = 0;
            state = 0;
            pressed = 1;
        }
        else if (flags2[8])
        {
            direction = 2;
            state = 2;
            pressed = 1;
        }
        else if (flags2[4])
        {
            direction = 3;
            state = 3;
            pressed = 1;
        }
        else if (flags2[6])
        {
            direction = 1;
            state = 1;
            pressed = 1;
        }
        else
        {
            pressed = 0;
        }
        if (pressed != 0)
        {
            if (moved = moveHero(player, (byte)direction, true, (short)0, (short)0, (short)0))
            {
                setState((byte)1);
                player.tileY = state;
                player.tileZ = 0;
                // hp is halfTileWidth split evenly over the frames of the current row, and mp is
                // frames per leftover unit. For example, 16 over 5 frames gives hp 3, remainder 1
                // and mp 5. With no remainder, mp is one more than the frame count, so 16 over 4
                // gives hp 4 and mp 5. The frame count must not be 0.
                player.hp = (short)(level.halfTileWidth / player.tileMap.rowCounts[player.tileX][player.tileY]);
                int remainder;
                ActorState mover;
                int mpValue;
                if ((remainder = level.halfTileWidth - player.tileMap.rowCounts[player.tileX][player.tileY] * player.hp) > 0)
                {
                    mover = player;
                    mpValue = player.tileMap.rowCounts[player.tileX][player.tileY] / remainder;
                }
                else
                {
                    mover = player;
                    mpValue = (short)player.tileMap.rowCounts[player.tileX][player.tileY] + 1;
                }
                mover.mp = (short)mpValue;
                // The frame index is copied into stats in every branch.
                player.stats[0] = player.frameIndex[0];
                player.stats[1] = player.frameIndex[1];
            }
            else
            {
                setState((byte)0);
                player.stats[0] = player.frameIndex[0];
                player.stats[1] = player.frameIndex[1];
                player.tileZ = 0;
                ActorState mover;
                int dirValue;
                switch (direction)
                {
                    case 0:
                    {
                        mover = player;
                        dirValue = 0;
                        mover.tileY = dirValue;
                        break;
                    }
                    case 1:
                    {
                        mover = player;
                        dirValue = 1;
                        mover.tileY = dirValue;
                        break;
                    }
                    case 2:
                    {
                        mover = player;
                        dirValue = 2;
                        mover.tileY = dirValue;
                        break;
                    }
                    case 3:
                    {
                        mover = player;
                        dirValue = 3;
                        mover.tileY = dirValue;
                        break;
                    }
                }
            }
        }
        else
        {
            setState((byte)0);
            player.stats[0] = player.frameIndex[0];
            player.stats[1] = player.frameIndex[1];
            player.tileZ = 0;
        }
        // True only when a key was held and the step succeeded.
        if (pressed != 0 && moved)
        {
            return true;
        }
        return false;
    }

}
