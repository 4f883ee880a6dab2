package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startHost() {
        org.microemu.app.Headless.main(new String[0]);
    }

    @Test
    public void anInstallListingOnePageIsRead() throws Exception {
        File dir = folder.newFolder();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "install")));
        out.writeInt(0);
        out.writeByte(1); // one page: id 7, keys from 0, no data, 100 bytes, installed
        out.writeInt(7);
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(100);
        out.writeBoolean(true);
        out.close();
        // The game's classes, loaded anew so that this /install stands in for the game's own.
        ClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL(), new File("target/classes").toURI().toURL()},
                getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }

            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
        Class<?> type = loader.loadClass("unnamed.SaveStore");
        Object store = type.getMethod("getInstance", String.class).invoke(null, "b");
        Method read = type.getDeclaredMethod("readInstallHeader");
        read.setAccessible(true);
        assertEquals((byte) 1, read.invoke(store));
        assertArrayEquals(new int[] {7}, (int[]) type.getField("recordIds").get(store));
    }

    @Test
    public void aGameWhoseStoreFailsToOpenDoesNotStart() {
        SaveStore.instance = new SaveStore();
        SaveStore.instance.pages = new PagedRecordStore("b.bw"); // no pages allocated
        assertFalse(new GameData().initGame(new GameCanvas(), null, "/gamerules.bin", new GameState()));
    }
}
