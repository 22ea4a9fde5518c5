package daldelin.dress.pose;

/**
 * Bit mask of the qualitative/physical state of the {@link PoseFrame}. A change of
 * some of these flags between two neighbouring frames is treated as a motion event
 * by {@link MotionGuard} (see {@link MotionGuard#EVENT_MASK}).
 */
public final class PoseFlags {

    /**
     * Single bits ORed into PoseFrame.flags. All sixteen fit in the low 16 bits of the int that
     * PoseFrameCodec stores.
     */
    public static final int SNEAKING = 1;
    public static final int RIDING = 1 << 1;
    public static final int SLEEPING = 1 << 2;
    /** Elytra flight; amount: {@link PoseFrame#fallFlyingTicks}. */
    public static final int FALL_FLYING = 1 << 3;
    public static final int SWIMMING = 1 << 4;
    public static final int CRAWLING = 1 << 5;
    public static final int RIPTIDE = 1 << 6;
    public static final int DYING = 1 << 7;
    public static final int INVISIBLE = 1 << 8;
    public static final int ON_GROUND = 1 << 9;
    public static final int IN_WATER = 1 << 10;
    public static final int SLIM = 1 << 11;
    public static final int ANIM_ACTIVE = 1 << 12;
    public static final int BODY_VISIBLE = 1 << 13;
    public static final int GUI = 1 << 14;
    public static final int BREAST = 1 << 15;

    private PoseFlags() {
    }
}
