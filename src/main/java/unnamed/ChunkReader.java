/*
 * Reads a saved object's state from a binary stream and wires up its references. A chain of nodes,
 * each tied to one target object and a kind code, does the work. load walks from the root parent
 * down to this node, so each node's fields come after its ancestors' fields in the stream.
 * handleEvent and handleUpdate also let the parent act first and continue only if it reports
 * ready. Several record kinds size their optional extra arrays from the header table held by the
 * SaveStore singleton, so the header (kind 7) must be read before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Chain node that reads one group of fields of its target object
 * from a stream, after its parent node has read its own part.
 */
public class ChunkReader extends ChainNode
{
    // ── Static error descriptors ────────────────────────────────
    public static final String ERR_FORMAT   = "Invalid file format";

    // ── State ───────────────────────────────────────────────────
    public byte kind;
    /**
     * Object this node fills or resolves; each kind casts it to its own class, so a kind paired
     * with a target of another class throws ClassCastException.
     */
    public GameObject target;

    // ── Construction ────────────────────────────────────────────

    public ChunkReader(byte kind, ChainNode parent, GameObject target)
    {
        // The parent is kept by the base class and consulted first by every dispatch method below.
        super(parent);
        this.kind   = kind;
        this.target = target;
    }

    // ── Event dispatch ──────────────────────────────────────────

    public final boolean handleEvent(Listener listener)
    {
        // Stays true when there is no parent, so a root node always runs its own step.
        boolean ready = true;

        if (parent != null) {
            ready = parent.handleEvent(listener);
        }

        // Only when the parent chain is ready does this node resolve its lazy references: kind 4
        // fetches a segment's owner and kind 2 an actor's map.
        if (ready) {
            switch (this.kind) {
                case 4:  resolveOwner();  break;
                case 2:  resolveActorMap();  break;
                default: break;
            }
        }

        return ready;
    }

    public boolean handleUpdate(Listener listener)
    {
        // Starts true so kinds other than 1 and 8 report ready once the base update succeeds.
        boolean ready = true;

        // A false result from the base update stops this node before any kind-specific work.
        if (!super.handleUpdate(listener)) {
            return false;
        }

        switch (this.kind) {

            // Resets each layer in turn, stopping at the first failure.
            case 1: {
                // The number of layers is taken from frameCounts, which loadSelf kind 1 sized to
                // the layer count read from the stream.
                int count = ((AnimatedSprite) target).frameCounts.length;
                byte layer = 0;
                while (layer < count && ready) {
                    ready = resetCache(null, 0, layer, false, false, true, listener);
                    layer = (byte)(layer + 1);
                }
                break;
            }

            case 8:
                // Kind 8 reports whatever accept returns, which is false unless a subclass
                // overrides it.
                ready = accept(listener, true);
                break;

            default:
                break;
        }

        return ready;
    }

    // ── Load dispatcher ─────────────────────────────────────────

    public final void load(DataInputStream ins) throws IOException
    {
        // Parent data comes first in the stream, so the recursion reads ancestors before calling
        // loadSelf for this node.
        if (parent != null) {
            parent.load(ins);
        }
        loadSelf(ins);
    }

