/*
 * Builds a garment mesh from a preset and its composed atlas: tier quads for grid cells that exist
 * in the cloth and are opaque in the base or overlay mask, and ribbon quads between consecutive
 * rows of each hair lock. Each quad carries four node indices and four UV pairs, all divided by
 * the composed atlas size. The builder fills each group in two passes, counting first and then
 * filling arrays sized by that count. It then collects rows with a shared pair normal and checks
 * every quad's winding against rest-pose node normals. The per-pass quad counts are derived from
 * the tier and ribbon totals.
 */
package daldelin.dress.mesh;

import daldelin.dress.core.DressLog;
import daldelin.dress.preset.AtlasLayout;
import daldelin.dress.preset.ClothData;
import daldelin.dress.preset.HairData;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetFormat;
import daldelin.dress.preset.PresetHeader;
import daldelin.dress.preset.RibbonData;
import daldelin.dress.texture.ComposeResult;

/**
 * Меш платья: квады ярусов и лент с UV в собранном атласе.
 */
public final class DressMesh {

    // ── чартовые таблицы ──────────────────────────────────────────────────────

    /** Ярус каждого из 6 диапазонов. */
    static final byte[] TIER_OF_RANGE = { 2, 2, 1, 1, 0, 0 };

    /** Слой диапазона: 0 = основа, 1 = оверлей. */
    static final byte[] LAYER_OF_RANGE = { 0, 1, 0, 1, 0, 1 };

    /** Порог квадрата нормали, ниже которого квад покоя считается вырожденным. */
    static final double DEGENERATE_QN2 = 1e-10;

    // ── выход (поля пакетные, без геттеров) ───────────────────────────────────

    final PresetHeader header;
    final RibbonData ribbons;

    /** 4 × tierQuads индексов узлов, порядок (r,c), (r+1,c), (r+1,c+1), (r,c+1). */
    final int tierQuads;
    /**
     * Four node indices per tier quad; the tuv entries at the same quad index hold the matching UV
     * pairs.
     */
    final int[] tq;
    /**
     * Eight floats per quad as (u,v) for P0..P3: (uL,vT), (uL,vB), (uR,vB), (uR,vT), so row edges
     * map to V and column edges to U.
     */
    final float[] tuv;
    /** Индекс квада (ярус, строка, колонка). */
    final int[] tqKey;
    /** Границы 6 диапазонов в {@code [0, tierQuads]}. */
    final int[] tierRange;

    /**
     * Ribbon quads use the same layout as tier quads: rq holds L0, L1, R1, R0 for rows i and i+1,
     * and ruv holds their UVs in that order.
     */
    final int ribbonQuads;
    final int[] rq;
    final float[] ruv;
    /** gapDy пучка в долях высоты атласа, на каждый квад ленты. */
    final float[] rGapDv;

    /** Строки лент с общей нормалью пары узлов. */
    final int sharedRows;
    /** 2 × sharedRows: пары узлов aL, aR. */
    final int[] sharedNodes;
    /** 3 × sharedRows. */
    final float[] sharedNrmLocal;

    /**
     * Node counts taken from cloth.n and hair.n; winding() sizes its position and normal buffers
     * from them.
     */
    final int nCloth;
    final int nHair;

    /** true — большинство невырожденных квадов смотрит против нормалей узлов. */
    final boolean flipWinding;

    /** Квады, чей обход смотрит против нормалей узлов. */
    final int negQuads;
    /** Выродившиеся квады покоя, которые нельзя судить по обходу. */
    final int degenerateRest;
    /** Интервалы лент с совпадающими line. */
    final int degenerateIntervals;
    /** Интервалы, где флаг HALF_TEXEL_V расходится с совпадением line. */
    final int halfTexelMismatch;

    /**
     * Size of the composed atlas, which is the denominator of every U and V here even when it
     * differs from ATLS.
     */
    final int atlasW;
    final int atlasH;

