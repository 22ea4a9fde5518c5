// Stand-in for the outside preset-baking tool, which is not part of this project: bakes the plainest
// preset the mod's own code accepts for one 256×256 skin (a 4×3-quad cloth patch per tier, one base
// hair ribbon on two head anchors, two eyes, two retouch ops) into <presetDir>/preset.bin, plus a
// transparent hand.png. Usage: PresetBaker <skin.png> <presetDir>; the preset name is the folder name.
package example;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import daldelin.dress.preset.PresetFormat;
import daldelin.dress.preset.PresetFormatException;
import daldelin.dress.preset.PresetReader;
import daldelin.dress.preset.PresetValidator;
import daldelin.dress.skin.SkinHash;
import daldelin.dress.skin.SkinImage;

public final class PresetBaker {
    private PresetBaker() {}

    // PresetValidator fixes the grid at 96×96 with unit 4 and DressCompositor wants unit = side/64,
    // so su is 4: presets exist for 256×256 skins only.
    static final int SU = 4, TW = 96, PIN = 6, C = 48, R = 22, NR = 23, KT = 3, LOCK_H = 12 * SU;
    /** Each tier's patch: quad rows ROW0[k]..+2, columns COL0..+3 (the front of the ring). */
    static final int[] ROW0 = {1, 8, 12};
    static final int COL0 = 14;
    /** The ribbon's source cell on the back of the body unwrap: x 72..87, y 0..15. */
    static final int HAIR_X = 72, HAIR_W = 16;
    /** md5 of no bytes: the stand-in has none of the tool's other inputs. */
    static final String NO_INPUT = "d41d8cd98f00b204e9800998ecf8427e";

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: PresetBaker <skin.png> <presetDir>");
            System.exit(2);
        }
        try {
            bake(Path.of(args[0]), Path.of(args[1]));
        } catch (IllegalArgumentException | PresetFormatException e) {
            System.err.println("PresetBaker: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("baked " + Path.of(args[1]).resolve("preset.bin") + " and hand.png");
    }

    public static void bake(Path skinPng, Path presetDir) throws IOException, PresetFormatException {
        SkinImage skin = read(skinPng);
        if (skin.width != 64 * SU || skin.height != 64 * SU) {
            throw new IllegalArgumentException(skinPng + " is " + skin.width + "x" + skin.height
                    + "; presets exist only for 256x256 skins (grid 96x96 with unit 4 = side/64)");
        }
        ByteArrayOutputStream hand = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(skin.width, skin.height, BufferedImage.TYPE_INT_ARGB), "png", hand);
        String name = presetDir.toAbsolutePath().normalize().getFileName().toString();
        byte[][] body = {head(skin, name, md5(hand.toByteArray())), maps(), cloth(), hair(), ribbon(),
                eyes(), retouch(), atlas(), counters(Map.of())};
        // CNTR is the validator's own recount of the other sections.
        body[8] = counters(PresetValidator.recount(PresetReader.read(ByteBuffer.wrap(file(body)))));
        byte[] bin = file(body);
        PresetValidator.validate(PresetReader.read(ByteBuffer.wrap(bin)));
        Files.createDirectories(presetDir);
        Files.write(presetDir.resolve("preset.bin"), bin);
        Files.write(presetDir.resolve("hand.png"), hand.toByteArray());
    }

    /** ARGB as the mod's stb decode gives it: raw samples, 16 bits cut to the high byte, alpha 0 zeroed. */
    static SkinImage read(Path png) throws IOException {
        BufferedImage img = ImageIO.read(png.toFile());
        if (img == null) throw new IllegalArgumentException(png + " is not a readable image");
        Raster ras = img.getRaster();
        ColorModel cm = img.getColorModel();
        int w = img.getWidth(), h = img.getHeight(), n = ras.getNumBands();
        int[] argb = new int[w * h], s = new int[n], v = new int[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c;
                if (cm instanceof IndexColorModel) {
                    c = ((IndexColorModel) cm).getRGB(ras.getSample(x, y, 0));
                } else {
                    ras.getPixel(x, y, s);
                    for (int b = 0; b < n; b++) {
                        int bits = cm.getComponentSize(b);
                        v[b] = bits == 16 ? s[b] >> 8 : s[b] * 255 / ((1 << bits) - 1);
                    }
                    c = n < 3 ? SkinImage.argb(n == 2 ? v[1] : 255, v[0], v[0], v[0])
                            : SkinImage.argb(n == 4 ? v[3] : 255, v[0], v[1], v[2]);
                }
                argb[y * w + x] = c >>> 24 == 0 ? 0 : c;
            }
        }
        return new SkinImage(w, h, argb);
    }

    static byte[] head(SkinImage skin, String name, String handMd5) {
        ByteBuffer b = buf();
        b.putShort((short) 1).put((byte) PresetFormat.VARIANT_A).put((byte) PresetFormat.HAT_VANILLA);
        str(b, name);
        str(b, "PresetBaker stand-in 1");
        b.putShort((short) skin.width).putShort((short) skin.height).put((byte) SU);
        b.put((byte) (SkinImage.a(skin.get(55 * SU, 20 * SU)) == 0 ? 1 : 0));
        u8s(b, SkinHash.full(skin));
        u8s(b, SkinHash.region(skin));
        for (int g : new int[] {TW, TW, SU, 12, PIN, C, R, NR, KT}) b.putShort((short) g);
        b.put((byte) 1).put((byte) 0).put(new byte[4 * PresetFormat.SLIDER_KEYS.length]); // sign, reserved, sliders 0
        b.putInt(PresetFormat.PROVENANCE_KEYS.length);
        for (int i = 0; i < PresetFormat.PROVENANCE_KEYS.length; i++) {
            str(b, PresetFormat.PROVENANCE_KEYS[i]);
            str(b, i == 3 ? handMd5 : i == 5 ? "" : NO_INPUT); // skin_under_hand.png, tiers_mask_over.png
        }
        return bytes(b);
    }

    /** Unwrap y of cloth row r, as AtlasOps.cellRowsY lays rows out: 8 px above the pin, 3 below. */
    static int texY(int r) {
        return r <= PIN ? 8 * r : 8 * PIN + 3 * (r - PIN);
    }

    static byte[] maps() {
        byte[] tiers = new byte[TW * TW], strands = new byte[TW * TW], leg = new byte[TW * TW];
        Arrays.fill(tiers, (byte) PresetFormat.TIER_NONE);
        for (int k = 0; k < KT; k++) {
            for (int y = texY(ROW0[k]); y < texY(ROW0[k] + 3); y++) {
                Arrays.fill(tiers, y * TW + 2 * COL0, y * TW + 2 * (COL0 + 4), (byte) k);
            }
        }
        int[] ownerBase = new int[TW * LOCK_H], none = new int[TW * LOCK_H];
        Arrays.fill(ownerBase, -1);
        Arrays.fill(none, -1);
        for (int y = 0; y < HAIR_W; y++) {
            Arrays.fill(tiers, y * TW + HAIR_X, y * TW + HAIR_X + HAIR_W, (byte) PresetFormat.TIER_HAIR);
            Arrays.fill(ownerBase, y * TW + HAIR_X, y * TW + HAIR_X + HAIR_W, 0);
        }
        Arrays.fill(leg, 80 * TW, TW * TW, (byte) 1); // bare shins and feet below every patch
        ByteBuffer b = buf();
        b.putShort((short) TW).putShort((short) TW).putShort((short) TW).putShort((short) LOCK_H);
        u8s(b, tiers);
        u8s(b, strands);
        u8s(b, leg);
        i16s(b, ownerBase);
        for (int m = 0; m < 5; m++) i16s(b, none);
        return bytes(b);
    }

    static boolean alive(int k, int r, int c) {
        return r >= ROW0[k] && r <= ROW0[k] + 3 && c >= COL0 && c <= COL0 + 4;
    }

    static int node(int k, int r, int c) {
        return (k * NR + r) * C + c;
    }

    static byte[] cloth() {
        int n = KT * NR * C;
        byte[] flags = new byte[n];
        float[] rl = new float[3 * n], ones = new float[n], uu = new float[n];
        Arrays.fill(ones, 1f); // kf, ks (= √kf) and edge
        for (int i = 0; i < n; i++) {
            int k = i / (NR * C), r = i / C % NR, c = i % C;
            // A ring around the body (right side, front, left side, back), flaring below the pin;
            // lower tiers sit further out. Row pin is at y 12 exactly, as TargetTables wants.
            double phi = 2 * Math.PI * (c - 4) / C, grow = 0.3 * Math.max(0, r - PIN) + 0.2 * (KT - 1 - k);
            rl[3 * i] = (float) (-(6 + grow) * Math.cos(phi));
            rl[3 * i + 1] = (float) (r <= PIN ? 12 + 2 * (PIN - r) : 12 - 0.75 * (r - PIN));
            rl[3 * i + 2] = (float) ((3.2 + grow) * Math.sin(phi));
            uu[i] = (float) c / C;
            // Tier 0 rows 0..1 stay pinned (topk −1).
            if (alive(k, r, c)) flags[i] = (byte) (k == 0 && r <= 1 ? 1 : 3);
        }
        int[] topk = new int[KT * C];
        Arrays.fill(topk, -1);
        float[] frontW = new float[C], leftW = new float[C], rowTorsoF = new float[NR];
        for (int c = 0; c < C; c++) {
            double phi = 2 * Math.PI * (c - 4) / C;
            frontW[c] = (float) Math.max(0, Math.sin(phi));
            leftW[c] = (float) ((1 - Math.cos(phi)) / 2);
        }
        for (int r = 0; r < NR; r++) rowTorsoF[r] = PresetFormat.rowTorsoF(r, PIN);
        long[] quads = new long[(KT * R * C + 63) / 64];
        List<int[]> links = new ArrayList<>();
        for (int k = 0; k < KT; k++) {
            for (int r = ROW0[k]; r <= ROW0[k] + 3; r++) {
                for (int c = COL0; c <= COL0 + 4; c++) {
                    boolean right = c < COL0 + 4, down = r < ROW0[k] + 3;
                    if (right && down) {
                        int q = (k * R + r) * C + c;
                        quads[q >> 6] |= 1L << (q & 63);
                    }
                    // Rows and columns are structural (ct 1), one diagonal per quad shears (ct 0).
                    if (right) links.add(new int[] {node(k, r, c), node(k, r, c + 1), 1});
                    if (down) links.add(new int[] {node(k, r, c), node(k, r + 1, c), 1});
                    if (right && down) links.add(new int[] {node(k, r, c), node(k, r + 1, c + 1), 0});
                }
            }
        }
        links.removeIf(l -> ((flags[l[0]] | flags[l[1]]) & PresetFormat.CLOTH_FREE) == 0); // both pinned
        int m = links.size();
        int[] ca = new int[m], cb = new int[m];
        float[] cks = new float[m], ckc = new float[m], cr = new float[m];
        byte[] ct = new byte[m];
        for (int j = 0; j < m; j++) {
            ca[j] = links.get(j)[0];
            cb[j] = links.get(j)[1];
            ct[j] = (byte) links.get(j)[2];
            cks[j] = 1f;
            ckc[j] = 0.5f;
            cr[j] = dist(rl, ca[j], cb[j]);
        }
        ByteBuffer b = buf();
        b.putInt(n);
        u8s(b, flags);
        f32s(b, rl);
        f32s(b, ones);
        f32s(b, ones);
        f32s(b, uu);
        f32s(b, ones);
        i16s(b, topk);
        f32s(b, new float[KT * C]); // fullc
        f32s(b, frontW);
        f32s(b, leftW);
        f32s(b, rowTorsoF);
        b.putInt(KT * R * C);
        b.putInt(quads.length);
        for (long q : quads) b.putLong(q);
        b.putInt(m);
        i32s(b, ca);
        i32s(b, cb);
        f32s(b, cks);
        f32s(b, ckc);
        f32s(b, cr);
        u8s(b, ct);
        return bytes(b);
    }

    static byte[] hair() {
        // Two anchors at the back of the head, then two rows hanging over the upper back; L is +x,
        // which is the left of the body's back texture.
        float[] rl = {2, 24.5f, -4.2f, -2, 24.5f, -4.2f, 2, 22, -2.6f, -2, 22, -2.6f, 2, 19.5f, -2.6f, -2, 19.5f, -2.6f};
        int n = 6, a = PresetFormat.HAIR_ANCHOR, f = PresetFormat.HAIR_FREE | PresetFormat.HAIR_PROJECT;
        int[][] links = {{0, 2, PresetFormat.KIND_VERT}, {1, 3, PresetFormat.KIND_VERT}, {2, 4, PresetFormat.KIND_VERT},
            {3, 5, PresetFormat.KIND_VERT}, {2, 3, PresetFormat.KIND_ROW}, {4, 5, PresetFormat.KIND_ROW},
            {0, 3, PresetFormat.KIND_DIAG}, {2, 5, PresetFormat.KIND_DIAG}};
        float[] ones = new float[n], rn = new float[3 * n];
        Arrays.fill(ones, 1f); // kf, ks, aer and the three group-1 weights
        for (int i = 0; i < n; i++) rn[3 * i + 2] = -1f;
        ByteBuffer b = buf();
        b.putInt(n);
        u8s(b, new byte[] {(byte) a, (byte) a, (byte) f, (byte) f, (byte) f, (byte) f});
        u8s(b, new byte[] {5, 5, 1, 1, 1, 1});
        f32s(b, rl);
        f32s(b, ones);
        f32s(b, ones);
        f32s(b, ones);
        f32s(b, 0, 1, 0, 1, 0, 1); // uu
        f32s(b, ones);
        f32s(b, ones);
        f32s(b, ones);
        f32s(b, rn);
        b.putInt(links.length);
        float[] lks = new float[links.length], lkc = new float[links.length], lcr = new float[links.length];
        int[] la = new int[links.length], lb = new int[links.length];
        byte[] kind = new byte[links.length];
        for (int j = 0; j < links.length; j++) {
            la[j] = links[j][0];
            lb[j] = links[j][1];
            kind[j] = (byte) links[j][2];
            lks[j] = PresetFormat.KIND_SIGNATURE[kind[j]][0];
            lkc[j] = PresetFormat.KIND_SIGNATURE[kind[j]][1];
            lcr[j] = dist(rl, la[j], lb[j]);
        }
        i32s(b, la);
        i32s(b, lb);
        f32s(b, lks);
        f32s(b, lkc);
        f32s(b, lcr);
        u8s(b, kind);
        return bytes(b);
    }

    static byte[] ribbon() {
        ByteBuffer b = buf();
        b.putInt(1);
        u8s(b, new byte[] {PresetFormat.SRC_BASE});
        i32s(b, 0);                 // rowStart
        i32s(b, 3);                 // rowCount
        i16s(b, 197);               // cellX: under tier cell 2 of the atlas
        i16s(b, 51);                // cellY
        i16s(b, HAIR_W);            // cellW
        i16s(b, HAIR_W);            // cellH
        i16s(b, HAIR_X);            // cu0
        i16s(b, 0);                 // l0
        i16s(b, HAIR_W + 2);        // gapDy
        b.putInt(3);
        i32s(b, 0, 2, 4);           // nodeL
        i32s(b, 1, 3, 5);           // nodeR
        i16s(b, 0, HAIR_W / 2, HAIR_W);
        f32s(b, HAIR_X, HAIR_X, HAIR_X);
        f32s(b, HAIR_X + HAIR_W, HAIR_X + HAIR_W, HAIR_X + HAIR_W);
        u8s(b, new byte[] {PresetFormat.ROW_SHARED, 0, 0});
        return bytes(b);
    }

    static byte[] eyes() {
        ByteBuffer b = buf();
        b.putInt(2);
        // x0 x1 lash lid iy ix0 ix1 o0 o1 roomL roomR, on the face [32, 64)².
        for (int x0 : new int[] {36, 52}) {
            for (int v : new int[] {x0, x0 + 7, 47, 48, 50, x0 + 3, x0 + 4, x0 + 1, x0 + 6, 2, 2}) {
                b.putShort((short) v);
            }
        }
        return bytes(b);
    }

    static byte[] retouch() {
        ByteBuffer b = buf();
        b.putInt(2);
        b.put((byte) 1).putShort((short) 16).putShort((short) 24).putShort((short) 15).putShort((short) 17);
        b.put((byte) 2).putShort((short) 15).putShort((short) 25).putShort((short) 14).putShort((short) 25);
        return bytes(b);
    }

    static byte[] atlas() {
        ByteBuffer b = buf();
        // Six tier cells in a row, 2 px apart and 1 px from the edges; the ribbon sits under cell 2.
        b.putShort((short) (6 * (TW + 2))).putShort((short) (TW + 2)).putShort((short) 1);
        b.put((byte) PresetFormat.GUTTER_EXTRUDE).put((byte) 128).put((byte) 64).put((byte) 64).put((byte) 64);
        b.put(new byte[8]); // bandX0 bandX1 bandH gapDy, unused
        b.putInt(6);
        for (int j = 0; j < 6; j++) {
            for (int v : new int[] {1 + j * (TW + 2), 1, TW, j < 2 ? TW : TW / 2, j < 2 ? 0 : TW / 2}) {
                b.putShort((short) v);
            }
        }
        return bytes(b);
    }

    static byte[] counters(Map<String, Long> count) {
        ByteBuffer b = buf();
        b.putInt(count.size());
        for (Map.Entry<String, Long> e : new TreeMap<>(count).entrySet()) {
            str(b, e.getKey());
            b.putLong(e.getValue());
        }
        return bytes(b);
    }

    /** Header, table and the bodies in PresetFormat.REQUIRED order, each at a 4-aligned offset. */
    static byte[] file(byte[][] body) {
        int at = 12 + 12 * body.length, size = at;
        for (byte[] s : body) size += (s.length + 3) & ~3;
        ByteBuffer f = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        f.putInt(PresetFormat.MAGIC).putShort((short) PresetFormat.FORMAT).putShort((short) body.length).putInt(0);
        for (int i = 0; i < body.length; i++) {
            f.putInt(PresetFormat.REQUIRED[i]).putInt(at).putInt(body[i].length);
            f.put(at, body[i]);
            at += (body[i].length + 3) & ~3;
        }
        CRC32 crc = new CRC32();
        crc.update(f.array(), 12, size - 12);
        f.putInt(8, (int) crc.getValue());
        return f.array();
    }

    static float dist(float[] p, int a, int b) {
        double dx = p[3 * b] - p[3 * a], dy = p[3 * b + 1] - p[3 * a + 1], dz = p[3 * b + 2] - p[3 * a + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static ByteBuffer buf() {
        return ByteBuffer.allocate(1 << 18).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] bytes(ByteBuffer b) {
        return Arrays.copyOf(b.array(), b.position());
    }

    static void str(ByteBuffer b, String s) {
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        b.putShort((short) u.length).put(u);
    }

    static void u8s(ByteBuffer b, byte[] a) {
        b.putInt(a.length).put(a);
    }

    static void i16s(ByteBuffer b, int... a) {
        b.putInt(a.length);
        for (int v : a) b.putShort((short) v);
    }

    static void i32s(ByteBuffer b, int... a) {
        b.putInt(a.length);
        for (int v : a) b.putInt(v);
    }

    static void f32s(ByteBuffer b, float... a) {
        b.putInt(a.length);
        for (float v : a) b.putFloat(v);
    }
}
