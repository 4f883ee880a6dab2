/*
 * Wraps one MIDP Image as a sprite whose tile size comes from the inherited size array.
 * createController attaches a two-stage SpriteImageLoader chain to this sprite. draw paints the
 * image at a point with an optional transform, and onReset drops the image reference after the
 * parent reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawableImage extends Sprite {

    public Image image = null;
    public Image sourceImage = null;

    public DrawableImage() {
    }

    private DrawableImage(short id, int flags) {
        super(id, flags);
    }

    /**
     * Builds a two-loader chain: kind 3 runs first, followed by kind 9.
     */
    public final ChainNode createController() {
        SpriteImageLoader tail;
        tail = new SpriteImageLoader(((byte) 9), null, this);
        controller = new SpriteImageLoader(((byte) 3), tail, this);
        return controller;
    }

    public final Object getImage() {
        return image;
    }

    private void drawAtOrigin(Object target) {
        ((Graphics) target).drawImage(image, 0, 0, 0);
    }

    /**
     * Width is size[0] and height is size[1], both truncated to short.
     */
    public final short getTileWidth() {
        return ((short) size[0]);
    }

    public final short getTileHeight() {
        return ((short) size[1]);
    }

    public final void onReset() {
        super.onReset();
        image = null;
    }

    private void drawClipped(Object target, int x, int y, int width, int height) {
        ((Graphics) target).drawRegion(image, 0, 0, width, height, 0, x, y, 0);
    }

    public final void draw(Object target, int x, int y, byte transform) {
        Graphics graphics;
        graphics = ((Graphics) target);
        // Transform 0 takes the plain drawImage path; MIDP reads anchor 0 as top-left.
        if (transform == 0) {
            graphics.drawImage(image, x, y, 0);
            return;
        } else {
            // Only 1, 2 and 3 pass through unchanged; any other nonzero value draws the whole
            // image through drawRegion with transform 0.
            int transformCode = 0;
            switch (transform) {
                case 1:
                    transformCode = 1;
                    break;
                case 2:
                    transformCode = 2;
                    break;
                case 3:
                    transformCode = 3;
            }
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformCode, x, y, 0);
        }
    }
}
