/*
 * Parses a little-endian preset image held in a ByteBuffer into a Preset, and throws
 * PresetFormatException at the first inconsistency it finds. read checks the fixed header and a
 * CRC over everything after the header. It then checks the table of tagged sections: tags are
 * unique, offsets are aligned, every section lies inside the file, no two sections overlap and
 * every required tag is present. Each section's byte range then goes to a Cursor, a bounds-checked
 * reader that advances an absolute position and must stop exactly at the section end. HEAD is
 * parsed first because MAPS and CLTH take their expected sizes from it.
 */
package daldelin.dress.preset;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Разбор и побайтовая проверка VDPR. Каждая секция читается своим
 * {@link Cursor}ом; отсутствие секции из {@link PresetFormat#REQUIRED},
 * несовпадение crc, счётчика или длины — ошибка {@link PresetFormatException}
 * с тегом секции.
 */
public final class PresetReader {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private PresetReader() {
    }

    /**
     * Names used in error messages for the nine u16 grid values in HEAD. Their order is the read
     * order and also the index order grid[0]..grid[8] passed to PresetHeader.
     */
    static final String[] GRID_KEYS = {"tw", "th", "unit", "torsoRows", "pin", "c", "r", "nr", "kt"};

    /**
     * @param littleEndian прочитанный файл. Разбор не двигает {@code position}
     *        чужого буфера, потому что берётся дубль с порядком little-endian.
     */
    public static Preset read(ByteBuffer littleEndian) throws PresetFormatException {
        ByteBuffer b = littleEndian.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Table offsets are relative to the caller's position, so base is added to every absolute
        // read. flen counts only the bytes up to the limit, so anything beyond the limit is not
        // part of the file.
        final int base = b.position();
        int flen = b.remaining();
        if (flen < PresetFormat.HEADER_BYTES) {
            throw fileError("файл короче заголовка: " + flen + " байт");
        }
        // Absolute gets leave b's position untouched. The header holds magic (i32) at 0, format
        // (u16) at 4, sectionCount (u16) at 6 and the CRC at base + 8.
        int magic = b.getInt(base);
        if (magic != PresetFormat.MAGIC) {
            throw fileError("magic 0x" + Integer.toHexString(magic));
        }
        // Masking reads the u16 unsigned, so 0xFFFF becomes 65535 rather than -1.
        int format = b.getShort(base + 4) & 0xFFFF;
        if (format != PresetFormat.FORMAT) {
            throw fileError("неизвестный format " + format);
        }
        int sectionCount = b.getShort(base + 6) & 0xFFFF;
        // Zero sections is rejected here, before any table arithmetic is done.
        if (sectionCount < 1 || sectionCount > PresetFormat.MAX_SECTIONS) {
            throw fileError("sectionCount " + sectionCount);
        }
        // Entries start right after the header, so tableEnd is the first byte a section may use.
        // With 3 sections it is HEADER_BYTES + 3·TABLE_ENTRY_BYTES.
        int tableEnd = PresetFormat.HEADER_BYTES + PresetFormat.TABLE_ENTRY_BYTES * sectionCount;
        if (flen < tableEnd) {
            throw fileError("файл короче таблицы секций: " + flen + " < " + tableEnd);
        }
        // Read unsigned into a long so it compares directly with CRC32.getValue(), which is also
        // in 0..2^32-1.
        long declaredCrc = b.getInt(base + 8) & 0xFFFFFFFFL;
        // The checksum covers the table and all section bodies but not the header, which holds the
        // stored value itself.
        long actualCrc = crc32(b, base + PresetFormat.HEADER_BYTES, base + flen);
        if (actualCrc != declaredCrc) {
            throw fileError("crc: в файле " + Long.toHexString(declaredCrc)
                    + ", посчитан " + Long.toHexString(actualCrc));
        }

        List<Entry> entries = new ArrayList<>(sectionCount);
        for (int e = 0; e < sectionCount; e++) {
            int at = base + PresetFormat.HEADER_BYTES + PresetFormat.TABLE_ENTRY_BYTES * e;
            int tag = b.getInt(at);
            // Offset and length are unsigned 32-bit values. Kept in a long, a value like
            // 0xFFFFFFF0 stays positive and offset + length cannot wrap, so the bound checks below
            // are exact.
            long offset = b.getInt(at + 4) & 0xFFFFFFFFL;
            long length = b.getInt(at + 8) & 0xFFFFFFFFL;
            String tname = PresetFormat.tagName(tag);
            // Linear scan over the earlier entries; the table has at most MAX_SECTIONS entries, so
            // the quadratic cost is bounded.
            for (Entry dup : entries) {
                if (dup.tag == tag) {
                    throw fileError("повтор тега " + tname);
                }
            }
            if (offset < tableEnd) {
                throw fileError("секция " + tname + ": offset " + offset + " < " + tableEnd);
            }
            if (offset % 4L != 0L) {
                throw fileError("секция " + tname + ": offset " + offset
                        + " не кратен 4");
            }
            // Once this passes, both values are at most flen, which is why the int casts in the
            // Entry below lose nothing.
            if (offset + length > flen) {
                throw fileError("секция " + tname + ": offset + length "
                        + (offset + length) + " > " + flen);
            }
            entries.add(new Entry(tag, tname, (int) offset, (int) length));
        }
        // секции не пересекаются
        List<Entry> byOffset = new ArrayList<>(entries);
        // After sorting a copy by offset, only neighbours need comparing: if no section runs into
        // the next one, none reaches any later one. Example: prev at 64 with length 16 ends at 80,
        // so cur at 72 fails and cur at 80 passes. Zero-length sections never fail this test.
        byOffset.sort((x, y) -> Integer.compare(x.offset, y.offset));
        for (int e = 1; e < byOffset.size(); e++) {
            Entry prev = byOffset.get(e - 1);
            Entry cur = byOffset.get(e);
            if (prev.offset + prev.length > cur.offset) {
                throw fileError("секции пересекаются: " + prev.name + " и " + cur.name);
            }
        }
        // Every tag listed in REQUIRED must appear in the table, or the file is rejected with that
        // tag's name.
        for (int req : PresetFormat.REQUIRED) {
            boolean found = false;
            for (Entry e : entries) {
                if (e.tag == req) {
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            }
            throw fileError("нет секции " + PresetFormat.tagName(req));
        }

        // HEAD must be parsed first because readMaps and readCloth check their sizes against its
        // grid values. Only the nine tags below are consumed; any other entry has passed the table
        // checks above and is otherwise ignored.
        PresetHeader h = readHead(cursor(b, base, entries, PresetFormat.TAG_HEAD));
        TextureMaps maps = readMaps(cursor(b, base, entries, PresetFormat.TAG_MAPS), h);
        ClothData cloth = readCloth(cursor(b, base, entries, PresetFormat.TAG_CLTH), h);
        HairData hair = readHair(cursor(b, base, entries, PresetFormat.TAG_HAIR));
        RibbonData ribbons = readRibbons(cursor(b, base, entries, PresetFormat.TAG_RIBN));
        EyeSpec[] eyes = readEyes(cursor(b, base, entries, PresetFormat.TAG_EYES));
        RetouchOp[] retouch = readRetouch(cursor(b, base, entries, PresetFormat.TAG_RTCH));
        AtlasLayout atlas = readAtlas(cursor(b, base, entries, PresetFormat.TAG_ATLS));
        PresetCounters cntr = readCounters(cursor(b, base, entries, PresetFormat.TAG_CNTR));
        // The preset's name is taken from HEAD.
        return new Preset(h.presetName, h, maps, cloth, hair, ribbons, eyes, retouch, atlas, cntr);
    }

    // --- HEAD ----------------------------------------------------------------

    private static PresetHeader readHead(Cursor r) throws PresetFormatException {
        // Only formatVersion 1 is accepted, separately from the file-level format checked in read.
        int formatVersion = r.u16("formatVersion");
        if (formatVersion != 1) {
            throw r.err("formatVersion " + formatVersion);
        }
        int variant = r.u8("variant");
        if (variant != PresetFormat.VARIANT_A && variant != PresetFormat.VARIANT_B) {
            throw r.err("variant " + variant);
        }
        int hatMode = r.u8("hatMode");
        if (hatMode != PresetFormat.HAT_PAGE && hatMode != PresetFormat.HAT_VANILLA) {
            throw r.err("hatMode " + hatMode);
        }
        String presetName = r.str("presetName");
        // The length is measured in UTF-8 bytes of the decoded string, not in chars. A name of 40
        // Cyrillic letters is 80 bytes and fails the 64-byte limit.
        int nameBytes = presetName.getBytes(StandardCharsets.UTF_8).length;
        if (nameBytes < 1 || nameBytes > 64) {
            throw r.err("presetName «" + presetName + "»: 1..64 байта");
        }
        String bakerVersion = r.str("bakerVersion");
        int bakerBytes = bakerVersion.getBytes(StandardCharsets.UTF_8).length;
        if (bakerBytes < 1 || bakerBytes > 128) {
            throw r.err("bakerVersion: 1..128 байт");
        }
        int skinW = r.u16("skinW");
        int skinH = r.u16("skinH");
        // su is kept as read. slim is a u8 flag that must be exactly 0 or 1 and becomes a boolean.
        int su = r.u8("su");
        int slim = r.u8("slim");
        if (slim != 0 && slim != 1) {
            throw r.err("slim " + slim);
        }
        // Both hashes are raw byte arrays, each behind a u32 count that must be exactly 32.
        byte[] shaFull = r.arrU8("skinSha256Full", 32);
        byte[] shaRegion = r.arrU8("skinSha256Region", 32);
        int[] grid = new int[GRID_KEYS.length];
        for (int g = 0; g < grid.length; g++) {
            grid[g] = r.u16(GRID_KEYS[g]);
        }
        // Read signed, so the byte 0xFF gives -1; only 1 and -1 pass.
        int sign = r.i8("sign");
        if (sign != 1 && sign != -1) {
            throw r.err("sign " + sign);
        }
        // The reserved byte must be zero; any other value is a format error rather than being
        // ignored.
        int reserved = r.u8("reserved");
        if (reserved != 0) {
            throw r.err("reserved " + reserved);
        }
        // Every slider must be finite: NaN or an infinity in any one rejects the file. The
        // constructor below reads indices 0 to 7.
        float[] sliders = new float[PresetFormat.SLIDER_KEYS.length];
        for (int n = 0; n < sliders.length; n++) {
            sliders[n] = r.f32(PresetFormat.SLIDER_KEYS[n]);
            if (!isFinite(sliders[n])) {
                throw r.err("ползунок " + PresetFormat.SLIDER_KEYS[n] + " = " + sliders[n]);
            }
        }
        // The count must equal the number of known keys exactly, and the keys must then appear in
        // that same order.
        int pc = r.u32("provenanceCount");
        if (pc != PresetFormat.PROVENANCE_KEYS.length) {
            throw r.err("provenanceCount " + pc + " ≠ " + PresetFormat.PROVENANCE_KEYS.length);
        }
        String[] keys = new String[pc];
        String[] md5 = new String[pc];
        for (int p = 0; p < pc; p++) {
            keys[p] = r.str("provenance.key");
            md5[p] = r.str("provenance.md5");
            if (!keys[p].equals(PresetFormat.PROVENANCE_KEYS[p])) {
                throw r.err("ключ провенанса " + p + ": «" + keys[p] + "» ≠ «"
                        + PresetFormat.PROVENANCE_KEYS[p] + "»");
            }
            // A value passes if it is 32 lowercase hex characters. An empty value passes only for
            // keys that optionalInput allows.
            if (!isMd5(md5[p]) && !(md5[p].isEmpty() && PresetFormat.optionalInput(keys[p]))) {
                throw r.err("md5 входа " + keys[p] + ": «" + md5[p] + "»");
            }
        }
        // Any bytes left after the last provenance pair are an error.
        r.expectEnd();
        return new PresetHeader(formatVersion, variant, hatMode, presetName, bakerVersion,
                skinW, skinH, su, slim == 1, shaFull, shaRegion,
                grid[0], grid[1], grid[2], grid[3], grid[4], grid[5], grid[6], grid[7], grid[8],
                sign, sliders[0], sliders[1], sliders[2], sliders[3], sliders[4],
                sliders[5], sliders[6], sliders[7], keys, md5);
    }

    // --- MAPS ----------------------------------------------------------------

    private static TextureMaps readMaps(Cursor r, PresetHeader h)
            throws PresetFormatException {
        int tw = r.u16("tw");
        int th = r.u16("th");
        int lockW = r.u16("lockW");
        int lockH = r.u16("lockH");
        // Only tw and th are cross-checked with HEAD; lockW and lockH come from this section
        // alone.
        if (tw != h.tw || th != h.th) {
            throw r.err("сетка " + tw + "x" + th + " ≠ HEAD " + h.tw + "x" + h.th);
        }
        // With u16 sides the product can exceed int: 65535·65535 wraps to -131071. Since u32 never
        // returns a negative count, such a grid fails at the first array.
        int texels = tw * th;
        int locks = lockW * lockH;
        // Each array has its own u32 count that must equal the size derived here, so a section
        // with the wrong grid fails at the first mismatching count.
        byte[] tiers = r.arrU8("tiers", texels);
        byte[] strands = r.arrU8("strands", texels);
        byte[] leg = r.arrU8("leg", texels);
        short[] ownerBase = r.arrI16("ownerBase", locks);
        short[] n1Base = r.arrI16("n1Base", locks);
        short[] n2Base = r.arrI16("n2Base", locks);
        short[] ownerOver = r.arrI16("ownerOver", locks);
        short[] n1Over = r.arrI16("n1Over", locks);
        short[] n2Over = r.arrI16("n2Over", locks);
        r.expectEnd();
        return new TextureMaps(tw, th, lockW, lockH, tiers, strands, leg, ownerBase, n1Base,
                n2Base, ownerOver, n1Over, n2Over);
    }

    // --- CLTH ----------------------------------------------------------------

    private static ClothData readCloth(Cursor r, PresetHeader h)
            throws PresetFormatException {
        int n = r.u32("n");
        // The expected item count is the product of kt, nr and c from HEAD, and rl holds three
        // floats per item.
        int expect = h.kt * h.nr * h.c;
        if (n != expect) {
            throw r.err("n " + n + " ≠ kt·nr·c = " + expect);
        }
        byte[] flags = r.arrU8("flags", n);
        float[] rl = r.arrF32("rl", 3 * n);
        float[] kf = r.arrF32("kf", n);
        float[] ks = r.arrF32("ks", n);
        float[] uu = r.arrF32("uu", n);
        float[] edge = r.arrF32("edge", n);
        short[] topk = r.arrI16("topk", h.kt * h.c);
        float[] fullc = r.arrF32("fullc", h.kt * h.c);
        float[] frontW = r.arrF32("frontW", h.c);
        float[] leftW = r.arrF32("leftW", h.c);
        float[] rowTorsoF = r.arrF32("rowTorsoF", h.nr);
        int quadBitCount = r.u32("quadBitCount");
        // quadBits is a bit set packed into 64-bit words, rounded up: 100 bits need (100 + 63) /
        // 64 = 2 words.
        int expectBits = h.kt * h.r * h.c;
        if (quadBitCount != expectBits) {
            throw r.err("quadBitCount " + quadBitCount + " ≠ kt·r·c = " + expectBits);
        }
        long[] quadBits = r.arrU64("quadBits", (expectBits + 63) / 64);
        // The link count is not tied to HEAD, but all six link arrays must share it.
        int links = r.u32("links");
        int[] ca = r.arrI32("ca", links);
        int[] cb = r.arrI32("cb", links);
        float[] cks = r.arrF32("cks", links);
        float[] ckc = r.arrF32("ckc", links);
        float[] cr = r.arrF32("cr", links);
        byte[] ct = r.arrU8("ct", links);
        r.expectEnd();
        return new ClothData(n, flags, rl, kf, ks, uu, edge, topk, fullc, frontW, leftW,
                rowTorsoF, quadBitCount, quadBits, links, ca, cb, cks, ckc, cr, ct, h.r, h.c);
    }

    // --- HAIR ----------------------------------------------------------------

    private static HairData readHair(Cursor r) throws PresetFormatException {
        // Unlike CLTH, these counts are not checked against HEAD; only the arrays that share a
        // count must agree with it.
        int n = r.u32("n");
        byte[] flags = r.arrU8("flags", n);
        byte[] group = r.arrU8("group", n);
        float[] rl = r.arrF32("rl", 3 * n);
        float[] kf = r.arrF32("kf", n);
        float[] ks = r.arrF32("ks", n);
        float[] aer = r.arrF32("aer", n);
        float[] uu = r.arrF32("uu", n);
        float[] wYaw = r.arrF32("wYaw", n);
        float[] wDown = r.arrF32("wDown", n);
        float[] wUp = r.arrF32("wUp", n);
        float[] rn = r.arrF32("rn", 3 * n);
        int links = r.u32("links");
        int[] la = r.arrI32("la", links);
        int[] lb = r.arrI32("lb", links);
        float[] lks = r.arrF32("lks", links);
        float[] lkc = r.arrF32("lkc", links);
        float[] lcr = r.arrF32("lcr", links);
        byte[] kind = r.arrU8("kind", links);
        r.expectEnd();
        // anchors is not stored in the file; it is counted after the section has been read to its
        // end.
        int anchors = 0;
        for (int i = 0; i < n; i++) {
            // group is read unsigned, and anchors counts the entries whose group byte is GROUP_ANCHOR.
            if ((group[i] & 0xFF) == PresetFormat.GROUP_ANCHOR) {
                anchors++;
            }
        }
        return new HairData(n, flags, group, rl, kf, ks, aer, uu, wYaw, wDown, wUp, rn, anchors,
                links, la, lb, lks, lkc, lcr, kind);
    }

    // --- RIBN ----------------------------------------------------------------

    private static RibbonData readRibbons(Cursor r) throws PresetFormatException {
        // All per-lock arrays share the locks count, and all per-row arrays share the rows count.
        int locks = r.u32("locks");
        byte[] src = r.arrU8("src", locks);
        int[] rowStart = r.arrI32("rowStart", locks);
        int[] rowCount = r.arrI32("rowCount", locks);
        // These fields are u16 on disk and are widened to non-negative ints.
        int[] cellX = r.arrU16AsInt("cellX", locks);
        int[] cellY = r.arrU16AsInt("cellY", locks);
        int[] cellW = r.arrU16AsInt("cellW", locks);
        int[] cellH = r.arrU16AsInt("cellH", locks);
        int[] cu0 = r.arrU16AsInt("cu0", locks);
        int[] l0 = r.arrU16AsInt("l0", locks);
        int[] gapDy = r.arrU16AsInt("gapDy", locks);
        int rows = r.u32("rows");
        int[] nodeL = r.arrI32("nodeL", rows);
        int[] nodeR = r.arrI32("nodeR", rows);
        short[] line = r.arrI16("line", rows);
        float[] ux0 = r.arrF32("ux0", rows);
        float[] ux1 = r.arrF32("ux1", rows);
        byte[] rowFlags = r.arrU8("rowFlags", rows);
        r.expectEnd();
        return new RibbonData(locks, src, rowStart, rowCount, cellX, cellY, cellW, cellH, cu0,
                l0, gapDy, rows, nodeL, nodeR, line, ux0, ux1, rowFlags);
    }

    // --- EYES ----------------------------------------------------------------

    private static EyeSpec[] readEyes(Cursor r) throws PresetFormatException {
        int n = r.u32("count");
        // Entries are runs of i16 values with no count prefix each. Checking n against 22 bytes
        // per entry before allocating stops a huge count from creating a huge array.
        r.fits("eyes", n, 22);
        EyeSpec[] out = new EyeSpec[n];
        for (int e = 0; e < n; e++) {
            int[] f = new int[PresetFormat.EYE_FIELDS.length];
            for (int k = 0; k < f.length; k++) {
                // Values are signed, so 0xFFFF reads as -1.
                f[k] = r.i16("eyes." + PresetFormat.EYE_FIELDS[k]);
            }
            out[e] = new EyeSpec(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9],
                    f[10]);
        }
        r.expectEnd();
        return out;
    }

    // --- RTCH ----------------------------------------------------------------

    private static RetouchOp[] readRetouch(Cursor r) throws PresetFormatException {
        int n = r.u32("count");
        // One u8 opcode plus four u16 values make 9 bytes per operation, and n is checked against
        // that before the array is allocated.
        r.fits("retouch", n, 1 + 4 * 2);
        RetouchOp[] out = new RetouchOp[n];
        for (int i = 0; i < n; i++) {
            int op = r.u8("retouch.op");
            // Only the two opcodes defined on RetouchOp are accepted; the error names the
            // operation's index.
            if (op != RetouchOp.LERP_HALF_EVEN && op != RetouchOp.COPY) {
                throw r.err("операция " + i + ": op " + op);
            }
            // Java evaluates the arguments left to right, so x, y, a and b are read in that file
            // order.
            out[i] = new RetouchOp(op, r.u16("retouch.x"), r.u16("retouch.y"),
                    r.u16("retouch.a"), r.u16("retouch.b"));
        }
        r.expectEnd();
        return out;
    }

    // --- ATLS ----------------------------------------------------------------

    private static AtlasLayout readAtlas(Cursor r) throws PresetFormatException {
        int width = r.u16("width");
        int height = r.u16("height");
        int gutter = r.u16("gutter");
        int gutterMode = r.u8("gutterMode");
        int alphaThreshold = r.u8("alphaThreshold");
        int lr = r.u8("liningR");
        int lg = r.u8("liningG");
        int lb = r.u8("liningB");
        int bandX0 = r.u16("bandX0");
        int bandX1 = r.u16("bandX1");
        int bandH = r.u16("bandH");
        int gapDy = r.u16("gapDy");
        int cells = r.u32("tierCells");
        // Five u16 values per cell, 10 bytes, bound the count before the five arrays are
        // allocated.
        r.fits("tierCells", cells, 5 * 2);
        int[] x = new int[cells];
        int[] y = new int[cells];
        int[] w = new int[cells];
        int[] hh = new int[cells];
        int[] v0 = new int[cells];
        for (int i = 0; i < cells; i++) {
            x[i] = r.u16("tier.x");
            y[i] = r.u16("tier.y");
            w[i] = r.u16("tier.w");
            hh[i] = r.u16("tier.h");
            v0[i] = r.u16("tier.v0");
        }
        r.expectEnd();
        // The lining colour is packed as 0xRRGGBB: bytes 0x12, 0x34 and 0x56 give 0x123456.
        return new AtlasLayout(width, height, gutter, gutterMode, alphaThreshold,
                (lr << 16) | (lg << 8) | lb, bandX0, bandX1, bandH, gapDy, x, y, w, hh, v0);
    }

    // --- CNTR ----------------------------------------------------------------

    private static PresetCounters readCounters(Cursor r) throws PresetFormatException {
        int n = r.u32("count");
        // 2 + 8 is the smallest possible entry, an empty key's u16 length plus the i64 value, so
        // this is only a lower bound. Longer keys are caught later by take.
        r.fits("cntr", n, 2 + 8);
        String[] keys = new String[n];
        long[] values = new long[n];
        for (int i = 0; i < n; i++) {
            keys[i] = r.str("cntr.key");
            values[i] = r.i64("cntr.value");
            // ключи строго по возрастанию String.compareTo, без Locale
            if (i > 0 && keys[i - 1].compareTo(keys[i]) >= 0) {
                // Strict order also rules out duplicates: "a" followed by "a" compares as 0 and
                // fails.
                throw r.err("ключи не по возрастанию: " + keys[i - 1] + " → " + keys[i]);
            }
        }
        r.expectEnd();
        return new PresetCounters(keys, values);
    }

    // --- таблица и курсор ----------------------------------------------------

    private static Cursor cursor(ByteBuffer b, int base, List<Entry> entries, int tag) {
        // Builds a Cursor over the entry's absolute range, from base + offset up to base + offset
        // + length.
        for (Entry e : entries) {
            if (e.tag == tag) {
                return new Cursor(b, base + e.offset, base + e.offset + e.length, e.name);
            }
        }
        // Reached only for a tag absent from the table, which the REQUIRED check in read already
        // excludes for every tag that list contains.
        throw new IllegalStateException("нет секции " + PresetFormat.tagName(tag));
    }

    private static PresetFormatException fileError(String message) {
        // Header and table errors carry the tag FILE instead of a section name.
        return new PresetFormatException("FILE", message);
    }

    private static long crc32(ByteBuffer b, int from, int to) {
        CRC32 crc = new CRC32();
        // Position and limit are set on a duplicate so b keeps its own. update consumes the span
        // from from up to to, exclusive.
        ByteBuffer span = b.duplicate();
        span.position(from);
        span.limit(to);
        crc.update(span);
        return crc.getValue();
    }

    private static boolean isFinite(float v) {
        // Rejects NaN and both infinities.
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }

    private static boolean isMd5(String s) {
        // Accepts exactly 32 characters from 0-9 and a-f; uppercase hex fails.
        if (s.length() != 32) {
            return false;
        }
        for (int i = 0; i < 32; i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A validated table entry: offset is relative to base, and offset + length lies within the
     * file.
     */
    private static final class Entry {
        final int tag;
        final String name;
        final int offset;
        final int length;

        Entry(int tag, String name, int offset, int length) {
            this.tag = tag;
            this.name = name;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Курсор тела секции. Любое поле, которое не влезает в секцию, — ошибка
     * с именем поля: пресет либо весь, либо битый.
     */
    private static final class Cursor {
        /**
         * The little-endian duplicate made in read; all reads are absolute, so its position never
         * moves.
         */
        private final ByteBuffer b;
        /**
         * Exclusive end of the section in b.
         */
        private final int end;
        private final String tag;
        /**
         * An absolute index into b that only advances through take.
         */
        private int pos;

        Cursor(ByteBuffer b, int from, int to, String tag) {
            this.b = b;
            this.pos = from;
            this.end = to;
            this.tag = tag;
        }

        /**
         * Errors carry the section name, so every message points to its section.
         */
        PresetFormatException err(String message) {
            return new PresetFormatException(tag, message);
        }

        private int take(int k, String what) throws PresetFormatException {
            // k < 0 catches negative lengths, and pos + k < pos catches int overflow when k is
            // near Integer.MAX_VALUE.
            if (k < 0 || pos + k > end || pos + k < pos) {
                throw err("обрыв поля " + what + ": нужно " + k + " байт, осталось "
                        + (end - pos));
            }
            int at = pos;
            pos += k;
            return at;
        }

        int u8(String what) throws PresetFormatException {
            // The mask gives 0..255.
            return b.get(take(1, what)) & 0xFF;
        }

        int i8(String what) throws PresetFormatException {
            // Sign-extended, so 0x80 gives -128.
            return b.get(take(1, what));
        }

        int u16(String what) throws PresetFormatException {
            // b is little-endian, so the bytes 0x34 0x12 read as 0x1234.
            return b.getShort(take(2, what)) & 0xFFFF;
        }

        int i16(String what) throws PresetFormatException {
            return b.getShort(take(2, what));
        }

        int u32(String what) throws PresetFormatException {
            // Values above Integer.MAX_VALUE come back negative from getInt and are rejected;
            // 0x80000000 is reported as 2147483648.
            int v = b.getInt(take(4, what));
            if (v < 0) {
                throw err("поле " + what + ": count " + (v & 0xFFFFFFFFL)
                        + " не помещается в int");
            }
            return v;
        }

        float f32(String what) throws PresetFormatException {
            return b.getFloat(take(4, what));
        }

        long i64(String what) throws PresetFormatException {
            return b.getLong(take(8, what));
        }

        String str(String what) throws PresetFormatException {
            // The body is prefixed by its u16 byte length, so a string holds at most 65535 bytes.
            // The String constructor replaces malformed UTF-8 rather than rejecting it.
            int n = u16(what);
            int at = take(n, what);
            byte[] raw = new byte[n];
            // slice(int, int) takes an absolute index and leaves b's position alone.
            b.slice(at, n).get(raw);
            return new String(raw, StandardCharsets.UTF_8);
        }

        void fits(String what, int n, int bytesPerItem) throws PresetFormatException {
            // The product is computed in long so it cannot overflow. fits only checks and does not
            // move pos.
            if ((long) n * bytesPerItem > end - pos) {
                throw err("поле " + what + ": count " + n
                        + " не помещается в секцию (" + (end - pos) + " байт)");
            }
        }

        // массивы: префикс count, сверяемый с ожидаемым

        private int count(String what, int expect) throws PresetFormatException {
            // The prefix must equal the size the caller derived; a different count is an error
            // even when the bytes would fit.
            int n = u32(what);
            if (n != expect) {
                throw err("поле " + what + ": count " + n + " ≠ " + expect);
            }
            return n;
        }

        byte[] arrU8(String what, int expect) throws PresetFormatException {
            // One byte per item, so take alone bounds the length and no fits call is needed.
            int n = count(what, expect);
            int at = take(n, what);
            byte[] out = new byte[n];
            b.slice(at, n).get(out);
            return out;
        }

        short[] arrI16(String what, int expect) throws PresetFormatException {
            int n = count(what, expect);
            // fits must run before take: 2 * n in int can wrap for a huge n, while fits compares
            // in long.
            fits(what, n, 2);
            int at = take(2 * n, what);
            short[] out = new short[n];
            // A slice starts in big-endian order regardless of b, so little-endian is set again
            // before viewing it as shorts.
            b.slice(at, 2 * n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
            return out;
        }

        /** Массив u16: те же байты, что у i16, со снятым знаком в int. */
        int[] arrU16AsInt(String what, int expect) throws PresetFormatException {
            short[] raw = arrI16(what, expect);
            int[] out = new int[raw.length];
            for (int i = 0; i < raw.length; i++) {
                // Example: stored bytes 0xFF 0xFF give short -1 and int 65535.
                out[i] = raw[i] & 0xFFFF;
            }
            return out;
        }

        int[] arrI32(String what, int expect) throws PresetFormatException {
            int n = count(what, expect);
            // For n = 0x40000000, 4 * n wraps to 0 in int, which take would accept; fits rejects
            // such a count first.
            fits(what, n, 4);
            int at = take(4 * n, what);
            int[] out = new int[n];
            // The same order reset as in arrI16 is needed here.
            b.slice(at, 4 * n).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(out);
            return out;
        }

        float[] arrF32(String what, int expect) throws PresetFormatException {
            int n = count(what, expect);
            fits(what, n, 4);
            int at = take(4 * n, what);
            float[] out = new float[n];
            b.slice(at, 4 * n).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out);
            return out;
        }

        long[] arrU64(String what, int expect) throws PresetFormatException {
            int n = count(what, expect);
            fits(what, n, 8);
            int at = take(8 * n, what);
            long[] out = new long[n];
            // Words are read little-endian as whole longs.
            b.slice(at, 8 * n).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer().get(out);
            return out;
        }

        void expectEnd() throws PresetFormatException {
            // Each section must be consumed exactly; any leftover tail, even padding, is an error.
            if (pos != end) {
                throw err("хвост " + (end - pos) + " байт");
            }
        }
    }
}
