package daldelin.dress.pose;

import daldelin.dress.core.math.Frame;

/**
 * Guard against implausible motion between two consecutive real captures.
 * <p>
 * This unit does not read the player: the caller passes two frame snapshots
 * and their body frames to {@link #evaluate}.
 *
 * <h3>What counts as a guard event</h3>
 * <ul>
 *   <li>first evaluation, non-finite value, world/entity change, time reversal
 *       ({@code dt} &lt; 0) or a gap beyond {@link #RESET_GAP}: reset;</li>
 *   <li>gap beyond {@link #PAUSE_GAP}: pause;</li>
 *   <li>skeleton jump beyond {@link #SKEL_EVENT_PX} while the flags in
 *       {@link #EVENT_MASK} or the vehicle changed, or beyond
 *       {@link #SKEL_SPEED_PX}{@code * dt +} {@link #SKEL_SLACK_PX}: reseat;</li>
 *   <li>root step beyond the root threshold: shift root.</li>
 * </ul>
 *
 * <h3>Root threshold</h3>
 * {@code ROOT_MARGIN * (expected * dt + ROOT_ACCEL * dt^2) + ROOT_SLACK}, where
 * {@code expected} is {@link #expectedRootSpeed()}, the maximum of the last
 * {@link #ROOT_HISTORY} root speeds. Reset and pause clear that history.
 *
 * <p><b>Threading:</b> not synchronized; its state is not shared.
 */
public final class MotionGuard {

    /** Gap (seconds) above which the pose is paused. */
    public static final double PAUSE_GAP = 0.25;

    /** Gap (seconds) above which continuity is fully reset. */
    public static final double RESET_GAP = 5.0;

    /** Additive constant on the root threshold (blocks). */
    public static final double ROOT_SLACK = 0.25;

    /** Acceleration term of the root threshold (blocks/sec²). */
    public static final double ROOT_ACCEL = 400.0;

    /** Multiplier on the root threshold. */
    public static final double ROOT_MARGIN = 1.5;

    /** Number of recent root speeds we remember; base = max. */
    public static final int ROOT_HISTORY = 4;

    /** Skeleton jump (px) that forces a reseat when a flag/vehicle event happened. */
    public static final double SKEL_EVENT_PX = 1.5;

    /** Largest plausible skeleton speed (px/sec) without an event. */
    public static final double SKEL_SPEED_PX = 360.0;

    /** Slack ({@link #SKEL_SPEED_PX} addition, px). */
    public static final double SKEL_SLACK_PX = 1.0;

    /** Flags whose change between two frames counts as a motion event. */
    public static final int EVENT_MASK = PoseFlags.SNEAKING | PoseFlags.RIDING | PoseFlags.SWIMMING
            | PoseFlags.CRAWLING | PoseFlags.SLEEPING | PoseFlags.FALL_FLYING | PoseFlags.RIPTIDE
            | PoseFlags.ANIM_ACTIVE | PoseFlags.DYING;

    /** Reason bits for {@link #bits()}. */
    public static final int BIT_FIRST = 1;
    /**
     * Reason bits are ORed together, so one evaluation can report several at once, for example
     * BIT_FIRST with BIT_WORLD.
     */
    public static final int BIT_NAN_POSE = 1 << 1;
    public static final int BIT_WORLD = 1 << 2;
    public static final int BIT_TIME_BACK = 1 << 3;
    public static final int BIT_GAP_RESET = 1 << 4;
    public static final int BIT_GAP_PAUSE = 1 << 5;
    public static final int BIT_SHIFT_ROOT = 1 << 6;
    public static final int BIT_RESEAT = 1 << 7;

    /** Last observed root speeds (blocks/sec), for the base context. */
    private final double[] speeds = new double[ROOT_HISTORY];
    /**
     * Number of valid entries in speeds, from 0 to ROOT_HISTORY. Writes restart at slot 0 after
     * every reset, so the valid entries are always slots 0 to speedCount - 1.
     */
    private int speedCount;
    /**
     * Slot for the next speed. Once the ring is full, it overwrites the oldest one.
     */
    private int speedNext;

    /**
     * False until the first evaluate after construction or clear(). That call always returns
     * RESET.
     */
    private boolean primed;
    private int bits;
    private double skeletonPx;
    private double rootBlocks;