    /**
     * Takes over the builder's arrays by reference, so the mesh and the finished builder share
     * them.
     */
    private DressMesh(Builder b) {
        header = b.hdr;
        ribbons = b.ribbon;
        nCloth = b.nCloth;
        nHair = b.nHair;
        tierQuads = b.tierQuads;
        tq = b.tq;
        tuv = b.tuv;
        tqKey = b.tqKey;
        tierRange = b.tierRange;
        ribbonQuads = b.ribbonQuads;
        rq = b.rq;
        ruv = b.ruv;
        rGapDv = b.rGapDv;
        sharedRows = b.sharedRows;
        sharedNodes = b.sharedNodes;
        sharedNrmLocal = b.sharedNrmLocal;
        flipWinding = b.flipWinding;
        negQuads = b.negQuads;
        degenerateRest = b.degenerateRest;
        degenerateIntervals = b.degenerateIntervals;
        halfTexelMismatch = b.halfTexelMismatch;
        atlasW = b.atlasW;
        atlasH = b.atlasH;
    }

    /**
     * Null input gives IllegalArgumentException; the builder also throws on a result with no atlas
     * and throws IllegalStateException when a fill pass disagrees with its count pass.
     */
    public static DressMesh build(Preset preset, ComposeResult composed) {
        if (preset == null || composed == null) {
            throw new IllegalArgumentException("DressMesh.build: null");
        }
        return new Builder(preset, composed).build();
    }

    /**
     * Tier quads count twice and ribbon quads four times; e.g. 10 tier and 3 ribbon quads give (10
     * + 6) * 2 = 32.
     */
    public int worldQuads() {
        return (tierQuads + 2 * ribbonQuads) * 2;
    }

    /**
     * Each quad counted once.
     */
    public int shadowQuads() {
        return tierQuads + ribbonQuads;
    }

    /**
     * Tier and ribbon quads doubled alike.
     */
    public int guiQuads() {
        return (tierQuads + ribbonQuads) * 2;
    }

    /**
     * Only tier quads, doubled; ribbons are left out.
     */
    public int firstPersonQuads() {
        return tierQuads * 2;
    }

    public int clothNodes() {
        return nCloth;
    }

    public int hairNodes() {
        return nHair;
    }

    @Override
    public String toString() {
        return "DressMesh[яруса " + tierQuads + ", ленты " + ribbonQuads
                + ", мир " + worldQuads()
                + (flipWinding ? ", обход перевёрнут" : "") + "]";
    }

    // ── сборка ────────────────────────────────────────────────────────────────

    private static final class Builder {

        private final PresetHeader hdr;
        private final ClothData cloth;
        private final HairData hair;
        private final RibbonData ribbon;
        private final AtlasLayout atlas;
        private final ComposeResult composed;
        private final int nCloth;
        private final int nHair;
        /**
         * c and r act as column and row counts of each tier grid in qi() and the loops; nr, kt and
         * sign are only passed on to NodeNormals.
         */
        private final int c;
        private final int r;
        private final int nr;
        private final int kt;
        private final int sign;
        private final int atlasW;
        private final int atlasH;
        /**
         * Pixel y of the r + 1 row boundaries, computed once in the constructor and shared by
         * every tier.
         */
        private final int[] cy;

        private int tierQuads;
        private int tq[];
        private float tuv[];
        private int tqKey[];

        /**
         * Start of each of the six ranges plus the end bound, so range j is [tierRange[j],
         * tierRange[j+1]).
         */
        private final int[] tierRange = new int[7];

        private int ribbonQuads;
        private int rq[];
        private float ruv[];
        private float[] rGapDv;

        private int sharedRows;
        private int sharedNodes[];
        private float sharedNrmLocal[];

        private boolean flipWinding;
        private int negQuads;
        private int degenerateRest;
        private int degenerateIntervals;
        private int halfTexelMismatch;

        Builder(Preset preset, ComposeResult composed) {
            this.composed = composed;
            hdr = preset.header;
            cloth = preset.cloth;
            hair = preset.hair;
            ribbon = preset.ribbons;
            atlas = preset.atlas;
            nCloth = cloth.n;
            nHair = hair.n;
            c = hdr.c;
            r = hdr.r;
            nr = hdr.nr;
            kt = hdr.kt;
            sign = hdr.sign;

            // Размер берётся из собранного атласа; расхождение с ATLS только предупреждается.
            if (composed.atlas == null) {
                // Thrown before width and height are read from the atlas.
                throw new IllegalArgumentException("ComposeResult без атласа");
            }
            atlasW = composed.atlas.width;
            atlasH = composed.atlas.height;
            if (atlasW != atlas.width || atlasH != atlas.height) {
                DressLog.warnOnce("mesh.atlasSize",
                        "атлас " + atlasW + "×" + atlasH + " не совпал с ATLS "
                                + atlas.width + "×" + atlas.height + " — UV считаются по собранному", null);
            }
            // Must come after hdr and r are set, since rowY reads both.
            cy = rowY();
        }

