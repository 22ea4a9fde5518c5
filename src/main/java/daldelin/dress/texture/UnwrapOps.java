package daldelin.dress.texture;

import daldelin.dress.preset.RetouchOp;
import daldelin.dress.skin.SkinImage;

/** Развёртка тела и ног скина в полосу, вырезка ноги и ретушь. */
final class UnwrapOps {
    private UnwrapOps() {}

    /** Грани тела: x и ширина в единицах u. */
    static final int[] BODY_X = {16, 20, 28, 32};
    /**
     * The widths sum to 24, as do six 4u leg faces, so the strip is 24u wide. LegOps.legX maps
     * strip face i back through LEGS[i].
     */
    static final int[] BODY_W = {4, 8, 4, 8};
    /** Грани ног (x, y) в единицах u. */
    static final int[][] LEGS = {{0, 20}, {4, 20}, {20, 52}, {24, 52}, {28, 52}, {12, 20}};
    /** Грани ног верхнего слоя (x, y) в единицах u. */
    static final int[][] PANTS = {{0, 36}, {4, 36}, {4, 52}, {8, 52}, {12, 52}, {12, 36}};

    /** Развёртка: четыре грани тела в ряд 0, шесть граней ног в ряд 12u; over — верхний слой. */
    static void unwrap(SkinImage skin, int u, boolean over, SkinImage out) {
        final int bodyY = over ? 36 : 20;
        final int[][] legs = over ? PANTS : LEGS;
        int x = 0;
        for (int f = 0; f < 4; f++) {
            copy(skin, BODY_X[f] * u, bodyY * u, BODY_W[f] * u, 12 * u, out, x * u, 0);
            x += BODY_W[f];
        }
        for (int i = 0; i < 6; i++)
            copy(skin, legs[i][0] * u, legs[i][1] * u, 4 * u, 12 * u, out, i * 4 * u, 12 * u);
    }

    static void copy(SkinImage s, int sx, int sy, int w, int h, SkinImage d, int dx, int dy) {
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) {
                int c = s.get(sx + xx, sy + yy);
                // Transparent points lose their colour bits too.
                d.set(dx + xx, dy + yy, (c >>> 24) == 0 ? 0 : c); // нулевая альфа пишется как 0
            }
    }

    /** Стирает ногу в base; в over оставляет непрозрачные точки у края ноги (±2).
     *  Возвращает число оставленных точек. */
    static int cutLeg(SkinImage base, SkinImage over, byte[] leg, int tw, int th) {
        int fringe = 0;
        for (int y = 0; y < th; y++)
            for (int x = 0; x < tw; x++)
                if (leg[y * tw + x] != 0) {
                    base.set(x, y, 0);
                    // A point is kept only when it is opaque and a non-leg point lies in its 5×5
                    // window. Points outside the image do not count.
                    if (over.get(x, y) >>> 24 != 0 && nearEdge(leg, tw, th, x, y)) fringe++;
                    else over.set(x, y, 0);
                }
        return fringe;
    }

    static boolean nearEdge(byte[] leg, int tw, int th, int x, int y) {
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++) {
                int xx = x + dx, yy = y + dy;
                if (xx >= 0 && xx < tw && yy >= 0 && yy < th && leg[yy * tw + xx] == 0) return true;
            }
        return false;
    }

    /** Ретушь: op 1 — линейная интерполяция между (a,y) и (b,y); иначе копия точки (a,b) с альфой 255. */
    static void retouch(SkinImage base, RetouchOp[] ops) {
        for (RetouchOp op : ops) {
            if (op.op == RetouchOp.LERP_HALF_EVEN) {
                int pa = base.get(op.a, op.y), pb = base.get(op.b, op.y);
                // Example: a=0, b=4, x=1 with red going from 100 to 200 gives 125.
                final double t = (double) (op.x - op.a) / (op.b - op.a);
                // pyRound sends halves to the even neighbour.
                int r = Rounding.pyRound(SkinImage.r(pa) + (SkinImage.r(pb) - SkinImage.r(pa)) * t);
                int g = Rounding.pyRound(SkinImage.g(pa) + (SkinImage.g(pb) - SkinImage.g(pa)) * t);
                int b = Rounding.pyRound(SkinImage.b(pa) + (SkinImage.b(pb) - SkinImage.b(pa)) * t);
                base.set(op.x, op.y, SkinImage.argb(255, r, g, b));
            } else {
                // Here a and b are the source x and y. Ops run in order, so later ops see the
                // results of earlier ones.
                int c = base.get(op.a, op.b);
                base.set(op.x, op.y, SkinImage.rgbA255(c));
            }
        }
    }
}