    /**
     * Scratch vectors reused by delta so nothing is allocated per evaluation. This is one reason
     * an instance must not be shared.
     */
    private final double[] work = new double[3];
    private final double[] worldPrev = new double[3];
    private final double[] worldNext = new double[3];

    /**
     * Evaluates the transition between two real captures.
     *
     * @param fPrev body frames of {@code prev}
     * @param fNext same for {@code next}
     * @param unit  body unit of both frames (not used by the checks)
     */
    public GuardAction evaluate(PoseFrame prev, PoseFrame next, BodyFrames fPrev, BodyFrames fNext, double unit) {
        int found = 0;

        // the first evaluation has no transition to compare against
        if (!primed) {
            found |= BIT_FIRST;
            primed = true;
            speedCount = 0;
            speedNext = 0;
        }

        // Only next is checked for non-finite values.
        if (!next.isFinite()) {
            found |= BIT_NAN_POSE;
        }
        if (next.worldEpoch != prev.worldEpoch || next.entityId != prev.entityId) {
            found |= BIT_WORLD;
        }

        // Nanoseconds to seconds, e.g. 50,000,000 ns gives 0.05 s. The chain sets at most one time
        // bit, and the limits are strict: dt of exactly 5.0 pauses, and exactly 0.25 passes.
        double dt = (next.timeNanos - prev.timeNanos) * 1e-9;
        if (dt < 0) {
            found |= BIT_TIME_BACK;
        } else if (dt > RESET_GAP) {
            found |= BIT_GAP_RESET;
        } else if (dt > PAUSE_GAP) {
            found |= BIT_GAP_PAUSE;
        }

        // Reset causes outrank a pause. A pause bit can still be recorded next to them, e.g. FIRST
        // with GAP_PAUSE still gives RESET.
        if ((found & (BIT_FIRST | BIT_NAN_POSE | BIT_WORLD | BIT_TIME_BACK | BIT_GAP_RESET)) != 0) {
            return finish(found, 0, 0, GuardAction.RESET);
        }
        if ((found & BIT_GAP_PAUSE) != 0) {
            return finish(found, 0, 0, GuardAction.PAUSE);
        }
        // This also guards the division by dt below. The skeleton is not checked here, so any jump
        // at dt == 0 returns NONE.
        if (dt == 0) {
            // no interval: no speed can be derived; the base stays intact
            bits = found;
            skeletonPx = 0;
            rootBlocks = 0;
            return GuardAction.NONE;
        }

        double dx = next.rootWorld[0] - prev.rootWorld[0];
        double dy = next.rootWorld[1] - prev.rootWorld[1];
        double dz = next.rootWorld[2] - prev.rootWorld[2];
        double rootStep = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double expected = expectedRootSpeed();
        // Example: expected 4 blocks/s, dt 0.05 gives 1.5 * (0.2 + 1.0) + 0.25 = 2.05 blocks. With
        // an empty history it gives 1.5 * 1.0 + 0.25 = 1.75.
        double rootThreshold = ROOT_MARGIN * (expected * dt + ROOT_ACCEL * dt * dt) + ROOT_SLACK;
        if (rootStep > rootThreshold) {
            found |= BIT_SHIFT_ROOT;
        }
        // the speed enters the base whether or not the step was flagged
        speeds[speedNext] = rootStep / dt;
        speedNext = (speedNext + 1) % ROOT_HISTORY;
        if (speedCount < ROOT_HISTORY) {
            speedCount++;
        }

        double skeleton = skeleton(prev, next, fPrev, fNext);
        // XOR keeps only the flags that changed. The vehicle is compared by identity.
        boolean flagEvent = ((prev.flags ^ next.flags) & EVENT_MASK) != 0
                || prev.vehicle != next.vehicle;
        boolean eventJump = flagEvent && skeleton > SKEL_EVENT_PX;
        // Example: dt 0.05 allows 360 * 0.05 + 1 = 19 px.
        boolean implausible = skeleton > SKEL_SPEED_PX * dt + SKEL_SLACK_PX;
        if (eventJump || implausible) {
            found |= BIT_RESEAT;
        }
        // RESEAT outranks SHIFT_ROOT. Both bits stay in the reported reason bits.
        GuardAction action = (found & BIT_RESEAT) != 0 ? GuardAction.RESEAT
                : (found & BIT_SHIFT_ROOT) != 0 ? GuardAction.SHIFT_ROOT : GuardAction.NONE;
        return finish(found, skeleton, rootStep, action);
    }