        DressMesh build() {
            // Both quad groups must exist before winding() can judge them.
            tiers();
            ribbonIntervals();
            shared();          // общие нормали нужны winding()
            winding();
            return new DressMesh(this);
        }

        /**
         * Пиксельный y границы каждой строки яруса.
         */
        private int[] rowY() {
            final int th = hdr.th;
            final int unit = hdr.unit;
            final int torsoRows = hdr.torsoRows;
            final int pin = hdr.pin;
            // Rows up to pin spread torsoRows units evenly and rows after it spread the remaining
            // thu − torsoRows units. E.g. th 64, unit 16 (thu 4), torsoRows 2, pin 2, r 4: row 0
            // gives ru −2, rv 0, y 0; row 2 gives ru 0, rv 0.5, y 32; row 4 gives ru 2, rv 1, y
            // 64.
            final double thu = (double) th / unit;
            final int[] cy = new int[r + 1];
            for (int rowIndex = 0; rowIndex <= r; rowIndex++) {
                final double ru = rowIndex <= pin
                        ? (double) torsoRows / pin * (rowIndex - pin)
                        : (thu - torsoRows) / (r - pin) * (rowIndex - pin);
                final double rv = (torsoRows + ru) / thu;
                cy[rowIndex] = (int) Math.round(rv * th);
            }
            // Rounding or header values can put the last boundary off th; this is only logged, and
            // cy is still used.
            if (cy[r] != th) {
                DressLog.warnOnce("mesh.rowY", "CY[R] = " + cy[r] + ", ожидалось " + th, null);
            }
            return cy;
        }

        // ── яруса ─────────────────────────────────────────────────────────────

