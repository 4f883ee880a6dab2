/*
 * Abstract drawable GameObject, tagged with objectType 3, that holds parallel arrays of boxes and
 * texture boxes plus a width and height pair, with image and drawing left to subclasses. The
 * arrays stay null until allocateBoxes or allocateTexBoxes sizes them.
 */
package unnamed;

public abstract class Sprite extends GameObject {

    public Sprite() {
        objectType = 3;
    }

    public Sprite(short index, int boxCount) {
        this();
        this.index = index;
        allocateBoxes(boxCount);
    }

    public ChainNode createController() {
        // Wraps the controller from GameObject in a type-3 ChunkReader bound to this sprite and
        // keeps it in controller.
        controller = new ChunkReader((byte) 3, super.createController(), this);
        return controller;
    }

    /**
     * Replaces the four box arrays with new zero-filled arrays of count entries, dropping earlier
     * contents.
     */
    public final void allocateBoxes(int count) {
        xs = new short[count];
        ys = new short[count];
        widths = new short[count];
        heights = new short[count];
    }

    public final void allocateTexBoxes(int count) {
        texXs = new short[count];
        texYs = new short[count];
        texWidths = new short[count];
        texHeights = new short[count];
    }

    public final void setWidth(int width) {
        size[0] = width;
    }

    public final void setHeight(int height) {
        size[1] = height;
    }

    public final int[] getSize() {
        return size;
    }

    public abstract Object getImage();

    public abstract void draw(Object g, int x, int y, byte anchor);

    public abstract short getTileWidth();

    public abstract short getTileHeight();

    public final short[] getAnchor() {
        return anchor;
    }

    /**
     * After this, getAnchor returns null, and allocateBoxes must run again before xs, ys, widths
     * or heights are read.
     */
    public void onReset() {
        xs = null;
        ys = null;
        widths = null;
        heights = null;
        texXs = null;
        texYs = null;
        position = null;
        anchor = null;
    }

    public short index = -1;
    public short[] xs = null;
    public short[] ys = null;
    public short[] widths = null;
    public short[] heights = null;
    public short[] texHeights = null;
    public short[] texXs = null;
    public short[] texYs = null;
    public short[] texWidths = null;
    /**
     * Width at index 0, height at index 1.
     */
    public int[] size = new int[2];
    public byte extraType = -1;
    public short[] extra = null;
    public byte state;
}
