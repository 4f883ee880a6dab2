/*
 * Draws on MicroEmulator's images and compares whole pixel arrays to check how buffered and direct
 * tiles, sprite frames with overlays, composed atlases, a progress bar, the diamond map border,
 * text labels and packed tile images come out. The helpers build TileSprite groups by hand from
 * five-number frame descriptions, put records into SaveStore's private cache by reflection and
 * encode ARGB arrays as PNG bytes, so each test sets up only the data it needs. Expected arrays
 * are written in the three colours A, B and C, with 0xffffffff for a pixel of a fresh mutable
 * image that nothing painted.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites, tiles, bars and the map border drawn on MicroEmulator's images. */
public class DrawTest {

    /**
     * Runs once before any test, so the lcdui images and graphics the tests create have the
     * headless emulator started under them.
     */
    @BeforeClass
    public static void startHost() {
        org.microemu.app.Headless.main(new String[0]);
    }

    /**
     * Three distinct opaque ARGB colours, so each pixel's value shows which source pixel it came
     * from.
     */
    static final int A = 0xff0000ff, B = 0xff00ff00, C = 0xffff0000;

    /**
     * Reads the image row by row into one array of width times height entries; the scan length
     * equals the width, so rows follow each other with no gap and two images can be compared with
     * assertArrayEquals.
     */
    static int[] pixels(Image image) {
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return px;
    }

    /** One group whose frames are given as width, height, cells, x, y (cells run across). */
    static TileSprite sprite(int image, int overlay, int... f) {
        TileSprite s = new TileSprite();
        s.createController();
        s.enabled = false; // no scene section to resolve, as in the loaded records
        // The numbers run in fives per frame; sprite(20, 0, 2, 6, 1, 0, 0, 2, 6, 1, 2, 0) gives
        // two frames of 2 by 6 pixels, one cell each, taken from atlas x 0 and x 2.
        group(s, 0, image, overlay, f);
        return s;
    }

    static void group(TileSprite s, int g, int image, int overlay, int... f) {
        // The frame count is f.length / 5, so numbers short of a full five are dropped, and no
        // numbers at all allocate an empty group.
        s.allocateRow(g, f.length / 5);
        s.imageIds[g] = (short) image;
        s.overlayIds[g] = (short) overlay;
        for (int k = 0; k < f.length / 5; k++) {
            s.allocateCells(g, k, f[5 * k + 2]);
            s.cellWidths[g][k] = (short) f[5 * k];
            s.cellHeights[g][k] = (short) f[5 * k + 1];
            s.frameCounts[g][k] = (byte) f[5 * k + 2];
            // The atlas origin packs x into the high 16 bits and y into the low 16, so x 2 and y 0
            // become 0x20000; y has to fit in 16 bits.
            s.atlasOrigins[g][k] = f[5 * k + 3] << 16 | f[5 * k + 4];
        }
    }

    /** Puts a record into the store's cache, a picture as PNG bytes. */
    static void store(int id, Object record) throws Exception {
        // objectCache is private, so it is opened by reflection on the singleton; the tests rely
        // on lookups by the same short id finding the record put here.
        Field cache = SaveStore.class.getDeclaredField("objectCache");
        cache.setAccessible(true);
        ((ShortKeyMap) cache.get(SaveStore.getInstance())).putObject((short) id, record);
    }

