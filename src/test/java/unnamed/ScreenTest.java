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

        public void drawString(String text, int x, int y, int anchor) {
            drawn.add(text + " @" + y);
        }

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
        GameState.textRenderer.style = 10;
        GameState.textRenderer.mode = 6;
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
        GameRulesTest.call("drawWrappedText", new Class<?>[] {Graphics.class, String.class, int.class, int.class, int.class, Font.class, int.class, boolean.class},
                g, "aa aa", 0, 0, font.stringWidth("aa"), font, 0, false);
        assertEquals("[aa @" + height + ", aa @" + (height + 3 * height / 2) + "]", g.drawn.toString());
    }
}
