/*
 * Loads images from SaveStore resource streams and assembles them into the runtime images of three
 * kinds of target: text labels, single sprites and tile-based animations. handleUpdate dispatches
 * on the chunk kind to accept, loadSprite or loadAnimation, while resetCache rebuilds one
 * animation group on demand. Composition draws regions of a decoded source image onto a
 * PixelCanvas, converts the canvas to an Image, and records where each cell landed in glyphCoords
 * or regions. Per-target arrays are allocated lazily, and the init flags keep that from happening
 * more than once per loader. Progress goes to an optional Listener, with onKeyDown giving a total
 * and onKeyUp marking each step, and running out of memory is caught and turned into a false
 * result.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The target is cast to TextLabel, DrawableImage or TileSprite depending on the path taken, so the
 * target's type must match the chunk kind that selects the path.
 */
public final class SpriteImageLoader
extends ChunkReader {

    /**
     * Set by initAnimation so the TileSprite arrays are not reallocated, which would discard
     * images and regions built by earlier resetCache calls.
     */
    private boolean       imagesInit = false;
    /**
     * Filled by initGlyphs and read only by accept; it stays null until the first accept call runs
     * initGlyphs.
     */
    private SaveStore     resources  = null;
    /**
     * Set by initGlyphs so glyph coordinates and text buffers are allocated once per loader.
     */
    private boolean       glyphsInit  = false;

    /**
     * Passes the chunk type, owner node and target object straight to ChunkReader; no image work
     * happens until an update.
     */
    public SpriteImageLoader (byte chunkType,ChainNode owner,
            GameObject entity) {

        super(chunkType,owner,entity);
    }

    /**
     * Runs the superclass update first and continues only when it succeeded; kind 1 builds an
     * animation, 3 a sprite, 8 a label through the packed path (unpacked false), and any other
     * kind returns the superclass result unchanged.
     */
    public final boolean handleUpdate (Listener listener) {
        boolean result;

        if (result = super.handleUpdate(listener)) {
            switch (kind) {
                case 1:
                    result = loadAnimation(listener);
                    break;
                case 3:
                    result = loadSprite(listener);
                    break;
                case 8:
                    result = accept(listener,false);
                    break;
            }
        }
        return result;
    }

    /**
     * Loads the label's font strip and fills glyphCoords with one (x, y) pair per alphabet entry.
     * With unpacked set, the strip itself becomes the font image; otherwise every glyph cell is
     * copied into a single column. Returns false on a stream failure or when memory runs out, and
     * onKeyDown has by then already been called with the glyph count.
     */
    public final boolean accept (Listener listener,boolean unpacked) {
        Image strip;
        TextLabel label;
        int glyphCount;
        PixelCanvas canvas;
        int x;
        int y;
        short stepX;
        short stepY;
        boolean loaded;

        label = (TextLabel)target;
        loaded = true;
        // Must run before resources is read below, since the field starts as null.
        if (!glyphsInit)
            initGlyphs(label);
        glyphCount = label.alphabet.length;
        try {
            if (listener != null)
                listener.onKeyDown(glyphCount);
            try {
                strip = Image.createImage(
                        resources.openStream(label.imageId,false));
            } catch (IOException e) {
                return false;
            }

            // Glyphs sit in a row or column of equal cells starting at stripX, stripY; for
            // example, stripX 0, charWidth 8 and horizontal place glyph 2 at (16, stripY).
            if (unpacked) {
                label.fontImage = strip;
                x = label.stripX;
                y = label.stripY;
                for (int j = 0; j < glyphCount; j++) {
                    label.glyphCoords[j][0] = (short)x;
                    label.glyphCoords[j][1] = (short)y;
                    if (label.horizontal)
                        x += label.charWidth;
                    else
                        y += label.charHeight;
                    if (listener != null)
                        listener.onKeyUp(j);
                }
            } else {
                // Build a contiguous atlas by blitting all cells into a
                // temp canvas.
                canvas = new PixelCanvas();
                // One column tall enough for every glyph: 10 glyphs of height 12 need a canvas
                // charWidth wide and 120 high.
                canvas.setSize(label.charWidth,label.charHeight * glyphCount);

                int destOffsetY = 0;
                x = label.stripX;
                y = label.stripY;
                stepX = label.charWidth;
                stepY = label.charHeight;
                for (int j = 0; j < glyphCount; j++) {
                    canvas.drawTile(strip,x,y,stepX,stepY,0,
                            destOffsetY,0,(byte)100);
                    // Glyph j ends up at (0, j * charHeight) in the column, whatever its place in
                    // the strip.
                    label.glyphCoords[j][0] = 0;
                    label.glyphCoords[j][1] = (short)destOffsetY;
                    destOffsetY += label.charHeight;
                    if (label.horizontal)
                        x += label.charWidth;
                    else
                        y += label.charHeight;
                    if (listener != null)
                        listener.onKeyUp(j);
                }
                // Reached only when every glyph was drawn; if drawing runs out of memory,
                // fontImage keeps its earlier value.
                label.fontImage = (Image)canvas.toImage();
            }
        } catch (OutOfMemoryError e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Allocates a two-short coordinate pair per alphabet character and fresh word and line
     * buffers, replacing any buffers the label already had.
     */
    private final void initGlyphs (TextLabel label) {
        label.glyphCoords = new short[label.alphabet.length][2];
        resources = SaveStore.getInstance();
        label.wordBuffer = new StringBuffer();
        label.lineBuffer = new StringBuffer();
        glyphsInit = true;
    }

    /**
     * Opens the stream named by sprite.index and composes the sprite once it is decoded; an
     * IOException while reading yields false, and running out of memory while composing is handled
     * inside drawSprite.
     */
    private final boolean loadSprite (Listener listener) {
        DrawableImage sprite;
        boolean loaded;

        sprite = (DrawableImage)target;
        loaded = true;
        try {
            sprite.sourceImage = Image.createImage(
                    SaveStore.getInstance().openStream(sprite.index,false));
            // The sprite is composed only when its source image loaded; sourceImage is cleared once
            // composed so the source can be collected.
            if (sprite.sourceImage != null)
                loaded = drawSprite(sprite,listener);
        } catch (IOException e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Draws a canvas of sprite.size[0] by sprite.size[1], cell by cell. texWidths[j] is read as an
     * index into the xs, ys, widths and heights region tables, texHeights[j] as that cell's flip,
     * and texXs[j], texYs[j] as its destination. For example, an entry of 2 at j = 0 copies region
     * 2 to (texXs[0], texYs[0]).
     */
    private static boolean drawSprite (DrawableImage sprite,Listener listener) {
        PixelCanvas canvas;
        int[] dims;
        int cellCount;
        short[] packed;
        short regionIdx;
        short flip;
        boolean loaded;

        loaded = true;
        try {
            dims = sprite.size;
            canvas = new PixelCanvas();
            canvas.setSize(dims[0],dims[1]);

            packed = sprite.texWidths;
            cellCount = packed.length;
            if (listener != null)
                listener.onKeyDown(cellCount);
            // packed picks the source region for each placed cell, so one region can be drawn
            // several times with different positions and flips.
            for (int j = 0; j < cellCount; j++) {
                regionIdx = packed[j];
                flip = sprite.texHeights[j];
                canvas.drawTile(sprite.sourceImage,sprite.xs[regionIdx],
                        sprite.ys[regionIdx],sprite.widths[regionIdx],
                        sprite.heights[regionIdx],sprite.texXs[j],
                        sprite.texYs[j],flip,(byte)100);
                if (listener != null)
                    listener.onKeyUp(j);
            }
            // The canvas is converted before release, and the source is dropped only after
            // success; on OutOfMemoryError sourceImage stays set.
            sprite.image = (Image)canvas.toImage();
            canvas.release();
            sprite.sourceImage = null;
        } catch (OutOfMemoryError e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Allocates one slot per group in images, composedImages and overlayImages, and shapes regions
     * as [group][row][cell][x, y]; a group with rows of 3 and 5 cells gets 3 and 5 coordinate
     * pairs.
     */
    private final void initAnimation (TileSprite sprite) {
        int groupCount;
        int rowCount;

        groupCount = sprite.frameCounts.length;
        sprite.images = new Image[groupCount];
        sprite.composedImages = new Image[groupCount];
        sprite.overlayImages = new Image[groupCount];
        sprite.regions = new short[groupCount][][][];
        for (int j = 0; j < groupCount; j++) {
            rowCount = sprite.frameCounts[j].length;
            sprite.regions[j] = new short[rowCount][][];
            for (int k = 0; k < rowCount; k++) {
                sprite.regions[j][k] =
                        new short[sprite.getCellCount(j,k)][2];
            }
        }
        sprite.resources = SaveStore.getInstance();
        imagesInit = true;
    }

    /**
     * Builds every group in composed form with no world array, so no image is shared with other
     * sprites and no atlas or overlay is kept in the cache. A collection is requested before and
     * after the build, around the temporary canvases it allocates.
     */
    private boolean loadAnimation (Listener listener) {
        boolean loaded;
        TileSprite sprite;

        loaded = true;
        sprite = (TileSprite)target;
        System.gc();
        try {
            if (!imagesInit)
                initAnimation(sprite);
            buildAllGroups(null,0,sprite,listener);
        } catch (OutOfMemoryError e) {
            loaded = false;
        } catch (IOException e) {
            loaded = false;
        }
        System.gc();
        return loaded;
    }

    /**
     * Rebuilds one group of the TileSprite target after the superclass handles the call, sharing
     * atlases and overlays with world entries before index; returns false on a stream failure or
     * when memory runs out.
     */
    public final boolean resetCache (AnimatedSprite[] world,int index,short group,
            boolean singleFrame,boolean createOverlay,boolean compose,
            Listener listener) {
        boolean built;
        TileSprite sprite;

        super.resetCache(world,index,group,singleFrame,createOverlay,
                compose,listener);
        sprite = (TileSprite)target;
        built = true;
        try {
            if (!imagesInit)
                initAnimation(sprite);
            // Composing never caches the atlas or overlay, so both flags are forced off here
            // whatever the caller passed.
            if (compose) {
                singleFrame = false;
                createOverlay = false;
            }
            buildGroup(world,index,sprite,group,singleFrame,createOverlay,
                    compose,listener);
        } catch (OutOfMemoryError e) {
            built = false;
        } catch (IOException e) {
            built = false;
        }
        return built;
    }

    /**
     * Reports the group count as the total and one step per finished group; each group's own
     * progress is not forwarded, since null is passed as its listener.
     */
    private final void buildAllGroups (AnimatedSprite[] world,int index,
            TileSprite sprite,Listener listener)
    throws OutOfMemoryError, IOException {
        int groupCount;

        groupCount = sprite.frameCounts.length;
        if (listener != null)
            listener.onKeyDown(groupCount);
        for (int j = 0; j < groupCount; j++) {
            buildGroup(world,index,sprite,j,false,false,true,null);
            if (listener != null)
                listener.onKeyUp(j);
        }
    }

    /**
     * Either records where every cell of a group lies in its atlas (compose false), or copies all
     * cells and then their overlay segments into a new single-column image stored in
     * composedImages (compose true). The atlas is looked up first in this sprite's cache, then in
     * earlier groups with the same image id, then in world entries before index, and is loaded
     * from resources only when none of these holds it.
     */
    private static void buildGroup (AnimatedSprite[] world,int index,
            TileSprite sprite,int group,boolean singleFrame,
            boolean createOverlay,boolean compose,Listener listener)
    throws OutOfMemoryError, IOException {
        short maxWidth;
        int height;
        short[] coords;
        int dy;
        int x;
        int y;
        short cellWidth;
        short cellHeight;
        int cellCount;
        int segmentCount;
        int count;
        byte direction;
        short flip;
        Image atlas;
        Image overlay;
        short resourceId;
        short overlayId;
        boolean reused;
        TileSprite other;
        PixelCanvas composer;
        int progress;
        int stepCount;

        // coords first receives unpacked row origins and is later reassigned to each cell's
        // overlay segment array.
        coords = new short[2];
        progress = 0;
        composer = null;
        maxWidth = 0;
        height = 0;
        // Progress total is 3 fixed steps (atlas lookup, overlay lookup, final) plus, when
        // composing, one per group row for measuring, one per row for blitting and one per row for
        // overlays; e.g. 4 rows with compose gives 3 + 12 = 15.
        stepCount = 3 + (compose ? sprite.frameCounts[group].length * 3 : 0);
        if (listener != null)
            listener.onKeyDown(stepCount);
        // The composer is as wide as the widest row and tall enough to stack every cell; rows 10
        // and 14 wide, holding 2 cells of height 8 and 3 cells of height 12, give 14 by 52.
        if (compose) {
            count = sprite.frameCounts[group].length;
            for (int j = 0; j < count; j++) {
                cellWidth = sprite.cellWidths[group][j];
                cellHeight = sprite.cellHeights[group][j];
                if (cellWidth > maxWidth)
                    maxWidth = cellWidth;
                height += cellHeight * sprite.getCellCount(group,j);
                if (listener != null)
                    listener.onKeyUp(++progress);
            }
            composer = new PixelCanvas();
            composer.setSize(maxWidth,height);
        }
        atlas = sprite.images[group];
        // A cached atlas skips every lookup below.
        if (atlas == null) {
            resourceId = sprite.imageIds[group];
            reused = false;
            // A shared image found here is only stored in the cache; the
            // local atlas is taken from it after the search.
            for (int j = 0; j < group && !reused; j++) {
                // If the matching earlier group has no image yet, reused is still true, so the
                // world search below cannot match and the image is loaded from resources.
                if (sprite.imageIds[j] == resourceId) {
                    sprite.images[group] = sprite.images[j];
                    reused = true;
                }
            }
            if (!reused || sprite.images[group] == null) {
                // World entries before index are cast to TileSprite, so they must be of that type;
                // entries with the same objectId or without an images array are skipped.
                if (world != null && world.length > 0) {
                    for (int j = 0; j < index; j++) {
                        other = (TileSprite)world[j];
                        if (other.objectId == sprite.objectId)
                            continue;
                        if (other.images == null)
                            continue;
                        count = other.frameCounts.length;
                        for (int k = 0; k < count && !reused; k++) {
                            if (other.imageIds[k] == resourceId) {
                                sprite.images[group] = other.images[k];
                                reused = true;
                                // Setting j to index together with break ends both loops on the
                                // first match.
                                j = index;
                                break;
                            }
                        }
                    }
                }
                if (!reused || sprite.images[group] == null) {
                    // A reused image is taken as the atlas after this search; any other is
                    // loaded here.
                    atlas = Image.createImage(sprite.resources
                            .openStream(resourceId,false));
                    // Kept in the cache only for single-frame builds; otherwise the atlas is held
                    // just for this call.
                    if (singleFrame)
                        sprite.images[group] = atlas;
                }
            }
            if (atlas == null)
                atlas = sprite.images[group];
        }
        // Progress here counts from 1, while the glyph and group loops report the 0-based index.
        if (listener != null)
            listener.onKeyUp(++progress);

        // Cells of a row advance along x when direction is 0 and along y otherwise; origin (16,
        // 32), width 8 and 3 cells with direction 0 give (16, 32), (24, 32) and (32, 32).
        if (!compose) {
            count = sprite.frameCounts[group].length;
            for (int j = 0; j < count; j++) {
                direction = sprite.directions[group][j];
                cellCount = sprite.getCellCount(group,j);
                GameObject.unpackInt(sprite.atlasOrigins[group][j],coords,0);
                x = coords[0];
                y = coords[1];
                cellWidth = sprite.cellWidths[group][j];
                cellHeight = sprite.cellHeights[group][j];
                for (int k = 0; k < cellCount; k++) {
                    sprite.regions[group][j][k][0] = (short)x;
                    sprite.regions[group][j][k][1] = (short)y;
                    if (direction == 0)
                        x += cellWidth;
                    else
                        y += cellHeight;
                }
            }
        } else {
            // dy is the running top of the next cell in the column, so each cell's region becomes
            // (0, dy) no matter where it came from in the atlas.
            dy = 0;
            count = sprite.frameCounts[group].length;
            for (int j = 0; j < count; j++) {
                GameObject.unpackInt(sprite.atlasOrigins[group][j],coords,0);
                x = coords[0];
                y = coords[1];
                direction = sprite.directions[group][j];
                cellCount = sprite.getCellCount(group,j);
                cellWidth = sprite.cellWidths[group][j];
                cellHeight = sprite.cellHeights[group][j];
                flip = sprite.transforms[group][j];
                for (int k = 0; k < cellCount; k++) {
                    composer.drawTile(atlas,x,y,cellWidth,cellHeight,
                            0,dy,flip,(byte)100);
                    sprite.regions[group][j][k][0] = 0;
                    sprite.regions[group][j][k][1] = (short)dy;
                    dy += cellHeight;
                    if (direction == 0)
                        x += cellWidth;
                    else
                        y += cellHeight;
                }
                if (listener != null)
                    listener.onKeyUp(++progress);
            }
        }
        overlay = sprite.overlayImages[group];
        // Missing overlayIds, a group beyond their length, or an id of 0 leave the group without
        // an overlay.
        if (overlay == null && sprite.overlayIds != null &&
                sprite.overlayIds.length > group) {
            overlayId = sprite.overlayIds[group];
            if (overlayId != 0) {
                reused = false;
                for (int j = 0; j < group && !reused; j++) {
                    // Earlier groups are matched by their overlay ids before
                    // the cached overlay of that group is reused.
                    if (sprite.overlayIds[j] == overlayId) {
                        sprite.overlayImages[group] = sprite.overlayImages[j];
                        reused = true;
                    }
                }
                if (!reused || sprite.overlayImages[group] == null) {
                    if (world != null && world.length > 0) {
                        for (int j = 0; j < index; j++) {
                            other = (TileSprite)world[j];
                            if (other.objectId == sprite.objectId)
                                continue;
                            if (other.overlayImages == null)
                                continue;
                            // stepCount is reused as a loop bound here; the progress total was
                            // already reported.
                            stepCount = other.frameCounts.length;
                            for (int k = 0; k < stepCount && !reused; k++) {
                                if (other.overlayIds != null &&
                                        other.overlayIds[k] == overlayId) {
                                    sprite.overlayImages[group] =
                                            other.overlayImages[k];
                                    reused = true;
                                    j = index;
                                    break;
                                }
                            }
                        }
                    }
                    if (!reused ||
                            sprite.overlayImages[group] == null) {
                        // The overlay is cached only when createOverlay is set; compose clears
                        // that flag before this call, so composed overlays are drawn once and then
                        // dropped.
                        overlay = Image.createImage(sprite.resources
                                .openStream(overlayId,false));
                        if (createOverlay)
                            sprite.overlayImages[group] = overlay;
                    }
                    if (overlay == null)
                        overlay = sprite.overlayImages[group];
                }
            }
        }
        if (listener != null)
            listener.onKeyUp(++progress);

        // Segments are offset by the cell's composed position: a cell at (0, 24) with segment
        // offset (3, 5) is drawn at (3, 29).
        if (compose && overlay != null) {
            count = sprite.frameCounts[group].length;
            for (int j = 0; j < count; j++) {
                stepCount = sprite.getCellCount(group,j);
                for (int k = 0; k < stepCount; k++) {
                    coords = sprite.overlays[group][j][k];
                    if (coords != null) {
                        // Each segment record holds 7 shorts.
                        segmentCount = coords.length / 7;
                        for (int l = 0; l < segmentCount; l ++) {
                            // A record holds source x, y, width and height, then the destination
                            // offset x and y, then the flip; dy is reused as the record's start
                            // index.
                            dy = 7 * l;
                            flip = coords[dy + 6];
                            composer.drawTile(overlay,coords[dy + 0],
                                    coords[dy + 1],coords[dy + 2],
                                    coords[dy + 3],coords[dy + 4] +
                                        sprite.regions[group][j][k][0],
                                    coords[dy + 5] +
                                        sprite.regions[group][j][k][1],
                                    flip,(byte)100);
                        }
                    }
                }
                if (listener != null)
                    listener.onKeyUp(++progress);
            }
        }
        // The composed image replaces the source atlas for this group; release frees the canvas
        // once the buffer is taken.
        if (compose) {
            // composer is always created when compose is set, so it is non-null here.
            sprite.composedImages[group] = (Image)composer.toImage();
            composer.release();
        }
        if (listener != null)
            listener.onKeyUp(++progress);
    }
}
