/*
 * Builds the leg part of an under raster from a leg mask over the unwrapped strip. Each leg row in
 * the front columns [4u,12u) gets a skin colour profile. Two leg placements from LEGS_UNDER then
 * get four 12u-tall faces, each row taken from the nearest profile with its own shading ramp. Cap
 * and sole squares follow. Leg pixels are copied from the skin at their skin coordinates, and a
 * final block is cleared last, so it overrides anything written there before.
 */
package daldelin.dress.texture;

import java.util.Arrays;

import daldelin.dress.skin.SkinImage;

/** Низ штанин: заполнение under-растра профилем ноги, тенями и подошвой.
 *  Скин не трогает, трогает только under-растр.
 *
 *  {@code wrap=true} — боковые грани строятся из профиля без тёмных краёв (trimDark). */
final class LegOps {
    private LegOps() {}

    // Позиции {x, y, mirror} в единицах u.
    private static final int[][] LEGS_UNDER = {{0, 16, 1}, {16, 48, 0}};

    private static final int SOLE = SkinImage.argb(255, 22, 21, 24); // цвет подошвы

    /**
     * Defaults to wrap=false, where side faces are flat shades of the front edge colours.
     */
    static void skinUnder(SkinImage skin, byte[] leg, int u, int tw, int th, SkinImage under) {
        skinUnder(skin, leg, u, tw, th, under, false);
    }

    // FACE=4u, FX0=4u, FX1=12u, TOP=12u.
    static void skinUnder(SkinImage skin, byte[] leg, int u, int tw, int th, SkinImage under, boolean wrap) {
        final int TOP = 12 * u;
        final int FACE = 4 * u;
        final int FX0 = 4 * u, FX1 = 12 * u;
        // buf records each row from TOP that has at least one leg pixel in the front columns; n
        // counts them.
        int[] buf = new int[th];
        int n = 0;
        for (int y = TOP; y < th; y++) {
            for (int x = FX0; x < FX1; x++) {
                if (leg[y * tw + x] != 0) { buf[n++] = y; break; }
            }
        }
        if (n == 0) throw new IllegalArgumentException("карта ноги пуста в столбцах переда");
        int[] rows = java.util.Arrays.copyOf(buf, n);
        int[][] prof = new int[n][];
        for (int k = 0; k < n; k++) {
            int y = rows[k];
            int x0 = -1, x1 = -1;
            // x0 and x1 bound the first and last leg pixel, so gaps inside the span are sampled
            // too.
            for (int x = FX0; x < FX1; x++) {
                if (leg[y * tw + x] != 0) {
                    if (x0 < 0) x0 = x;
                    x1 = x;
                }
            }
            prof[k] = new int[x1 - x0 + 1];
            // Example u=1, x=5: face 1, LEGS[1]={4,20}, skin x 4+5-4=5, skin y 20+y-12.
            for (int x = x0; x <= x1; x++) prof[k][x - x0] = skin.get(legX(x / FACE, x, u), legY(x / FACE, y, u));
        }
        for (int[] pos : LEGS_UNDER) {
            final int lx = pos[0], ly = pos[1];
            final boolean mirror = pos[2] == 1;
            for (int yy = 0; yy < 12 * u; yy++) {
                // Every output row reuses the profile nearest TOP+yy, stretched or shrunk to FACE
                // columns.
                int[] front = resample(profileOf(rows, prof, TOP + yy), FACE);
                if (mirror) reverse(front);
                // wrap: боковые грани из trimDark; reverse только при mirror.
                int[] side = front;
                if (wrap) {
                    side = resample(trimDark(profileOf(rows, prof, TOP + yy)), FACE);
                    if (mirror) reverse(side);
                }
                int avg = middleAvg(front);
                int row = (ly + 4) * u + yy;
                for (int k = 0; k < FACE; k++) {
                    // t is the column centre as a fraction, e.g. FACE 4 gives 0.125, 0.375, 0.625,
                    // 0.875.
                    double t = (k + 0.5) / FACE;
                    under.set((lx + 4) * u + k, row, SkinImage.rgbA255(front[k]));
                    if (wrap) {
                        int m = side[FACE - 1 - k];
                        // две грани из side[FACE-1-k], третья из side[k].
                        under.set(lx * u + k, row, scale(m, 0.78 + 0.14 * t));
                        under.set((lx + 8) * u + k, row, scale(m, 0.92 - 0.14 * t));
                        under.set((lx + 12) * u + k, row, scale(side[k], 0.72 + 0.06 * (1 - Math.abs(2 * t - 1))));
                    } else {
                        // Left face scales front[0] from 0.55 up toward 0.9, right face scales
                        // front[FACE-1] from 0.9 down toward 0.55, back face tints the middle
                        // average with a peak factor of 0.58 at the centre.
                        under.set(lx * u + k, row, scale(front[0], 0.55 + 0.35 * t));
                        under.set((lx + 8) * u + k, row, scale(front[FACE - 1], 0.9 - 0.35 * t));
                        under.set((lx + 12) * u + k, row, scale(avg, 0.5 + 0.08 * (1 - Math.abs(2 * t - 1))));
                    }
                }
            }
            // Cap colour comes from the profile nearest TOP, scaled by 0.9.
            int topAvg = middleAvg(profileOf(rows, prof, TOP));
            for (int yy = 0; yy < FACE; yy++)
                for (int xx = 0; xx < FACE; xx++) {
                    under.set((lx + 4) * u + xx, ly * u + yy, scale(topAvg, 0.9)); // торец штанины
                    under.set((lx + 8) * u + xx, ly * u + yy, SOLE);               // подошва
                }
        }
        // Точки ноги копируются из скина как есть.
        for (int y = TOP; y < th; y++)
            for (int x = 0; x < tw; x++)
                if (leg[y * tw + x] != 0) {
                    // Leg pixels go to skin coordinates in under, not strip coordinates.
                    int sx = legX(x / FACE, x, u), sy = legY(x / FACE, y, u);
                    under.set(sx, sy, skin.get(sx, sy));
                }
        // Очистка области x<16u, y в [32u,64u).
        for (int x = 0; x < 16 * u; x++)
            for (int y = 32 * u; y < 64 * u; y++) under.set(x, y, 0);
    }

