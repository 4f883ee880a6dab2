/*
 * Draws animated sprite frames cut from per-row images. paint looks up a frame's source region and
 * draws it from the row's composed image when one exists. Otherwise it uses the row's cached or
 * freshly decoded image with its transform, then adds any overlay records from the row's overlay
 * image. getTile performs the same composition into a new off-screen image through PixelCanvas.
 * onReset clears every cache at once, while dropImages releases a single row.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite extends AnimatedSprite {

    public Image[] images = null;
    public Image[] composedImages = null;
    public Image[] overlayImages = null;
    /**
     * regions is indexed by row, column and region, and each entry's first two values are the
     * source x and y of a frame whose size comes from cellWidths and cellHeights.
     */
    public short[][][][] regions = null;
    /**
     * Supplies the streams for rows whose image or overlay image is not cached.
     */
    public SaveStore resources = null;
    /**
     * Passed to every drawTile call in getTile.
     */
    public static final byte ALPHA = 100;

    /**
     * The chain runs loader kind 1, then a SectionReader, then loader kind 9.
     */
    public final ChainNode createController() {
        SpriteImageLoader tail;
        tail = new SpriteImageLoader(((byte) 9), null, this);
        SectionReader reader;
        reader = new SectionReader(tail, this);
        controller = new SpriteImageLoader(((byte) 1), reader, this);
        return controller;
    }

    /**
     * width and height are the frame size for this row and column. When cellRepeats is set, the
     * frame is mapped to a region through frameCells.
     */
    public final void paint(Object target, int row, int col, int frame, int x, int y) {
        Graphics graphics = ((Graphics) target);
        short width = cellWidths[row][col];
        short height = cellHeights[row][col];
        int region = frame;
        if (cellRepeats != null) {
            // Without cellRepeats, the frame number is used directly as the region index.
            region = frameCells[row][col][frame];
        }
        // A composed image is drawn without transform or overlays.
        if (composedImages[row] != null) {
            graphics.drawRegion(composedImages[row], regions[row][col][region][0], regions[row][col][region][1], width, height, 0, x, y, 0);
        } else {
            Image image;
            // An uncached image is decoded from the store on every paint and is not kept. If
            // decoding fails, the frame and its overlays are not drawn.
            if ((image = images[row]) == null) {
                short id = imageIds[row];
                InputStream stream = resources.openStream(id, false);
                try {
                    image = Image.createImage(stream);
                } catch (IOException e) {
                    return;
                }
            }
            int transform = 0;
            // Values 1 to 3 pass through; any other value draws untransformed.
            switch (transforms[row][col]) {
                case 1:
                    transform = 1;
                    break;
                case 2:
                    transform = 2;
                    break;
                case 3:
                    transform = 3;
            }
            graphics.drawRegion(image, regions[row][col][region][0], regions[row][col][region][1], width, height, transform, x, y, 0);
            short[] overlay;
            if ((overlay = overlays[row][col][region]) != null) {
                // If the overlay image cannot be decoded, the base frame has already been drawn
                // and only the overlays are skipped.
                if ((image = overlayImages[row]) == null) {
                    short id = overlayIds[row];
                    InputStream stream = resources.openStream(id, false);
                    try {
                        image = Image.createImage(stream);
                    } catch (IOException e) {
                        return;
                    }
                }
                // each overlay record holds 7 values: source x, y, width, height and target offset x, y
                int overlayCount = overlay.length / 7;
                int index = 0;
                while (index < overlayCount) {
                    // Record 2 starts at offset 14 and has its transform at index 20; a 20-value
                    // array gives 20 / 7 = 2 records, and its last 6 values are ignored.
                    int offset = 7 * index;
                    int overlayTransform = 0;
                    switch (overlay[(offset + 6)]) {
                        case 1:
                            overlayTransform = 1;
                            break;
                        case 2:
                            overlayTransform = 2;
                            break;
                        case 3:
                            overlayTransform = 3;
                    }
                    // Overlay offsets are added to the frame's drawing position, so overlays move
                    // with the frame.
                    graphics.drawRegion(image, overlay[(offset + 0)], overlay[(offset + 1)], overlay[(offset + 2)], overlay[(offset + 3)], overlayTransform, x + overlay[(offset + 4)], y + overlay[(offset + 5)], 0);
                    index++;
                }
            }
        }
    }

    public final void paintCell(Object target, int x, int y) {
        // Draws the current row, column and frame at the given point; render does the same at the
        // origin.
        paint(target, currentRow, currentCol, currentFrame, x, y);
    }

    public final void render(Object target) {
        paint(target, currentRow, currentCol, currentFrame, 0, 0);
    }

    private void drawClipped(Object target, int x, int y, int width, int height) {
        Graphics graphics;
        graphics = ((Graphics) target);
        // The caller's clip is saved and restored around one paint, so only this call is limited
        // to the given rectangle.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        paint(target, x, y, currentRow, currentCol, currentFrame);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void onReset() {
        super.onReset();
        // All image caches and regions are cleared, so dropImages must not be called before they are
        // rebuilt.
        images = null;
        composedImages = null;
        overlayImages = null;
        regions = null;
    }

    public final void dropImages(short group) {
        // Clears one row's three caches; paint then decodes that row's images from resources on
        // each call until they are set again.
        images[group] = null;
        composedImages[group] = null;
        overlayImages[group] = null;
    }

    private static void init() {
    }

    // Renders one frame together with its overlays into a new image.
    public final Object getTile(byte row, byte col, byte frame) {
        Image image = null;
        PixelCanvas canvas = new PixelCanvas();
        short width = cellWidths[row][col];
        short height = cellHeights[row][col];
        // The canvas is exactly one frame in size, and the frame is drawn at its origin.
        canvas.setSize(width, height);
        int region = frame;
        if (cellRepeats != null) {
            region = frameCells[row][col][frame];
        }
        if (composedImages[row] != null) {
            canvas.drawTile(composedImages[row], regions[row][col][region][0], regions[row][col][region][1], width, height, 0, 0, 0, ALPHA);
        } else {
            Image cached;
            if ((cached = images[row]) == null) {
                short id = imageIds[row];
                InputStream stream = resources.openStream(id, false);
                // Unlike paint, a decode failure here does not stop the method; drawing continues
                // with a null image.
                try {
                    image = Image.createImage(stream);
                } catch (IOException e) {
                }
            } else {
                image = cached;
            }
            // The raw transform byte is handed to drawTile without the 1 to 3 mapping used in
            // paint.
            byte transform = transforms[row][col];
            canvas.drawTile(image, regions[row][col][region][0], regions[row][col][region][1], width, height, 0, 0, transform, ALPHA);
            short[] overlay;
            if ((overlay = overlays[row][col][region]) != null) {
                if ((image = overlayImages[row]) == null) {
                    short id = overlayIds[row];
                    InputStream stream = resources.openStream(id, false);
                    try {
                        image = Image.createImage(stream);
                    } catch (IOException e) {
                    }
                }
                int overlayCount = overlay.length / 7;
                int index = 0;
                while (index < overlayCount) {
                    int offset = 7 * index;
                    short overlayTransform = overlay[(offset + 6)];
                    // Overlays are drawn at their offsets relative to the frame origin, and as in
                    // paint each record's transform is its seventh value.
                    canvas.drawTile(image, overlay[(offset + 0)], overlay[(offset + 1)], overlay[(offset + 2)], overlay[(offset + 3)], overlay[(offset + 4)], overlay[(offset + 5)], overlayTransform, ALPHA);
                    index++;
                }
            }
        }
        image = ((Image) canvas.toImage());
        // The canvas is released only after toImage has produced the returned image.
        canvas.release();
        return image;
    }
}
