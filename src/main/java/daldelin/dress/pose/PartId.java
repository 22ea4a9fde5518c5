package daldelin.dress.pose;

/**
 * Figure's part ID. There are seven; the per-part arrays in {@link PoseFrame}
 * hold three entries for each of these values.
 */
public final class PartId {

    /**
     * Index p owns entries 3 * p to 3 * p + 2 of every per-part array in PoseFrame.
     */
    public static final int BODY = 0;
    public static final int HEAD = 1;
    public static final int HAT = 2;
    public static final int RIGHT_ARM = 3;
    public static final int LEFT_ARM = 4;
    public static final int RIGHT_LEG = 5;
    public static final int LEFT_LEG = 6;

    /** Total part count. */
    public static final int COUNT = 7;

    private PartId() {
    }
}
