/*
 * Reads the game's record store from a running MIDlet and checks which page each key belongs to, a
 * text record, a level with its layers and objects, and two image records before and after
 * dispatch. Each helper calls store() first. store() starts the game and waits until the game
 * blocks on the intro before returning the store, so every read happens while the game thread is
 * idle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The game's record store as the MIDlet opens it: its pages, texts and object records. */
public class StoreTest {

    /**
     * The game's store, once the game waits on the intro's pictures: it reads the store from one
     * thread at a time, so the test reads it only while the game does not.
     */
    static Object store() {
        Phone.start();
        Phone.waitFor(3, 20000);
        Phone.loopWaits();
        return Phone.get(Phone.game(), "strings");
    }

    static Object record(int id) {
        return Phone.invoke(store(), "loadRecord", new Class<?>[] {short.class, boolean.class}, (short) id, false);
    }

    static boolean installed(int key) {
        return (Boolean) Phone.invoke(store(), "isPersistent", new Class<?>[] {short.class}, (short) key);
    }

    @Test
    public void eachKeyBelongsToThePageWhoseFirstKeyIsTheLastNotAboveIt() {
        // Keys 2 to 293 are in the first page, 294 and 300 are in the page that is not installed,
        // and 301 and 2000 are in an installed page, so pages begin at 294 and 301.
        assertTrue(installed(2));
        assertTrue("the last key of the first page", installed(293));
        assertFalse("the page that is not installed", installed(294));
        assertFalse(installed(300));
        assertTrue(installed(301));
        assertTrue(installed(2000));
        StringBuffer text = new StringBuffer();
        // readString fills the given buffer and returns true; record 189 holds "Text 189".
        assertTrue((Boolean) Phone.invoke(store(), "readString", new Class<?>[] {short.class, boolean.class, StringBuffer.class},
                (short) 189, false, text));
        assertEquals("Text 189", text.toString());
    }

    @Test
    public void aLevelLoadsItsLayersAndObjectsThroughItsLoaderChain() {
        // Level record 292 passes its layout, 4, to its main layer as sceneKind.
        Object level = record(292);
        assertEquals(4, Phone.num(level, "layout"));
        Object main = Phone.get(level, "mainLayer");
        assertEquals("the layout given to the main layer", 4, Phone.num(main, "sceneKind"));
        assertEquals(12, ((byte[][]) Phone.get(main, "terrain")).length);
        Object things = Array.get(Phone.get(level, "subLayers"), 0);
        // The first sub-layer holds the level's objects, and cell (1, 1) carries flag 3 where the
        // hero starts.
        assertEquals("the hero's start", 3, ((byte[][]) Phone.get(things, "cellFlags"))[1][1]);
        assertEquals("two units", 2, Phone.num(things, "typeTwoObjects.size"));
        assertEquals("three chests and two gates", 5, Phone.num(things, "typeFourObjects.size"));
        // Row 1 of recordIds begins with 305, a key in the installed page that starts at 301.
        short[] ids = ((short[][]) Phone.get(level, "recordIds"))[1];
        assertEquals(305, ids[0]);
    }

    @Test
    public void aSpriteAndAFrameTableLoadTheirImagesWhenDispatched() {
        // Record 276 has index 410 and an extra[0] of 0 before dispatch; dispatch loads its image,
        // after which size[0] is 120.
        Object splash = record(276);
        assertEquals(410, Phone.num(splash, "index"));
        assertEquals(0, Phone.at(Phone.get(splash, "extra"), 0));
        // The parameter type is looked up by the simple name Listener, and null is wrapped in a
        // one-element array so that it is passed as the argument and not taken as the argument
        // list.
        Phone.invoke(splash, "dispatch", new Class<?>[] {Phone.loaded("Listener")}, new Object[] {null});
        assertNotNull(Phone.get(splash, "image"));
        assertEquals(120, Phone.at(Phone.get(splash, "size"), 0));

        Object bar = record(315);
        // Frame table 315 counts 6 cells in its first entry; after dispatch, its first region
        // holds one offset for each of the 6 frames.
        assertEquals(6, Phone.at(Array.get(Phone.get(bar, "cellCounts"), 0), 0));
        Phone.invoke(bar, "dispatch", new Class<?>[] {Phone.loaded("Listener")}, new Object[] {null});
        Object offsets = Array.get(Array.get(Phone.get(bar, "regions"), 0), 0);
        assertEquals("one offset per frame", 6, Array.getLength(offsets));
    }
}
