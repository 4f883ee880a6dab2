package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renderer that composes tiles into an ARGB pixel buffer, or draws
 * image regions directly onto a Graphics target.
 */
public final class PixelCanvas extends TileRenderer
{
    private int[] pixels = null;

    private int width;
    private int height;

    private Graphics graphics = null;

    public final void drawTile(Object source, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int rot, byte alpha)
    {
        int result = 0;

        switch (rot) {
            case 1:
                result = 1;
                break;

            case 2:
                result = 2;
                break;

            case 3:
                result = 3;
                break;

            default:
                break;
        }

        Image   region = Image.createImage((Image) source, srcX, srcY, srcW, srcH, result);
        int[]   px     = new int[srcW * srcH];
        int     s      = 0;
        int     n      = srcW;
        int     dstX   = destX;
        int     dstY   = destY;

        region.getRGB(px, 0, srcW, 0, 0, srcW, srcH);

        if (dstX < this.width && dstY < height) {

            if (dstY < 0) {
                srcH += dstY;
                s    += -dstY * srcW;
                dstY  = 0;
            }

            if (dstX < 0) {
                srcW += dstX;
                s    += -dstX;
                dstX  = 0;
            }

            if (alpha <= 0)
                return;

            int m = 255 * (alpha <= 100 ? alpha : (byte) 100) / 100;
            int index = dstY * this.width + dstX;
            int srcOffset = s;

            if (srcW > this.width - dstX)
                srcW = this.width - dstX;

            if (srcH > height - dstY)
                srcH = height - dstY;

            for (int i = 0; i < srcH; ++i) {
                for (int j = 0; j < srcW; ++j) {
                    int junk = (px[srcOffset + j] & 0xff0000) >>> 16;
                    int junk2 = (px[srcOffset + j] & 0xff00) >>> 8;
                    int junk3 = px[srcOffset + j] & 0xff;

                    int a;
                    if ((a = (px[srcOffset + j] & ~0xffffff) >>> 24) == 0)
                        continue;

                    int destA = (pixels[index + j] & ~0xffffff) >>> 24;
                    int resultAlpha;

                    if (m == 255) {
                        resultAlpha = a > destA ? a : destA;
                    } else {
                        resultAlpha = a * m / 255;
                    }

                    pixels[index + j] = resultAlpha << 24 | junk << 16 | junk2 << 8 | junk3;
                }

                index += this.width;
                srcOffset += n;
            }
        }
    }

    public final Object createBuffer()
    {
        return Image.createRGBImage(pixels, width, height, true);
    }

    public final void onCellChanged(int newW, int newH)
    {
        pixels = new int[newW * newH];
        this.width = newW;
        this.height = newH;
    }

    public final void flush()
    {
        pixels = null;
    }

    public final void drawRegion(Object source, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int rot)
    {
        int rotation = 0;

        switch (rot) {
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

        Image image = (Image) source;
        graphics.drawRegion(image, srcX, srcY, srcW, srcH, rotation, destX, destY, 0);
    }

    public final void setTarget(Object canvas)
    {
        graphics = (Graphics) canvas;
    }
}
