package daldelin.dress.pose;

/**
 * What the model does with the pose.
 */
public enum PoseMode {
    /**
     * Only the modes are declared here; this enum attaches no behaviour to them.
     */
    FOLLOW,
    SEATED,
    FREEZE,
    HIDE
}
