package daldelin.dress.mesh;

import daldelin.dress.preset.PresetFormat;
import daldelin.dress.preset.PresetHeader;
import daldelin.dress.preset.RibbonData;

/**
 * Нормали узлов решёток ткани и прядей волос.
 *
 * <p>Нормаль узла: {@code N = sign · (v × u)}, где {@code u} идёт от левого соседа к
 * правому, {@code v} — от верхнего к нижнему; результат нормирован.
 */
public final class NodeNormals {

    private NodeNormals() {}

    /** Для каждого узла решётки ткани — по его четырём соседям с кольцевым {@code c}. */
    public static void cloth(PresetHeader header, double[] p, float[] out) {
        int kt = header.kt;
        int nr = header.nr;
        int rCount = header.r;
        int cCount = header.c;
        int sign = header.sign;
        if (p.length < 3 * kt * nr * cCount || out.length < 3 * kt * nr * cCount)
            throw new IllegalArgumentException("нужно "
                + (3 * kt * nr * cCount) + " чисел: p3 " + p.length + ", out3 " + out.length);
        for (int k = 0; k < kt; k++)
            for (int r = 0; r <= rCount; r++) {
                // Rows run 0..rCount inclusive, so nr must be at least rCount + 1. The length
                // check counts nr rows, not rCount.
                int ru = r > 0 ? r - 1 : r;
                // Top and bottom rows clamp the neighbour to the row itself, so v spans one row
                // instead of two. Only its direction survives normalising. With rCount == 0 both
                // neighbours are r, and the normal comes out (0, 0, 0).
                int rd = r < rCount ? r + 1 : r;
                for (int c = 0; c < cCount; c++) {
                    int id = 3 * nid(kt, nr, cCount, k, r, c);
                    // c + 1 and c − 1 wrap inside nid, so the first and last columns are each
                    // other's neighbours.
                    int plus = 3 * nid(kt, nr, cCount, k, r, c + 1);
                    int minus = 3 * nid(kt, nr, cCount, k, r, c - 1);
                    int down = 3 * nid(kt, nr, cCount, k, rd, c);
                    int up = 3 * nid(kt, nr, cCount, k, ru, c);
                    write(p, out, id, minus, plus, up, down, sign);
                }
            }
    }

    /**
     * Нормали узлов прядей, по строкам каждой пряди. Строки с флагом {@code 2}
     * пропускаются — их нормали остаются прежними.
     */
    public static void hair(RibbonData ribbon, int sign, double[] p, float[] out) {
        for (int lock = 0; lock < ribbon.locks; lock++) {
            int rowId0 = ribbon.rowStart[lock];
            int nRows = ribbon.rowCount[lock];
            int last = nRows - 1;
            for (int j = 0; j < nRows; j++) {
                int rid = rowId0 + j;
                if ((ribbon.rowFlags[rid] & PresetFormat.ROW_SHARED) != 0) continue;
                // Neighbour rows are clamped within the lock, so a lock never reads another lock's
                // rows. A single-row lock gets v = 0 and writes (0, 0, 0).
                int rUp = rowId0 + Math.max(0, j - 1);
                int rDn = rowId0 + Math.min(last, j + 1);
                int aL = ribbon.nodeL[rid], aR = ribbon.nodeR[rid];
                // левый узел: u = R − L, v по левым узлам соседних строк
                write(p, out, 3 * aL, 3 * aL, 3 * aR, 3 * ribbon.nodeL[rUp], 3 * ribbon.nodeL[rDn], sign);
                // правый узел: тот же u, v по правым узлам соседних строк
                write(p, out, 3 * aR, 3 * aL, 3 * aR, 3 * ribbon.nodeR[rUp], 3 * ribbon.nodeR[rDn], sign);
            }
        }
    }

    /**
     * Нормаль ребра {@code (aL, aR)} в локальных координатах при фиксированном
     * {@code v = (0, −1, 0)}; при нулевой длине — без нормировки.
     */
    static void sharedLocal(float[] p, int aL, int aR, int sign, float[] out, int off) {
        double ux = p[3 * aR] - p[3 * aL];
        double uy = p[3 * aR + 1] - p[3 * aL + 1];
        double uz = p[3 * aR + 2] - p[3 * aL + 2];
        double v0 = 0.0, v1 = -1.0, v2 = 0.0;
        // With v = (0, −1, 0) this reduces to sign · (−uz, 0, ux), which is always horizontal.
        // Example: u = (1, 0, 0) and sign = 1 give (0, 0, 1). A vertical edge has ux = uz = 0 and
        // gives (0, 0, 0).
        double nx = sign * (v1 * uz - v2 * uy);
        double ny = sign * (v2 * ux - v0 * uz);
        double nz = sign * (v0 * uy - v1 * ux);
        double m = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (m == 0) m = 1;
        out[off] = (float) (nx / m);
        out[off + 1] = (float) (ny / m);
        out[off + 2] = (float) (nz / m);
    }

    static int nid(int kt, int nr, int cCount, int k, int r, int c) {
        // Layout is k, then r, then c, with c wrapped into [0, cCount). Example: nr = 3, cCount =
        // 4, k = 1, r = 2, c = −1 gives 12 + 8 + 3 = 23.
        return k * (nr * cCount) + r * cCount + Math.floorMod(c, cCount);
    }

    /**
     * Нормаль узла {@code id}: {@code u = p[uTo] − p[uFrom]}, {@code v = p[vTo] − p[vFrom]},
     * {@code N = sign · (v × u)}, нормированная; при нулевой длине — без нормировки.
     */
    private static void write(double[] p, float[] out, int id, int uFrom, int uTo, int vFrom, int vTo, int sign) {
        // All offsets are already multiplied by 3 and point at the x component.
        double ux = p[uTo] - p[uFrom];
        double uy = p[uTo + 1] - p[uFrom + 1];
        double uz = p[uTo + 2] - p[uFrom + 2];
        double vx = p[vTo] - p[vFrom];
        double vy = p[vTo + 1] - p[vFrom + 1];
        double vz = p[vTo + 2] - p[vFrom + 2];
        double nx = sign * (vy * uz - vz * uy);
        double ny = sign * (vz * ux - vx * uz);
        double nz = sign * (vx * uy - vy * ux);
        double m = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // m is 0 only when the cross product is the zero vector, so dividing by 1 writes (0, 0, 0)
        // instead of NaN.
        if (m == 0) m = 1;
        out[id] = (float) (nx / m);
        out[id + 1] = (float) (ny / m);
        out[id + 2] = (float) (nz / m);
    }
}
