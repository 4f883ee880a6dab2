/*
 * Turns the plain-text descriptions into the game's binary data. parse reads each description file
 * into Line records, with each indented line attached to the top-level line above it. store
 * encodes each numbered record into a map sorted by id, then cuts that id range into page files
 * and writes an /install index for them. rules packs the rule, group, item, table and message-page
 * lines into one stream of big-endian shorts. main runs store, then rules, then writes one
 * identical silent MIDI file per name. The named map and the extra schema are filled by store's
 * first pass and read while records are encoded, so that pass has to come first.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files from the plain descriptions in data/: the record store pages
 * (/install and /<page>.bw) from store.txt, /gamerules.bin from rules.txt, and a silent MIDI file
 * for each name listed in sounds.txt. Run: java tools/DataGen.java data <output folder>
 *
 * A description line is "kind id key=value ..." (values with spaces go in double quotes, lists are
 * comma separated, a key may repeat); an indented line "sub key=value ..." belongs to the record
 * above it. A record whose id is a name is not stored on its own but embedded where it is named.
 */
public class DataGen {

    /**
     * One description line. kind is its first token, and id is its second token unless that token
     * contains '='. number is the 1-based line in the source file, used only in error messages.
     */
    static final class Line {
        final String kind;
        final String id;
        /**
         * Kept as an ordered list rather than a map so that a key can repeat: get returns the
         * first value for a key, all returns every value.
         */
        final List<String[]> pairs = new ArrayList<>();
        final List<Line> subs = new ArrayList<>();
        final int number;

        Line(String kind, String id, int number) {
            this.kind = kind;
            this.id = id;
            this.number = number;
        }

        /**
         * A bare token with no '=' is stored with the value "", so get returns "" for it rather
         * than def.
         */
        String get(String key, String def) {
            for (String[] p : pairs) {
                if (p[0].equals(key)) {
                    return p[1];
                }
            }
            return def;
        }

        /**
         * Same lookup as get, but a missing key is a fatal error that reports the source line,
         * kind and id.
         */
        String need(String key) {
            String v = get(key, null);
            if (v == null) {
                throw new IllegalArgumentException("line " + number + ": " + kind + " " + id + " needs " + key + "=");
            }
            return v;
        }

        /**
         * Values for every occurrence of key, in file order. The list is empty, never null, when
         * the key is absent.
         */
        List<String> all(String key) {
            List<String> out = new ArrayList<>();
            for (String[] p : pairs) {
                if (p[0].equals(key)) {
                    out.add(p[1]);
                }
            }
            return out;
        }

        /**
         * Integer.decode accepts decimal, 0x hex and leading-zero octal: "0x10" gives 16 and "010"
         * gives 8. A non-numeric value throws NumberFormatException.
         */
        int i(String key, int def) {
            String v = get(key, null);
            return v == null ? def : Integer.decode(v);
        }

        /**
         * A missing key reads as "", which parseInts turns into an empty array; callers index this
         * array only after checking its length, or they fail on the missing key.
         */
        int[] ints(String key) {
            return parseInts(get(key, ""));
        }
    }

    /**
     * Splits on commas and decodes each trimmed piece, so "1, 0x2" gives {1, 2}. An empty piece,
     * as in "1,,2", throws from decode.
     */
    static int[] parseInts(String v) {
        if (v.isEmpty()) {
            return new int[0];
        }
        String[] parts = v.split(",");
        int[] out = new int[parts.length];
        for (int k = 0; k < parts.length; k++) {
            out[k] = Integer.decode(parts[k].trim());
        }
        return out;
    }

    /**
     * Every physical line is counted, blank and comment-only lines included, so the numbers in
     * error messages match the file.
     */
    static List<Line> parse(File file) throws IOException {
        List<Line> lines = new ArrayList<>();
        int number = 0;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            number++;
            String text = stripComment(raw);
            if (text.trim().isEmpty()) {
                continue;
            }
            List<String> tokens = tokenize(text.trim());
            // For a line such as "page installed=no" the second token has '=', so id is "" and
            // key/value pairs start at token 1 instead of token 2.
            Line line = new Line(tokens.get(0), tokens.size() > 1 && !tokens.get(1).contains("=") ? tokens.get(1) : "", number);
            for (int k = line.id.isEmpty() ? 1 : 2; k < tokens.size(); k++) {
                String t = tokens.get(k);
                int eq = t.indexOf('=');
                // A token without '=' becomes a key whose value is the empty string.
                line.pairs.add(eq < 0 ? new String[] {t, ""} : new String[] {t.substring(0, eq), t.substring(eq + 1)});
            }
            // Indentation is judged on the raw line, before trimming. Sub lines attach only to the
            // latest top-level line and never nest; an indented line before any top-level line
            // throws IndexOutOfBoundsException.
            if (Character.isWhitespace(raw.charAt(0))) {
                lines.get(lines.size() - 1).subs.add(line);
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Double quotes toggle a quoted state, so in text="a # b" the '#' stays while a '#' outside
     * quotes cuts the rest of the line.
     */
    static String stripComment(String s) {
        boolean quoted = false;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return s.substring(0, k);
            }
        }
        return s;
    }

