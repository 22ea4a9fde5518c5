package daldelin.dress.texture;

import daldelin.dress.preset.PresetFormat;
import daldelin.dress.skin.SkinImage;

/** Операции над базовым тайлом волос: средний тон кожи по рядам, смешивание шва
 *  и затемнение контура (AO). */
final class HairTexOps {
    private HairTexOps() {}

    /**
     * Seam weights for rows 0, 1 and 2. The first row moves 60% toward the skin colour, the third
     * only 15%.
     */
    private static final double[] SEAM_WEIGHTS = {0.6, 0.35, 0.15};
    private static final int START_R = 200;
    private static final int START_G = 185;
    private static final int START_B = 190;

    /** Средний цвет кожи по рядам [0,top): учитываются точки с a&gt;=128, tier 255, r+g+b&gt;300 и
     *  (r-b)&gt;=6; ряд без таких точек повторяет предыдущий (начальный тон 200,185,190). */
    static int[] skinRows(SkinImage unwrapBase, byte[] tiers, int tw, int top) {
        int[] out = new int[3 * top];
        // Carried between rows, so a row with no qualifying points repeats the last tone. Leading
        // empty rows keep 200,185,190.
        int lr = START_R, lg = START_G, lb = START_B;
        for (int y = 0; y < top; y++) {
            long sr = 0L, sg = 0L, sb = 0L;
            int n = 0;
            for (int x = 0; x < tw; x++) {
                int c = unwrapBase.get(x, y);
                int i = y * tw + x;
                // tiers is indexed y*tw+x and must cover top*tw entries.
                if ((c >>> 24) >= 128 && (tiers[i] & 0xff) == PresetFormat.TIER_NONE) {
                    int r = SkinImage.r(c), g = SkinImage.g(c), b = SkinImage.b(c);
                    if (r + g + b > 300 && r - b >= 6) {
                        sr += r;
                        sg += g;
                        sb += b;
                        ++n;
                    }
                }
            }
            if (n > 0) {
                // Example: red sums of 630 over 3 points give 210.
                lr = Rounding.jsRound((double) sr / n);
                lg = Rounding.jsRound((double) sg / n);
                lb = Rounding.jsRound((double) sb / n);
            }
            out[3 * y] = lr;
            out[3 * y + 1] = lg;
            out[3 * y + 2] = lb;
        }
        return out; // [r,g,b] тройками по рядам
    }

    /** В первых трёх рядах столбцов [16u,24u) с tier 3: смешивание hairBase с цветом скина
     *  из ряда 16u-1-round(u/2) с весом SEAM_WEIGHTS[l]. Возвращает число изменённых точек. */
    static int seam(SkinImage skin, SkinImage hairBase, byte[] tiers, int u, int tw) {
        // Example: u=1 gives 16-1-1 = 14, since jsRound(0.5) is 1. u=4 gives 61.
        int ys = 16 * u - 1 - Rounding.jsRound(0.5 * u);
        int n = 0;
        for (int l = 0; l < 3; l++) {
            for (int c = 0; c < 8 * u; c++) {
                int x = 16 * u + c;
                int i = l * tw + x;
                if ((tiers[i] & 0xff) == PresetFormat.TIER_HAIR) {
                    // The skin source column is 8u to the right of the target column.
                    int h = skin.get(24 * u + c, ys);
                    if ((h >>> 24) >= 128) {
                        int p = hairBase.get(x, l);
                        double w = SEAM_WEIGHTS[l];
                        int r = Rounding.jsRound(SkinImage.r(p) + (SkinImage.r(h) - SkinImage.r(p)) * w);
                        int g = Rounding.jsRound(SkinImage.g(p) + (SkinImage.g(h) - SkinImage.g(p)) * w);
                        int b = Rounding.jsRound(SkinImage.b(p) + (SkinImage.b(h) - SkinImage.b(p)) * w);
                        // Example: hair red 100, skin red 200 in row 0 gives 160. The hair alpha
                        // is kept.
                        hairBase.set(x, l, SkinImage.argb(SkinImage.a(p), r, g, b));
                        ++n;
                    }
                }
            }
        }
        return n;
    }

    /** Мягкий контур AO: точки, соседние с точкой другого владельца, берутся из baseOrig
     *  с множителем 0.85 и пишутся в hairBase. */
    static int ao(SkinImage baseOrig, SkinImage hairBase, short[] ownerBase, int tw, int top) {
        int n = 0;
        for (int y = 0; y < top; y++) {
            for (int x = 0; x < tw; x++) {
                int l = ownerBase[y * tw + x];
                // A negative owner means no owner. Such points are skipped and never count as
                // another owner, and neither do points outside the image.
                if (l < 0) continue;
                boolean edge = isOther(ownerBase, tw, top, x + 1, y, l) || isOther(ownerBase, tw, top, x - 1, y, l)
                        || isOther(ownerBase, tw, top, x, y + 1, l) || isOther(ownerBase, tw, top, x, y - 1, l);
                if (edge) {
                    // The colour comes from baseOrig, not hairBase, so each edge point is darkened
                    // once from its source colour whatever the scan order. Example: 200 becomes
                    // 170.
                    int c = baseOrig.get(x, y);
                    hairBase.set(x, y, SkinImage.argb(SkinImage.a(c),
                            Rounding.jsRound(SkinImage.r(c) * 0.85),
                            Rounding.jsRound(SkinImage.g(c) * 0.85),
                            Rounding.jsRound(SkinImage.b(c) * 0.85)));
                    ++n;
                }
            }
        }
        return n;
    }

    static boolean isOther(short[] m, int w, int h, int x, int y, int l) {
        if (x < 0 || y < 0 || x >= w || y >= h) return false;
        int j = m[y * w + x];
        return j >= 0 && j != l;
    }
}
