/*
 * Holds one published simulation frame in preallocated arrays: xyz float triples per cloth node in
 * four arrays and per hair node in three, plus pose, mode, seat weight, flag bits and a sequence
 * number. Node counts are fixed at construction and read back from array lengths.
 */
package daldelin.dress.sim;

import daldelin.dress.pose.PoseFrame;
import daldelin.dress.pose.PoseMode;

public final class SimSnapshot {

    public final float[] clothP;
    public final float[] clothN, clothT, clothR;
    public final double[] legRel = new double[36];
    public final float[] hairP, hairN, hairT;
    public final PoseFrame pose = new PoseFrame();
    public PoseMode mode = PoseMode.FOLLOW;
    public double seatWeight;
    public int guardBits;
    public long seq;

    public SimSnapshot(int nCloth, int nHair) {
        // Negative counts throw; zero yields empty arrays and counts of 0.
        if (nCloth < 0 || nHair < 0) {
            throw new IllegalArgumentException("SimSnapshot: узлов < 0");
        }
        clothP = new float[3 * nCloth];
        clothN = new float[3 * nCloth];
        clothT = new float[3 * nCloth];
        clothR = new float[3 * nCloth];
        hairP  = new float[3 * nHair];
        hairN  = new float[3 * nHair];
        hairT  = new float[3 * nHair];
    }

    public int clothCount() { return clothP.length / 3; }
    public int hairCount()  { return hairP.length / 3; }

    /**
     * Status flags sit at bits 16 to 20 of guardBits, clear of the low eight bits covered by
     * GUARD_MASK.
     */
    public static final int SIM_ROOT_CAPPED = 1 << 16;
    public static final int SIM_NAN_NODES = 1 << 17;
    public static final int SIM_POSE_REJECTED = 1 << 18;
    public static final int SIM_DEBT_DROPPED = 1 << 19;
    public static final int SIM_FREEZE_ENTER = 1 << 20;
    public static final int GUARD_MASK = 0xFF;
}
