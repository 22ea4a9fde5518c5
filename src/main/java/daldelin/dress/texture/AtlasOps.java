/*
 * Builds the hair atlas from the unwrapped base and over textures and then summarises which atlas
 * cells hold opaque pixels. tierCells and ribbons copy texels into their cells through putNew,
 * which fails if two cells write the same pixel. extrudeGutters must run after those writes,
 * because it overwrites freely. opaqueTierBits and opaqueRibbonBits then read the finished atlas.
 * They look only inside the cell rectangles, so the gutters never affect their bits.
 */
package daldelin.dress.texture;

import daldelin.dress.preset.AtlasLayout;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetFormat;
import daldelin.dress.preset.RibbonData;
import daldelin.dress.preset.TextureMaps;
import daldelin.dress.skin.SkinImage;

/** Сборка атласа волос и битсеты непрозрачности его ячеек. */
final class AtlasOps {

    private AtlasOps() {}

    /** Ячейки ярусов: чётная j = 2k — база, нечётная j = 2k+1 — верхний слой.
     *  Базовый пиксель своего яруса идёт как есть, пиксель нижнего яруса — цветом подкладки.
     *  Пиксели с alpha < 128 пропускаются. */
    static void tierCells(SkinImage atlas, AtlasLayout layout,
                                 SkinImage hairBase, SkinImage hairOver,
                                 byte[] tiers, byte[] strands, int texW, int texH,
                                 int tierCount) {
        // The lining colour is built once from the layout with full alpha, so it is never 0 and
        // putNew can still detect overlaps on lining pixels.
        final int lining = SkinImage.argb(255, layout.liningR(), layout.liningG(), layout.liningB());
        for (int k = 0; k < tierCount; k++) {
            // база
            int j = 2 * k;
            // A tier cell's texture footprint starts at column 0 and row tierV0[j], and
            // tierW/tierH size both that footprint and the atlas rectangle at tierX/tierY. Source
            // and destination therefore map one to one.
            for (int y = 0; y < layout.tierH[j]; y++) {
                for (int x = 0; x < layout.tierW[j]; x++) {
                    int sourceX = x, sourceY = layout.tierV0[j] + y;
                    if (sourceX >= texW || sourceY >= texH) continue; // вне развёртки
                    int index = sourceY * texW + sourceX;
                    int pixel = hairBase.get(sourceX, sourceY);
                    // The mask with 0xFF reads the tier map as unsigned 0..255.
                    int tier = tiers[index] & 0xFF;
                    if ((pixel >>> 24) < 128) continue;
                    int out;
                    // The tier map decides the base pixel. Take the cell for k = 1: a pixel of
                    // tier 1 is copied, a pixel of tier 0 becomes lining, and a pixel of tier 2 is
                    // left empty for the cell of a higher tier.
                    if (tier == k) out = SkinImage.rgbA255(pixel);
                    else if (tier < k) out = lining;
                    else continue;
                    putNew(atlas, layout.tierX[j] + x, layout.tierY[j] + y, out);
                }
            }
            // верхний слой: волоски идут в ярус 3, прочее — в свой ярус
            j = 2 * k + 1;
            for (int y = 0; y < layout.tierH[j]; y++) {
                for (int x = 0; x < layout.tierW[j]; x++) {
                    int sourceX = x, sourceY = layout.tierV0[j] + y;
                    if (sourceX >= texW || sourceY >= texH) continue;
                    int index = sourceY * texW + sourceX;
                    int pixel = hairOver.get(sourceX, sourceY);
                    int tier = tiers[index] & 0xFF;
                    if ((pixel >>> 24) < 128) continue;
                    // Strand pixels resolve to PresetFormat.TIER_HAIR whatever their tier, and
                    // tiers at or above tierCount resolve to PresetFormat.TIER_NONE. A pixel lands
                    // in this over cell only when the resolved value equals k.
                    int resolvedTier = strands[index] != 0 ? PresetFormat.TIER_HAIR : (tier < tierCount ? tier : PresetFormat.TIER_NONE);
                    if (resolvedTier != k) continue;
                    putNew(atlas, layout.tierX[j] + x, layout.tierY[j] + y, SkinImage.rgbA255(pixel));
                }
            }
        }
    }

