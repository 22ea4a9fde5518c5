package daldelin.dress.sim;

/**
 * Кэш тригонометрии: cos/sin от взвешенного угла w[i]·angle для каждого слота. Пересчёт идёт
 * только при смене psi, theta или веса слота груди; смена веса груди пересчитывает обе оси.
 */
public final class TrigCache {

    private final double[] w;
    private final double[] cosYaw, sinYaw, cosPitch, sinPitch;
    /** Слот, вес которого задаётся через {@code chestUpWeight} в {@link #prepare prepare()}. */
    private final int chestSlot;

    /**
     * NaN never equals itself under ==, so the first prepare() always sets the chest weight and
     * fills both axes.
     */
    private double psi = Double.NaN, theta = Double.NaN, chest = Double.NaN;

    /** @param weights веса слотов (копируются); вес слота {@code chestSlot} заменяется в
     * {@link #prepare prepare()}; @param chestSlot слот w, куда встаёт вес груди. */
    TrigCache(double[] weights, int chestSlot) {
        this.w = weights.clone();
        this.chestSlot = chestSlot;
        int n = w.length;
        cosYaw = new double[n];
        sinYaw = new double[n];
        cosPitch = new double[n];
        sinPitch = new double[n];
    }

    public int size() { return w.length; }

    public int chestSlot() { return chestSlot; }

    /** Вес слота; читать ПОСЛЕ {@link #prepare prepare()} — только в нём проставляется вес груди. */
    public double weight(int slot) { return w[slot]; }

    /** Подготовить тригонометрию к этому тику: psi/theta — углы осей; chestUpWeight — вес слота
     * груди. Пересчитывается только то, что изменилось. */
    public void prepare(double psi, double theta, double chestUpWeight) {
        // The chest weight feeds both the yaw and pitch angles, so a new value invalidates both
        // tables for every slot.
        boolean chestChanged = !eq(chest, chestUpWeight);
        if (chestChanged) {
            w[chestSlot] = chestUpWeight;
            chest = chestUpWeight;
        }
        boolean doYaw = chestChanged || !eq(this.psi, psi);
        boolean doPitch = chestChanged || !eq(this.theta, theta);
        if (!doYaw && !doPitch) return;
        for (int i = 0; i < w.length; i++) {
            double wi = w[i];
            if (doYaw) {
                double a = wi * psi;
                // StrictMath gives bit-identical results on every platform, so the same inputs
                // always give the same tables.
                cosYaw[i] = StrictMath.cos(a);
                sinYaw[i] = StrictMath.sin(a);
            }
            if (doPitch) {
                double a = wi * theta;
                cosPitch[i] = StrictMath.cos(a);
                sinPitch[i] = StrictMath.sin(a);
            }
        }
        this.psi = psi;
        this.theta = theta;
    }

    public double cosYaw(int slot) { return cosYaw[slot]; }

    public double sinYaw(int slot) { return sinYaw[slot]; }

    public double cosPitch(int slot) { return cosPitch[slot]; }

    public double sinPitch(int slot) { return sinPitch[slot]; }

    /**
     * Exact comparison: 0.0 and -0.0 count as equal, and a NaN argument never matches, so it
     * forces a full recompute on every call.
     */
    private static boolean eq(double a, double b) { return a == b; }
}
