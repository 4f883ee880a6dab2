/*
 * Draws a tile grid from tileImage through the graphics set by attachObject. Each tile number
 * picks a tilePairs entry that gives an image cell, whose source x,y is held in cellSlots, and a
 * drawRegion transform. paintOverlay draws one cell's tile together with the objects in that cell,
 * placing each object by its kind and anchor. The controller chain runs TileImageLoader, then
 * SectionReader, then a byte 9 SpriteImageLoader. For sceneKind 4 the pixel size comes from rows
 * plus columns; for any other kind it is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
extends TileGrid {
    private Graphics canvas = null;
    public Image tileImage = null;

    public final ChainNode createController() {
        SpriteImageLoader spriteImageLoader = new SpriteImageLoader((byte)9, null, this);
        SectionReader sectionReader = new SectionReader(spriteImageLoader, this);
        this.controller = new TileImageLoader(sectionReader, this);
        return this.controller;
    }

    private static byte[] emptyBytes() {
        return null;
    }

    public final void render(Object target) {
    }

    private static void noop() {
    }

    private void paintAt(Object target, int x, int y) {
        Graphics graphics = (Graphics)target;
        // Renders the clip area with the map offset to x,y.
        this.renderArea(x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public final void paintTile(byte column, byte row, int x, int y) {
        // Terrain holds tile numbers starting at 1, so the value 1 selects tilePairs[0].
        int tileIndex = this.terrain[row][column] - 1;
        // tilePairs[t][0] picks the image cell whose source x,y is in cellSlots; tilePairs[t][1]
        // is the drawRegion transform.
        this.canvas.drawRegion(this.tileImage, this.cellSlots[this.tilePairs[tileIndex][0]][0], this.cellSlots[this.tilePairs[tileIndex][0]][1], this.tileWidth, this.tileHeight, this.tilePairs[tileIndex][1], x, y, 0);
    }

    /**
     * paintCell takes a tilePairs index that already starts at 0, with no terrain lookup.
     */
    public final void paintCell(int tileIndex, int x, int y) {
        this.canvas.drawRegion(this.tileImage, this.cellSlots[this.tilePairs[tileIndex][0]][0], this.cellSlots[this.tilePairs[tileIndex][0]][1], this.tileWidth, this.tileHeight, this.tilePairs[tileIndex][1], x, y, 0);
    }

    public final void paintOverlay(byte column, byte row, int x, int y) {
        int tileIndex = this.terrain[row][column] - 1;
        // In phases 2 and 3 the tile is drawn before the objects so they appear on top; in other
        // phases it is drawn after them.
        if ((this.phase == 2 || this.phase == 3) && tileIndex >= 0) {
            this.canvas.drawRegion(this.tileImage, this.cellSlots[this.tilePairs[tileIndex][0]][0], this.cellSlots[this.tilePairs[tileIndex][0]][1], this.tileWidth, this.tileHeight, this.tilePairs[tileIndex][1], x, y, 0);
        }
        Object[] entities = this.returnBufferFor(column, row);
        // packedCoords keeps the cell's pixel x in the high 16 bits and its y in the low 16, as
        // packShorts does: 0x00200010 gives x 32 and y 16.
        this.scratchShorts[0] = (short)(this.packedCoords[row][column] >>> 16);
        this.scratchShorts[1] = (short)this.packedCoords[row][column];
        for (int index = 0; index < entities.length; ++index) {
            GameObject gameObject;
            // The buffer can have empty slots, and those are skipped.
            if ((gameObject = (GameObject)entities[index]) == null) continue;
            switch (gameObject.objectType) {
                case 1: {
                    TileSprite tileSprite = (TileSprite)gameObject;
                    this.tmpCoords[0] = (short)(tileSprite.anchors[tileSprite.currentRow][tileSprite.currentCol] >>> 16);
                    this.tmpCoords[1] = (short)tileSprite.anchors[tileSprite.currentRow][tileSprite.currentCol];
                    if (tileSprite.status == 0) {
                        // Status 0 anchors at the cell centre; any other value uses the sprite's
                        // own pixel position. Both subtract its anchor and the origin offset.
                        this.screenPoint[0] = this.scratchShorts[0] + this.halfTileWidth - this.tmpCoords[0] - this.originOffset[0];
                        this.screenPoint[1] = this.scratchShorts[1] + this.halfTileHeight - this.tmpCoords[1] - this.originOffset[1];
                    } else {
                        this.screenPoint[0] = tileSprite.mapPosition[0] - this.tmpCoords[0] - this.originOffset[0];
                        this.screenPoint[1] = tileSprite.mapPosition[1] - this.tmpCoords[1] - this.originOffset[1];
                    }
                    tileSprite.paintCell(this.canvas, this.screenPoint[0], this.screenPoint[1]);
                    break;
                }
                case 3: {
                    DrawableImage drawableImage = (DrawableImage)gameObject;
                    // Placed at the cell centre minus the anchor and origin: for a cell at 32,16
                    // with half sizes 16 and 8, anchor 10,20 and origin 0,0, the image goes to
                    // 38,4.
                    this.screenPoint[0] = this.scratchShorts[0] + this.halfTileWidth - drawableImage.anchor[0] - this.originOffset[0];
                    this.screenPoint[1] = this.scratchShorts[1] + this.halfTileHeight - drawableImage.anchor[1] - this.originOffset[1];
                    drawableImage.draw(this.canvas, this.screenPoint[0], this.screenPoint[1], (byte)0);
                    break;
                }
                case 2: {
                    ActorState actorState = (ActorState)gameObject;
                    this.tmpCoords[0] = (short)(actorState.actorMap.anchors[actorState.animation][actorState.direction] >>> 16);
                    this.tmpCoords[1] = (short)actorState.actorMap.anchors[actorState.animation][actorState.direction];
                    // facing 0 places the actor at the cell centre; any other value uses its own
                    // pixelPosition.
                    if (actorState.facing == 0) {
                        this.screenPoint[0] = this.scratchShorts[0] + this.halfTileWidth - this.tmpCoords[0] - this.originOffset[0];
                        this.screenPoint[1] = this.scratchShorts[1] + this.halfTileHeight - this.tmpCoords[1] - this.originOffset[1];
                    } else {
                        this.screenPoint[0] = actorState.pixelPosition[0] - this.tmpCoords[0] - this.originOffset[0];
                        this.screenPoint[1] = actorState.pixelPosition[1] - this.tmpCoords[1] - this.originOffset[1];
                    }
                    actorState.draw(this.canvas, this.screenPoint[0], this.screenPoint[1]);
                    break;
                }
                case 4: {
                    Segment segment;
                    // Disabled segments are skipped; an enabled one draws its owner image with the
                    // segment's transform.
                    if (!(segment = (Segment)gameObject).enabled) break;
                    this.screenPoint[0] = this.scratchShorts[0] + this.halfTileWidth - segment.owner.anchor[0] - this.originOffset[0];
                    this.screenPoint[1] = this.scratchShorts[1] + this.halfTileHeight - segment.owner.anchor[1] - this.originOffset[1];
                    segment.owner.draw(this.canvas, this.screenPoint[0], this.screenPoint[1], segment.transform);
                }
            }
        }
        if (this.phase != 2 && this.phase != 3 && tileIndex >= 0) {
            this.canvas.drawRegion(this.tileImage, this.cellSlots[this.tilePairs[tileIndex][0]][0], this.cellSlots[this.tilePairs[tileIndex][0]][1], this.tileWidth, this.tileHeight, this.tilePairs[tileIndex][1], x, y, 0);
        }
    }

    public final void attachObject(Object target) {
        this.canvas = (Graphics)target;
    }

    /**
     * Returns the tile image's pixel width; getTileCount below returns its height.
     */
    public final int clearInternal() {
        return this.tileImage.getWidth();
    }

    public final int getTileCount() {
        return this.tileImage.getHeight();
    }

    /**
     * Stores the tile image, and createObjectState returns it.
     */
    public final void detachObject(Object image) {
        this.tileImage = (Image)image;
    }

    public final Object createObjectState() {
        return this.tileImage;
    }

    public final int getColumnCount() {
        int width = 0;
        switch (this.sceneKind) {
            case 4: {
                // The diamond-shaped map's width is (columns + rows) times half a tile: 10 columns
                // and 8 rows with half width 16 give 288 pixels.
                width = this.terrain[0].length * this.halfTileWidth + this.terrain.length * this.halfTileWidth;
            }
        }
        return width;
    }

    public final int getRowCount() {
        int height = 0;
        switch (this.sceneKind) {
            case 4: {
                height = this.terrain[0].length * this.halfTileHeight + this.terrain.length * this.halfTileHeight;
            }
        }
        return height;
    }

    public final void onReset() {
        super.onReset();
        this.canvas = null;
        this.tileImage = null;
    }
}
