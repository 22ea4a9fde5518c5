/*
 * Exposes a simulation's cloth and hair solver arrays and a few DressSim values to readers such as
 * StateChecksum. Built only inside this package, it holds references and computes nothing itself.
 */
package daldelin.dress.sim;

import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.PoseMode;

public final class SimStateView {

    private final DressSim sim;
    private final ClothSolver cloth;
    private final HairSolver hair;

    SimStateView(DressSim sim, ClothSolver cloth, HairSolver hair) {
        this.sim = sim;
        this.cloth = cloth;
        this.hair = hair;
    }

    public int clothCount() { return cloth.count(); }
    public int hairCount()  { return hair.count(); }

    public boolean clothFree(int node) { return cloth.free(node); }
    public boolean hairFree(int node) { return hair.free(node); }

    /**
     * These return the solvers' live arrays, not copies: writing into one changes the simulation,
     * and their contents change as stepping proceeds.
     */
    public double[] clothP() { return cloth.pos; }
    public double[] clothVel() { return cloth.vel; }
    public double[] clothT() { return cloth.target; }
    public double[] clothTPrev() { return cloth.targetPrev; }
    public double[] clothNrm() { return cloth.nrm; }

    public double[] hairP() { return hair.pos; }
    public double[] hairVel() { return hair.vel; }
    public double[] hairTr() { return hair.targetRaw; }
    public double[] hairTrPrev() { return hair.targetRawPrev; }
    public double[] hairTsp() { return hair.targetSpring; }
    public double[] hairNrm() { return hair.nrm; }

    /**
     * Delegates to DressSim on each call, so values reflect the current state rather than the
     * state at construction.
     */
    public BodyFrames lastFrames() { return sim.framesLast(); }
    public PoseMode mode() { return sim.mode(); }
    public double seatWeight() { return sim.snapWeight(); }
    public long stateU() { return sim.stateU(); }
}
