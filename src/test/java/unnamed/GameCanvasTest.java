/*
 * Drives GameCanvas by calling its key and clip methods directly, with a recording Painter in
 * place of the game. The tests check that key codes land in numbered slots of the canvas's
 * key-state array, that the painter hears each press and release with that slot in order, and that
 * clip bounds set before any paint read back as given.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest {

    @BeforeClass
    public static void startHost() {
        org.microemu.app.Headless.main(new String[0]);
    }

    /** Records the slots that the canvas reports, in order. */
    static final class Recorder extends Painter {
        /**
         * Each press or release adds one entry, so the list shows both the order and the slot
         * numbers passed on.
         */
        final List<String> events = new ArrayList<String>();
        public void paint(Object target) {}
        public void keyPressed(int mode) { events.add("down " + mode); }
        public void keyReleased(int layer) { events.add("up " + layer); }
    }

    @Test
    public void keysMapToSlotsAndTheMaskFollowsPressAndRelease() {
        GameCanvas canvas = new GameCanvas();
        Recorder recorder = new Recorder();
        canvas.setPainter(recorder);

        // '7' maps to slot 7, '*' to 10, '#' to 11 and '0' to 0.
        canvas.keyPressed('7');
        canvas.keyPressed('*');
        canvas.keyPressed('#');
        canvas.keyPressed('0');
        boolean[] mask = canvas.getKeyStates();
        assertTrue(mask[7] && mask[10] && mask[11] && mask[0]);

        // mask is the canvas's own array, so the release shows in it without calling getKeyStates
        // again.
        canvas.keyReleased('7');
        assertFalse(mask[7]);
        assertTrue(mask[10]);
        canvas.keyPressed(-1000); // no key or game action: slot -1, no flag
        assertEquals(16, mask.length);
        // The unmapped key still reaches the painter, as slot -1.
        assertArrayEquals(new Object[] {"down 7", "down 10", "down 11", "down 0", "up 7", "down -1"},
                recorder.events.toArray());
    }

    @Test
    public void boundsSetBeforePaintAreReportedUntilThePaint() {
        GameCanvas canvas = new GameCanvas();
        canvas.setClip(3, 4, 50, 60);
        assertEquals(3, canvas.getClipX());
        assertEquals(4, canvas.getClipY());
        assertEquals(50, canvas.getClipWidth());
        assertEquals(60, canvas.getClipHeight());
    }
}
