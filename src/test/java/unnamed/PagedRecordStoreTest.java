/*
 * Reads keyed records through `PagedRecordStore`, from two shipped resource files and from a
 * record-store page. `pages` allocates three page slots and opens slot 0 for keys 0 to 293 and
 * slot 2 for keys from 300. Slot 1 stays empty, so keys 294 to 299 fall in no page. `readAt` gives
 * a stream for one key, or null when no page holds it. `readRange` reads a run of texts into a
 * `ShortKeyMap`, and only when the run stays inside a single page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped pages /0.bw (keys 0 to 293) and /2.bw (from 301), read by key. */
public class PagedRecordStoreTest {

    @BeforeClass
    public static void startHost() {
        org.microemu.app.Headless.main(new String[0]);
    }

    static PagedRecordStore pages() throws IOException {
        PagedRecordStore pages = new PagedRecordStore("b.bw");
        pages.allocate((byte) 3);
        assertTrue(pages.openPage((byte) 0, "/0.bw", (short) 0, (short) 293));
        // A key is found relative to its page's start: renamed to `/0.bw` below, key 302 reads
        // that file's key 2, "Text 2".
        assertTrue(pages.openPage((byte) 2, "/2.bw", (short) 300, Short.MAX_VALUE));
        return pages;
    }

    @Test
    public void keysAreReadFromThePageWhoseRangeHoldsThem() throws IOException {
        PagedRecordStore pages = pages();
        assertEquals("Text 2", new DataInputStream(pages.readAt((short) 2)).readUTF());
        assertEquals("Text 252", new DataInputStream(pages.readAt((short) 252)).readUTF());
        assertEquals("a record of the second file", 1, pages.readAt((short) 315).read());
        assertEquals("its size", 8, pages.getUnpackedSize((short) 2));
        // Key 441 lies in `/2.bw` far enough in that its size is read beyond the file's first 8
        // KB.
        assertEquals("a size read past the first 8 KB of its file", 119, pages.getUnpackedSize((short) 441));
        assertNull("no page holds the key", pages.readAt((short) 296));
    }

    @Test
    public void aRangeOfTextsIsLinkedOnlyWithinOnePage() throws IOException {
        ShortKeyMap cache = new ShortKeyMap(false, true);
        assertTrue(pages().readRange((short) 2, (short) 252, cache));
        assertEquals("Text 181", cache.getObject((short) 181));
        // Keys 290 to 302 span slot 0, the gap and slot 2, so the range is refused.
        assertFalse(pages().readRange((short) 290, (short) 302, new ShortKeyMap(false, true)));
    }

    @Test
    public void aPageClearedOrRenamedReadsItsNewResourceFromItsStart() throws IOException {
        PagedRecordStore pages = pages();
        // A null name clears slot 0 before it is opened again on the same file.
        assertTrue(pages.openPage((byte) 0, null, (short) 0, (short) 0));
        assertTrue(pages.openPage((byte) 0, "/0.bw", (short) 0, (short) 293));
        assertEquals("Text 2", new DataInputStream(pages.readAt((short) 2)).readUTF());
        assertTrue(pages.openPage((byte) 2, "/0.bw", (short) 300, Short.MAX_VALUE));
        assertEquals("Text 2", new DataInputStream(pages.readAt((short) 302)).readUTF());
    }

    /** A page kept in the record store "texts.0": its header in record 1, then one record per text. */
    @Test
    public void aRangeOfTextsIsLinkedFromARecordStorePage() throws Exception {
        try {
            // Removes any store left by an earlier run; a missing store only throws, which is
            // ignored.
            RecordStore.deleteRecordStore("texts.0");
        } catch (Exception e) {
        }
        RecordStore rs = RecordStore.openRecordStore("texts.0", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header record: three bytes, then an int total of 15, a short count of 3 and each text's
        // int offset: 0, 5 and 10.
        out.write(new byte[3]);
        out.writeInt(15);
        out.writeShort(3);
        // Each text record is 5 bytes: 2 for the short, then `writeUTF` writes a 2-byte length and
        // 1 byte for the letter. So the offsets are i * 5 and the total is 3 * 5 = 15.
        for (int i = 0; i < 3; i++) {
            out.writeInt(i * 5);
        }
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        for (String text : new String[] {"A", "B", "C"}) {
            // Clears the shared buffer so that each record holds only its own text.
            bytes.reset();
            out.writeShort(0); // stored raw
            out.writeUTF(text);
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        rs.closeRecordStore();
        PagedRecordStore pages = new PagedRecordStore("texts");
        pages.allocate((byte) 1);
        // Slot 0 is loaded from the store "texts" with keys 10 to 12. Key 12 is then the third
        // text, "C".
        assertTrue(pages.loadRecord((byte) 0, (short) 10, (short) 12));
        ShortKeyMap cache = new ShortKeyMap(false, true);
        assertTrue(pages.readRange((short) 10, (short) 12, cache));
        assertEquals("C", cache.getObject((short) 12));
    }
}
