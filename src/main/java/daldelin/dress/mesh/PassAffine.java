package daldelin.dress.mesh;

import daldelin.dress.core.DressLog;

/**
 * Аффинное преобразование пасса из матрицы M (column-major 4×4):
 * {@code pass = M₃ · (cell · unit − off) / entry + t}, где {@code M₃} — линейная часть M,
 * {@code t} — её перенос. Нормали преобразуются одной линейной частью.
 *
 * <p>Поля НЕ {@code final} — один {@code PassAffine} переиспользуется,
 * {@link #set} перезаписывает их целиком.
 */
public final class PassAffine {

    /** cell → pass. */
    public float a00, a01, a02, a03;
    public float a10, a11, a12, a13;
    public float a20, a21, a22, a23;

    /** Линейная часть M — для нормалей. */
    public float n00, n01, n02;
    public float n10, n11, n12;
    public float n20, n21, n22;

    /** M как пришла, в двойной точности, и параметры последнего {@link #set}. */
    private double m0, m1, m2, m4, m5, m6, m8, m9, m10, m12, m13, m14;
    private double unit = 1.0;
    private double entry = 1.0;
    private double offX, offY, offZ;

    /**
     * Пересобрать коэффициенты. Нулевой, слишком малый или нечисловой
     * {@code entryScale} заменяется на 1 с предупреждением.
     */
    public void set(float[] m16ColumnMajor, double unit, double entryScale,
                    double offX, double offY, double offZ) {
        if (m16ColumnMajor == null || m16ColumnMajor.length < 16)
            throw new IllegalArgumentException("нужна матрица 16 чисел column-major");
        double safeEntryScale = entryScale;
        // The negated comparison also catches NaN, which fails every comparison. isFinite catches
        // infinities.
        if (!(Math.abs(safeEntryScale) > 1e-6) || !Double.isFinite(safeEntryScale)) {
            DressLog.warnOnce("render.entryScale",
                    "entryScale = " + entryScale + " — считаем 1", null);
            safeEntryScale = 1.0;
        }
        double x0 = m16ColumnMajor[0], x1 = m16ColumnMajor[1], x2 = m16ColumnMajor[2];
        double y0 = m16ColumnMajor[4], y1 = m16ColumnMajor[5], y2 = m16ColumnMajor[6];
        double z0 = m16ColumnMajor[8], z1 = m16ColumnMajor[9], z2 = m16ColumnMajor[10];
        double pX = m16ColumnMajor[12], pY = m16ColumnMajor[13], pZ = m16ColumnMajor[14];

        // Combined scale of the linear part. Example: unit = 2 and entry = 4 give k = 0.5, so a00
        // = 0.5 · M[0].
        double k = unit / safeEntryScale;
        // Kept in double so cameraInSim inverts the exact input rather than the float
        // coefficients.
        this.m0 = x0; this.m1 = x1; this.m2 = x2;
        this.m4 = y0; this.m5 = y1; this.m6 = y2;
        this.m8 = z0; this.m9 = z1; this.m10 = z2;
        this.m12 = pX; this.m13 = pY; this.m14 = pZ;
        this.unit = unit; this.entry = safeEntryScale;
        this.offX = offX; this.offY = offY; this.offZ = offZ;
        a00 = (float) (k * x0);
        a01 = (float) (k * y0);
        a02 = (float) (k * z0);
        // Translation is t − M₃ · off / entry. off is not scaled by unit, which matches the
        // formula above.
        a03 = (float) (pX - (x0 * offX + y0 * offY + z0 * offZ) / safeEntryScale);
        a10 = (float) (k * x1);
        a11 = (float) (k * y1);
        a12 = (float) (k * z1);
        a13 = (float) (pY - (x1 * offX + y1 * offY + z1 * offZ) / safeEntryScale);
        a20 = (float) (k * x2);
        a21 = (float) (k * y2);
        a22 = (float) (k * z2);
        a23 = (float) (pZ - (x2 * offX + y2 * offY + z2 * offZ) / safeEntryScale);
        // Линейная часть M без масштаба и смещения.
        n00 = (float) x0;
        n01 = (float) y0;
        n02 = (float) z0;
        n10 = (float) x1;
        n11 = (float) y1;
        n12 = (float) z1;
        n20 = (float) x2;
        n21 = (float) y2;
        n22 = (float) z2;
    }

    /**
     * Положение камеры (точки {@code pass = 0}) в координатах симуляции: обращение
     * линейной части M по Крамеру, затем обратные к {@link #set} масштаб и смещение.
     *
     * @param out длина не меньше 3
     * @return {@code false} при вырожденной матрице или нечисловом результате
     */
    public boolean cameraInSim(double[] out) {
        // Before the first set every m is 0, so det is 0 and the method returns false.
        double det = m0 * (m5 * m10 - m6 * m9)
                  - m4 * (m1 * m10 - m2 * m9)
                  + m8 * (m1 * m6 - m2 * m5);
        // The negated comparison also rejects a NaN determinant.
        if (!(Math.abs(det) >= 1e-20) || !Double.isFinite(det)) return false;
        // Solves M₃ · c = −t, the point where pass is zero. Each q is the determinant with one
        // column replaced by r.
        double r0 = -m12, r1 = -m13, r2 = -m14;
        double qX = r0 * (m5 * m10 - m6 * m9) - m4 * (r1 * m10 - r2 * m9)
                 + m8 * (r1 * m6 - r2 * m5);
        double qY = m0 * (r1 * m10 - r2 * m9) - r0 * (m1 * m10 - m2 * m9)
                 + m8 * (m1 * r2 - m2 * r1);
        double qZ = m0 * (m5 * r2 - m6 * r1) - m4 * (m1 * r2 - m2 * r1)
                 + r0 * (m1 * m6 - m2 * m5);
        double cX = qX / det;
        double cY = qY / det;
        double cZ = qZ / det;
        // Обратные к set масштаб и смещение.
        double sceneX = (entry * cX + offX) / unit;
        double sceneY = (entry * cY + offY) / unit;
        double sceneZ = (entry * cZ + offZ) / unit;
        if (!Double.isFinite(sceneX) || !Double.isFinite(sceneY) || !Double.isFinite(sceneZ)) return false;
        // out is written only on success.
        out[0] = sceneX; out[1] = sceneY; out[2] = sceneZ;
        return true;
    }

    /** cell → pass. */
    public void pos(float x, float y, float z, float[] out, int off) {
        out[off] = a00 * x + a01 * y + a02 * z + a03;
        out[off + 1] = a10 * x + a11 * y + a12 * z + a13;
        out[off + 2] = a20 * x + a21 * y + a22 * z + a23;
    }

    /**
     * Нормаль через линейную часть M, нормированная; при почти нулевой или
     * нечисловой длине — {@code (0, 1, 0)}.
     */
    public void normal(float x, float y, float z, float[] out, int off) {
        float nx = n00 * x + n01 * y + n02 * z;
        float ny = n10 * x + n11 * y + n12 * z;
        float nz = n20 * x + n21 * y + n22 * z;
        float sq = nx * nx + ny * ny + nz * nz;
        // The threshold applies to the squared length, so lengths below 1e-6 fall back. NaN fails
        // the comparison and falls back too.
        if (!(sq >= 1.0e-12f)) {
            out[off] = 0.0f;
            out[off + 1] = 1.0f;
            out[off + 2] = 0.0f;
            return;
        }
        float inv = (float) (1.0 / Math.sqrt(sq));
        out[off] = nx * inv;
        out[off + 1] = ny * inv;
        out[off + 2] = nz * inv;
    }
}
