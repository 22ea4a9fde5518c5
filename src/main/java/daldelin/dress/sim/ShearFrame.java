/*
 * Pairs a body segment frame with a shear multiplier and the sine and cosine of the shear axis,
 * and fills a fixed-index set of these from BodyFrames. prepare gives nonzero multipliers,
 * shearF[i] times the pose's shear tangent, only to the torso, the three blend frames and the
 * pelvis. Legs and the other segments get 0, so their shearS returns 0 without calling
 * BodyKinematics. Sets come from newSet and are refilled in place on each prepare.
 */
package daldelin.dress.sim;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;

/**
 * Кадр сегмента тела вместе с множителем сдвига и осью сдвига.
 */
public final class ShearFrame {

    public static final int TORSO = 0;
    public static final int BLEND0 = 1;
    public static final int BLEND1 = 2;
    public static final int BLEND2 = 3;
    public static final int PELVIS = 4;
    public static final int THIGH_R = 5;
    public static final int SHIN_R = 6;
    public static final int THIGH_L = 7;
    public static final int SHIN_L = 8;
    // прочие сегменты тела, без сдвига
    public static final int UPPER = 9;
    public static final int HEAD = 10;
    public static final int ARM_R = 11;
    public static final int ARM_L = 12;
    public static final int BREAST_L = 13;
    public static final int BREAST_R = 14;
    public static final int COUNT = 16;

    /** Кадр сегмента. */
    public final Frame fr = new Frame();
    /** 0 — кадр без сдвига; иначе множитель для {@link BodyKinematics#shearS}. */
    public double k;
    /**
     * Defaults sa 0 and ca 1 describe an axis at angle zero until set is called.
     */
    public double sa = 0;
    public double ca = 1;

    public void set(Frame f, double k, double sinAxis, double cosAxis) {
        fr.set(f);
        this.k = k;
        this.sa = sinAxis;
        this.ca = cosAxis;
    }

    public void set(ShearFrame src) {
        // Copying onto itself is skipped.
        if (src == this) return;
        fr.set(src.fr);
        k = src.k;
        sa = src.sa;
        ca = src.ca;
    }

    public double shearS(double lx, double lz) {
        return k == 0 ? 0 : BodyKinematics.shearS(k, sa, ca, lx, lz);
    }

    /** {@code shearF} — множители сдвига для корпуса, трёх промежуточных кадров и таза. */
    public static void prepare(BodyFrames f, double[] shearF, ShearFrame[] out) {
        // Every slot shares the pose's shear axis; shearF must hold at least five entries, indexed
        // 0 to 4.
        double sa = f.shearSin(), ca = f.shearCos();
        double tan = f.shearTan;
        out[TORSO].set(f.torso, shearF[0] * tan, sa, ca);
        out[BLEND0].set(f.rowBlend[0], shearF[1] * tan, sa, ca);
        out[BLEND1].set(f.rowBlend[1], shearF[2] * tan, sa, ca);
        out[BLEND2].set(f.rowBlend[2], shearF[3] * tan, sa, ca);
        out[PELVIS].set(f.pelvis, shearF[4] * tan, sa, ca);
        out[THIGH_R].set(f.thighR, 0, sa, ca);
        out[SHIN_R].set(f.shinR, 0, sa, ca);
        out[THIGH_L].set(f.thighL, 0, sa, ca);
        out[SHIN_L].set(f.shinL, 0, sa, ca);
        out[UPPER].set(f.upperTorso, 0, sa, ca);
        out[HEAD].set(f.head, 0, sa, ca);
        out[ARM_R].set(f.armR, 0, sa, ca);
        out[ARM_L].set(f.armL, 0, sa, ca);
        out[BREAST_L].set(f.breastL, 0, sa, ca);
        out[BREAST_R].set(f.breastR, 0, sa, ca);
    }

    public static ShearFrame[] newSet() {
        // Creates COUNT frames so that each index constant has an instance ready to fill.
        ShearFrame[] out = new ShearFrame[COUNT];
        for (int i = 0; i < COUNT; i++) out[i] = new ShearFrame();
        return out;
    }
}
