/*
 * Base type for game objects: each has an id, a type byte, a position, an anchor and a controller
 * chain. The constructor builds that chain through the overridable createController, and readState
 * and dispatch both pass through it. Static members map type bytes to class names read from a
 * properties resource and create objects by reflection, so load can read a type byte and then the
 * new object's state. The remaining helpers pack bytes and shorts in big-endian order and sort
 * parallel short arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class GameObject {

    public short objectId = 0;
    public byte objectType = 0;
    public Object data;
    public ChainNode controller;
    public short[] position = new short[2];
    public short[] anchor = new short[2];

    public GameObject() {
        // createController is virtual, so a subclass override runs here, before that subclass's
        // field initializers and constructor body.
        this.createController();
    }

    public final void release() {
    }

    public abstract void onReset();

    public ChainNode createController() {
        this.controller = new ChunkReader((byte) 9, null, this);
        return this.controller;
    }

    public final void disposeController() {
        this.controller.detach();
        this.controller = null;
    }

    private static String propertiesPath = "/com/quarotix/j2me/games/ui/gameobjects.properties";
    public static Hashtable registry;

    public static final void writeShort(short value, byte[] data, int offset) {
        // Writes big-endian: writing 0x1234 puts 0x12 at offset and 0x34 at offset + 1.
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    public static final short readShort(byte[] data, int offset) {
        // Masking stops sign extension: the bytes 0xFF and 0x80 give 0xFF80, which reads back as
        // the short -128.
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    public static final int packShorts(short hi, short lo) {
        // Masking the low half keeps a negative lo from setting the high bits: packShorts(1, -1)
        // gives 0x0001FFFF.
        return ((hi & 0xFFFF) << 16 | lo & 0xFFFF);
    }

    public static final void unpackInt(int value, short[] dest, int offset) {
        // This is the reverse of packShorts: 0x0001FFFF gives 1 and -1.
        dest[offset] = (short) (value >>> 16);
        dest[offset + 1] = (short) value;
    }

    public static Object createInstance(Byte typeId) {
        Object object = null;
        Class clazz = null;
        // The registry is loaded on first use, and the method returns null if that load fails.
        if (registry == null && !loadRegistry()) {
            return null;
        }

        String className;
        // An unknown id gives null, and so does any exception from loading or instantiating the
        // class. newInstance needs a public no-argument constructor.
        if ((className = (String) registry.get(typeId)) != null) {
            try {
                if ((clazz = Class.forName(className)) != null) {
                    object = clazz.newInstance();
                }
            } catch (Exception exception) {
                object = null;
            }
        }

        return object;

    }

    public final void readState(DataInputStream dataInputStream) throws IOException {
        this.controller.load(dataInputStream);
    }

    public final boolean dispatch(Listener listener) {
        boolean hasEvent;
        // handleUpdate runs only after handleEvent returns true, so the result is true only when
        // both calls return true.
        if (hasEvent = this.controller.handleEvent(listener)) {
            hasEvent = this.controller.handleUpdate(listener);
        }

        return hasEvent;
    }

    public final void setObjectId(short id) {
        this.objectId = id;
    }

    public final short getObjectId() {
        return this.objectId;
    }

    public static void setPropertiesPath(String path) throws IOException {
        // Giving the current path again does nothing. Any other path drops the registry and
        // reloads it from the new resource.
        if (GameObject.propertiesPath.equals(path)) {
            return;
        }

        GameObject.propertiesPath = path;
        registry = null;
        GameObject.loadRegistry();
    }

    public static String getPropertiesPath() {
        return propertiesPath;
    }

    public static GameObject load(InputStream inputStream) throws IOException {
        Byte typeId = GameObject.readTypeByte(inputStream);
        GameObject gameObject = GameObject.lookup(typeId);
        if (gameObject != null) {
            gameObject.readState(new DataInputStream(inputStream));
        }

        return gameObject;
    }

    public static GameObject lookup(Byte typeId) {
        return (GameObject) GameObject.createInstance(typeId);
    }

    public static final Byte readTypeByte(InputStream inputStream) throws IOException {
        // read returns -1 at the end of the stream, and that becomes the type byte -1.
        return new Byte((byte) inputStream.read());
    }

    public static final synchronized boolean loadRegistry() {
        boolean ok = true;
        ShortKeyMap map = new ShortKeyMap(false, false);
        InputStream in = map.getClass().getResourceAsStream(propertiesPath);

        try {
            // A path that names no resource gives no stream, which fails like a read error.
            if (in == null) {
                throw new IOException(propertiesPath);
            }
            map = GameObject.parseProperties(in);
            // Filled before it is published, as createInstance reads it without the lock.
            Hashtable table = new Hashtable();

            short[] keys = map.keys;
            int count = map.size;
            for (int idx = 0; idx < count; idx++) {
                // Each key is narrowed to a byte so it matches the Byte ids that createInstance
                // looks up.
                Byte b = new Byte((byte) keys[idx]);
                String cls = map.getObject(keys[idx]).toString();
                table.put(b, cls);
            }
            registry = table;
        } catch (IOException ex) {
            ok = false;
            registry = null;
        } finally {
            // The map is cleared once its entries are copied into the table, and also on failure.
            map.clear();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }

        return ok;
    }

    // Reads entries of the form "key=value;" with numeric keys, ignoring line breaks.
    public static final ShortKeyMap parseProperties(InputStream inputStream) throws IOException {
        ShortKeyMap map = new ShortKeyMap(false, true);
        int data = 0;

        StringBuffer keyBuf = new StringBuffer();
        StringBuffer valueBuf = new StringBuffer();

        boolean readValue = false;

        while (data != -1 && (data = inputStream.read()) != -1) {
            char c = (char) data;

            if (c == '\n' || c == '\r') {
                continue;
            }
            if (!readValue) {
                // Only the first '=' ends the key, and any later '=' becomes part of the value.
                // Input of "21=a.B;" stores "a.B" under 21.
                if (c == '=') {
                    readValue = true;
                } else {
                    keyBuf.append(c);
                }
            } else {
                if (c == ';') {
                    readValue = false;

                    String key = keyBuf.toString();
                    String value = valueBuf.toString();
                    // Short.parseShort throws NumberFormatException when a key is not a plain
                    // number, for example when it contains a space. Text after the last ';' is
                    // never stored.
                    map.putObject(Short.parseShort(key), value);

                    keyBuf.delete(0, keyBuf.length());
                    valueBuf.delete(0, valueBuf.length());
                } else {
                    valueBuf.append(c);
                }
            }
        }

        return map;
    }

    public static final int toUnsigned(byte b) {
        return b & 255;
    }

    public static final int toUnsignedInt(short s) {
        return s & 65535;
    }

    public static final short combineBytes(byte b, byte c) {
        return (short) ((b & 255) << 8 | c & 255);
    }

    /**
     * Sorts keys[start..end) in ascending order and moves values along with them when values is
     * non-null. A key stops moving once the key before it is less than or equal, so equal keys
     * keep their order: keys {3,1,2} with values {a,b,c} become {1,2,3} and {b,c,a}.
     */
    public static final void insertionSort(short[] keys, short[] values, int start, int end) {
        int i = 0;
        int j = 0;
        int m = 0;

        for (i = start; i < end; ++i) {
            short key = keys[i];
            short value = 0;
            if (values != null) {
                value = values[i];
            }

            // The scan stops at index 0, not at start, so keys before start take part in the
            // comparison.
            for (j = i; !(j <= 0 || keys[j - 1] <= key); --j) {
                m = j - 1;
                keys[j] = keys[m];
                if (values != null) {
                    values[j] = values[m];
                }
            }

            keys[j] = key;
            if (values != null) {
                values[j] = value;
            }
        }

    }
}
