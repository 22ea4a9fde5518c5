/*
 * Collects per-simulation statistics. Volatile fields behind getters count advances, drops, guard
 * actions, NaN node resets and faults, while public long fields are bumped directly by callers.
 * endAdvance is called once per advance to record its duration and substep counts.
 */
package daldelin.dress.sim;

import daldelin.dress.pose.GuardAction;

public final class SimDiag {

    private volatile long lastAdvanceNanos;
    private volatile int lastSubsteps;
    private volatile int lastDroppedSubsteps;
    private volatile long advances;
    private volatile long advancesWithDrop;

    private volatile long nanNodeResetsV;
    private volatile long faults;
    private volatile String lastFaultClass = "";

    private volatile long guardNone;
    private volatile long guardPause;
    private volatile long guardShiftRoot;
    private volatile long guardReseat;
    private volatile long guardReset;

    /**
     * Plain public counters with no getters, unlike the volatile fields above; callers update and
     * read them directly.
     */
    public long substeps;
    public long resets;
    public long poseRejected;
    public long prevMismatch;
    public long rootCappedSubsteps;
    public long nanResets;
    public long rootVCappedSubsteps;
    public long dvClamp;
    public long relClamp;
    public long edgeClamp;
    public long sepClamp;
    public long legPush;
    public long bodyPush;
    public long seatPush;
    public long groundClamp;
    public long headPush;
    public long torsoPush;
    public long armPush;
    public long breastPush;
    public long clothPushes;
    public long hairPushes;
    public long projFlips;
    public long breastRestRecalc;
    public long freezeEntries;

    /**
     * Set only by endAdvance; stepNanosMax keeps the largest single advance duration seen.
     */
    public double stepNanosEma;
    public long stepNanosMax;


    /**
     * Weight of each new sample in stepNanosEma; the previous average keeps the other 0.9.
     */
    public static final double EMA_ALPHA = 0.1;

    public SimDiag() {}

    public long lastAdvanceNanos() { return lastAdvanceNanos; }
    public int lastSubsteps() { return lastSubsteps; }
    public int lastDroppedSubsteps() { return lastDroppedSubsteps; }
    public long advances() { return advances; }
    public long advancesWithDrop() { return advancesWithDrop; }
    /**
     * Returns 0 for null and for any action not listed, matching the cases countGuard ignores.
     */
    public long guardCount(GuardAction a) {
        if (a == null) {
            return 0;
        }
        switch (a) {
            case NONE:
                return guardNone;
            case PAUSE:
                return guardPause;
            case SHIFT_ROOT:
                return guardShiftRoot;
            case RESEAT:
                return guardReseat;
            case RESET:
                return guardReset;
            default:
                return 0;
        }
    }
    public long nanNodeResets() { return nanNodeResetsV; }
    public long faults() { return faults; }
    public String lastFaultClass() { return lastFaultClass; }

    /**
     * Counts every call, including null, whose class is stored as the text "null".
     */
    public void recordFault(Throwable t) {
        faults++;
        lastFaultClass = t == null ? "null" : t.getClass().getName();
    }

    void countGuard(GuardAction a) {
        if (a == null) {
            return;
        }
        switch (a) {
            case NONE:
                guardNone++;
                break;
            case PAUSE:
                guardPause++;
                break;
            case SHIFT_ROOT:
                guardShiftRoot++;
                break;
            case RESEAT:
                guardReseat++;
                break;
            case RESET:
                guardReset++;
                break;
            default:
                break;
        }
    }

    /**
     * Zero and negative counts are ignored, so the total only grows.
     */
    void addNanNodeResets(long n) {
        if (n > 0) {
            nanNodeResetsV += n;
        }
    }

    void endAdvance(long nanos, int substepsDone, int droppedSubsteps,
                    boolean dropped) {
        lastAdvanceNanos = nanos;
        lastSubsteps = substepsDone;
        lastDroppedSubsteps = droppedSubsteps;
        // Running total across all advances, unlike lastSubsteps, which holds only the latest.
        substeps += substepsDone;
        // Exponential moving average starting at 0: a first advance of 2,000 ns gives 200, and
        // with the average at 1,000 a 2,000 ns advance gives 1,100.
        stepNanosEma += (nanos - stepNanosEma) * EMA_ALPHA;
        if (nanos > stepNanosMax) {
            stepNanosMax = nanos;
        }
        advances++;
        // Counts the flag passed in; droppedSubsteps has no effect on this count.
        if (dropped) {
            advancesWithDrop++;
        }
    }
}
