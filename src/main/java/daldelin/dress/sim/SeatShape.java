/*
 * Static shaping helpers for seated cloth: a clamp to 0..1, a smoothstep, a linear map from height
 * to position along the skirt, and weights built from these. Params is an immutable bundle of seat
 * settings read from SimParams, with value equality.
 */
package daldelin.dress.sim;

/** Чистая геометрия рассадки. */
public final class SeatShape {

    /**
     * Built once at class load from a default SimParams.
     */
    public static final Params DEFAULTS = Params.from(new SimParams());
    public static final double HIP_Y = 12.0;
    public static final double SKIRT_LEN = 11.3;

    private SeatShape() {
    }

    public static double sat(double x) {
        // Clamps to 0..1; NaN fails both tests and is returned unchanged.
        return x <= 0 ? 0 : x >= 1 ? 1 : x;
    }

    public static double sst(double t) {
        // Smoothstep gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends; callers
        // clamp with sat first.
        return t * t * (3 - 2 * t);
    }

    /** Положение вдоль юбки: {@code s0} на высоте {@link #HIP_Y}. */
    public static double along(double ly, double s0) {
        // Linear in ly: ly = HIP_Y gives s0, and ly = HIP_Y − SKIRT_LEN, which is 0.7, gives
        // SKIRT_LEN. With s0 0, along is 12 − ly.
        return s0 + (HIP_Y - ly) * (1 - s0 / SKIRT_LEN);
    }

    /**
     * Вес подъёма: 1 при {@code |dx| ≤ fade0}, плавно спадает до 0 к {@code fade1}.
     */
    public static double lift(double dx, double fade0, double fade1) {
        return 1 - sst(sat((Math.abs(dx) - fade0) / (fade1 - fade0)));
    }

    public static double raiseZ(double lz, double zl, double lift) {
        // Moves lz toward zl by the fraction lift, but only upward: when zl is at or below lz the
        // result is lz. Example: lz 1, zl 3 and lift 0.5 give 2.
        return lz + (Math.max(lz, zl) - lz) * lift;
    }

    /** Плавный переход между {@code kb0} и {@code kb1}. */
    public static double kneeBlend(double along, double kb0, double kb1) {
        return sst(sat((along - kb0) / (kb1 - kb0)));
    }

    public static double frontWeight(double frontW, double fwSat) {
        // Capped at 1 from above but not clamped from below, so a negative frontW gives a negative
        // weight.
        double w = frontW / fwSat;
        return w > 1 ? 1 : w;
    }

    public static final class Params {

        public final double s0;
        public final double liftZ;
        public final double liftFade0;
        public final double liftFade1;
        public final double fwSat;
        public final double kneeBlend0;
        public final double kneeBlend1;

        public Params(double s0, double liftZ, double liftFade0, double liftFade1, double fwSat,
                double kneeBlend0, double kneeBlend1) {
            this.s0 = s0;
            this.liftZ = liftZ;
            this.liftFade0 = liftFade0;
            this.liftFade1 = liftFade1;
            this.fwSat = fwSat;
            this.kneeBlend0 = kneeBlend0;
            this.kneeBlend1 = kneeBlend1;
        }

        public static Params from(SimParams p) {
            return new Params(p.seatS0, p.seatLiftZ, p.seatLiftFade0, p.seatLiftFade1, p.seatFwSat,
                    p.seatKneeBlend0, p.seatKneeBlend1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params p)) return false;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // matches doubleToLongBits in hashCode.
            return Double.compare(s0, p.s0) == 0
                    && Double.compare(liftZ, p.liftZ) == 0
                    && Double.compare(liftFade0, p.liftFade0) == 0
                    && Double.compare(liftFade1, p.liftFade1) == 0
                    && Double.compare(fwSat, p.fwSat) == 0
                    && Double.compare(kneeBlend0, p.kneeBlend0) == 0
                    && Double.compare(kneeBlend1, p.kneeBlend1) == 0;
        }

        @Override
        public int hashCode() {
            long h = Double.doubleToLongBits(s0);
            h = h * 31 + Double.doubleToLongBits(liftZ);
            h = h * 31 + Double.doubleToLongBits(liftFade0);
            h = h * 31 + Double.doubleToLongBits(liftFade1);
            h = h * 31 + Double.doubleToLongBits(fwSat);
            h = h * 31 + Double.doubleToLongBits(kneeBlend0);
            h = h * 31 + Double.doubleToLongBits(kneeBlend1);
            return (int) (h ^ (h >>> 32));
        }

        @Override
        public String toString() {
            return "SeatShape.Params[s0 " + s0 + ", liftZ " + liftZ + ", fade " + liftFade0 + ".." + liftFade1
                    + ", fwSat " + fwSat + ", knee " + kneeBlend0 + ".." + kneeBlend1 + "]";
        }
    }
}
