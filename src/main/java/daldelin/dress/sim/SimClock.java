/*
 * Splits simulated time into fixed-size substeps counted in integer units. Callers plan to a
 * target time, run the returned substeps, taking frac(k) for each, then commit; frac reads stateU,
 * which commit moves. stateU is the time actually simulated and baseU the last target, so a
 * leftover shorter than one step carries over to the next plan; jump sets both without stepping.
 */
package daldelin.dress.sim;

public final class SimClock {

    // Time is counted in integer units of 1/3 ns.
    public static final long UNITS_PER_SECOND = 3_000_000_000L;

    private double h;
    private long hU;
    private long stateU;
    private long baseU;

    private long dtU;
    private int planned;
    private long droppedU;
    private boolean dropped;
    private boolean noCommit;

    public SimClock(double h) {
        setH(h);
    }

    public void setH(double h) {
        // Example: h = 1/300 s gives exactly 10,000,000 units; a non-integral or non-positive step
        // throws before any field changes.
        double u = h * UNITS_PER_SECOND;
        long r = Math.round(u);
        if (Math.abs(u - r) >= 1e-3 || r <= 0L) {
            throw new IllegalArgumentException("шаг h = " + h
                    + " с не ложится в целые единицы 1/3 нс: " + u);
        }
        this.h = h;
        this.hU = r;
    }

    public double h() { return h; }

    public long hU() { return hU; }

    public long stateU() { return stateU; }

    public long baseU() { return baseU; }

    public int plan(long nextU, int maxSub) {
        dropped = false;
        droppedU = 0;
        dtU = nextU - baseU;
        if (dtU <= 0) {
            noCommit = true;
            planned = 0;
            return 0;
        }
        noCommit = false;
        // Example: hU = 10,000,000, stateU = baseU = 0, nextU = 35,000,000 plans 3 substeps;
        // commit then leaves stateU at 30,000,000, carrying 5,000,000 into the next plan.
        long owedU = nextU - stateU;
        long n = owedU <= 0 ? 0 : owedU / hU;
        if (n > maxSub) {
            dropped = true;
            droppedU = owedU - maxSub * hU;
            n = maxSub;
        }
        planned = (int) n;
        return planned;
    }

    public int substeps() { return planned; }

    public boolean dropped() { return dropped; }

    public int droppedSubsteps() { return (int) (droppedU / hU); }

    public double frac(int k) {
        if (dtU <= 0) return 1;
        double a = (double) (stateU + k * hU - baseU) / dtU;
        return a <= 0 ? 0 : (a >= 1 ? 1 : a);
    }

    public void commit() {
        if (noCommit) return;
        long nextU = baseU + dtU;
        // After a drop, the unsimulated time is discarded by moving stateU straight to the target.
        stateU = dropped ? nextU : stateU + planned * hU;
        baseU = nextU;
    }

    public void jump(long nextU) {
        stateU = nextU;
        baseU = nextU;
        dtU = 0;
        planned = 0;
        droppedU = 0;
        dropped = false;
        noCommit = true;
    }
}
