/*
 * Paints the graphics clip with backgroundColor and then restores the caller's colour. When layout
 * is non-zero it also draws currentLayer's tiles over the clip and paints each entry of layers.
 * getWidth and getHeight both report 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorFill
extends SceneBase {
    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return 0;
    }

    public final void render(Object target) {
        Graphics graphics = (Graphics)target;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // The fill uses the clip rectangle, so only the area being repainted is drawn.
        this.fillRegion(graphics, clipX, clipY, graphics.getClipWidth(), graphics.getClipHeight());
    }

    private void fillRegion(Object target, int x, int y, int width, int height) {
        Graphics graphics = (Graphics)target;
        int previousColor = graphics.getColor();
        // backgroundColor is used directly as the RGB fill colour; the caller's colour is put back
        // afterwards.
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(x, y, width, height);
        // With layout 0 only the flat fill is drawn; any other value also paints the tile layer
        // and changed layers on top.
        switch (this.layout) {
            case 0: {
                break;
            }
            default: {
                this.paintLayers(graphics, x, y, width, height);
                break;
            }
        }
        graphics.setColor(previousColor);
    }

    private static void noop() {
    }

    private void paintLayers(Graphics graphics, int x, int y, int width, int height) {
        // The layer receives the graphics before its render calls below.
        this.currentLayer.attachObject(graphics);
        // If either layer offset is -1, the area is first drawn with renderArea at this scene's
        // own offset, and the tile pass still follows.
        if (this.currentLayer.layerOffsets[0] == -1 || this.currentLayer.layerOffsets[1] == -1) {
            this.currentLayer.renderArea(this.offset[0], this.offset[1], x, y, width, height);
        }
        this.currentLayer.renderAreaWithTiles(x, y, width, height, this.currentLayer.layerOffsets[0], this.currentLayer.layerOffsets[1], this.currentLayer.originOffset, null, true, true, this.layers);
        // layers may be null, in which case only the tile pass is drawn.
        if (this.layers != null) {
            int count = this.layers.length;
            for (int i = 0; i < count; ++i) {
                this.layers[i].paintChanged(graphics);
            }
        }
    }
}
