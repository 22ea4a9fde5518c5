/*
 * Repaints eye strips from per-eye snapshots laid out as lash, lid, iris and upper runs of width
 * x1-x0+1, the layout PaintBoxOps.eyeRows builds. key() packs blink state and pupil offset into
 * one int. paint() decodes that key, places the runs by state, slides the iris run sideways, and
 * reports the touched rectangle unless the key repeats.
 */
package daldelin.dress.texture;

import daldelin.dress.preset.EyeSpec;
import daldelin.dress.skin.SkinImage;

/**
 * Рисование глаз на лицевой поверхности по состояниям
 * (0 открыт / 1 моргает / 2 закрыт) и сдвигу зрачка.
 * Повторный вызов с тем же ключом ничего не перерисовывает.
 */
public final class EyePainter {
    private final EyeSpec[] eyes;
    private final int su;
    /**
     * Starts below anything key() yields for blink states 0..2, so the first paint always draws.
     */
    private int lastKey = Integer.MIN_VALUE;

    public EyePainter(EyeSpec[] eyes, int su) {
        this.eyes = eyes;
        this.su = su;
    }

    /** Ключ кадра: blink*1000 + round(clamp(px,±9)*8) + 500; NaN считается нулём. */
    public static int key(int blinkState, double pupilPx) {
        // Example: blink 1, px 2.3 gives 18.4, rounded 18, so 1000+18+500 = 1518; the offset part
        // stays within 428..572.
        double p = Double.isNaN(pupilPx) ? 0.0 : Math.max(-9.0, Math.min(9.0, pupilPx));
        return blinkState * 1000 + Rounding.jsRound(p * 8.0) + 500;
    }

    public int lastKey() {
        return lastKey;
    }

    public int su() {
        return su;
    }

    /**
     * Перекрасить глаза на body под ключом {@code key}: 0..999 открыт,
     * 1000..1999 моргает, 2000.. закрыт, остаток − 500 = сдвиг в восьмых px.
     * {@code dirtyXywh} — прямоугольник изменений {x,y,w,h}. false если ключ
     * совпал с последним.
     */
    public boolean paint(int key, int[][] eyeRows, SkinImage body, int[] dirtyXywh) {
        if (key == lastKey) return false;
        // Decoding 1518 yields state 1, q 18, pupil 2.25; q 0 means no shift.
        int state = key / 1000;
        int q = key - state * 1000 - 500;
        double pupil = q / 8.0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int e = 0; e < eyes.length; e++) {
            EyeSpec s = eyes[e];
            int w = s.x1 - s.x0 + 1;
            int[] rows = eyeRows[e];
            for (int k = 0; k < w; k++) {
                int x = s.x0 + k;
                // Blinking moves the lash run onto the lid line and the upper run onto the lash
                // line; any state 2 or above puts the upper run on lash and lid and the lash run
                // on the iris line.
                switch (state) {
                    case 0:
                        body.set(x, s.lash, rows[k]);
                        body.set(x, s.lid, rows[w + k]);
                        body.set(x, s.iy, rows[2 * w + k]);
                        break;
                    case 1:
                        body.set(x, s.lash, rows[3 * w + k]);
                        body.set(x, s.lid, rows[k]);
                        body.set(x, s.iy, rows[2 * w + k]);
                        break;
                    default:
                        body.set(x, s.lash, rows[3 * w + k]);
                        body.set(x, s.lid, rows[3 * w + k]);
                        body.set(x, s.iy, rows[k]);
                        break;
                }
            }
            if (state != 2 && q != 0) {
                double p = Math.max(-s.roomL, Math.min(s.roomR, pupil));
                // p 2.25 gives i 2, f 0.25; p -1.5 gives i -2, f 0.5, since floor rounds down.
                int i = (int) Math.floor(p);
                double f = p - i;
                for (int t = s.o0; t <= s.o1; t++) {
                    // Sources are clamped into [o0,o1], so the shift never reads past the pupil
                    // span; a and b blend by f with alpha 255.
                    int a = rows[2 * w + clamp(t - i, s.o0, s.o1) - s.x0];
                    int b = rows[2 * w + clamp(t - i - 1, s.o0, s.o1) - s.x0];
                    body.set(t, s.iy, SkinImage.argb(255,
                            Rounding.jsRound(SkinImage.r(a) * (1 - f) + SkinImage.r(b) * f),
                            Rounding.jsRound(SkinImage.g(a) * (1 - f) + SkinImage.g(b) * f),
                            Rounding.jsRound(SkinImage.b(a) * (1 - f) + SkinImage.b(b) * f)));
                }
            }
            minX = Math.min(minX, s.x0);
            maxX = Math.max(maxX, s.x1);
            minY = Math.min(minY, s.lash);
            maxY = Math.max(maxY, s.iy);
        }
        // The rectangle spans the smallest x0 to the largest x1 and the smallest lash to the
        // largest iy over all eyes.
        dirtyXywh[0] = minX;
        dirtyXywh[1] = minY;
        dirtyXywh[2] = maxX - minX + 1;
        dirtyXywh[3] = maxY - minY + 1;
        lastKey = key;
        return true;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