        private void tiers() {
            // Проход 1 — посчитать.
            int total = 0;
            // Per-range counts kept so the fill pass can be checked range by range.
            final int[] sizes = new int[6];
            for (int j = 0; j < 6; j++) {
                final int tier = TIER_OF_RANGE[j];
                // Even ranges test the base mask and odd ones the overlay mask, following
                // LAYER_OF_RANGE.
                final long[] opaque = LAYER_OF_RANGE[j] == 0 ? composed.opaqueBase : composed.opaqueOver;
                int n = 0;
                for (int rowIndex = 0; rowIndex < r; rowIndex++) {
                    for (int col = 0; col < c; col++) {
                        if (drawn(tier, rowIndex, col, opaque)) n++;
                    }
                }
                sizes[j] = n;
                total += n;
            }
            tierQuads = total;
            // Arrays sized exactly from the first pass; the fill pass must hit the same cells or
            // the checks below throw.
            tq = new int[total * 4];
            tuv = new float[total * 8];
            tqKey = new int[total];

            // Проход 2 — заполнить.
            int q = 0;
            for (int j = 0; j < 6; j++) {
                // Ranges go in table order: tier 2 base, tier 2 overlay, tier 1 base, and so on
                // down to tier 0.
                tierRange[j] = q;
                final int tier = TIER_OF_RANGE[j];
                final int lay = LAYER_OF_RANGE[j];
                final long[] opaque = lay == 0 ? composed.opaqueBase : composed.opaqueOver;

                // Atlas tables hold two cells per tier; e.g. tier 1 overlay reads cell 3.
                final int cell = tier * 2 + lay;
                final int cellX = atlas.tierX[cell];
                final int tileY = atlas.tierY[cell];
                final int v0 = atlas.tierV0[cell];
                // Integer division, so any remainder of tw over c is dropped; e.g. tw 30 and c 4
                // give columns 7 pixels wide.
                final int colW = hdr.tw / c;

                // V — от пиксельных границ строки, делённых на высоту атласа.
                for (int rowIndex = 0; rowIndex < r; rowIndex++) {
                    // E.g. tileY 128, cy 32, v0 0 and atlasH 256 give vT = 160 / 256 = 0.625.
                    final float vT = (float) ((double) (tileY + cy[rowIndex] - v0) / atlasH);
                    final float vB = (float) ((double) (tileY + cy[rowIndex + 1] - v0) / atlasH);

                    for (int col = 0; col < c; col++) {
                        if (!drawn(tier, rowIndex, col, opaque)) continue;
                        final int o4 = q * 4;
                        final int o8 = q * 8;
                        // Node ids come from NodeNormals.nid, so the grid numbering stays the same
                        // as the one used for the normals.
                        tq[o4] = nid(tier, rowIndex, col);          // P0: (row,   col)
                        tq[o4 + 1] = nid(tier, rowIndex + 1, col);      // P1: (row+1, col)
                        tq[o4 + 2] = nid(tier, rowIndex + 1, col + 1);  // P2: (row+1, col+1)
                        tq[o4 + 3] = nid(tier, rowIndex, col + 1);      // P3: (row,   col+1)

                        // U — от пиксельных границ колонки.
                        final float uL = (float) ((double) (cellX + col * colW) / atlasW);
                        // E.g. cellX 64, col 1, colW 8 and atlasW 256 give uL = 72/256 and uR =
                        // 80/256.
                        final float uR = (float) ((double) (cellX + (col + 1) * colW) / atlasW);
                        tuv[o8] = uL;
                        tuv[o8 + 1] = vT;
                        tuv[o8 + 2] = uL;
                        tuv[o8 + 3] = vB;
                        tuv[o8 + 4] = uR;
                        tuv[o8 + 5] = vB;
                        tuv[o8 + 6] = uR;
                        tuv[o8 + 7] = vT;

                        // Same flat index that drawn() uses for the opacity lookup.
                        tqKey[q] = qi(tier, rowIndex, col);
                        q++;
                    }
                }
            }
            tierRange[6] = q;
            // drawn() is evaluated in both passes, so both must see the same cloth and masks for
            // the counts to match.
            if (q != total) {
                throw new IllegalStateException("яруса: собрано " + q + " из " + total);
            }
            for (int j = 0; j < 6; j++) {
                if (tierRange[j + 1] - tierRange[j] != sizes[j]) {
                    throw new IllegalStateException("диапазон " + j + ": "
                            + (tierRange[j + 1] - tierRange[j]) + " вместо " + sizes[j]);
                }
            }
        }

        // ── ленты ─────────────────────────────────────────────────────────────

