/*
 * Caches sound records in the shared SaveStore once for the class, then calls SoundPlayer methods
 * by name to check loading, playing, reloading and closing its player slots. Every test but the
 * last builds its own SoundPlayer. All tests read the same cached records, and the last one uses
 * the class-wide instance from getInstance.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives SoundPlayer's private methods by name on MicroEmulator's MMAPI. Sounds A, B and C are the
 * silent kick.mid behind a MIDI header (type 7, volume 100) in the store's cache; MISSING has no
 * record. Without a sound card the players stay silent but keep their states.
 */
public class SoundPlayerTest {

    static final short A = 1, B = 2, C = 3, MISSING = 9;

    @BeforeClass
    public static void loadSounds() throws Exception {
        // MicroEmulator must run headless first so that the MIDP and MMAPI classes work off a
        // device.
        org.microemu.app.Headless.main(new String[0]);
        SaveStore store = SaveStore.getInstance();
        store.pages = new PagedRecordStore("b");
        store.pages.allocate((byte) 0);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {7, 100});
        InputStream midi = SoundPlayerTest.class.getResourceAsStream("/kick.mid");
        for (int b; (b = midi.read()) != -1;) {
            record.write(b);
        }
        // A, B and C are cached with the same bytes, so they differ only by id.
        for (short id : new short[] {A, B, C}) {
            call(store, "cacheObject", id, record.toByteArray());
        }
    }

    /**
     * Finds the first method declared on the target's own class with this name and argument count,
     * ignoring parameter types; a null target selects SoundPlayer's static methods. A short[]
     * argument is not an Object[], so it arrives as one argument. Wrapped exceptions are unwrapped
     * so that a test sees the method's own exception.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target == null ? SoundPlayer.class : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Asserts that loadSounds returns the id count as a short, so every id given here must have a
     * cached record.
     */
    static SoundPlayer loaded(short... ids) throws Exception {
        SoundPlayer sound = new SoundPlayer();
        assertEquals((short) ids.length, call(sound, "loadSounds", ids));
        return sound;
    }

    @Test
    public void playingAnUnloadedIdLoadsAndStartsIt() throws Exception {
        SoundPlayer sound = loaded(A, B);
        // C is not in the loaded set A, B, yet play returns true and isPlaying reports it, so play
        // loads an id on demand.
        assertEquals(true, call(sound, "play", C, false));
        assertEquals(true, call(sound, "isPlaying", C));
    }

    @Test
    public void loadingAnUnknownIdSparesThePlayingSlot() throws Exception {
        SoundPlayer sound = loaded(A, B);
        // A plays with the flag true, then C is requested; A must still be playing afterwards, so
        // loading C did not take A's slot.
        call(sound, "play", A, true);
        call(sound, "play", C, false);
        assertEquals(true, call(sound, "isPlaying", A));
    }

    @Test
    public void reloadAllRenewsEveryLoadedSlotUnderItsOwnId() throws Exception {
        SoundPlayer sound = new SoundPlayer();
        short[] ids = {A, MISSING, B};
        // MISSING has no record, so only 2 of the 3 ids load, and reloadAll with the same list
        // must still prefetch A and B.
        assertEquals((short) 2, call(sound, "loadSounds", ids));
        call(sound, "reloadAll", ids);
        assertEquals(true, call(sound, "isPrefetched", A));
        assertEquals(true, call(sound, "isPrefetched", B));
    }

    @Test
    public void closeAllSkipsTheSlotsNotYetLoaded() throws Exception {
        SoundPlayer sound = loaded(A);
        Player player = (Player) call(sound, "getPlayer", A);
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        players.set(sound, new Player[] {player, null}); // as loadSounds has it before B loads
        // The second slot is null, so closeAll must close A's player and step over the null.
        call(sound, "closeAll");
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void anEmptySetAfterALoadLeavesItUninitializedAndLoadable() throws Exception {
        SoundPlayer sound = loaded(A);
        // An empty set returns 0 and leaves the player uninitialized, yet a later load of B still
        // returns 1.
        assertEquals((short) 0, call(sound, "loadSounds", new short[0]));
        assertEquals(false, call(sound, "isInitialized"));
        assertEquals((short) 1, call(sound, "loadSounds", new short[] {B}));
    }

    @Test
    public void reloadingTheSingletonKeepsIt() throws Exception {
        // A null target makes call look up the static getInstance.
        SoundPlayer sound = (SoundPlayer) call(null, "getInstance");
        call(sound, "loadSounds", new short[] {A});
        call(sound, "loadSounds", new short[] {B});
        assertSame(sound, call(null, "getInstance"));
    }
}