    static byte[] png(int w, int h, int... argb) throws Exception {
        // argb must hold at least w times h values in row order, since setRGB reads it with a scan
        // length of w.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, argb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void aBufferedTileAndADrawnRegionTurnAlikeForEachCode() {
        // The two rows differ, A B C over A A B, so any mirroring or rotation changes the result.
        Image source = Image.createRGBImage(new int[] {A, B, C, A, A, B}, 3, 2, true);
        // Codes 1 to 3 are MIDP's mirror with 180 degree rotation, mirror and 180 degree rotation,
        // which all keep a 3 by 2 region 3 by 2, so one destination size fits every code.
        for (int code = 1; code <= 3; code++) {
            PixelCanvas buffer = new PixelCanvas();
            buffer.setSize(3, 2);
            // Opacity 100 leaves the alpha as it is, where the faded-tile test's 50 halves it.
            buffer.drawTile(source, 0, 0, 3, 2, 0, 0, code, (byte) 100);
            Image drawn = Image.createImage(3, 2);
            PixelCanvas direct = new PixelCanvas();
            direct.setTarget(drawn.getGraphics());
            direct.drawRegion(source, 0, 0, 3, 2, 0, 0, code);
            assertArrayEquals("code " + code, pixels((Image) buffer.toImage()), pixels(drawn));
            Image plain = Image.createImage(3, 2); // as TileSprite.paint and TileMap pass each code on
            // lcdui's own drawRegion takes the code directly as its transform, with anchor 0,
            // which MIDP treats as top left.
            plain.getGraphics().drawRegion(source, 0, 0, 3, 2, code, 0, 0, 0);
            assertArrayEquals("code " + code, pixels(plain), pixels(drawn));
        }
    }

    /** Each overlay record holds source x, y, width, height, offset x, y and its own transform. */
    static TileSprite withTwoOverlays() {
        // One 2 by 2 frame filled with C, read from atlas origin 0, 0.
        TileSprite s = sprite(0, 0, 2, 2, 1, 0, 0);
        s.cellRepeats = null;
        s.images = new Image[] {Image.createRGBImage(new int[] {C, C, C, C}, 2, 2, true)};
        s.overlayImages = new Image[] {Image.createRGBImage(new int[] {A, B}, 2, 1, true)};
        s.composedImages = new Image[1];
        s.regions = new short[][][][] {{{{0, 0}}}};
        // Two seven-value records back to back: the first copies the 2 by 1 strip A B to offset
        // (0, 0) with transform 0, the second copies it to (0, 1) with transform 2, MIDP's mirror,
        // so the bottom row reads B A.
        s.overlays[0][0][0] = new short[] {0, 0, 2, 1, 0, 0, 0, 0, 0, 2, 1, 0, 1, 2};
        return s;
    }

    @Test
    public void eachOverlayIsDrawnWithItsOwnTransform() {
        Image painted = Image.createImage(2, 2);
        // Both the direct paint and getTile must show the mirrored bottom row, so the second
        // record's transform is applied on each path.
        withTwoOverlays().paint(painted.getGraphics(), 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {A, B, B, A}, pixels(painted));
        assertArrayEquals(new int[] {A, B, B, A}, pixels((Image) withTwoOverlays().getTile((byte) 0, (byte) 0, (byte) 0)));
    }

    @Test
    public void composingTakesTheAtlasAndOverlayThatAnotherSpriteHolds() {
        // holder carries the loaded atlas and overlay for ids 10 and 11; composed has the same ids
        // but none of the images, so loadGroup has to find them in the sprite array it is given.
        TileSprite holder = sprite(10, 11, 2, 2, 1, 0, 0);
        holder.objectId = 1;
        holder.images = new Image[] {Image.createRGBImage(new int[] {C, C, C, C}, 2, 2, true)};
        holder.overlayImages = new Image[] {Image.createRGBImage(new int[] {A, B}, 2, 1, true)};
        TileSprite composed = sprite(10, 11, 2, 2, 1, 0, 0);
        composed.objectId = 2;
        // One record drawing the whole strip into the bottom row, offset (0, 1), untransformed.
        composed.overlays[0][0][0] = new short[] {0, 0, 2, 1, 0, 1, 0};
        composed.loadGroup(new AnimatedSprite[] {holder}, 1, (short) 0, false, false, true, null);
        // The top row keeps the atlas's C and the bottom row takes the strip A B.
        assertArrayEquals(new int[] {C, C, A, B}, pixels(composed.composedImages[0]));
    }

