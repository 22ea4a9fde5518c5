/*
 * Turns a skin and a preset into the finished body image, hair atlas and opacity bitsets, after
 * first checking that the preset's fixed dimensions match the skin. The skin is unwrapped into
 * base and over textures. The base is retouched, seamed and shaded, and that shaded copy feeds the
 * body painting and the atlas, while the over texture is used as unwrapped. Every stage reports
 * images and counters to the optional trace. The order matters: each copy is taken before the next
 * step modifies its source, and atlas gutters are extruded only after every cell has been written.
 */
package daldelin.dress.texture;

import daldelin.dress.core.DressLog;
import daldelin.dress.preset.AtlasLayout;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetHeader;
import daldelin.dress.preset.RibbonData;
import daldelin.dress.preset.TextureMaps;
import daldelin.dress.skin.SkinImage;

/**
 * Сборка тела, атласа волос и битсетов непрозрачности из скина по пресету.
 */
public final class DressCompositor {

    private DressCompositor() {}

    /**
     * Собирает результат по скину и пресету; ручной слой необязателен.
     */
    public static ComposeResult compose(SkinImage skin, Preset preset, SkinImage hand, ComposeOptions options) {
        // Validation runs before anything else and may replace hand with null when its size
        // differs from the skin.
        hand = DressCompositor.validate(skin, preset, hand);
        final ComposeTrace tr = options.trace != null ? options.trace : ComposeTrace.NONE;
        final PresetHeader h = preset.header;
        final int su = h.su;
        final int texW = h.tw, texH = h.th;
        // torsoPx is the row count of the owner and neighbour maps. After validation it is 12·su,
        // so for su 2 it is 24.
        final int torsoPx = h.torsoRows * su; // torso length.
        final TextureMaps maps = preset.maps;
        // развёртки базового и верхнего слоёв
        final SkinImage unwrapBase = new SkinImage(texW, texH);
        final SkinImage unwrapOver = new SkinImage(texW, texH);
        // Pass 0 fills the base unwrap and pass 1 fills the over unwrap.
        for (int over = 0; over < 2; over++) {
            UnwrapOps.unwrap(skin, su, over == 1, over != 0 ? unwrapOver : unwrapBase);
        }
        tr.count("fringe", UnwrapOps.cutLeg(unwrapBase, unwrapOver, maps.leg, texW, texH));
        tr.stage("unwrap_over", unwrapOver);
        // Only the base is retouched, and only after the over texture has been staged. The over
        // layer never receives the retouch.
        UnwrapOps.retouch(unwrapBase, preset.retouch);
        tr.stage("unwrap_base", unwrapBase);
        final SkinImage skinUnder = skin.copy();
        // skinUnder starts as a copy of the skin, so the leg pass reads the untouched skin and
        // writes into the copy.
        LegOps.skinUnder(skin, maps.leg, su, texW, texH, skinUnder, options != null && options.legWrap);
        tr.stage("skin_under", skinUnder);
        // текстура волос ─────────────────────────────────────────────────────
        final int[] rows = HairTexOps.skinRows(unwrapBase, maps.tiers, texW, torsoPx);
        SkinImage sliceBase = unwrapBase.copy();
        // шов
        tr.count("seam", HairTexOps.seam(skin, sliceBase, maps.tiers, su, texW));
        // затенение
        final SkinImage sliceDraw = sliceBase.copy(); // источник затенения — пиксели до него
        tr.count("ao", HairTexOps.ao(sliceDraw, sliceBase, maps.ownerBase, texW, torsoPx));
        tr.stage("hair_base", sliceBase);
        // тело ───────────────────────────────────────────────────────────────
        final SkinImage front = skinUnder.copy();
        // The four counts are reported in the order they come back: jacket, hairRepaint, rowTone,
        // hatErased.
        final int[] paintCounts = PaintBoxOps.paintBox(front, sliceBase, maps.tiers, maps.strands, maps.ownerBase, maps.ownerOver, rows, su, texW, h.kt, options.eraseHatFaces);
        tr.count("jacket", paintCounts[0]);
        tr.count("hairRepaint", paintCounts[1]);
        tr.count("rowTone", paintCounts[2]);
        tr.count("hatErased", paintCounts[3]);
        // hand is null when absent or when validation dropped it for its size.
        if (hand != null) {
            tr.count("hand", PaintBoxOps.hand(front, hand));
        }
        tr.stage("body", front);
        // глаза ──────────────────────────────────────────────────────────────
        final int[][] eyeRows = PaintBoxOps.eyeRows(skin, preset.eyes, su);
        // Eye rows are read from the original skin and painted into front at key(0, 0.0), so the
        // returned body already contains one eye frame.
        new daldelin.dress.texture.EyePainter(preset.eyes, su).paint(EyePainter.key(0, 0.0), eyeRows, front, new int[4]);
        // атлас ──────────────────────────────────────────────────────────────
        SkinImage sheet = new SkinImage(preset.atlas.width, preset.atlas.height);
        // The atlas base layer comes from the shaded sliceBase, not the raw unwrap, while the over
        // layer uses unwrapOver as unwrapped.
        AtlasOps.tierCells(sheet, preset.atlas, sliceBase, unwrapOver, maps.tiers, maps.strands, texW, texH, h.kt);
        tr.count("ownTexels", AtlasOps.ribbons(sheet, preset.ribbons, maps, sliceBase, unwrapOver, texW, torsoPx));
        // Gutters must come after every putNew write. A gutter pixel written earlier could fall
        // inside an adjacent cell and make putNew throw.
        AtlasOps.extrudeGutters(sheet, preset.atlas, preset.ribbons);
        tr.stage("atlas", sheet);
        // All three bitsets read the finished atlas, and they look only inside cells, so the
        // gutters leave them unchanged.
        final long[] ob = AtlasOps.opaqueTierBits(sheet, preset, 0), oo = AtlasOps.opaqueTierBits(sheet, preset, 1), orb = AtlasOps.opaqueRibbonBits(sheet, preset);
        return new ComposeResult(front, sheet, eyeRows, ob, oo, orb);
    }

