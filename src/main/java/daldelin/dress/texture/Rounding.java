package daldelin.dress.texture;

/** Операции округления и ограничения, которыми квантуются пиксельные выходы:
 *  JS {@code Math.round} (половина вверх) и Python {@code round()} (банкирский). */
public final class Rounding {
    private Rounding() { }

    /** JS {@code Math.round}: половина округляется вверх. */
    public static int jsRound(double v) {
        // Halves go toward positive infinity: -2.5 gives -2.
        return (int) Math.round(v);
    }

    /** Python {@code round(float)}: половина округляется к чётному. */
    public static int pyRound(double v) {
        // Example: 2.5 gives 2, 3.5 gives 4.
        return (int) Math.rint(v);
    }

    /** Python {@code int(float)} = усечение к нулю. */
    public static int pyInt(double v) {
        // Example: -1.7 gives -1.
        return (int) v;
    }

    /** Python {@code max(0, min(255, v))}. */
    public static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