    @Test
    public void aPartialBarOfFewerThanTenCellsIsBuilt() throws Exception {
        // A 4 by 6 picture whose left two columns are A and right two are C; the sprite stored
        // next cuts it into a 2 by 6 frame of A at x 0 and one of C at x 2.
        store(20, png(4, 6, new int[] {A, A, C, C, A, A, C, C, A, A, C, C, A, A, C, C, A, A, C, C, A, A, C, C}));
        store(315, sprite(20, 0, 2, 6, 1, 0, 0, 2, 6, 1, 2, 0));
        ProgressBar bar = new ProgressBar((short) 315, (short) 0, (short) 1, (short) 0, (byte) 0);
        bar.build(10, (short) 18, (byte) 0, true, (byte) 100, (byte) 100, (byte) 100);
        Image painted = Image.createImage(18, 6);
        bar.paint(painted.getGraphics(), 0, 0);
        int[] px = pixels(painted);
        // Index 16 is x 16 of the top row, near the right end of the 18-pixel bar, which the C
        // frame covers.
        assertEquals("the frame", C, px[16]);
        // 18 * 3 + 9 is row 3, column 9, since each row of the 18-wide image takes 18 entries: the
        // middle of the bar, drawn from the A frame.
        assertEquals("the fill", A, px[18 * 3 + 9]);
    }

    @Test
    public void theBorderDiamondsRightCornerLiesHalfATileDownPerColumn() {
        TileMap map = new TileMap();
        // Scene kind 4 makes the layout the diamond one that PathFinder walks, rather than the
        // plain grid of kind 1.
        map.sceneKind = 4;
        map.setTileWidth((short) 32);
        map.setTileHeight((short) 16);
        map.createTerrain(2, 3);
        map.pixelWidth = map.getColumnCount();
        map.pixelHeight = map.getRowCount();
        PathFinder finder = new PathFinder(map);
        new MapBorderPainter(finder, map).paint();
        // top, right, bottom and left corners
        assertArrayEquals(new short[] {32, 80, 48, 0}, finder.border.xs);
        assertArrayEquals(new short[] {0, 24, 40, 16}, finder.border.ys);
    }

    static TextLabel font(char... alphabet) {
        // A one-pixel font: every glyph's coordinates stay 0, 0, so each drawn character copies
        // the single A pixel and takes one pixel of width and height.
        TextLabel label = new TextLabel();
        label.alphabet = alphabet;
        label.fontImage = Image.createRGBImage(new int[] {A}, 1, 1, true);
        label.glyphCoords = new short[alphabet.length][2];
        label.wordBuffer = new StringBuffer();
        label.lineBuffer = new StringBuffer();
        label.charWidth = 1;
        label.charHeight = 1;
        return label;
    }

    @Test
    public void aLongAlphabetFindsItsFirstEntriesAndCallsTheRestMissing() {
        // 200 letters from 'a' onward, far more than the early entries the test expects to be
        // found.
        char[] alphabet = new char[200];
        for (int i = 0; i < alphabet.length; i++) {
            alphabet[i] = (char) ('a' + i);
        }
        TextLabel label = font(alphabet);
        // 'f' is found at index 5, while 'a' + 150, though in the array, and '!', which is not,
        // both give -1.
        assertEquals(5, label.indexOf('f'));
        assertEquals(-1, label.indexOf((char) ('a' + 150)));
        assertEquals(-1, label.indexOf('!'));
    }

    @Test
    public void aFirstWordWiderThanTheBoxStartsOnTheFirstLine() {
        Image painted = Image.createImage(3, 2);
        // The 3-pixel word fills the whole 3-wide image, so it is drawn on the first line rather
        // than moved down.
        font('W').render(painted.getGraphics(), new StringBuffer("WWW"), 0, 0, 2, 0, 3, false, 0);
        int W = 0xffffffff;
        // The whole word lands in the top row and the bottom row stays unpainted.
        assertArrayEquals(new int[] {A, A, A, W, W, W}, pixels(painted));
    }

    @Test
    public void aFadedTileKeepsEachPixelsOwnAlphaScaledByTheOpacity() {
        PixelCanvas canvas = new PixelCanvas();
        canvas.setSize(2, 1);
        canvas.drawTile(Image.createRGBImage(new int[] {0x80ff0000, 0xff00ff00}, 2, 1, true), 0, 0, 2, 1, 0, 0, 0, (byte) 50);
        // Each pixel's own alpha is scaled, with rounding down, while its colour bits stay: 0xff
        // (255) becomes 0x7f (127) and 0x80 (128) becomes 0x3f (63).
        assertArrayEquals(new int[] {0x3fff0000, 0x7f00ff00}, pixels((Image) canvas.toImage()));
    }

