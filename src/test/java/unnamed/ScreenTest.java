package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Where GameState's screens put their texts. */
public class ScreenTest {

    @BeforeClass
    public static void startHost() {
        org.microemu.app.Headless.main(new String[0]);
    }

    /** Records each text line drawn and its y. */
    static final class Lines extends Graphics {
        final List<String> drawn = new ArrayList<String>();

        /**
         * Only the text and its y are kept, because the wrapping test compares line positions
         * alone.
         */
        public void drawString(String text, int x, int y, int anchor) {
            drawn.add(text + " @" + y);
        }

        /**
         * Font and color calls do nothing, so the recorder needs no real display.
         */
        public void setFont(Font font) {}

        public void setColor(int color) {}
    }

    @Test
    public void theSoftKeysSitInTheBottomCorners() throws Exception {
        final List<Integer> rows = new ArrayList<Integer>();
        GameState.textRenderer = new TextLayer() {
            public void render(Object g, StringBuffer text, int x, int y, int width, int start, int length, boolean flag, int color) {
                rows.add(y);
            }
        };
        // With 10-pixel character rows on a 240 by 320 view, each soft key is rendered at 320
        // minus 10, which is 310, giving [310, 310].
        GameState.textRenderer.charHeight = 10;
        GameState.textRenderer.charWidth = 6;
        GameState.viewWidth = 240;
        GameState.viewHeight = 320;
        GameState.textBuffer = new StringBuffer();
        GameRulesTest.call("drawSoftKeys", new Class<?>[] {Graphics.class}, (Object) null);
        assertEquals("[310, 310]", rows.toString());
    }

    @Test
    public void aSpaceThatReachesTheEdgeEndsTheLineItsWordsAreDrawnOn() throws Exception {
        GameState.textBuffer = new StringBuffer();
        GameState.lineBuffer = new StringBuffer();
        Font font = Font.getDefaultFont();
        Lines g = new Lines();
        int height = font.getHeight();
        // The width is exactly that of "aa", so the space after the first word reaches the edge
        // and the second word goes on a new line.
        GameRulesTest.call("drawWrappedText", new Class<?>[] {Graphics.class, String.class, int.class, int.class, int.class, Font.class, int.class, boolean.class},
                g, "aa aa", 0, 0, font.stringWidth("aa"), font, 0, false);
        // For a font height h, the lines fall at h and h + 3h/2 (integer division): for h 12 that
        // is aa @12 and aa @30.
        assertEquals("[aa @" + height + ", aa @" + (height + 3 * height / 2) + "]", g.drawn.toString());
    }

    @Test
    public void eachRunOfEqualItemsIsOneIconWithItsCount() throws Exception {
        // items 0 and 1 have the icons 10 and 11; record 2 is a card holding the items 0, 0, 1, 0
        GameState.gameRules = new short[] {3,
                0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 1, 0};
        final List<String> drawn = new ArrayList<String>();
        // The renderer logs only the count texts, while the sprite below logs icons, both into one
        // list in drawing order.
        GameState.textRenderer = new TextLayer() {
            public void render(Object g, StringBuffer text, int x, int y, int width, int start, int length, boolean flag, int color) {
                drawn.add(text.toString());
            }
        };
        GameState screen = new GameState();
        // Only paint is recorded; the other overrides are empty so the sprite draws nothing else.
        screen.skillIcons = new AnimatedSprite() {
            public void paint(Object g, int x, int y, int id, int px, int py) {
                drawn.add("icon " + id);
            }
            public void paintCell(Object target, int x, int y) {}
            public void dropImages(short value) {}
            public Object getTile(byte group, byte index, byte frame) { return null; }
            public void render(Object graphics) {}
        };
        GameState.textBuffer = new StringBuffer();
        // Record 2 lists 0, 0, 1, 0: the run of two 0s gives icon 10 and then X2, the single 1
        // gives icon 11 with no count, and the last 0 is a new run, so icon 10 appears again.
        Phone.invoke(screen, "drawRequiredRules", new Class<?>[] {Graphics.class, short.class, int.class, int.class, boolean.class}, null, (short) 2, 0, 240, false);
        assertEquals("[icon 10, X2, icon 11, icon 10]", drawn.toString());
    }
}
