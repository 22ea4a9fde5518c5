package daldelin.dress.texture;

import daldelin.dress.preset.EyeSpec;
import daldelin.dress.preset.PresetFormat;
import daldelin.dress.skin.SkinImage;

/** Покраска тела под волосами, перенос руки и снимки рядов глаз. */
final class PaintBoxOps {
    private PaintBoxOps() {}

    /** Покраска по маске волос. Возвращает счётчики {jacket, repaint, rowTone, hat}: точки верхнего
     *  слоя со снятой альфой, перекрашенные точки, из них залитые тоном ряда, стёртые точки шляпы. */
    static int[] paintBox(SkinImage body, SkinImage hairBase, byte[] tiers, byte[] strands,
                          short[] ownerBase, short[] ownerOver, int[] skinRows, int u, int tw, int kt, boolean eraseHat) {
        int jacket = 0, repaint = 0, rowTone = 0;
        int hat = 0;
        // Clears the alpha of every point in x 32u..64u, y 8u..16u, counting each one whatever its
        // previous alpha.
        if (eraseHat) {
            for (int y = 8 * u; y < 16 * u; y++)
                for (int x = 32 * u; x < 64 * u; x++) {
                    body.set(x, y, body.get(x, y) & 0xFFFFFF);
                    ++hat;
                }
        }
        // These are the edges of the four body faces in the strip, with widths 4u, 8u, 4u, 8u.
        // Interpolation never crosses a face edge.
        final int[] fx = {0, 4 * u, 12 * u, 16 * u, 24 * u};
        for (int y = 0; y < 12 * u; y++) {
            for (int x = 0; x < 24 * u; x++) {
                int i = y * tw + x;
                int tier = tiers[i] & 0xFF;
                // Strip x maps to skin x 16u+x because the body faces lie side by side from 16u.
                // The over-layer body is at 36u, the base layer at 20u.
                if (tier < kt || (strands[i] != 0 && ownerOver[i] >= 0)) {
                    // снимается только альфа, цвет остаётся.
                    int q = body.get(16 * u + x, 36 * u + y);
                    body.set(16 * u + x, 36 * u + y, q & 0xFFFFFF);
                    ++jacket;
                }
                if (tier == PresetFormat.TIER_HAIR && ownerBase[i] >= 0) {
                    // Index of the face holding x. Since x < 24u, f is at most 3.
                    int f = 0;
                    while (x >= fx[f + 1]) ++f;
                    // Scans for the nearest anchor on each side within the face. Points being
                    // repainted cannot anchor.
                    int xl = x - 1;
                    while (xl >= fx[f] && !solid(hairBase, tiers, ownerBase, tw, xl, y)) --xl;
                    int xr = x + 1;
                    while (xr < fx[f + 1] && !solid(hairBase, tiers, ownerBase, tw, xr, y)) ++xr;
                    final boolean hasL = xl >= fx[f], hasR = xr < fx[f + 1];
                    int r, g, b;
                    // skinRows needs 3 entries for each of the 12u rows.
                    if (!hasL && !hasR) {
                        r = skinRows[3 * y];                       // опоры в грани нет → тон кожи ряда
                        g = skinRows[3 * y + 1];
                        b = skinRows[3 * y + 2];
                        rowTone++;
                    } else {
                        int pa = hairBase.get(hasL ? xl : xr, y), pb = hairBase.get(hasR ? xr : xl, y);
                        // Example: xl=2, xr=6, x=3 gives w 0.25.
                        double w = (hasL && hasR) ? (double) (x - xl) / (xr - xl) : 0.0; // одна опора → её цвет
                        r = Rounding.jsRound(SkinImage.r(pa) + (SkinImage.r(pb) - SkinImage.r(pa)) * w);
                        g = Rounding.jsRound(SkinImage.g(pa) + (SkinImage.g(pb) - SkinImage.g(pa)) * w);
                        b = Rounding.jsRound(SkinImage.b(pa) + (SkinImage.b(pb) - SkinImage.b(pa)) * w);
                    }
                    body.set(16 * u + x, 20 * u + y, SkinImage.argb(255, r, g, b));
                    ++repaint;
                }
            }
        }
        return new int[]{jacket, repaint, rowTone, hat};
    }

    /** Точка-опора: альфа не меньше 128 и tier не 3 либо нет владельца. */
    static boolean solid(SkinImage hairBase, byte[] tiers, short[] ownerBase, int tw, int x, int y) {
        int i = y * tw + x;
        return (hairBase.get(x, y) >>> 24) >= 128
                && ((tiers[i] & 0xFF) != PresetFormat.TIER_HAIR || ownerBase[i] < 0);
    }

    /** Переносит непрозрачные точки руки в тело с альфой 255; возвращает их число. */
    static int hand(SkinImage body, SkinImage hand) {
        int n = 0;
        // Both arrays use the same index, so hand and body must share one size. Points below alpha
        // 128 leave body untouched.
        for (int i = 0; i < hand.argb.length; i++) {
            int c = hand.argb[i];
            if ((c >>> 24) >= 128) {
                body.argb[i] = SkinImage.rgbA255(c);
                n++;
            }
        }
        return n;
    }

    /** Снимки рядов глаз из скина. Верхний ряд — пиксель над ресницей, если он не выше 8u,
     *  непрозрачен и светлый; иначе пиксель под радужкой (iy+1). */
    static int[][] eyeRows(SkinImage skin, EyeSpec[] eyes, int u) {
        int[][] out = new int[eyes.length][];
        for (int e = 0; e < eyes.length; e++) {
            EyeSpec s = eyes[e];
            int w = s.x1 - s.x0 + 1;
            int[] rows = new int[4 * w]; // [lash ×w][lid ×w][iy ×w][upper ×w]
            for (int k = 0; k < w; k++) {
                int x = s.x0 + k;
                rows[k] = skin.get(x, s.lash);
                rows[w + k] = skin.get(x, s.lid);
                rows[2 * w + k] = skin.get(x, s.iy);
                // The row above the lash is read only if it is not above row 8u. Otherwise the
                // iy+1 fallback is used.
                final int up = s.lash - 1 >= 8 * u ? skin.get(x, s.lash - 1) : 0;
                final boolean upOk = s.lash - 1 >= 8 * u && (up >>> 24) >= 128
                        && SkinImage.r(up) + SkinImage.g(up) + SkinImage.b(up) >= 300;
                rows[3 * w + k] = upOk ? up : skin.get(x, s.iy + 1);
            }
            out[e] = rows;
        }
        return out;
    }
}