        private void ribbonIntervals() {
            // Each lock covers rowCount rows starting at rowStart; one with 0 or 1 rows yields no
            // interval.
            final int locks = ribbon.locks;

            // Проход 1 — сосчитать.
            int total = 0;
            for (int l = 0; l < locks; l++) {
                final int from = ribbon.rowStart[l];
                final int cnt = ribbon.rowCount[l];
                for (int k = 0; k + 1 < cnt; k++) {
                    // An interval is drawn by the opacity bit of its first row, from + k.
                    if (ComposeResult.opaque(composed.opaqueRibbon, from + k)) total++;
                }
            }
            ribbonQuads = total;
            rq = new int[total * 4];
            ruv = new float[total * 8];
            rGapDv = new float[total];

            // Проход 2 — заполнить.
            int q = 0;
            for (int l = 0; l < locks; l++) {
                final int from = ribbon.rowStart[l];
                final int cnt = ribbon.rowCount[l];
                final double cellX = ribbon.cellX[l];
                final double cellY = ribbon.cellY[l];
                final double cu0 = ribbon.cu0[l];
                final double l0 = ribbon.l0[l];
                // One value per lock, copied onto every quad of that lock.
                final float gapDv = (float) ((double) ribbon.gapDy[l] / atlasH);

                for (int k = 0; k + 1 < cnt; k++) {
                    final int i = from + k;

                    final int line0 = ribbon.line[i];
                    final int line1 = ribbon.line[i + 1];
                    final boolean degenerate = line0 == line1;
                    // Counted before the opacity skip, so transparent intervals are included.
                    if (degenerate) degenerateIntervals++;

                    // бит 4 — HALF_TEXEL_V
                    final boolean flag = (ribbon.rowFlags[i] & PresetFormat.ROW_HALF_TEXEL_V) != 0;
                    // Also counted before the opacity skip; only a warning results.
                    if (flag != degenerate) halfTexelMismatch++;

                    if (!ComposeResult.opaque(composed.opaqueRibbon, i)) continue;

                    final double h = degenerate ? 0.5 : 0.0;
                    final float v0 = (float) ((cellY + line0 - l0 + h) / atlasH);
                    final float v1 = (float) ((cellY + line1 - l0 + h) / atlasH);

                    // Left and right U of rows i and i+1, shifted from lock space by cellX − cu0.
                    final float u0a = (float) ((cellX + ribbon.ux0[i] - cu0) / atlasW);
                    final float u1a = (float) ((cellX + ribbon.ux1[i] - cu0) / atlasW);
                    final float u0b = (float) ((cellX + ribbon.ux0[i + 1] - cu0) / atlasW);
                    final float u1b = (float) ((cellX + ribbon.ux1[i + 1] - cu0) / atlasW);

                    final int o4 = q * 4;
                    final int o8 = q * 8;
                    // L0, L1, R1, R0: интервал строк (i, i+1).
                    rq[o4] = ribbon.nodeL[i];
                    // Same corner order as tier quads: first row down the left edge, then back up
                    // the right edge.
                    rq[o4 + 1] = ribbon.nodeL[i + 1];
                    rq[o4 + 2] = ribbon.nodeR[i + 1];
                    rq[o4 + 3] = ribbon.nodeR[i];

                    // UV pairs follow the node order above, so corner k uses entries 2k and 2k+1.
                    ruv[o8] = u0a;
                    ruv[o8 + 1] = v0;
                    ruv[o8 + 2] = u0b;
                    ruv[o8 + 3] = v1;
                    ruv[o8 + 4] = u1b;
                    ruv[o8 + 5] = v1;
                    ruv[o8 + 6] = u1a;
                    ruv[o8 + 7] = v0;

                    rGapDv[q] = gapDv;
                    q++;
                }
            }
            if (q != total) {
                throw new IllegalStateException("ленты: собрано " + q + " из " + total);
            }
            // Logged once per key.
            if (halfTexelMismatch > 0) {
                DressLog.warnOnce("mesh.halfTexel",
                        "HALF_TEXEL_V расходится с line[i] == line[i+1] у "
                                + halfTexelMismatch + " интервалов", null);
            }
        }

        // ── общие нормали корня ───────────────────────────────────────────────

        private void shared() {
            // бит 2 — строка с общей нормалью пары узлов
            int n = 0;
            // First pass counts flagged rows so both output arrays are sized exactly.
            for (int i = 0; i < ribbon.rows; i++) {
                if ((ribbon.rowFlags[i] & PresetFormat.ROW_SHARED) != 0) n++;
            }
            sharedRows = n;
            sharedNodes = new int[n * 2];
            sharedNrmLocal = new float[n * 3];

            int j = 0;
            for (int i = 0; i < ribbon.rows; i++) {
                if ((ribbon.rowFlags[i] & PresetFormat.ROW_SHARED) == 0) continue;
                final int aL = ribbon.nodeL[i];
                final int aR = ribbon.nodeR[i];
                sharedNodes[j * 2] = aL;
                sharedNodes[j * 2 + 1] = aR;
                // Writes one three-float normal at offset j * 3 from the hair rest positions of
                // the pair.
                NodeNormals.sharedLocal(hair.rl, aL, aR, sign, sharedNrmLocal, j * 3);
                j++;
            }
        }

        // ── нормали покоя и обход ─────────────────────────────────────────────

