/*
 * Draws image regions in two ways: into an off-screen ARGB buffer or straight onto a Graphics
 * target. setSize allocates the buffer. drawTile then extracts, clips and alpha-writes regions
 * into it, and toImage turns the buffer into an Image. drawRegion instead draws onto the Graphics
 * object that setTarget stored, without touching the buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer that composes tiles into an ARGB pixel buffer, or draws
 * image regions directly onto a Graphics target.
 */
public final class PixelCanvas extends TileRenderer
{
    /**
     * Row-major ARGB buffer of width * height ints; null until setSize and again after release.
     */
    private int[] pixels = null;

    private int width;
    private int height;

    /**
     * Used only by drawRegion and must be set through setTarget first.
     */
    private Graphics graphics = null;

    public final void drawTile(Object source, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform, byte alpha)
    {
        int imageTransform = 0;

        // Transform codes 1 to 3 are passed through unchanged and every other value becomes 0,
        // which means no transform.
        switch (transform) {
            case 1:
                imageTransform = 1;
                break;

            case 2:
                imageTransform = 2;
                break;

            case 3:
                imageTransform = 3;
                break;

            default:
                break;
        }

        Image   region = Image.createImage((Image) source, srcX, srcY, srcW, srcH, imageTransform);
        int[]   px     = new int[srcW * srcH];
        int     srcStart      = 0;
        // Keeps the full extracted row width as the stride, since srcW may be trimmed by clipping
        // while px still holds rows of the original width.
        int     srcStride      = srcW;
        int     dstX   = destX;
        int     dstY   = destY;

        region.getRGB(px, 0, srcW, 0, 0, srcW, srcH);

        // A tile whose top-left corner lies at or past the right or bottom edge draws nothing.
        if (dstX < this.width && dstY < height) {

            // Clipping at the top skips whole source rows. For example, destY = -2 with srcW = 10
            // drops 2 rows and starts at px offset 20.
            if (dstY < 0) {
                srcH += dstY;
                srcStart    += -dstY * srcW;
                dstY  = 0;
            }

            // Clipping at the left skips source columns by moving the start offset and narrowing
            // the copied width.
            if (dstX < 0) {
                srcW += dstX;
                srcStart    += -dstX;
                dstX  = 0;
            }

            if (alpha <= 0)
                return;

            // Maps a percentage to 0..255 with values above 100 capped; for example, alpha 50
            // gives 255 * 50 / 100 = 127.
            int opacity = 255 * (alpha <= 100 ? alpha : (byte) 100) / 100;
            int index = dstY * this.width + dstX;
            int srcOffset = srcStart;

            // Trims the copy so it does not run past the right or bottom edge of the buffer.
            if (srcW > this.width - dstX)
                srcW = this.width - dstX;

            if (srcH > height - dstY)
                srcH = height - dstY;

            for (int i = 0; i < srcH; ++i) {
                for (int j = 0; j < srcW; ++j) {
                    int red = (px[srcOffset + j] & 0xff0000) >>> 16;
                    int green = (px[srcOffset + j] & 0xff00) >>> 8;
                    int blue = px[srcOffset + j] & 0xff;

                    int srcAlpha;
                    // Fully transparent source pixels leave the destination pixel untouched.
                    if ((srcAlpha = (px[srcOffset + j] & ~0xffffff) >>> 24) == 0)
                        continue;

                    int destA = (pixels[index + j] & ~0xffffff) >>> 24;
                    int resultAlpha;

                    // At full opacity the result keeps the larger of the source and destination
                    // alpha. Otherwise the source alpha is scaled, so 200 at opacity 127 gives 99.
                    if (opacity == 255) {
                        resultAlpha = srcAlpha > destA ? srcAlpha : destA;
                    } else {
                        resultAlpha = srcAlpha * opacity / 255;
                    }

                    // The colour channels always come from the source; only the alpha is combined.
                    pixels[index + j] = resultAlpha << 24 | red << 16 | green << 8 | blue;
                }

                index += this.width;
                srcOffset += srcStride;
            }
        }
    }

    public final Object toImage()
    {
        // The buffer is wrapped with alpha processing on, so the stored alpha values take effect
        // when the image is drawn.
        return Image.createRGBImage(pixels, width, height, true);
    }

    public final void setSize(int width, int height)
    {
        // Allocates a fresh zeroed buffer, so every pixel starts fully transparent and any earlier
        // content is discarded.
        pixels = new int[width * height];
        this.width = width;
        this.height = height;
    }

    public final void release()
    {
        pixels = null;
    }

    public final void drawRegion(Object source, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform)
    {
        int rotation = 0;

        // Uses the same mapping as drawTile: codes 1 to 3 pass through, and any other value draws
        // without a transform.
        switch (transform) {
            case 1:
                rotation = 1;
                break;
            case 2:
                rotation = 2;
                break;
            case 3:
                rotation = 3;
                break;
            default:
                break;
        }

        // The anchor of 0 places the region's top-left corner at destX, destY.
        graphics.drawRegion((Image) source, srcX, srcY, srcW, srcH, rotation, destX, destY, 0);
    }

    public final void setTarget(Object target)
    {
        graphics = (Graphics) target;
    }
}