    /** Reason bits of the last evaluation (0 = no event). */
    public int bits() {
        return bits;
    }

    /** Resets the state; the next evaluation behaves as the first one. */
    public void clear() {
        primed = false;
        speedCount = 0;
        speedNext = 0;
        bits = 0;
        skeletonPx = 0;
        rootBlocks = 0;
    }

    /** Skeleton jump (px) of the last evaluation (0 in PAUSE/RESET). */
    public double skeletonJumpPx() {
        return skeletonPx;
    }

    /** Root step of the last evaluation (blocks; 0 in PAUSE/RESET). */
    public double rootJumpBlocks() {
        return rootBlocks;
    }

    /** Maximum of the recently recorded root speeds (blocks/sec). */
    public double expectedRootSpeed() {
        // Starts at 0, so an empty history yields 0. Stored speeds are never negative because they
        // are a length over a positive dt.
        double expected = 0;
        for (int i = 0; i < speedCount; i++) {
            if (speeds[i] > expected) {
                expected = speeds[i];
            }
        }
        return expected;
    }

    /**
     * Callers pass 0 for skeleton and rootBlocks on RESET and PAUSE. That is why the getters
     * report 0 for those outcomes.
     */
    private GuardAction finish(int bits, double skeleton, double rootBlocks, GuardAction action) {
        if (action == GuardAction.RESET || action == GuardAction.PAUSE) {
            // a break in continuity invalidates the speed history
            speedCount = 0;
            speedNext = 0;
        }
        this.bits = bits;
        this.skeletonPx = skeleton;
        this.rootBlocks = rootBlocks;
        return action;
    }

    /**
     * Largest displacement over fixed sample points, given in each frame's local coordinates.
     */
    private double skeleton(PoseFrame prev, PoseFrame next, BodyFrames fPrev, BodyFrames fNext) {
        double max = 0;
        max = Math.max(max, delta(prev, next, fPrev.torso, fNext.torso, 0, 12, 0));
        max = Math.max(max, delta(prev, next, fPrev.torso, fNext.torso, 0, 24, 0));
        max = Math.max(max, delta(prev, next, fPrev.pelvis, fNext.pelvis, 0, 12, 0));
        // leg sample points: thigh pivot and a point below it, then the shin ends
        max = Math.max(max, delta(prev, next, fPrev.thighR, fNext.thighR, 0, 0, 0));
        max = Math.max(max, delta(prev, next, fPrev.thighR, fNext.thighR, 0, -6, 0));
        max = Math.max(max, delta(prev, next, fPrev.thighL, fNext.thighL, 0, 0, 0));
        max = Math.max(max, delta(prev, next, fPrev.thighL, fNext.thighL, 0, -6, 0));
        max = Math.max(max, delta(prev, next, fPrev.shinR, fNext.shinR, 0, -12, 0));
        max = Math.max(max, delta(prev, next, fPrev.shinL, fNext.shinL, 0, -12, 0));
        return max;
    }

    /**
     * Each point is mapped through its frame and then through the transpose of that capture's root
     * rotation before the two captures are compared.
     */
    private double delta(PoseFrame prev, PoseFrame next, Frame fa, Frame fb, double rx, double ry, double rz) {
        // The second toWorld overwrites work, so rotT must consume the first result before it.
        fa.toWorld(rx, ry, rz, work, 0);
        rotT(prev.rootR, work, worldPrev);
        fb.toWorld(rx, ry, rz, work, 0);
        rotT(next.rootR, work, worldNext);
        double dx = worldNext[0] - worldPrev[0];
        double dy = worldNext[1] - worldPrev[1];
        double dz = worldNext[2] - worldPrev[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * r is row-major. out must not be the same array as v, because v is still read after out[0] is
     * written.
     */
    private static void rotT(double[] r, double[] v, double[] out) {
        // out[i] = sum over j of r[3 * j + i] * v[j]
        out[0] = r[0] * v[0] + r[3] * v[1] + r[6] * v[2];
        out[1] = r[1] * v[0] + r[4] * v[1] + r[7] * v[2];
        out[2] = r[2] * v[0] + r[5] * v[1] + r[8] * v[2];
    }
}
