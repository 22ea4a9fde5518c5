package daldelin.dress.pose;

import daldelin.dress.core.math.Rot;

/**
 * Interpolation between two real {@link PoseFrame}s.
 *
 * <p>{@code t} is the phase between the two captures: 0 = {@code a}, 1 = {@code b}.
 * No clamping is applied.
 *
 * <p><b>Linear fields:</b> {@code rootT}, {@code rootWorld}, {@code positionOffset},
 * {@code unit}, {@code entryScale}, pivot, scale, bend angle, breast values,
 * {@code leaningPitch}, {@code fallFlyingTicks}, {@code deathTime}, {@code headPitchRad}.
 *
 * <p><b>Rotation:</b> {@code rootR} goes through {@link Rot#nlerp}.
 *
 * <p><b>Angular fields (wrap):</b> {@code angle[i]}, the bend axis and
 * {@code bodyYawRad} are interpolated along the shortest arc. A bend axis whose
 * angle is below {@link #BEND_AXIS_EPS} takes the axis of the other end.
 *
 * <p><b>Discontinuous fields</b> (flags, vehicle, binding, frame index, tick delta,
 * breast switches) are taken from {@code b}; {@code timeNanos} is interpolated.
 */
public final class PoseInterpolator {

    private static final double TWO_PI = 2 * Math.PI;

    /** Below this bend angle the bend axis is treated as undefined. */
    static final double BEND_AXIS_EPS = 1e-4;

    private PoseInterpolator() {
    }

    /**
     * Writes the interpolation {@code a} → {@code b} with phase {@code t} to {@code out}.
     */
    public static void lerp(PoseFrame a, PoseFrame b, double t, PoseFrame out) {
        Rot.nlerp(a.rootR, b.rootR, t, out.rootR);
        for (int i = 0; i < 3; i++) {
            out.rootT[i] = lin(a.rootT[i], b.rootT[i], t);
            out.rootWorld[i] = lin(a.rootWorld[i], b.rootWorld[i], t);
            out.positionOffset[i] = lin(a.positionOffset[i], b.positionOffset[i], t);
        }
        out.unit = lin(a.unit, b.unit, t);
        out.entryScale = (float) lin(a.entryScale, b.entryScale, t);

        int partCount = PartId.COUNT * 3;
        // Pivot, angle and scale each hold 21 entries, so one loop covers all three.
        for (int i = 0; i < partCount; i++) {
            out.pivot[i] = (float) lin(a.pivot[i], b.pivot[i], t);
            // angles take the shortest arc
            out.angle[i] = (float) lerpAngle(a.angle[i], b.angle[i], t);
            out.scale[i] = (float) lin(a.scale[i], b.scale[i], t);
        }

        int bendLength = 2 * 2 * 3;// (axis, angle) pairs
        for (int k = 0; k < bendLength; k += 2) {
            double axisA = a.bend[k];
            double angleA = a.bend[k + 1];
            double axisB = b.bend[k];
            double angleB = b.bend[k + 1];
            // an unbent end has no defined axis: borrow the other end's axis
            if (Math.abs(angleA) < BEND_AXIS_EPS) {
                axisA = axisB;
            }
            // Uses axisA after the possible borrow above, so the order of the two tests matters.
            if (Math.abs(angleB) < BEND_AXIS_EPS) {
                axisB = axisA;
            }
            // The axis is treated as an angle and takes the shortest arc.
            out.bend[k] = (float) lerpAngle(axisA, axisB, t);
            out.bend[k + 1] = (float) lin(angleA, angleB, t);
        }

        out.leaningPitch = (float) lin(a.leaningPitch, b.leaningPitch, t);
        out.fallFlyingTicks = (float) lin(a.fallFlyingTicks, b.fallFlyingTicks, t);
        out.deathTime = (float) lin(a.deathTime, b.deathTime, t);
        // body yaw takes the shortest arc
        out.bodyYawRad = (float) lerpAngle(a.bodyYawRad, b.bodyYawRad, t);
        out.headPitchRad = (float) lin(a.headPitchRad, b.headPitchRad, t);

        BreastState ba = a.breast;
        BreastState bb = b.breast;
        BreastState bo = out.breast;
        bo.bust = (float) lin(ba.bust, bb.bust, t);
        bo.cleavage = (float) lin(ba.cleavage, bb.cleavage, t);
        bo.xOff = (float) lin(ba.xOff, bb.xOff, t);
        bo.yOff = (float) lin(ba.yOff, bb.yOff, t);
        bo.zOff = (float) lin(ba.zOff, bb.zOff, t);
        bo.sizeL = (float) lin(ba.sizeL, bb.sizeL, t);
        bo.sizeR = (float) lin(ba.sizeR, bb.sizeR, t);
        bo.bounceYL = (float) lin(ba.bounceYL, bb.bounceYL, t);
        bo.bounceYR = (float) lin(ba.bounceYR, bb.bounceYR, t);
        bo.bounceRotL = (float) lin(ba.bounceRotL, bb.bounceRotL, t);
        bo.bounceRotR = (float) lin(ba.bounceRotR, bb.bounceRotR, t);
        bo.active = bb.active;
        bo.physics = bb.physics;
        bo.uniboob = bb.uniboob;
        bo.armorCovered = bb.armorCovered;

        // Rounded to whole nanoseconds. t outside [0, 1] extrapolates, because there is no
        // clamping.
        out.timeNanos = a.timeNanos + Math.round((b.timeNanos - a.timeNanos) * t);

        // discontinuous: taken from b
        out.flags = b.flags;
        out.vehicle = b.vehicle;
        out.worldEpoch = b.worldEpoch;
        out.entityId = b.entityId;
        out.frameIndex = b.frameIndex;
        out.tickDelta = b.tickDelta;
    }

    /**
     * t = 0 returns a exactly. t = 1 reaches b only up to rounding.
     */
    static double lin(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** Wraps {@code x} into the range [−π, π). */
    static double wrapPi(double x) {
        // The range is half-open, so π maps to −π.
        if (x >= -Math.PI && x < Math.PI) {
            return x;
        }
        // Example: x = 4 gives floor((4 + π) / 2π) = 1, so the result is 4 − 2π ≈ −2.283.
        return x - TWO_PI * Math.floor((x + Math.PI) / TWO_PI);
    }

    /** a → b along the shorter side of the wrap. */
    static double lerpAngle(double a, double b, double t) {
        // Example: a = 3.0, b = −3.0 gives a wrapped difference of about 0.283, so t = 0.5 yields
        // about 3.14, passing π instead of 0. The result itself is not wrapped.
        return a + wrapPi(b - a) * t;
    }
}