    @Test
    public void aGroupTakesTheOverlayOfItsOwnIdNotOfAGroupWhoseAtlasHasThatId() throws Exception {
        // Picture 42 is group 0's atlas and also group 1's overlay id, while group 0's overlay is
        // picture 41, so the two candidate strips are A B and B A.
        store(41, png(2, 1, A, B));
        store(42, png(2, 1, B, A));
        store(43, png(2, 2, C, C, C, C));
        TileSprite s = sprite(0, 0);
        // allocateArrays is called by name to make room for two groups, because sprite(0, 0) built
        // none.
        Phone.invoke(s, "allocateArrays", new Class<?>[] {int.class}, 2);
        group(s, 0, 42, 41, 2, 1, 1, 0, 0);
        group(s, 1, 43, 42, 2, 2, 1, 0, 0);
        s.overlays[1][0][0] = new short[] {0, 0, 2, 1, 0, 1, 0};
        // Group 0 is loaded first, so its atlas 42 and overlay 41 are already held when group 1 is
        // composed.
        s.loadGroup(null, 0, (short) 0, true, true, false, null);
        s.loadGroup(null, 0, (short) 1, false, false, true, null);
        // The bottom row B A is picture 42, the overlay of group 1's own id, not group 0's overlay
        // A B.
        assertArrayEquals(new int[] {C, C, B, A}, pixels(s.composedImages[1]));
    }

    @Test
    public void aPictureThatFailsToDecodeIsLeftUndrawn() throws Exception {
        // Three bytes that do not form a PNG, stored under id 50.
        store(50, new byte[] {1, 2, 3});
        TileSprite s = withTwoOverlays();
        s.resources = SaveStore.getInstance();
        // Clearing the held overlay makes paint look id 50 up in the store and try to decode it.
        s.overlayIds[0] = 50;
        s.overlayImages[0] = null;
        Image painted = Image.createImage(2, 2);
        s.paint(painted.getGraphics(), 0, 0, 0, 0, 0);
        // The decode fails, so only the atlas frame C is drawn and neither overlay record is
        // applied.
        assertArrayEquals("the frame without its overlays", new int[] {C, C, C, C}, pixels(painted));
        // With the atlas also pointing at the bad picture, paint draws nothing and all four pixels
        // stay white.
        s.imageIds[0] = 50;
        s.images[0] = null;
        painted = Image.createImage(2, 2);
        s.paint(painted.getGraphics(), 0, 0, 0, 0, 0);
        int W = 0xffffffff;
        assertArrayEquals("nothing", new int[] {W, W, W, W}, pixels(painted));
    }

    @Test
    public void aTopEntryAloneInItsGroupTakesOnlyItsOwnSlot() throws Exception {
        TileMap map = new TileMap();
        map.setTileWidth((short) 1);
        map.setTileHeight((short) 1);
        // A 1 by 2 tile image holding tile A above tile B, with tiles 1 pixel square.
        map.tileImage = Image.createRGBImage(new int[] {A, B}, 1, 2, true);
        map.cellSlots = new short[][] {{0, 0}, {0, 1}};
        byte[][] pairs = {{0, 0}, {1, 2}};
        // renderTiles is private, so Phone.invoke calls it by name with its exact parameter types.
        Image packed = (Image) Phone.invoke(new TileImageLoader(null, map), "renderTiles", new Class<?>[] {byte[][].class, byte.class, short[][].class},
                pairs, (byte) 3, new short[][] {{1, 1}});
        assertArrayEquals(new int[] {A, B}, pixels(packed));
        // renderTiles rewrites the pairs in place, so the second entry is checked after the call
        // along with the packed image.
        assertArrayEquals(new byte[] {1, 0}, pairs[1]);
    }
}
