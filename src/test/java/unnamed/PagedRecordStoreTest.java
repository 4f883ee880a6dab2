package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The shipped pages /0.bw (keys 0 to 293) and /2.bw (from 301), read by key. */
public class PagedRecordStoreTest {

    static PagedRecordStore pages() throws IOException {
        PagedRecordStore pages = new PagedRecordStore("b.bw");
        pages.allocate((byte) 3);
        assertTrue(pages.openPage((byte) 0, "/0.bw", (short) 0, (short) 293));
        assertTrue(pages.openPage((byte) 2, "/2.bw", (short) 300, Short.MAX_VALUE));
        return pages;
    }

    @Test
    public void keysAreReadFromThePageWhoseRangeHoldsThem() throws IOException {
        PagedRecordStore pages = pages();
        assertEquals("Text 2", new DataInputStream(pages.readAt((short) 2)).readUTF());
        assertEquals("Text 252", new DataInputStream(pages.readAt((short) 252)).readUTF());
        assertEquals("a record of the second file", 1, pages.readAt((short) 315).read());
        assertEquals("its size", 8, pages.getValue((short) 2));
        assertNull("no page holds the key", pages.readAt((short) 296));
    }

    @Test
    public void aRangeOfTextsIsLinkedOnlyWithinOnePage() throws IOException {
        ShortKeyMap cache = new ShortKeyMap(false, true);
        assertTrue(pages().readRange((short) 2, (short) 252, cache));
        assertEquals("Text 181", cache.getObject((short) 181));
        assertFalse(pages().readRange((short) 290, (short) 302, new ShortKeyMap(false, true)));
    }
}
