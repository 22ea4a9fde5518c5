package daldelin.dress.pose;

import daldelin.dress.core.math.Frame;

/**
 * Кадры костей тела и связанные с позой величины.
 */
public final class BodyFrames {

    // === кадры ===
    public final Frame torso = new Frame();
    public final Frame pelvis = new Frame();
    public final Frame[] rowBlend = {new Frame(), new Frame(), new Frame()};
    public final Frame thighR = new Frame();
    public final Frame shinR = new Frame();
    public final Frame thighL = new Frame();
    public final Frame shinL = new Frame();
    public final Frame upperTorso = new Frame();
    public final Frame head = new Frame();
    public final Frame armR = new Frame();
    public final Frame armL = new Frame();
    public final Frame breastL = new Frame();
    public final Frame breastR = new Frame();
    public final double[] breastBox = new double[6];
    public boolean breastActive;

    public double shearAxis;
    public double shearTan;
    /** Кеш sin/cos угла {@link #shearAxis}; {@code trigAxis} — угол, для которого он посчитан. */
    private double trigAxis = Double.NaN;
    private double trigSin;
    private double trigCos;

    public double headPsi;
    public double headTheta;
    /** Шея в координатах чистого наклона. */
    public final double[] neckPrime = new double[3];
    public double legBendR;
    public double legBendL;
    public double hipFloorW;

    public int flags;

    public VehicleKind vehicle = VehicleKind.NONE;

    // --- ленивая тригонометрия угла shearAxis ---

    /** sin угла {@link #shearAxis}; пересчитывается только при смене угла. */
    public double shearSin() {
        // If shearAxis is NaN the check never matches, so sin and cos are recomputed on every call
        // and come back NaN.
        if (trigAxis != shearAxis) fillTrig();
        return trigSin;
    }

    /** cos угла {@link #shearAxis}; пересчитывается только при смене угла. */
    public double shearCos() {
        if (trigAxis != shearAxis) fillTrig();
        return trigCos;
    }

    private void fillTrig() {
        // StrictMath gives bit-identical results on every JVM.
        trigSin = StrictMath.sin(shearAxis);
        trigCos = StrictMath.cos(shearAxis);
        trigAxis = shearAxis;
    }

    /** Полная копия всех полей из {@code src}, включая кеш тригонометрии. */
    public void copyFrom(BodyFrames src) {
        // Copying onto itself would change nothing, so it returns early.
        if (src == this) return;
        // The final Frame fields are never reassigned; each one is updated through set.
        torso.set(src.torso);
        pelvis.set(src.pelvis);
        for (int k = 0; k < rowBlend.length; k++) rowBlend[k].set(src.rowBlend[k]);
        thighR.set(src.thighR); shinR.set(src.shinR);
        thighL.set(src.thighL); shinL.set(src.shinL);
        upperTorso.set(src.upperTorso);
        head.set(src.head);
        armR.set(src.armR); armL.set(src.armL);
        breastL.set(src.breastL); breastR.set(src.breastR);
        // breastBox and neckPrime are final arrays created here with lengths 6 and 3, so these
        // copies always fit.
        System.arraycopy(src.breastBox, 0, breastBox, 0, 6);
        breastActive = src.breastActive;
        shearAxis = src.shearAxis; shearTan = src.shearTan;
        // Copying trigAxis together with trigSin and trigCos keeps the cache consistent with the
        // copied shearAxis and spares a recompute.
        trigAxis = src.trigAxis; trigSin = src.trigSin; trigCos = src.trigCos;
        headPsi = src.headPsi; headTheta = src.headTheta;
        System.arraycopy(src.neckPrime, 0, neckPrime, 0, 3);
        legBendR = src.legBendR; legBendL = src.legBendL;
        hipFloorW = src.hipFloorW;
        flags = src.flags;
        vehicle = src.vehicle;
    }
}