    /**
     * Сверка скина и пресета. Сообщение о ручном слое включает имя пресета.
     *
     * @return ручной слой или {@code null}, если его размер не равен скину
     */
    private static SkinImage validate(SkinImage skin, Preset preset, SkinImage hand) {
        if (skin == null || preset == null) {
            throw new IllegalArgumentException("скин и пресет обязательны");
        }
        final PresetHeader h = preset.header;
        if (skin.width != h.skinW || skin.height != h.skinH) {
            throw new IllegalArgumentException("скин " + skin.width + "x" + skin.height + " ≠ пресет " + h.skinW + "x" + h.skinH);
        }
        // These checks fix the geometry for the whole run. For su 2 the skin must be 128×128, the
        // unwrap 48×48, torsoRows 12, kt 3, c 48 and r 22.
        if (h.skinW != h.skinH || h.skinW != 64 * h.su) {
            throw new IllegalArgumentException("скин пресета " + h.skinW + "x" + h.skinH + " ≠ 64·su при su " + h.su);
        }
        if (h.unit != h.su) {
            throw new IllegalArgumentException("unit " + h.unit + " ≠ su " + h.su);
        }
        if (h.tw != 24 * h.su || h.th != 24 * h.su) {
            throw new IllegalArgumentException("развёртка " + h.tw + "x" + h.th + " ≠ 24·su при su " + h.su);
        }
        if (h.torsoRows != 12) {
            throw new IllegalArgumentException("torsoRows " + h.torsoRows + " ≠ 12");
        }
        if (h.kt != 3) {
            throw new IllegalArgumentException("kt " + h.kt + " ≠ 3");
        }
        if (h.c != 48) {
            throw new IllegalArgumentException("c " + h.c + " ≠ 48");
        }
        if (h.r != 22) {
            throw new IllegalArgumentException("r " + h.r + " ≠ 22");
        }
        TextureMaps maps = preset.maps;
        final int tierArea = h.tw * h.th;
        final int rowQuads = h.tw * h.torsoRows * h.su;
        // A null map is passed as length -1. Every expected length is positive, so a missing map
        // always fails. For su 2 the tier maps need 2304 entries and the owner and neighbour maps
        // 1152.
        DressCompositor.requireLength(maps.tiers == null ? -1 : maps.tiers.length, tierArea, "maps.tiers");
        DressCompositor.requireLength(maps.strands == null ? -1 : maps.strands.length, tierArea, "maps.strands");
        DressCompositor.requireLength(maps.leg == null ? -1 : maps.leg.length, tierArea, "maps.leg");
        DressCompositor.requireLength(maps.ownerBase == null ? -1 : maps.ownerBase.length, rowQuads, "maps.ownerBase");
        DressCompositor.requireLength(maps.n1Base == null ? -1 : maps.n1Base.length, rowQuads, "maps.n1Base");
        DressCompositor.requireLength(maps.n2Base == null ? -1 : maps.n2Base.length, rowQuads, "maps.n2Base");
        DressCompositor.requireLength(maps.ownerOver == null ? -1 : maps.ownerOver.length, rowQuads, "maps.ownerOver");
        DressCompositor.requireLength(maps.n1Over == null ? -1 : maps.n1Over.length, rowQuads, "maps.n1Over");
        DressCompositor.requireLength(maps.n2Over == null ? -1 : maps.n2Over.length, rowQuads, "maps.n2Over");
        // все ячейки должны лежать внутри атласа
        final AtlasLayout layout = preset.atlas;
        // Every tier cell, ribbon cell and shifted ribbon cell is bounds-checked here, so the
        // atlas writes that follow stay inside the atlas.
        for (int j = 0; j < layout.tierX.length; j++) {
            DressCompositor.requireCell(layout, layout.tierX[j], layout.tierY[j], layout.tierW[j], layout.tierH[j], "ячейка яруса " + j);
        }
        RibbonData ribbon = preset.ribbons;
        for (int i = 0; i < ribbon.locks; i++) {
            DressCompositor.requireCell(layout, ribbon.cellX[i], ribbon.cellY[i], ribbon.cellW[i], ribbon.cellH[i], "ячейка ленты " + i);
            DressCompositor.requireCell(layout, ribbon.cellX[i], ribbon.cellY[i] + ribbon.gapDy[i], ribbon.cellW[i], ribbon.cellH[i], "ячейка «щель» ленты " + i);
        }
        // A wrong-sized hand layer is only warned about and dropped; the compose still goes ahead.
        if (hand != null && (hand.width != skin.width || hand.height != skin.height)) {
            // слой другого размера пропускается с предупреждением
            DressLog.warn("ручной слой " + hand.width + "x" + hand.height + " не равен скину " + skin.width + "x" + skin.height + " — слой пропущен (пресет " + preset.name + ")");
            hand = null;
        }
        return hand;
    }

    /** Длина карты должна совпадать с ожидаемой; отсутствующая карта считается длиной -1. */
    private static void requireLength(int actual, int expected, String what) {
        // The message names the map along with the actual and expected lengths.
        if (actual != expected) {
            throw new IllegalArgumentException(what + ": длина " + actual + " ≠ " + expected);
        }
    }

    /** rect ячейки непуст и лежит внутри атласа. */
    private static void requireCell(AtlasLayout layout, int x, int y, int w, int h, String what) {
        // Zero or negative sizes are rejected as well. ring clamps to the cell's last pixel, and
        // an empty cell would clamp outside it.
        if (w < 1 || h < 1 || x < 0 || y < 0 || x + w > layout.width || y + h > layout.height) {
            throw new IllegalArgumentException(what + " (" + x + "," + y + " " + w + "x" + h + ") вне атласа " + layout.width + "x" + layout.height);
        }
    }
}