    /** Ячейки лент. @return число собственных пикселей лент. */
    static int ribbons(SkinImage atlas, RibbonData ribbon, TextureMaps maps,
                               SkinImage hairBase, SkinImage hairOver,
                               int texW, int torsoPx) {
        int own = 0;
        // For each lock, src selects the base or the over texture together with that layer's owner
        // and neighbour maps, so both layers share the same placement logic.
        for (int i = 0; i < ribbon.locks; i++) {
            boolean isBase = ribbon.src[i] == PresetFormat.SRC_BASE;
            SkinImage image = isBase ? hairBase : hairOver;
            short[] owner = isBase ? maps.ownerBase : maps.ownerOver;
            short[] n1 = isBase ? maps.n1Base : maps.n1Over;
            short[] n2 = isBase ? maps.n2Base : maps.n2Over;
            for (int cellY = 0; cellY < ribbon.cellH[i]; cellY++) {
                for (int cellX = 0; cellX < ribbon.cellW[i]; cellX++) {
                    int sourceX = ribbon.cu0[i] + cellX, sourceY = ribbon.l0[i] + cellY;
                    // Rows are bounded by torsoPx rather than texH because the owner and neighbour
                    // maps cover only texW × torsoPx texels.
                    if (sourceX < 0 || sourceX >= texW || sourceY < 0 || sourceY >= torsoPx) continue;
                    int index = sourceY * texW + sourceX;
                    int pixel = image.get(sourceX, sourceY);
                    if (pixel >>> 24 < 128) continue;
                    // An owner below 0 marks a texel that no lock owns, so it goes to neither
                    // cell.
                    int locked = owner[index];
                    // Take lock 5: a texel owned by 5 goes to its main cell and counts as its own.
                    // A texel owned by lock 7 whose n1 or n2 is 5 is copied into lock 5's cell
                    // shifted down by gapDy[5].
                    if (locked == i) { // собственный пиксель ленты
                        putNew(atlas, ribbon.cellX[i] + cellX, ribbon.cellY[i] + cellY, SkinImage.rgbA255(pixel));
                        own++;
                    } else if (locked >= 0 && (n1[index] == i || n2[index] == i)) {
                        // чужой пиксель соседней ленты → смещённая ячейка
                        putNew(atlas, ribbon.cellX[i] + cellX, ribbon.cellY[i] + ribbon.gapDy[i] + cellY,
                                SkinImage.rgbA255(pixel));
                    }
                }
            }
        }
        return own;
    }

    /** Запись только в пустой пиксель: занятый означает пересечение ячеек. */
    static void putNew(SkinImage atlas, int x, int y, int value) {
        // A nonzero pixel here means another cell has already written it. This relies on unwritten
        // atlas pixels reading 0.
        if (atlas.get(x, y) != 0) {
            throw new IllegalStateException("ячейки атласа пересекаются в " + x + "," + y);
        }
        atlas.set(x, y, value);
    }

    /** Продлевает края всех ячеек на пиксель наружу. */
    static void extrudeGutters(SkinImage atlas, AtlasLayout layout, RibbonData ribbons) {
        // Rings are written in this order: tier cells, then ribbon cells, then shifted ribbon
        // cells. Where rings overlap, the later one wins, because ring writes without the putNew
        // check.
        for (int j = 0; j < layout.tierX.length; j++) {
            ring(atlas, layout.tierX[j], layout.tierY[j], layout.tierW[j], layout.tierH[j]);
        }
        for (int i = 0; i < ribbons.locks; i++) {
            ring(atlas, ribbons.cellX[i], ribbons.cellY[i], ribbons.cellW[i], ribbons.cellH[i]);
        }
        for (int i = 0; i < ribbons.locks; i++) { // смещённые ячейки
            ring(atlas, ribbons.cellX[i], ribbons.cellY[i] + ribbons.gapDy[i], ribbons.cellW[i], ribbons.cellH[i]);
        }
    }

    /**
     * Each ring pixel copies the nearest edge pixel of the rectangle, found by clamping. For a
     * cell at (10,20) of size 4×3, the ring spans x 9..14 and y 19..23. (9,19) copies corner
     * (10,20), and (14,22) copies (13,22). Ring pixels outside the atlas are skipped.
     */
    static void ring(SkinImage atlas, int cx, int cy, int cw, int ch) {
        for (int y = cy - 1; y <= cy + ch; y++) {
            for (int x = cx - 1; x <= cx + cw; x++) {
                if (x >= cx && x < cx + cw && y >= cy && y < cy + ch) continue; // rect not touched
                if (x < 0 || y < 0 || x >= atlas.width || y >= atlas.height) continue;
                int sourceX = Math.min(Math.max(x, cx), cx + cw - 1);
                int sourceY = Math.min(Math.max(y, cy), cy + ch - 1);
                atlas.set(x, y, atlas.get(sourceX, sourceY));
            }
        }
    }

    /** Битсет непрозрачных ячеек яруса: bit((k*R + r)*C + col).
     *  Ячейка непуста, если в её rect атласа есть хоть один alpha ≠ 0. */
    static long[] opaqueTierBits(SkinImage atlas, Preset preset, int layer) {
        final AtlasLayout layout = preset.atlas;
        final int kt = preset.header.kt, R = preset.header.r, C = preset.header.c;
        final int texW = preset.header.tw, texH = preset.header.th;
        final int[] cellRowY = cellRowsY(preset, texH);
        // There is one bit per (tier, row, column), rounded up to whole longs. With kt 3, R 22 and
        // C 48 that gives 3168 bits in 50 longs.
        final long[] bits = new long[((kt * R * C) + 63) >>> 6];
        // раскрой столбцов по x в развёртке
        final int[] x0 = new int[C], x1 = new int[C];
        for (int col = 0; col < C; col++) {
            // Column boundaries use a floored start and a ceiled end, so neighbouring columns may
            // share a texel. With texW 24 and C 48, column 4 spans [2,3) and column 5 also spans
            // [2,3).
            x0[col] = Math.floorDiv(col * texW, C);
            x1[col] = -Math.floorDiv(-((col + 1) * texW), C);
        } // ceil
        for (int k = 0; k < kt; k++) {
            // layer 0 selects the even (base) cells and layer 1 the odd (over) cells.
            int j = 2 * k + layer;
            for (int r = 0; r < R; r++) {
                for (int col = 0; col < C; col++) {
                    if (anyOpaque(atlas, layout, j, x0[col], x1[col], cellRowY[r], cellRowY[r + 1])) {
                        int bit = (k * R + r) * C + col;
                        bits[bit >>> 6] |= 1L << (bit & 63);
                    }
                }
            }
        }
        return bits;
    }

