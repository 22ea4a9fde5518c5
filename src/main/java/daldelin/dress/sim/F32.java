package daldelin.dress.sim;

/**
 * Single-precision helpers for the simulation core.
 *
 * With compat=false they are transparent, so call sites can use them unconditionally.
 */
public final class F32 {
    private F32() {
    }

    /**
     * Round a double to float32 precision.
     */
    public static double q(double v) {
        // The cast rounds to the nearest float and widens back exactly. Magnitudes beyond float
        // range become infinity.
        return (float) v;
    }

    public static double q(double v, boolean compat) {
        return compat ? (float) v : v;
    }

    /**
     * Two-argument hypot in the JavaScript Math.hypot manner: an infinite argument gives +infinity,
     * then NaN gives NaN, otherwise the terms are scaled by the larger magnitude.
     */
    public static double jsHypot2(double a, double b) {
        if (a == Double.POSITIVE_INFINITY || a == Double.NEGATIVE_INFINITY
            || b == Double.POSITIVE_INFINITY || b == Double.NEGATIVE_INFINITY)
            return Double.POSITIVE_INFINITY;
        if (Double.isNaN(a) || Double.isNaN(b)) return Double.NaN;
        // Scaling by the larger magnitude keeps the squares from overflowing. Example: 3e200 and
        // 4e200 scale to 0.75 and 1, sqrt(1.5625) = 1.25, and 1.25 * 4e200 gives 5e200, where the
        // plain form overflows.
        double s = Math.abs(a) > Math.abs(b) ? Math.abs(a) : Math.abs(b);
        if (s == 0) return 0;
        double x = a / s, y = b / s;
        return Math.sqrt(x * x + y * y) * s;
    }

    /**
     * hypot of two values: {@link #jsHypot2} in compat mode, otherwise plain sqrt(a*a + b*b).
     */
    public static double hypot2(double a, double b, boolean compat) {
        // The non-compat form can overflow to infinity for large inputs.
        return compat ? jsHypot2(a, b) : Math.sqrt(a * a + b * b);
    }
}
