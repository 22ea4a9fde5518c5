package daldelin.dress.pose;

import java.util.Arrays;

/**
 * Complete, serializable instance of the figure's pose. {@link PoseFrameCodec}
 * writes and reads exactly these fields.
 *
 * <p>Arrays have a fixed size. Copies are made with {@link #copyFrom}, which
 * allocates nothing.
 */
public final class PoseFrame {

    // --- root ---
    /** Root rotation matrix (3x3). */
    public final double[] rootR = new double[9];
    /** Root translation. */
    public final double[] rootT = new double[3];
    /** Body unit. */
    public double unit;
    /** Model entry scale. */
    public float entryScale = 1f;

    // --- world position ---
    /** Root position in the world. */
    public final double[] rootWorld = new double[3];

    /** Position correction offset. */
    public final double[] positionOffset = new double[3];

    // --- per-part arrays, three entries per part ---
    /** Local pivot per part. */
    public final float[] pivot = new float[PartId.COUNT * 3];
    /** Angles per part, in radians. */
    public final float[] angle = new float[PartId.COUNT * 3];
    /** Per-axis scale; default of 1. */
    public final float[] scale = ones(PartId.COUNT * 3);
    /** Bend controls as (axis, angle) pairs. */
    public final float[] bend = new float[2 * 2 * 3];

    // --- state inputs ---
    /** Qualitative state flags; see {@link PoseFlags}. */
    public int flags;
    /** Mounted vehicle kind. */
    public VehicleKind vehicle = VehicleKind.NONE;
    public float leaningPitch;
    public float fallFlyingTicks;
    public float deathTime;
    /** Body yaw (radians). */
    public float bodyYawRad;
    /** Head pitch (radians). */
    public float headPitchRad;

    // --- breast ---
    public final BreastState breast = new BreastState();

    // --- binding ---
    /** World epoch; a change marks a world switch. */
    public int worldEpoch;
    /**
     * A change of entityId or worldEpoch between captures makes MotionGuard reset.
     */
    public int entityId;
    public long frameIndex;

    // --- temporal ---
    /** Capture time. */
    public long timeNanos;
    /** Tick fraction of the capture. */
    public float tickDelta;

    /** Copies all fields of {@code src} into this frame without allocation. */
    public void copyFrom(PoseFrame src) {
        // Copying onto itself would change nothing.
        if (src == this) {
            return;
        }
        // Every array has the same fixed size in every instance, so the destination length is also
        // the source length.
        System.arraycopy(src.rootR, 0, rootR, 0, rootR.length);
        System.arraycopy(src.rootT, 0, rootT, 0, 3);
        unit = src.unit;
        entryScale = src.entryScale;

        System.arraycopy(src.rootWorld, 0, rootWorld, 0, 3);
        System.arraycopy(src.positionOffset, 0, positionOffset, 0, 3);
        System.arraycopy(src.pivot, 0, pivot, 0, pivot.length);
        System.arraycopy(src.angle, 0, angle, 0, angle.length);
        System.arraycopy(src.scale, 0, scale, 0, scale.length);
        System.arraycopy(src.bend, 0, bend, 0, bend.length);

        flags = src.flags;
        vehicle = src.vehicle;
        leaningPitch = src.leaningPitch;
        fallFlyingTicks = src.fallFlyingTicks;
        deathTime = src.deathTime;
        bodyYawRad = src.bodyYawRad;
        headPitchRad = src.headPitchRad;

        // breast is final: the instance stays the same, and only its values come from src.
        breast.copyFrom(src.breast);

        worldEpoch = src.worldEpoch;
        entityId = src.entityId;
        frameIndex = src.frameIndex;
        timeNanos = src.timeNanos;
        tickDelta = src.tickDelta;
    }

    /** True when all floating-point values of the frame are finite. */
    public boolean isFinite() {
        // MotionGuard resets when the next capture fails this check.
        return firstNonFiniteField() == null;
    }

    /**
     * The name of the first non-finite value (like {@code "pivot"}), or {@code null}
     * when all are finite.
     */
    public String firstNonFiniteField() {
        // Integer, long, boolean and enum fields cannot be non-finite and are not checked. When
        // several values fail, the first one in this order is named.
        if (!finite(rootR)) {
            return "rootR";
        }
        if (!finite(rootT)) {
            return "rootT";
        }
        if (!Double.isFinite(unit)) {
            return "unit";
        }
        if (!Float.isFinite(entryScale)) {
            return "entryScale";
        }
        if (!finite(rootWorld)) {
            return "rootWorld";
        }
        if (!finite(positionOffset)) {
            return "positionOffset";
        }
        if (!finite(pivot)) {
            return "pivot";
        }
        if (!finite(angle)) {
            return "angle";
        }
        if (!finite(scale)) {
            return "scale";
        }
        if (!finite(bend)) {
            return "bend";
        }
        if (!Float.isFinite(leaningPitch)) {
            return "leaningPitch";
        }
        if (!Float.isFinite(fallFlyingTicks)) {
            return "fallFlyingTicks";
        }
        if (!Float.isFinite(deathTime)) {
            return "deathTime";
        }
        if (!Float.isFinite(bodyYawRad)) {
            return "bodyYawRad";
        }
        if (!Float.isFinite(headPitchRad)) {
            return "headPitchRad";
        }
        BreastState b = breast;
        if (!Float.isFinite(b.bust)) {
            return "breast.bust";
        }
        if (!Float.isFinite(b.cleavage)) {
            return "breast.cleavage";
        }
        if (!Float.isFinite(b.xOff)) {
            return "breast.xOff";
        }
        if (!Float.isFinite(b.yOff)) {
            return "breast.yOff";
        }
        if (!Float.isFinite(b.zOff)) {
            return "breast.zOff";
        }
        if (!Float.isFinite(b.sizeL)) {
            return "breast.sizeL";
        }
        if (!Float.isFinite(b.sizeR)) {
            return "breast.sizeR";
        }
        if (!Float.isFinite(b.bounceYL)) {
            return "breast.bounceYL";
        }
        if (!Float.isFinite(b.bounceYR)) {
            return "breast.bounceYR";
        }
        if (!Float.isFinite(b.bounceRotL)) {
            return "breast.bounceRotL";
        }
        if (!Float.isFinite(b.bounceRotR)) {
            return "breast.bounceRotR";
        }
        if (!Float.isFinite(tickDelta)) {
            return "tickDelta";
        }
        return null;
    }

    /**
     * An empty array counts as finite.
     */
    private static boolean finite(double[] values) {
        for (double v : values) {
            if (!Double.isFinite(v)) {
                return false;
            }
        }
        return true;
    }

    private static boolean finite(float[] values) {
        for (float v : values) {
            if (!Float.isFinite(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scale defaults to 1 so that a fresh frame is unscaled rather than collapsed to zero.
     */
    private static float[] ones(int n) {
        float[] arr = new float[n];
        Arrays.fill(arr, 1f);
        return arr;
    }
}