    /**
     * Splits on whitespace outside quotes and drops the quote characters themselves, so key="a b"
     * becomes the single token key=a b.
     */
    static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }

    // ---- the record store ----

    static final Map<String, Integer> TYPES = new LinkedHashMap<>();
    static {
        // The type byte that object writes first in every object record; kinds missing here (text,
        // image, glyphs, header) are encoded by encode's own cases.
        TYPES.put("tilesprite", 1);
        TYPES.put("actor", 2);
        TYPES.put("sprite", 3);
        TYPES.put("segment", 4);
        TYPES.put("layer", 5);
        TYPES.put("level", 6);
        TYPES.put("font", 8);
    }

    /**
     * Records whose id is not an integer, keyed by that id. They are never stored as records
     * themselves, only embedded through section, level, extraPart, font and glyphs. A repeated
     * name replaces the earlier line.
     */
    final Map<String, Line> named = new TreeMap<>();
    /**
     * Encoded bytes by numeric id; sorted so that lastKey gives the top of the last page.
     */
    final TreeMap<Integer, byte[]> records = new TreeMap<>();
    /**
     * Set by a schema line's shorts=. Slot n must receive exactly extra[n] shorts in every
     * extraPart, and the whole array is also written into the header record.
     */
    int[] extra = new int[0];

    /**
     * Three passes over the same lines. The first gathers pages, the schema and named records,
     * because encoding needs both names and schema. The second fills placeholder texts. The third
     * encodes the numbered records, which may overwrite placeholders.
     */
    void store(File description, File out) throws IOException {
        List<Line> lines = parse(description);
        List<Line> pages = new ArrayList<>();
        for (Line line : lines) {
            if (line.kind.equals("page")) {
                pages.add(line);
            } else if (line.kind.equals("schema")) {
                // A later schema line replaces an earlier one rather than adding to it.
                extra = line.ints("shorts");
            } else if (!line.id.matches("-?\\d+")) {
                named.put(line.id, line);
            }
        }
        for (Line line : lines) {
            if (line.kind.equals("texts")) {
                // Placeholder texts for a range of ids; a text given on its own line wins.
                for (int id = line.i("from", 0); id <= line.i("to", 0); id++) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // With format="Text %d" from=100 to=102 this stores records 100, 101 and 102,
                    // each as a 2-byte length followed by modified UTF-8.
                    new DataOutputStream(bytes).writeUTF(String.format(line.need("format"), id));
                    records.put(id, bytes.toByteArray());
                }
            }
        }
        for (Line line : lines) {
            if (line.kind.equals("page") || line.kind.equals("schema") || line.kind.equals("texts") || !line.id.matches("-?\\d+")) {
                continue;
            }
            int id = Integer.parseInt(line.id);
            // put returns the value it replaced. A text record may quietly replace a placeholder
            // or an earlier text, but any other kind landing on an occupied id, even a
            // placeholder's, is rejected.
            if (records.put(id, encode(line)) != null && !line.kind.equals("text")) {
                throw new IllegalArgumentException("line " + line.number + ": record " + id + " given twice");
            }
        }
        // /install: an ignored int, the page count, then per page its id, first key, no extra
        // bytes, its size and whether it is installed.
        ByteArrayOutputStream install = new ByteArrayOutputStream();
        // Store page files carry no name; each is written as <page index>.bw, in the order the
        // page lines appear.
        DataOutputStream d = new DataOutputStream(install);
        d.writeInt(0);
        d.writeByte(pages.size());
        for (int p = 0; p < pages.size(); p++) {
            Line page = pages.get(p);
            int first = page.i("first", 0);
            // A page starts one id before its first key, unless that key is 0 or less. For pages
            // first=0 and first=200 with last key 350, page 0 covers 0..199 and page 1 covers
            // 199..350; page() leaves slot 199 of page 1 empty. With no records at all, lastKey
            // throws NoSuchElementException.
            int lower = first <= 0 ? first : first - 1;
            int upper = p + 1 < pages.size() ? pages.get(p + 1).i("first", 0) - 1 : records.lastKey();
            byte[] file = page(lower, Math.min(upper, records.lastKey()));
            // A page marked installed=no still has its size recorded in /install, but no .bw file
            // is written for it.
            boolean installed = page.get("installed", "yes").equals("yes");
            d.writeInt(p);
            // The first key goes out as a short, so only its low 16 bits are kept.
            d.writeShort(first);
            d.writeByte(0);
            d.writeInt(file.length);
            d.writeBoolean(installed);
            if (installed) {
                write(new File(out, p + ".bw"), file);
            }
        }
        write(new File(out, "install"), install.toByteArray());
    }

    /** A page file: 3 bytes, total size, entry count, entry offsets, then raw entries (size 0). */
    byte[] page(int lower, int upper) throws IOException {
        // The header is 3 zero bytes, an int total, a short count and one int offset per entry: 9
        // + 4 * count bytes. Offsets are measured from the start of the file. Each entry is two
        // zero bytes followed by its data, or by nothing when the id is missing. For lower=0,
        // upper=1 and a 5-byte record 0, the header is 17 bytes, entry 0 sits at 17 and entry 1 at
        // 24.
        int count = upper - lower + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        int headerSize = 9 + 4 * count;
        for (int k = 0; k < count; k++) {
            offsets[k] = headerSize + body.size();
            byte[] data = records.get(lower + k);
            body.write(0);
            body.write(0);
            // The first slot stays empty unless the page starts at id 0; this matches store
            // stepping lower back one key.
            if (data != null && (k > 0 || lower == 0)) {
                body.write(data);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        d.write(new byte[3]);
        // The total counts the header as well as the body, so it equals the file length.
        d.writeInt(headerSize + body.size());
        d.writeShort(count);
        for (int offset : offsets) {
            d.writeInt(offset);
        }
        body.writeTo(d);
        return all.toByteArray();
    }

    /**
     * Picks the encoding by kind: text is written with writeUTF, image and glyphs as PNG bytes,
     * header as the fixed header, and every other kind as an object record.
     */
    byte[] encode(Line line) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        switch (line.kind) {
            case "text":
                d.writeUTF(line.need("text"));
                break;
            case "image":
                d.write(png(line));
                break;
            case "glyphs":
                d.write(glyphs(line));
                break;
            case "header":
                header(d);
                break;
            default:
                object(line, d);
        }
        return bytes.toByteArray();
    }

    /**
     * Apart from the schema, every value here is fixed. The schema is a slot count followed by,
     * for each slot, its length byte and that many zero bytes; extra={2,3} gives 2, then 2,0,0,
     * then 3,0,0,0.
     */
    void header(DataOutputStream d) throws IOException {
        d.writeByte(0);
        d.writeShort(1);
        d.writeByte(1);
        d.writeByte(2);
        d.writeByte(0);
        d.writeUTF("");
        d.write(new byte[16]);
        d.writeShort(0);
        d.writeUTF("");
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(extra.length);
        for (int length : extra) {
            d.writeByte(length);
            d.write(new byte[length]);
        }
    }

    /** An object record: its type byte, its id, then each loader's part in chain order. */
    void object(Line line, DataOutputStream d) throws IOException {
        // oid= overrides the record id. A named object without oid= is written with 0. The id is
        // written as a short, so values beyond 16 bits wrap.
        Integer type = TYPES.get(line.kind);
        if (type == null) {
            throw new IllegalArgumentException("line " + line.number + ": unknown kind " + line.kind);
        }
        d.writeByte(type);
        d.writeShort(line.i("oid", line.id.matches("-?\\d+") ? Integer.parseInt(line.id) : 0));
        switch (line.kind) {
            case "tilesprite":
                section(line, d);
                tileSprite(line, d);
                break;
            case "actor": {
                d.writeShort(line.i("map", 0));
                // Up to three frame values; missing ones are written as 0.
                int[] frame = line.ints("frame");
                d.writeInt(frame.length > 0 ? frame[0] : 0);
                d.writeInt(frame.length > 1 ? frame[1] : 0);
                d.writeInt(frame.length > 2 ? frame[2] : 0);
                cell(line, d);
                // The actor's optional schema part: its slot comes from kind= and its values from
                // stats=.
                extraPart(line, "kind", "stats", d);
                d.writeBoolean(line.get("visible", "yes").equals("yes"));
                break;
            }
            case "sprite": {
                d.writeShort(line.i("image", 0));
                // Only the number of region= keys is written, not how many values each region
                // holds; every value becomes a short.
                List<String> regions = line.all("region");
                d.writeInt(regions.size());
                for (String r : regions) {
                    for (int v : parseInts(r)) {
                        d.writeShort(v);
                    }
                }
                List<String> cells = line.all("cell");
                d.writeInt(cells.size());
                for (String c : cells) {
                    // Each cell= needs at least four values, written as two shorts and two bytes;
                    // fewer throws ArrayIndexOutOfBoundsException.
                    int[] v = parseInts(c);
                    d.writeShort(v[0]);
                    d.writeShort(v[1]);
                    d.writeByte(v[2]);
                    d.writeByte(v[3]);
                }
                cell(line, d);
                int[] anchor = line.ints("anchor");
                d.writeShort(anchor.length > 0 ? anchor[0] : 0);
                d.writeShort(anchor.length > 1 ? anchor[1] : 0);
                // size= is effectively required: when it is absent the array is empty and size[0]
                // throws.
                int[] size = line.ints("size");
                d.writeInt(size[0]);
                d.writeInt(size[1]);
                extraPart(line, "mode", "extra", d);
                break;
            }
            case "segment":
                cell(line, d);
                d.writeBoolean(line.get("enabled", "yes").equals("yes"));
                // The second flag of a segment is always written false.
                d.writeBoolean(false);
                d.writeByte(line.i("frame", 0));
                d.writeShort(line.i("sprite", 0));
                extraPart(line, "slot", "contents", d);
                break;
            case "font": {
                d.writeShort(line.i("image", 0));
                int[] origin = line.ints("origin");
                d.writeShort(origin.length > 0 ? origin[0] : 0);
                d.writeShort(origin.length > 1 ? origin[1] : 0);
                int[] cellSize = line.ints("cell");
                d.writeByte(cellSize[0]);
                d.writeByte(cellSize[1]);
                d.writeBoolean(line.get("across", "yes").equals("yes"));
                // alphabet= is either the name of a named record, whose chars= supplies the
                // characters, or the characters themselves. The count is a single byte, so an
                // alphabet longer than 255 characters wraps.
                String alphabet = named.containsKey(line.need("alphabet")) ? named.get(line.need("alphabet")).need("chars") : line.need("alphabet");
                d.writeByte(alphabet.length());
                for (char c : alphabet.toCharArray()) {
                    d.writeChar(c);
                }
                break;
            }
            case "layer":
                section(line, d);
                layer(line, d);
                break;
            case "level":
                level(line, d);
                break;
            default:
                throw new IllegalArgumentException("line " + line.number + ": unknown kind " + line.kind);
        }
    }

    /**
     * Writes at= as two ints, x then y, each 0 when missing.
     */
    static void cell(Line line, DataOutputStream d) throws IOException {
        int[] at = line.ints("at");
        d.writeInt(at.length > 0 ? at[0] : 0);
        d.writeInt(at.length > 1 ? at[1] : 0);
    }

    /** A schema byte (-1 for none) followed by as many shorts as the header's schema gives it. */
    void extraPart(Line line, String key, String values, DataOutputStream d) throws IOException {
        // The slot is written as a byte, so the default -1 goes out as 0xFF. values= may name a
        // named record, whose values= is used, or list the numbers directly. With shorts=2,3 in
        // the schema, kind=1 stats=5,6,7 passes the count check and writes three shorts. A slot
        // beyond the schema throws ArrayIndexOutOfBoundsException.
        int slot = line.i(key, -1);
        d.writeByte(slot);
        if (slot != -1) {
            int[] v = named.containsKey(line.get(values, "")) ? named.get(line.get(values, "")).ints("values") : line.ints(values);
            if (v.length != extra[slot]) {
                throw new IllegalArgumentException("line " + line.number + ": " + values + " needs " + extra[slot] + " values, has " + v.length);
            }
            for (int s : v) {
                d.writeShort(s);
            }
        }
    }

    /** The scene part: a flag, enabled, position, an ignored int, next index, scene kind, objects. */
    void section(Line line, DataOutputStream d) throws IOException {
        // Here enabled defaults to no, while a segment's enabled defaults to yes. When disabled,
        // no object list and no trailing byte are written at all.
        boolean enabled = line.get("enabled", "no").equals("yes");
        d.writeBoolean(false);
        d.writeBoolean(enabled);
        cell(line, d);
        d.writeInt(0);
        d.writeInt(0);
        d.writeByte(line.i("scene", 1));
        if (enabled) {
            List<String> objects = new ArrayList<>();
            // objects= may repeat, and each occurrence may hold a comma list; all of them are
            // merged in order.
            for (String list : line.all("objects")) {
                for (String name : list.split(",")) {
                    objects.add(name.trim());
                }
            }
            d.writeInt(objects.size());
            for (String name : objects) {
                Line object = named.get(name);
                if (object == null) {
                    throw new IllegalArgumentException("line " + line.number + ": no object named " + name);
                }
                // Each embedded object is written as a full object record, type byte and id
                // included, through the same encoder as stored records.
                object(object, d);
            }
            d.writeByte(0);
        }
    }

    /**
     * The frame tables: current frame, one image (and overlay image) per group, then per frame its
     * size, cell count, strip origin, strip direction, duration, transform and anchor; each cell
     * may carry overlay records of 7 shorts.
     */
    void tileSprite(Line line, DataOutputStream d) throws IOException {
        // A sub line whose kind is group opens a group. Any other sub line, such as "frame
        // 16,16,...", is added to the last group as a pair made of its kind and its id. A frame's
        // values must therefore be one token with no spaces and no '='. A frame line before any
        // group throws.
        int[] frame = line.ints("frame");
        d.writeInt(frame.length > 0 ? frame[0] : 0);
        d.writeInt(frame.length > 1 ? frame[1] : 0);
        d.writeInt(frame.length > 2 ? frame[2] : 0);
        // Each "frame" line belongs to the "group" line above it.
        List<Line> groups = new ArrayList<>();
        for (Line sub : line.subs) {
            if (sub.kind.equals("group")) {
                groups.add(sub);
            } else {
                groups.get(groups.size() - 1).pairs.add(new String[] {sub.kind, sub.id});
            }
        }
        d.writeByte(groups.size());
        for (Line g : groups) {
            d.writeShort(g.i("image", 0));
        }
        boolean overlays = false;
        for (Line g : groups) {
            overlays |= g.get("overlay", null) != null;
        }
        // The overlay table is all or nothing: once any group has overlay=, every group gets a
        // short, with 0 for the groups that give none.
        d.writeByte(overlays ? groups.size() : 0);
        if (overlays) {
            for (Line g : groups) {
                d.writeShort(g.i("overlay", 0));
            }
        }
        d.writeInt(groups.size());
        for (Line g : groups) {
            List<String> frames = g.all("frame");
            d.writeInt(frames.size());
            for (String f : frames) {
                // width,height,cells,x,y,direction,duration,transform,anchorX,anchorY
                int[] v = parseInts(f);
                // A frame needs all ten values; fewer throw ArrayIndexOutOfBoundsException. The
                // cell count in v[2] decides how many zero pairs follow.
                d.writeShort(v[0]);
                d.writeShort(v[1]);
                d.writeInt(v[2]);
                d.writeInt(v[3]);
                d.writeInt(v[4]);
                d.writeByte(v[5]);
                d.writeInt(v[6]);
                d.writeByte(v[7]);
                d.writeShort(v[8]);
                d.writeShort(v[9]);
                d.writeBoolean(false);
                // Every cell is written as two zero bytes, so no cell here carries overlay
                // records.
                for (int c = 0; c < v[2]; c++) {
                    d.writeByte(0);
                    d.writeByte(0);
                }
            }
        }
        // A trailing byte and two ints are always zero, then the schema part is taken from mode=
        // and stats=.
        d.writeByte(0);
        d.writeInt(0);
        d.writeInt(0);
        extraPart(line, "mode", "stats", d);
    }

    /**
     * A map layer: tile sheet, tile size, draw phase, rows and columns of terrain (tile numbers
     * from 1, 0 for none) and, when the section is enabled, of cell codes; then tile types.
     */
    void layer(Line line, DataOutputStream d) throws IOException {
        // tile= needs two values. Rows come from "row" sub lines and codes from "codes" sub lines,
        // in file order. The column count is taken from the first terrain row and later row
        // lengths are not checked. A layer with no row lines throws at terrain.get(0).
        d.writeShort(line.i("tiles", 0));
        int[] tile = line.ints("tile");
        d.writeShort(tile[0]);
        d.writeShort(tile[1]);
        d.writeByte(line.i("phase", 0));
        List<int[]> terrain = grid(line, "row");
        List<int[]> codes = grid(line, "codes");
        d.writeInt(terrain.size());
        d.writeInt(terrain.get(0).length);
        for (int[] row : terrain) {
            for (int v : row) {
                d.writeByte(v);
            }
        }
        // This uses the same "no" default as section, so the codes grid is present exactly when
        // section wrote an object list. Missing codes rows are padded with zeros, but a codes row
        // shorter than the first terrain row throws.
        if (line.get("enabled", "no").equals("yes")) {
            for (int r = 0; r < terrain.size(); r++) {
                for (int c = 0; c < terrain.get(0).length; c++) {
                    d.writeByte(r < codes.size() ? codes.get(r)[c] : 0);
                }
            }
        }
        List<String> types = line.all("type");
        // Each type= needs two values, written as bytes after a byte count.
        d.writeByte(types.size());
        for (String t : types) {
            int[] v = parseInts(t);
            d.writeByte(v[0]);
            d.writeByte(v[1]);
        }
        d.writeByte(0);
    }

    /**
     * cells= splits on commas with optional spaces around them or on runs of whitespace, so "1 2,
     * 0x3" gives {1, 2, 3}.
     */
    static List<int[]> grid(Line line, String key) {
        List<int[]> rows = new ArrayList<>();
        for (Line sub : line.subs) {
            if (sub.kind.equals(key)) {
                String[] cells = sub.need("cells").split("\\s*,\\s*|\\s+");
                int[] row = new int[cells.length];
                for (int k = 0; k < cells.length; k++) {
                    row[k] = Integer.decode(cells[k]);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * A level: layout, fill colour, the sprites and frame tables it loads, its sub-layers, its
     * main layer, then empty shape tables and map ids.
     */
    void level(Line line, DataOutputStream d) throws IOException {
        // layout defaults to 4 and color to 0. sprites= and maps= are each written as an int count
        // followed by shorts.
        d.writeByte(line.i("layout", 4));
        d.writeInt(line.i("color", 0));
        for (String key : new String[] {"sprites", "maps"}) {
            int[] ids = line.ints(key);
            d.writeInt(ids.length);
            for (int v : ids) {
                d.writeShort(v);
            }
        }
        // A missing or empty layers= gives zero layers. Each listed name must be a named record:
        // an unknown name hands null to object, which throws NullPointerException.
        String[] layers = line.get("layers", "").isEmpty() ? new String[0] : line.need("layers").split(",");
        d.writeInt(layers.length);
        for (String name : layers) {
            object(named.get(name.trim()), d);
        }
        String main = line.get("main", null);
        // A presence byte, 1 or 0, precedes the optional main layer.
        d.writeByte(main == null ? 0 : 1);
        if (main != null) {
            object(named.get(main), d);
        }
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(0);
    }

    // ---- images ----

    static byte[] png(Line line) throws IOException {
        // size= is written like 64x32; replacing 'x' with ',' makes it {64, 32}.
        int[] size = parseInts(line.need("size").replace('x', ','));
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // cells=N splits the image across into N frames, each filled and outlined on its own;
        // colors= gives each its own fill.
        int cells = line.i("cells", 1);
        // colors= wins over color=, which wins over grey. Colors cycle, so with two colors and
        // three cells the third cell reuses the first. A six-digit hex value gives an opaque
        // colour.
        String[] colors = line.get("colors", line.get("color", "808080")).split(",");
        String border = line.get("border", null);
        // The frame width is truncated: 50 pixels in 3 cells gives 16 each, leaving columns 48 and
        // 49 transparent.
        int w = size[0] / cells;
        for (int k = 0; k < cells; k++) {
            g.setColor(new Color(Integer.parseInt(colors[k % colors.length], 16)));
            // shape=diamond draws each frame as a map tile of the diamond layout.
            int[] xs = {k * w + w / 2, k * w + w - 1, k * w + w / 2, k * w};
            // The diamond's corners are the top middle, right middle, bottom middle and left
            // middle of the frame.
            int[] ys = {0, size[1] / 2, size[1] - 1, size[1] / 2};
            boolean diamond = line.get("shape", "box").equals("diamond");
            if (diamond) {
                g.fillPolygon(xs, ys, 4);
            } else {
                g.fillRect(k * w, 0, w, size[1]);
            }
            if (border != null) {
                g.setColor(new Color(Integer.parseInt(border, 16)));
                if (diamond) {
                    g.drawPolygon(xs, ys, 4);
                } else {
                    g.drawRect(k * w, 0, w - 1, size[1] - 1);
                }
            }
        }
        g.dispose();
        return encodePng(image);
    }

    /** A font strip: each character of the alphabet drawn in a system font in its own cell. */
    byte[] glyphs(Line line) throws IOException {
        // The strip is laid out across or down, with one cell per character, so the image is cell
        // width times length by cell height, or the reverse. The alphabet is resolved exactly as
        // font does it, so a font record and its strip agree on count and order.
        int[] cell = line.ints("cell");
        String alphabet = named.containsKey(line.need("alphabet")) ? named.get(line.need("alphabet")).need("chars") : line.need("alphabet");
        boolean across = line.get("across", "yes").equals("yes");
        BufferedImage image = new BufferedImage(across ? cell[0] * alphabet.length() : cell[0],
                across ? cell[1] : cell[1] * alphabet.length(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(new Color(Integer.parseInt(line.get("color", "ffffff"), 16)));
        // points= defaults to the cell height.
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, line.i("points", cell[1])));
        FontMetrics metrics = g.getFontMetrics();
        // Characters listed in bar= are drawn as solid blocks and those in frame= as outlines:
        // the menus build their highlight bars from such glyphs.
        String bar = line.get("bar", "");
        // A character in both bar= and frame= is drawn as a solid bar. A frame glyph is only its
        // top and bottom edges, not a box.
        String frame = line.get("frame", "");
        Color text = g.getColor();
        for (int k = 0; k < alphabet.length(); k++) {
            String c = alphabet.substring(k, k + 1);
            int left = across ? k * cell[0] : 0;
            int top = across ? 0 : k * cell[1];
            if (bar.contains(c) || frame.contains(c)) {
                g.setColor(new Color(Integer.parseInt(line.get("barcolor", "204080"), 16)));
                if (bar.contains(c)) {
                    g.fillRect(left, top, cell[0], cell[1]);
                } else {
                    g.drawLine(left, top, left + cell[0] - 1, top);
                    g.drawLine(left, top + cell[1] - 1, left + cell[0] - 1, top + cell[1] - 1);
                }
                // The bar colour replaced the text colour, so it is put back before the next
                // character.
                g.setColor(text);
                continue;
            }
            // Centred horizontally on its advance width, with the baseline placed so that ascent
            // and descent straddle the cell's middle. An 8-pixel cell with ascent 7 and descent 2
            // puts the baseline at top + 6.
            g.drawString(c, left + (cell[0] - metrics.stringWidth(c)) / 2, top + (cell[1] + metrics.getAscent() - metrics.getDescent()) / 2);
        }
        g.dispose();
        return encodePng(image);
    }

    static byte[] encodePng(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- the rules file ----

    /**
     * gamerules.bin, all big-endian shorts: the level size, the packed rule table, the skill
     * groups, the skills known at start, the item table, the stat tables and the message pages.
     */
    static void rules(File description, File out) throws IOException {
        // The level size comes from the first size line, or is 0,0 without one. The rule table is
        // built as one list of ints: the rule count, then for each rule 9 head values, the effect
        // count and 7 values per effect, the combo count and values, and the needs count. Only
        // when needs is non-empty do chain, the link count, the links and then the needs follow.
        List<Line> lines = parse(description);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        Line size = first(lines, "size");
        d.writeShort(size == null ? 0 : size.i("width", 0));
        d.writeShort(size == null ? 0 : size.i("height", 0));
        List<Integer> table = new ArrayList<>();
        List<Line> rules = of(lines, "rule");
        table.add(rules.size());
        for (Line rule : rules) {
            // Ids must equal their position: lines "rule 0" then "rule 2" fail on the second,
            // which is at index 1.
            if (Integer.parseInt(rule.id) != rules.indexOf(rule)) {
                throw new IllegalArgumentException("line " + rule.number + ": rules are numbered in order from 0");
            }
            int[] head = rule.ints("head");
            if (head.length != 9) {
                throw new IllegalArgumentException("line " + rule.number + ": a rule head has 9 values");
            }
            for (int v : head) {
                table.add(v);
            }
            List<String> effects = rule.all("effect");
            table.add(effects.size());
            for (String e : effects) {
                int[] v = parseInts(e);
                if (v.length != 7) {
                    throw new IllegalArgumentException("line " + rule.number + ": an effect has 7 values");
                }
                for (int x : v) {
                    table.add(x);
                }
            }
            int[] combo = rule.ints("combo");
            table.add(combo.length);
            for (int v : combo) {
                table.add(v);
            }
            int[] needs = rule.ints("needs");
            table.add(needs.length);
            if (needs.length > 0) {
                // chain: the rule the alternate sequence runs, or below -1 to run the needed rules.
                int[] links = rule.ints("links");
                table.add(rule.i("chain", 0));
                table.add(links.length);
                for (int v : links) {
                    table.add(v);
                }
                for (int v : needs) {
                    table.add(v);
                }
            }
        }
        // The length is a count of shorts, not bytes; every value is cut to 16 bits.
        d.writeShort(table.size());
        for (int v : table) {
            d.writeShort(v);
        }
        // Each group is written as its label, then the count of its rules= and the values
        // themselves.
        shortRows(d, of(lines, "group"), new String[] {"label"}, "rules", true);
        // Learned skills are a count, then a group and an index per line.
        List<Line> learned = of(lines, "learned");
        d.writeShort(learned.size());
        for (Line l : learned) {
            d.writeShort(l.i("group", 0));
            d.writeShort(l.i("index", 0));
        }
        // Each item is exactly five shorts, with 0 for any field left out, and carries no list.
        shortRows(d, of(lines, "item"), new String[] {"rule", "min", "max", "armour", "slot"}, null, false);
        List<Line> tables = of(lines, "table");
        d.writeShort(tables.size());
        for (Line t : tables) {
            d.writeShort(Integer.parseInt(t.id));
            List<Line> rows = new ArrayList<>();
            // Every sub line counts as a row, whatever its kind. Its id must be an integer and is
            // written before its values.
            for (Line sub : t.subs) {
                rows.add(sub);
            }
            // The first row fixes the column count and an empty table has 0 columns; any later row
            // of a different length is rejected.
            int cols = rows.isEmpty() ? 0 : rows.get(0).ints("values").length;
            d.writeShort(cols);
            d.writeShort(rows.size());
            for (Line row : rows) {
                int[] v = row.ints("values");
                if (v.length != cols) {
                    throw new IllegalArgumentException("line " + row.number + ": a table row needs " + cols + " values");
                }
                d.writeShort(Integer.parseInt(row.id));
                for (int x : v) {
                    d.writeShort(x);
                }
            }
        }
        // Pages are numbered; a number left out is a blank page that returns after a second.
        TreeMap<Integer, Line> numbered = new TreeMap<>();
        // A later page with the same number replaces an earlier one. The gap line built below has
        // no pairs, so every field takes its default.
        for (Line p : of(lines, "page")) {
            numbered.put(Integer.parseInt(p.id), p);
        }
        List<Line> pages = new ArrayList<>();
        // Only numbers 0 up to the highest are written; a negative page number is never reached
        // and is dropped.
        for (int k = 0; !numbered.isEmpty() && k <= numbered.lastKey(); k++) {
            pages.add(numbered.containsKey(k) ? numbered.get(k) : new Line("page", "" + k, 0));
        }
        d.writeShort(pages.size());
        for (Line p : pages) {
            for (int k = 1; k <= 3; k++) {
                // line1 to line3 each hold two values; a missing value is written as -1.
                int[] v = p.ints("line" + k);
                d.writeShort(v.length > 0 ? v[0] : -1);
                d.writeShort(v.length > 1 ? v[1] : -1);
            }
            d.writeShort(p.i("delay", 1000));
            d.writeShort(p.i("next", 0));
            d.writeShort(p.i("trigger", -1));
            d.writeShort(p.i("clear", -1));
        }
        write(new File(out, "gamerules.bin"), bytes.toByteArray());
    }

    /**
     * Writes a row count, then each named field as a short with 0 for a missing one, then, when
     * list is given, its values with a length prefix only if counted is true.
     */
    static void shortRows(DataOutputStream d, List<Line> rows, String[] fields, String list, boolean counted) throws IOException {
        d.writeShort(rows.size());
        for (Line row : rows) {
            for (String f : fields) {
                d.writeShort(row.i(f, 0));
            }
            if (list != null) {
                int[] v = row.ints(list);
                if (counted) {
                    d.writeShort(v.length);
                }
                for (int x : v) {
                    d.writeShort(x);
                }
            }
        }
    }

    /**
     * The first line of the kind, or null when there is none.
     */
    static Line first(List<Line> lines, String kind) {
        List<Line> found = of(lines, kind);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * All top-level lines of the kind, in file order; sub lines are not searched.
     */
    static List<Line> of(List<Line> lines, String kind) {
        List<Line> out = new ArrayList<>();
        for (Line l : lines) {
            if (l.kind.equals(kind)) {
                out.add(l);
            }
        }
        return out;
    }

    // ---- sounds ----

    /**
     * A format 0 MIDI file whose one track is an hour of rest. It is that long because
     * MicroEmulator closes a player when its track ends, where a phone keeps it prefetched, and the
     * game stops the intro music it waited for: a closed player throws there.
     */
    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The header chunk is length 6, format 0, one track and a 96-tick division. The track
        // chunk's length of 6 counts exactly the bytes written after it.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(6);
        // 691200 ticks (an hour at 96 ticks a beat and 120 beats a minute) as a variable-length
        // delta, then the end of the track.
        d.write(new byte[] {(byte) 0xAA, (byte) 0x98, 0x00, (byte) 0xFF, 0x2F, 0});
        return bytes.toByteArray();
    }

    static void write(File file, byte[] data) throws IOException {
        // Creates any missing folders and overwrites an existing file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the description folder and args[1] the output folder; too few arguments throw
        // ArrayIndexOutOfBoundsException.
        File in = new File(args[0]);
        File out = new File(args[1]);
        new DataGen().store(new File(in, "store.txt"), out);
        rules(new File(in, "rules.txt"), out);
        // Each non-comment line of sounds.txt is a file name under the output folder and may
        // include subfolders. Every sound file gets identical bytes.
        for (String name : Files.readAllLines(new File(in, "sounds.txt").toPath())) {
            if (!stripComment(name).trim().isEmpty()) {
                write(new File(out, stripComment(name).trim()), silentMidi());
            }
        }
    }
}