    public final void loadSelf(DataInputStream ins) throws IOException
    {
        // Each kind reads a fixed field sequence; a mismatch between kind and stream layout leaves
        // the stream misaligned for every later read.
        switch (this.kind) {

            case 1: {
                AnimatedSprite map = (AnimatedSprite) target;

                // Tile-map record: three position ints, then the image and overlay id lists, then
                // per-layer cell tables, shape records, the map position and optional extra data.
                map.currentRow = ins.readInt();
                map.currentCol = ins.readInt();
                map.currentFrame      = ins.readInt();

                byte nRow = ins.readByte();
                // A count of zero or a negative byte means no list, and the field is set to null
                // rather than to an empty array.
                if (nRow > 0) {
                    map.imageIds = new short[nRow];
                    for (byte idx = 0; idx < nRow; idx = (byte)(idx + 1)) {
                        map.imageIds[idx] = ins.readShort();
                    }
                } else {
                    map.imageIds = null;
                }

                byte nExtra = ins.readByte();
                if (nExtra > 0) {
                    map.overlayIds = new short[nExtra];
                    for (byte idx = 0; idx < nExtra; idx = (byte)(idx + 1)) {
                        map.overlayIds[idx] = ins.readShort();
                    }
                } else {
                    map.overlayIds = null;
                }

                // Counts read as ints pass through checkCount, so a negative value ends the load
                // with ERR_FORMAT instead of a NegativeArraySizeException.
                int layers = checkCount(ins.readInt());

                // Full arena allocation for every tile layer
                map.cellWidths  = new short[layers][];
                map.cellHeights = new short[layers][];
                map.cellCounts     = new int[layers][];
                map.frameCounts      = new byte[layers][];
                map.atlasOrigins         = new int[layers][];
                map.directions          = new byte[layers][];
                map.rawValues      = new int[layers][];
                map.percentValues  = new int[layers][];
                map.transforms          = new byte[layers][];
                map.cellRepeats       = new byte[layers][][];
                map.frameCells    = new short[layers][][];
                map.overlays        = new short[layers][][][];
                map.anchors    = new int[layers][];

                for (int li = 0; li < layers; li++) {
                    // Each layer carries its own cell count, so the inner arrays can be ragged
                    // across layers.
                    int cols = checkCount(ins.readInt());

                    map.cellWidths[li]  = new short[cols];
                    map.cellHeights[li] = new short[cols];
                    map.cellCounts[li]     = new int[cols];
                    map.frameCounts[li]      = new byte[cols];
                    map.atlasOrigins[li]         = new int[cols];
                    map.directions[li]          = new byte[cols];
                    map.rawValues[li]      = new int[cols];
                    map.percentValues[li]  = new int[cols];
                    map.transforms[li]          = new byte[cols];
                    map.cellRepeats[li]       = new byte[cols][];
                    map.frameCells[li]    = new short[cols][];
                    map.overlays[li]        = new short[cols][][];
                    map.anchors[li]    = new int[cols];

                    for (int ci = 0; ci < cols; ci++) {
                        map.cellWidths[li][ci]  = ins.readShort();
                        map.cellHeights[li][ci] = ins.readShort();
                        map.cellCounts[li][ci]     = checkCount(ins.readInt());

                        // Both halves are stored in the stream as ints but are truncated to shorts
                        // before packing.
                        short scoreHigh = (short) ins.readInt();
                        short scoreLow  = (short) ins.readInt();
                        map.atlasOrigins[li][ci] = GameObject.packShorts(scoreHigh, scoreLow);

                        map.directions[li][ci]          = ins.readByte();
                        map.rawValues[li][ci]      = ins.readInt();
                        map.transforms[li][ci]          = ins.readByte();

                        short extHigh = ins.readShort();
                        short extLow  = ins.readShort();
                        map.anchors[li][ci] = GameObject.packShorts(extHigh, extLow);

                        // rows was validated by checkCount when stored, so the row arrays below
                        // cannot be given a negative size.
                        int rows   = map.cellCounts[li][ci];
                        boolean hasPatterns = ins.readBoolean();

                        // Without patterns the repeat array stays null and each row counts as one
                        // frame.
                        map.cellRepeats[li][ci] = hasPatterns ? new byte[rows] : null;
                        map.overlays[li][ci]  = new short[rows][];

                        byte totalRepeat = 0;

                        for (int ri = 0; ri < rows; ri++) {
                            // These bytes are read only to advance the stream; their values are
                            // discarded.
                            byte sLen = ins.readByte();
                            if (sLen > 0) {
                                for (byte si = 0; si < sLen; si = (byte)(si + 1)) {
                                    ins.readByte();
                                }
                            }

                            byte rLen = ins.readByte();
                            // A row whose overlay length is zero or negative keeps a null entry in
                            // overlays.
                            if (rLen > 0) {
                                map.overlays[li][ci][ri] = new short[rLen];
                                for (byte di = 0; di < rLen; di = (byte)(di + 1)) {
                                    map.overlays[li][ci][ri][di] = ins.readShort();
                                }
                            }

                            // Sums the per-row repeats in a byte. For example, three rows with
                            // repeats 2, 1 and 4 give 7; without patterns, three rows give 3.
                            totalRepeat = (byte)(totalRepeat + (hasPatterns ?
                                (map.cellRepeats[li][ci][ri] = ins.readByte()) : 1));
                        }

                        map.frameCounts[li][ci] = totalRepeat;
                    }
                }

                // Shape records, each looked up by its id
                byte structCount = ins.readByte();
                // Each shape record starts with a one-byte id; the object found under that id must
                // be a PolygonShape and reads the rest of its own record.
                for (byte si = 0; si < structCount; si = (byte)(si + 1)) {
                    Byte key = new Byte(ins.readByte());
                    ((PolygonShape) GameObject.lookup(key)).readState(ins);
                }

                map.mapPosition[0] = ins.readInt();
                map.mapPosition[1] = ins.readInt();
                map.mode    = ins.readByte();

                // A mode of -1 means no extra data follows. Otherwise the header table gives the
                // number of shorts to read, and an out-of-range mode throws ERR_FORMAT.
                if (map.mode != -1) {
                    int len = extraLength(map.mode);
                    // When the length is zero, map.extra keeps whatever value it already held.
                    if (len > 0) {
                        map.extra = new short[len];
                        for (int ei = 0; ei < len; ei++) {
                            map.extra[ei] = ins.readShort();
                        }
                    }
                }

                // The maxima are recomputed only after all cell widths and heights are filled in.
                map.maxCellWidth  = map.findMaxCellWidth();
                map.maxCellHeight = map.findMaxCellHeight();
                break;
            }

            case 2: {
                ActorState actor = (ActorState) target;

                // Actor record; actorId is later resolved lazily by resolveActorMap, and positions
                // are stored as ints but truncated to shorts.
                actor.actorId  = ins.readShort();
                actor.animation    = ins.readInt();
                actor.direction    = ins.readInt();
                actor.frame    = ins.readInt();
                target.position[0] = (short) ins.readInt();
                target.position[1] = (short) ins.readInt();
                actor.extraType     = ins.readByte();

                // Same convention as the map: -1 means no stats, and any other value indexes the
                // header's extra table.
                if (actor.extraType != -1) {
                    int len = extraLength(actor.extraType);
                    if (len > 0) {
                        actor.stats = new short[len];
                        for (int pi = 0; pi < len; pi++) {
                            actor.stats[pi] = ins.readShort();
                        }
                    }
                }

                actor.visible = ins.readBoolean();
                break;
            }

            case 3: {
                Sprite spr = (Sprite) target;

                // Sprite record: an index, then a counted list of collision boxes, then a counted
                // list of texture boxes.
                spr.index = ins.readShort();

                int collisionCount = checkCount(ins.readInt());
                // The box arrays are allocated before the loop because it writes straight into xs,
                // ys, widths and heights.
                spr.allocateBoxes(collisionCount);
                for (int bi = 0; bi < collisionCount; bi++) {
                    spr.xs[bi]     = ins.readShort();
                    spr.ys[bi]     = ins.readShort();
                    spr.widths[bi] = ins.readShort();
                    spr.heights[bi] = ins.readShort();
                }

                int cellCount = checkCount(ins.readInt());
                spr.allocateTexBoxes(cellCount);
                for (int ti = 0; ti < cellCount; ti++) {
                    spr.texXs[ti]      = ins.readShort();
                    spr.texYs[ti]      = ins.readShort();
                    // Texture box sizes are single bytes, unlike the short-sized collision boxes.
                    spr.texWidths[ti]  = ins.readByte();
                    spr.texHeights[ti] = ins.readByte();
                }

                spr.position[0] = (short) ins.readInt();
                spr.position[1] = (short) ins.readInt();
                spr.anchor[0] = ins.readShort();
                spr.anchor[1] = ins.readShort();
                spr.size[0] = ins.readInt();
                spr.size[1] = ins.readInt();
                spr.extraType = ins.readByte();

                if (spr.extraType != -1) {
                    int len = extraLength(spr.extraType);
                    if (len > 0) {
                        spr.extra = new short[len];
                        for (int ei = 0; ei < len; ei++) {
                            spr.extra[ei] = ins.readShort();
                        }
                    }
                }
                break;
            }

            case 4: {
                Segment link = (Segment) target;

                // Segment record; the second boolean is read only to keep the stream aligned.
                link.position[0] = (short) ins.readInt();
                link.position[1] = (short) ins.readInt();
                link.enabled  = ins.readBoolean();
                ins.readBoolean();
                link.transform    = ins.readByte();
                // ownerId is kept until resolveOwner turns it into a Sprite reference.
                link.ownerId  = ins.readShort();
                link.extraType    = ins.readByte();

                if (link.extraType != -1) {
                    int len = extraLength(link.extraType);
                    if (len > 0) {
                        link.extra = new short[len];
                        for (int si = 0; si < len; si++) {
                            link.extra[si] = ins.readShort();
                        }
                    }
                }
                break;
            }

            case 7: {
                // File header — validates format and ingests metadata arrays
                SaveStore store = (SaveStore) target;

                byte major = ins.readByte();
                byte minor = ins.readByte();
                byte patch = ins.readByte();

                // Only version 1.2.0 is accepted; any other triple aborts the load with
                // ERR_FORMAT.
                if (major != 1 || minor != 2 || patch != 0) {
                    throw new IOException(ERR_FORMAT);
                }

                // This string and the short, string and two shorts that follow the 16 data bytes
                // are read and dropped.
                ins.readUTF();

                store.data = new byte[16];
                ins.readFully(store.data);

                ins.readShort();
                ins.readUTF();
                ins.readShort();
                ins.readShort();

                // Fills the table that extraLength consults; each group's byte count is the number
                // of shorts an extra block of that type carries.
                byte groupCount = ins.readByte();
                if (groupCount > 0) {
                    store.extra = new byte[groupCount][];
                    for (byte gi = 0; gi < groupCount; gi = (byte)(gi + 1)) {
                        byte itemCount = ins.readByte();
                        // A group with a zero or negative count keeps a null row, which
                        // extraLength reports as length 0.
                        if (itemCount > 0) {
                            store.extra[gi] = new byte[itemCount];
                            for (byte ii = 0; ii < itemCount; ii = (byte)(ii + 1)) {
                                store.extra[gi][ii] = ins.readByte();
                            }
                        }
                    }
                } else {
                    store.extra = null;
                }
                break;
            }

            case 8: {
                TextLayer metrics = (TextLayer) target;

                // Text-layer record: source image, strip origin, glyph cell size, strip direction,
                // then the alphabet as UTF-16 chars.
                metrics.imageId  = ins.readShort();
                metrics.stripX   = ins.readShort();
                metrics.stripY    = ins.readShort();
                metrics.charWidth    = ins.readByte();
                metrics.charHeight  = ins.readByte();
                metrics.horizontal = ins.readBoolean();

                byte vCount = ins.readByte();
                // The alphabet length is a single byte; checkCount rejects a negative one.
                metrics.alphabet = new char[checkCount(vCount)];
                for (int vi = 0; vi < vCount; vi++) {
                    metrics.alphabet[vi] = ins.readChar();
                }
                break;
            }

            case 9:
                // Kind 9 reads only the object id into the shared base field.
                target.objectId = ins.readShort();
                break;

            case 10: {
                PolygonShape shape = (PolygonShape) target;

                // Polygon record: the count comes first, then every x value, then every y value,
                // each stored as an int and truncated to a short.
                int pairCount = checkCount(ins.readInt());
                shape.allocate(pairCount);

                for (int pi = 0; pi < pairCount; pi++) {
                    shape.xs[pi] = (short) ins.readInt();
                }
                for (int pi = 0; pi < pairCount; pi++) {
                    shape.ys[pi] = (short) ins.readInt();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Rejects negative counts with ERR_FORMAT and passes non-negative ones through unchanged.
     */
    private static int checkCount(int count) throws IOException
    {
        if (count < 0) {
            throw new IOException(ERR_FORMAT);
        }
        return count;
    }

    /**
     * Returns how many shorts an extra block of the given type holds, read from the header table
     * of the SaveStore singleton. It throws ERR_FORMAT if the header has not been read or the type
     * is out of range.
     */
    private static int extraLength(int slot) throws IOException
    {
        byte[][] extra = SaveStore.getInstance().extra;
        if (slot < 0 || extra == null || slot >= extra.length) {
            throw new IOException(ERR_FORMAT);
        }
        return extra[slot] == null ? 0 : extra[slot].length;
    }

    // ── Type-specific processors ─────────────────────────────────

    /**
     * Drops the map's block and pattern arrays.
     */
    public boolean resetCache(AnimatedSprite[] stack, int offset, short value, boolean flag, boolean type, boolean redraw, Listener listener)
    {
        // All the arguments are ignored; the method always returns true, so the kind 1 loop in
        // handleUpdate runs once per layer.
        AnimatedSprite map        = (AnimatedSprite) target;
        map.frameCells     = null;
        map.cellRepeats        = null;
        return true;
    }

    /** Returns false by default. */
    public boolean accept(Listener listener, boolean flag)
    {
        return false;
    }

    /**
     * Looks up the actor's map from the save store on first use.
     * An id of 0 means there is none; an id that cannot be loaded
     * is reset to 0.
     */
    public final boolean resolveActorMap()
    {
        // An id that fails to load is cleared to 0, so later calls skip the lookup and return
        // true.
        ActorState actor = (ActorState) target;

        if (actor.actorId != 0 && actor.actorMap == null) {
            actor.actorMap     = (AnimatedSprite) SaveStore.getInstance().loadRecord(actor.actorId, false);
            if (actor.actorMap == null) {
                actor.actorId = 0;
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up the segment's sprite from the save store on first use.
     * Uses the same convention as resolveActorMap().
     */
    public final boolean resolveOwner()
    {
        // The resolved owner is cached in link.owner, so the store is queried at most once while
        // the lookup succeeds.
        Segment link = (Segment) target;

        if (link.ownerId != 0 && link.owner == null) {
            link.owner  = (Sprite) SaveStore.getInstance().loadRecord(link.ownerId, false);
            if (link.owner == null) {
                link.ownerId = 0;
                return false;
            }
        }

        return true;
    }
}
