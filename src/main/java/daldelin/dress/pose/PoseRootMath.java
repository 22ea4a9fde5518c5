package daldelin.dress.pose;

import daldelin.dress.core.DressLog;
import daldelin.dress.core.math.Rot;

/**
 * Декомпозиция root-трансформа игрока: относительная матрица
 * {@code inv(entry) * feature}, unit из средних длин колонок, ротация через
 * {@link Rot#decompose}, трансляция в единицах unit. Все выходы пишутся в
 * предвыделенный {@code out}.
 */
public final class PoseRootMath {

    static final double DET_EPS = 1e-12;   // вырожденный entry → skip-absolute
    static final double AFFINE_EPS = 1e-9; // последняя строка ≠[0,0,0,1] → skip
    static final double HINT_MIN = 1e-6;   // минимально допустимый entryScale
    // порог: |entryScale − 1| > 2 % → warnOnce
    static final double ENTRY_SCALE_WARN = 0.02;
    static final String ENTRY_SCALE_KEY = "pose.entryScale";

    // переиспользуемые буферы — экземпляр не потокобезопасен
    private final double[] inv = new double[16];
    private final double[] mr = new double[16];
    private final double[] a = new double[9];
    private final double[] rr = new double[9];
    private final double[] sc = new double[3];

    /**
     * Вычисляет {@code relative = inv(entry) * feature}, unit из средних длин
     * колонок, ротацию через {@link Rot#decompose} и трансляцию
     * {@code (se·translation + offXYZ)/unit}. Мутирует
     * {@code out.rootR/rootT/unit/entryScale/positionOffset}.
     *
     * @return результат {@link Rot#decompose};
     *         {@code Double.POSITIVE_INFINITY} — entry не аффинный или вырожденный,
     *         либо декомпозиция не удалась.
     */
    public double root(double[] entry16, double[] feature16, double offX, double offY, double offZ,
            boolean measureEntryScale, double entryScaleHint, PoseFrame out) {
        final double[] e = entry16;
        final double[] f = feature16;
        // обратная 3x3 через алгебраические дополнения
        double e00 = e[0], e01 = e[4], e02 = e[8], e03 = e[12];
        double e10 = e[1], e11 = e[5], e12 = e[9], e13 = e[13];
        double e20 = e[2], e21 = e[6], e22 = e[10], e23 = e[14];
        double e30 = e[3], e31 = e[7], e32 = e[11], e33 = e[15];
        // entry16 is column-major, so e[3], e[7], e[11], e[15] form the bottom row and must be
        // [0,0,0,1] within AFFINE_EPS.
        if (!(Math.abs(e30) <= AFFINE_EPS && Math.abs(e31) <= AFFINE_EPS
                && Math.abs(e32) <= AFFINE_EPS && Math.abs(e33 - 1d) <= AFFINE_EPS)) {
            return Double.POSITIVE_INFINITY; // не аффинный entry → skip-absolute
        }
        double c00 = e11 * e22 - e12 * e21, c01 = e12 * e20 - e10 * e22, c02 = e10 * e21 - e11 * e20;
        double det = e00 * c00 + e01 * c01 + e02 * c02;
        // Written as !(>=) so that a NaN determinant also returns the skip value.
        if (!(Math.abs(det) >= DET_EPS)) return Double.POSITIVE_INFINITY; // вырожденный entry → skip
        double c10 = e02 * e21 - e01 * e22, c11 = e00 * e22 - e02 * e20, c12 = e01 * e20 - e00 * e21;
        double c20 = e01 * e12 - e02 * e11, c21 = e02 * e10 - e00 * e12, c22 = e00 * e11 - e01 * e10;
        // The inverse is the adjugate over det, stored column-major: column 0 is (c00, c01,
        // c02)/det.
        inv[0] = c00 / det; inv[1] = c01 / det; inv[2] = c02 / det; inv[3] = 0d;
        inv[4] = c10 / det; inv[5] = c11 / det; inv[6] = c12 / det; inv[7] = 0d;
        inv[8] = c20 / det; inv[9] = c21 / det; inv[10] = c22 / det; inv[11] = 0d;
        // The inverse translation is -R⁻¹·t.
        inv[12] = -(inv[0] * e03 + inv[4] * e13 + inv[8] * e23);
        inv[13] = -(inv[1] * e03 + inv[5] * e13 + inv[9] * e23);
        inv[14] = -(inv[2] * e03 + inv[6] * e13 + inv[10] * e23);
        inv[15] = 1d;
        // relative = inv * feature: колонки ротационной части
        final double[] m = mr;
        // Only the first three columns of feature are taken here. Its translation is handled
        // separately below.
        for (int j = 0; j < 12; j += 4) {
            double fx = f[j], fy = f[j + 1], fz = f[j + 2];
            m[j] = inv[0] * fx + inv[4] * fy + inv[8] * fz;
            m[j + 1] = inv[1] * fx + inv[5] * fy + inv[9] * fz;
            m[j + 2] = inv[2] * fx + inv[6] * fy + inv[10] * fz;
            m[j + 3] = 0d;
        }
        // относительная трансляция
        double dx = f[12] - e03, dy = f[13] - e13, dz = f[14] - e23;
        m[12] = inv[0] * dx + inv[4] * dy + inv[8] * dz;
        m[13] = inv[1] * dx + inv[5] * dy + inv[9] * dz;
        m[14] = inv[2] * dx + inv[6] * dy + inv[10] * dz;
        m[15] = 1d;
        // 3x3 ротационно-масштабная часть (транспонированная раскладка)
        a[0] = m[0]; a[1] = m[4]; a[2] = m[8];
        a[3] = m[1]; a[4] = m[5]; a[5] = m[9];
        a[6] = m[2]; a[7] = m[6]; a[8] = m[10];
        // Dividing by 48 means uRoot is the mean column length / 16. Three columns of length 16
        // give uRoot = 1 and k = 16, so rr has unit columns.
        double uRoot = (len(a[0], a[3], a[6]) + len(a[1], a[4], a[7]) + len(a[2], a[5], a[8])) / 48.0;
        // нормировка на среднюю длину колонок
        double k = 16.0 * uRoot;
        for (int i = 0; i < 9; i++) rr[i] = a[i] / k;
        double residual = Rot.decompose(rr, out.rootR, sc);
        if (residual == Double.POSITIVE_INFINITY) return residual; // skip-absolute
        // entryScale: измеренный по entry или переданная подсказка
        double se = measureEntryScale
                ? (len(e00, e10, e20) + len(e01, e11, e21) + len(e02, e12, e22)) / 3d
                : entryScaleHint;
        // Zero, negative, NaN or infinite scale falls back to 1.
        if (!(se > HINT_MIN) || se == Double.POSITIVE_INFINITY) se = 1d;
        // For example, se = 1.03 warns and 1.01 does not. warnOnce is keyed by ENTRY_SCALE_KEY.
        if (Math.abs(se - 1d) > ENTRY_SCALE_WARN) {
            DressLog.warnOnce(ENTRY_SCALE_KEY, ENTRY_SCALE_MSG, null);
        }
        double unit = se * uRoot;
        out.unit = unit;
        out.entryScale = (float) se;
        // Offsets are added in world units before dividing. With se = 1, unit = 1, m[12] = 2 and
        // offX = 0.5, rootT[0] = 2.5.
        out.rootT[0] = (se * m[12] + offX) / unit;
        out.rootT[1] = (se * m[13] + offY) / unit;
        out.rootT[2] = (se * m[14] + offZ) / unit;
        out.positionOffset[0] = offX; out.positionOffset[1] = offY; out.positionOffset[2] = offZ;
        return residual;
    }

    private static final String ENTRY_SCALE_MSG = "масштаб окна рендера entryScale отличается от 1 "
            + "больше чем на 2 % (Pehkui?): учитывается в unit; в тени и портале — "
            + "подсказка последнего MAIN/FIRST_PERSON, в GUI — 1";

    /**
     * Корневая позиция без first-person-смещения: {@code out = lerp − offset};
     * при {@code firstPersonOffsetOrNull == null} — {@code out = lerp}.
     */
    public static void logicalRoot(double lerpX, double lerpY, double lerpZ, double[] firstPersonOffsetOrNull,
            double[] out3) {
        // A null offset copies lerp unchanged. Otherwise the array must have at least 3 elements.
        if (firstPersonOffsetOrNull == null) { out3[0] = lerpX; out3[1] = lerpY; out3[2] = lerpZ; return; }
        double ox = firstPersonOffsetOrNull[0], oy = firstPersonOffsetOrNull[1], oz = firstPersonOffsetOrNull[2];
        out3[0] = lerpX - ox; out3[1] = lerpY - oy; out3[2] = lerpZ - oz;
    }

    private static double len(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