    // Подрезка тёмных краёв строки (не более 3 точек с каждой стороны); строки n<5 возвращаются как есть.
    static int[] trimDark(int[] p) {
        final int n = p.length;
        if (n < 5) return p;
        // Threshold is 65% of the median luminance over the middle half, e.g. n 8 reads p[2..5].
        int[] mid = new int[Math.max(1, n / 2)];
        for (int i = 0; i < mid.length; i++) mid[i] = lum(p[n / 4 + i]);
        java.util.Arrays.sort(mid);
        final double lim = 0.65 * mid[mid.length / 2];
        int a = 0, b = n - 1, ka = 0, kb = 0;
        // b-a>=3 keeps at least four points; at most three are cut per side.
        while (ka < 3 && b - a >= 3 && lum(p[a]) < lim) { a++; ka++; }
        while (kb < 3 && b - a >= 3 && lum(p[b]) < lim) { b--; kb++; }
        return (a == 0 && b == n - 1) ? p : java.util.Arrays.copyOfRange(p, a, b + 1);
    }

    private static int lum(int c) {
        return (3 * SkinImage.r(c) + 6 * SkinImage.g(c) + SkinImage.b(c)) / 10; // целочисленное деление
    }

    static int legX(int i, int x, int u) {
        return UnwrapOps.LEGS[i][0] * u + x - i * 4 * u;
    }

    static int legY(int i, int y, int u) {
        return UnwrapOps.LEGS[i][1] * u + y - 12 * u;
    }

    static int[] profileOf(int[] rows, int[][] prof, int y) {
        // Strict < keeps the earlier row on ties.
        int best = 0;
        for (int k = 1; k < rows.length; k++)
            if (Math.abs(rows[k] - y) < Math.abs(rows[best] - y)) best = k;
        return prof[best];
    }

    static int[] resample(int[] p, int n) {
        int m = p.length;
        int[] o = new int[n];
        // индекс — центр k-й ячейки, масштабированный на m/n
        for (int k = 0; k < n; k++) o[k] = p[Math.min(m - 1, (int) ((k + 0.5) * m / n))];
        return o;
    }

    static int scale(int c, double k) {
        // Channels are truncated, clamped to 0..255 and alpha set to 255.
        return SkinImage.argb(255,
                Rounding.clamp255(Rounding.pyInt(SkinImage.r(c) * k)),
                Rounding.clamp255(Rounding.pyInt(SkinImage.g(c) * k)),
                Rounding.clamp255(Rounding.pyInt(SkinImage.b(c) * k)));
    }

    static int middleAvg(int[] p) {
        final int len = p.length;
        // The middle half: len 4 averages indices 1..2, len 1 its single item.
        final int s = len / 4, e = Math.min(len, Math.max(len / 4 + 1, 3 * len / 4));
        final int n = e - s;
        int sr = 0, sg = 0, sb = 0;
        for (int i = s; i < e; i++) {
            sr += SkinImage.r(p[i]);
            sg += SkinImage.g(p[i]);
            sb += SkinImage.b(p[i]);
        }
        return SkinImage.argb(255, sr / n, sg / n, sb / n); // целочисленное деление
    }

    static void reverse(int[] a) {
        // Swaps in place, so callers mirror the array they pass.
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