        private void winding() {
            // Rest positions copied into double buffers of three values per node, for both the
            // normals and the cross products.
            final double[] pc = new double[nCloth * 3];
            final double[] ph = new double[nHair * 3];
            for (int i = 0; i < pc.length; i++) pc[i] = cloth.rl[i];
            for (int i = 0; i < ph.length; i++) ph[i] = hair.rl[i];

            final float[] nc = new float[nCloth * 3];
            final float[] nh = new float[nHair * 3];
            // Cloth normals come from the header, hair normals from the ribbon rows.
            NodeNormals.cloth(hdr, pc, nc);
            NodeNormals.hair(ribbon, sign, ph, nh);

            // Общие нормали корня переносим в нормали узлов лент.
            for (int j = 0; j < sharedRows; j++) {
                // Both nodes of a flagged row get the same normal; a node in several flagged rows
                // keeps the last one.
                final int aL = sharedNodes[j * 2];
                final int aR = sharedNodes[j * 2 + 1];
                for (int k = 0; k < 3; k++) {
                    nh[aL * 3 + k] = sharedNrmLocal[j * 3 + k];
                    nh[aR * 3 + k] = sharedNrmLocal[j * 3 + k];
                }
            }

            // Reset so the totals cover only this pass.
            negQuads = 0;
            degenerateRest = 0;
            // Tier quads index cloth nodes and ribbon quads index hair nodes, so each is checked
            // against its own buffers.
            for (int i = 0; i < tierQuads; i++) check(pc, nc, tq, i * 4);
            for (int i = 0; i < ribbonQuads; i++) check(ph, nh, rq, i * 4);

            // Обход переворачивается, если против нормалей смотрит больше половины невырожденных квадов.
            final int all = tierQuads + ribbonQuads;
            // Integer division sets the threshold; e.g. 10 quads with 1 degenerate leave 9, 9/2 =
            // 4, so 5 inward quads flip and 4 do not. If all are degenerate, 0 > 0 never flips.
            if (negQuads > (all - degenerateRest) / 2) {
                flipWinding = true;
                DressLog.warn("обход меша перевёрнут: " + negQuads
                        + " квадов из " + (all - degenerateRest) + " смотрят внутрь — "
                        + "лицо и изнанка меняются местами");
            }
        }

        /**
         * Judges one quad by the cross product of its diagonals (P2−P0)×(P3−P1) against the sum of
         * its four node normals. i0, i1, i2, i3 are the float offsets of P0, P1, P2, P3 read from idx
         * at off.
         */
        private void check(double[] p, float[] n, int[] idx, int off) {
            final int i0 = idx[off] * 3;
            final int i1 = idx[off + 1] * 3;
            final int i2 = idx[off + 2] * 3;
            final int i3 = idx[off + 3] * 3;

            // x_u = P2-P0, x_v = P3-P1.
            final double ex = p[i2] - p[i0];
            final double ey = p[i2 + 1] - p[i0 + 1];
            final double ez = p[i2 + 2] - p[i0 + 2];
            final double bx = p[i3] - p[i1];
            final double by = p[i3 + 1] - p[i1 + 1];
            final double bz = p[i3 + 2] - p[i1 + 2];

            // Components of the diagonal cross product, i.e. the quad's area normal.
            final double qx = ey * bz - ez * by;
            final double qy = ez * bx - ex * bz;
            final double qz = ex * by - ey * bx;
            // Compared squared, so the threshold 1e-10 is a length of 1e-5; such quads are counted
            // aside and not judged.
            if (qx * qx + qy * qy + qz * qz < DEGENERATE_QN2) {
                degenerateRest++;
                return;
            }
            // Unnormalised sum is enough, since only the sign of the dot product matters.
            final double sx = n[i0] + n[i1] + n[i2] + n[i3];
            final double sy = n[i0 + 1] + n[i1 + 1] + n[i2 + 1] + n[i3 + 1];
            final double sz = n[i0 + 2] + n[i1 + 2] + n[i2 + 2] + n[i3 + 2];
            if (qx * sx + qy * sy + qz * sz < 0) {
                negQuads++;
            }
        }

        // ── мелочи ────────────────────────────────────────────────────────────

        /** Квад есть в ткани и непрозрачен в маске слоя. */
        private boolean drawn(int tier, int rowIndex, int col, long[] opaque) {
            // Cells missing from the cloth are skipped without reading the mask.
            return cloth.quad(tier, rowIndex, col) && ComposeResult.opaque(opaque, qi(tier, rowIndex, col));
        }

        private int qi(int tier, int rowIndex, int col) {
            // Flat index across tiers; e.g. tier 1, r 4, c 3, row 2, col 1 give (4 + 2) * 3 + 1 =
            // 19.
            return (tier * r + rowIndex) * c + col;
        }

        private int nid(int tier, int rowIndex, int col) {
            // Passes kt, nr and c on so quads and normals agree on node numbering.
            return NodeNormals.nid(kt, nr, c, tier, rowIndex, col);
        }
    }
}