    /** Текстурные y границ строк r=0..R. */
    static int[] cellRowsY(Preset preset, int texH) {
        final int R = preset.header.r, pinRow = preset.header.pin, torsoRows = preset.header.torsoRows;
        final float[] rv = new float[R + 1];
        for (int r = 0; r <= R; r++) {
            // Rows up to the pin step 2 units and rows after it step 0.75, measured from torsoRows
            // and divided by 24. With pin 4 and texH 24, row 4 gives 12/24, so y = 12. Row 0 gives
            // 4/24, so y = 4. Row 5 gives 12.75/24, so y = 12.75, which rounds to 13.
            double ru = (r <= pinRow) ? (r - pinRow) * 2.0 : (r - pinRow) * 0.75;
            rv[r] = (float) ((torsoRows + ru) / 24.0);
        }
        final int[] cellRowY = new int[R + 1];
        // rv is narrowed to float before it is scaled by texH, so the rounded boundary follows
        // float precision.
        for (int r = 0; r <= R; r++) cellRowY[r] = Rounding.jsRound((double) rv[r] * texH);
        return cellRowY;
    }

    /**
     * The texture-space rectangle [x0,x1)×[y0,y1) is clipped to the cell's footprint and mapped
     * back with the inverse of tierCells' placement. An empty or fully clipped range returns
     * false.
     */
    static boolean anyOpaque(SkinImage atlas, AtlasLayout layout, int j, int x0, int x1, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (x >= layout.tierW[j]) continue;
                if (y < layout.tierV0[j] || y >= layout.tierV0[j] + layout.tierH[j]) continue;
                if (atlas.get(layout.tierX[j] + x, layout.tierY[j] + y - layout.tierV0[j]) >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Битсет непрозрачных отрезков лент: бит на каждую строку отрезка. */
    static long[] opaqueRibbonBits(SkinImage atlas, Preset preset) {
        RibbonData ribbonData = preset.ribbons;
        // There is one bit per ribbon row index. The bit for a row covers the segment from that
        // row to the next one.
        long[] bits = new long[(ribbonData.rows + 63) >>> 6];
        for (int lockIndex = 0; lockIndex < ribbonData.locks; lockIndex++) {
            int lastRowIndex = ribbonData.rowStart[lockIndex] + ribbonData.rowCount[lockIndex] - 1;
            // Segments stop one short of the lock's last row, so that row's bit stays clear. A
            // lock with fewer than two rows sets no bits.
            for (int rowIndex = ribbonData.rowStart[lockIndex]; rowIndex < lastRowIndex; rowIndex++) {
                // охват отрезка по u/v
                int v0 = Math.min(ribbonData.line[rowIndex], ribbonData.line[rowIndex + 1]);
                int v1 = Math.max(ribbonData.line[rowIndex], ribbonData.line[rowIndex + 1]);
                if (v0 == v1) v1 = v0 + 1; // минимум одна строка
                // The u span takes the floor of the smaller left edge and the ceiling of the
                // larger right edge over both ends of the segment.
                int u0 = (int) Math.floor(Math.min(ribbonData.ux0[rowIndex], ribbonData.ux0[rowIndex + 1]));
                int u1 = (int) Math.ceil(Math.max(ribbonData.ux1[rowIndex], ribbonData.ux1[rowIndex + 1]));
                loop:
                for (int capsuleV = v0; capsuleV < v1; capsuleV++) {
                    for (int capsuleU = u0; capsuleU < u1; capsuleU++) {
                        // вне ячейки ленты — пропуск
                        int localX = capsuleU - ribbonData.cu0[lockIndex];
                        int localY = capsuleV - ribbonData.l0[lockIndex];
                        // Only texels inside the lock's main cell count. Its shifted gap cell is
                        // not examined.
                        if (localX < 0 || localY < 0 || localX >= ribbonData.cellW[lockIndex] || localY >= ribbonData.cellH[lockIndex]) {
                            continue;
                        }
                        if (atlas.get(ribbonData.cellX[lockIndex] + localX, ribbonData.cellY[lockIndex] + localY) >>> 24 != 0) {
                            bits[rowIndex >>> 6] |= 1L << (rowIndex & 63);
                            // The labelled break ends the scan of this segment at its first opaque
                            // texel.
                            break loop;
                        }
                    }
                }
            }
        }
        return bits;
    }
}
