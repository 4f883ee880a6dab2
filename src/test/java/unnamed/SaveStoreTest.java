/*
 * Checks that GameData.initGame returns false when the save store's paged record store has no page
 * allocated, with MicroEmulator started headless first.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveStoreTest {

    @BeforeClass
    public static void startHost() {
        org.microemu.app.Headless.main(new String[0]);
    }

    @Test
    public void aGameWhoseStoreFailsToOpenDoesNotStart() {
        SaveStore.instance = new SaveStore();
        SaveStore.instance.pages = new PagedRecordStore("b.bw"); // no pages allocated
        assertFalse(new GameData().initGame(new GameCanvas(), null, "/gamerules.bin", new GameState()));
    }
}
