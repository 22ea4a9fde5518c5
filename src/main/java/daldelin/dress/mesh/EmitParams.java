/*
 * Mutable holder that carries one mesh emission's settings in and its counts and flags out, with
 * public fields and no behavior.
 */
package daldelin.dress.mesh;

/**
 * Параметры эмиссии меша и её результаты.
 */
public final class EmitParams {

    public PassKind pass;

    public double distanceBlocks;

    public double unit;

    public final double[] cameraSim = new double[3];

    public boolean copies;

    public boolean backside;

    public boolean rayBias;

    public boolean hideHair;

    /** Ключ формы; -1 — не задан. */
    public long shapeKey = -1L;

    /**
     * Starts at 0.5; other fields start at Java defaults except shapeKey.
     */
    public double chestUpWeight = 0.5;

    public boolean recomputeNormals;
    public boolean legDisplace;

    // ── выход ─────────────────────────────────────────────────────────────────
    public int outQuads;
    public int outSkipped;
    public boolean outNodesInvalid;
    public double outMaxRadiusPx;
}
