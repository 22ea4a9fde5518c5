package daldelin.dress.sim;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;

/**
 * The body collision boxes, each in its owner joint's local frame.
 *
 * <p>Legs bend at the knee: each bent leg is split into a thigh box and a shin box, both extended
 * past the knee by {@link #kneeOverlap} so no gap opens between them.
 */
public final class Colliders {

    private Colliders() {}

    /** Box face indices, as used by {@link Box#plane} and {@link Box#ok}. */
    public static final int FACE_PX = 0;
    public static final int FACE_NX = 1;
    public static final int FACE_PY = 2;
    public static final int FACE_NY = 3;
    public static final int FACE_PZ = 4;
    public static final int FACE_NZ = 5;

    /** Sentinel for "no inner face". */
    public static final int NO_INNER = -1;

    /** Collision class of each emitted box. */
    public static final int KIND_LEG = 0;
    public static final int KIND_BODY = 1;
    public static final int KIND_HAIR = 2;
    public static final int KIND_HEAD = 3;
    public static final int KIND_ARM = 4;
    public static final int KIND_SEAT = 5;
    public static final int KIND_BREAST = 6;

    /** Ground height. */
    public static final double GROUND = -0.45;
    /**
     * The seat box is emitted only when the seated weight is above {@link #SEAT_SWITCH}.
     */
    public static final double SEAT_SWITCH = 0.5;
    /** Default skin added around each breast box. */
    public static final double BREAST_SKIN = 0.1;
    /** Knee height in leg-local y. */
    public static final double KNEE_Y = -6.0;
    /** Half width of the leg box in x and z. */
    public static final double LEG_HALF = 2.3;

    /** Packs per-face validity bits into a {@link Box#okMask}. */
    public static int ok(int px, int nx, int py, int ny, int pz, int nz) {
        // Bit n of the mask is face index n (FACE_PX = 0 gives 1, FACE_NZ = 5 gives 32), which is
        // the shift Box.ok uses; any nonzero argument marks the face as valid.
        return (px != 0 ? 1 : 0) | (nx != 0 ? 2 : 0) | (py != 0 ? 4 : 0) | (ny != 0 ? 8 : 0)
             | (pz != 0 ? 16 : 0) | (nz != 0 ? 32 : 0);
    }

    /**
     * Unbent leg box: x/z +-{@link #LEG_HALF}, y -12.3..1, no +y face.
     */
    public static final Box LEG =
        box(-LEG_HALF, LEG_HALF, -12.3, 1, -LEG_HALF, LEG_HALF, ok(1, 1, 0, 1, 1, 1));
    /**
     * Torso box: x +-4.02, y 11.9..24.6, z +-2.02, no -y face.
     */
    public static final Box BODY =
        box(-4.02, 4.02, 11.9, 24.6, -2.02, 2.02, ok(1, 1, 1, 0, 1, 1));
    /**
     * Seated pelvis box, y -2..9.7, no -y face.
     */
    public static final Box SEAT =
        box(-8, 8, -2, 9.7, -8, 6, ok(1, 1, 1, 0, 1, 1));
    /**
     * Head box, all faces valid.
     */
    public static final Box HEAD =
        box(-4.1, 4.1, 23.4, 32.6, -4.1, 4.1, ok(1, 1, 1, 1, 1, 1));
    /**
     * Hair boxes split at y 18: the lower box has no y faces, the upper box no -y face.
     */
    public static final Box HAIR_LO =
        box(-4.2, 4.2, 11.9, 18, -2.2, 2.2, ok(1, 1, 0, 0, 1, 1));
    public static final Box HAIR_UP =
        box(-4.2, 4.2, 18, 24.6, -2.2, 2.2, ok(1, 1, 1, 0, 1, 1));
    /**
     * Arm boxes, all faces valid.
     */
    public static final Box ARM_R =
        box(-2.3, 1.3, -1.5, 2.3, -2.3, 2.3, ok(1, 1, 1, 1, 1, 1));
    public static final Box ARM_L =
        box(-1.3, 2.3, -1.5, 2.3, -2.3, 2.3, ok(1, 1, 1, 1, 1, 1));

    /** Inner face of each arm box. */
    public static final int ARM_R_INNER = FACE_PX;
    public static final int ARM_L_INNER = FACE_NX;
    /** Per-face validity masks for the breast boxes: left has no +x face, right no -x face, and
     * neither has a -z face. */
    public static final int BREAST_L_OK = ok(0, 1, 1, 1, 1, 0);
    public static final int BREAST_R_OK = ok(1, 0, 1, 1, 1, 0);

    /**
     * Knee overlap for a leg bend: {@link #LEG_HALF} * tan(|bend| / 2), clamped to [min, max].
     */
    public static double kneeOverlap(double bend, double min, double max) {
        // abs makes the sign of the bend irrelevant. Example: bend pi/2 gives 2.3 * tan(pi/4) =
        // 2.3, which stays inside the default [1, 3]; a bend near pi gives a very large tan and is
        // capped at max.
        double e = LEG_HALF * StrictMath.tan(Math.abs(bend) / 2);
        // A NaN bend fails both comparisons and is returned as NaN.
        return e < min ? min : e > max ? max : e;
    }

    /** Thigh box for knee overlap {@code e}: the leg box with its bottom lowered to -(6 + e). */
    public static Box thigh(double e, Box out) {
        // Both y faces are off. With e = 2.3 the thigh spans y -8.3..1, reaching e below KNEE_Y.
        return out.set(-LEG_HALF, LEG_HALF, KNEE_Y - e, 1, -LEG_HALF, LEG_HALF,
                       ok(1, 1, 0, 0, 1, 1));
    }

    /** Shin box for knee overlap {@code e}: the leg box with its top lowered to -6 + e. */
    public static Box shin(double e, Box out) {
        // Only the +y face is off. With e = 2.3 the shin spans y -12.3..-3.7, so thigh and shin
        // share 2e = 4.6 around the knee.
        return out.set(-LEG_HALF, LEG_HALF, -12.3, KNEE_Y + e, -LEG_HALF, LEG_HALF,
                       ok(1, 1, 0, 1, 1, 1));
    }

    /**
     * Breast box: {@code bb = [x0,x1,y0,y1,z0,z1]} grown by {@code skin} on every side, with the
     * left or right face mask.
     */
    public static Box breast(double[] bb, double skin, boolean left, Box out) {
        // bb must hold at least 6 values. A negative skin shrinks the box.
        return out.set(bb[0] - skin, bb[1] + skin, bb[2] - skin, bb[3] + skin,
                       bb[4] - skin, bb[5] + skin, left ? BREAST_L_OK : BREAST_R_OK);
    }

    private static Box box(double x0, double x1, double y0, double y1, double z0, double z1, int okMask) {
        return new Box().set(x0, x1, y0, y1, z0, z1, okMask);
    }

    /** Receives one emitted body box: its collision class, the owning frame and the box's local
     * extents. */
    public interface BoxSink {
        void box(int kind, Frame frame, double x0, double y0, double z0, double x1, double y1, double z1);
    }

    /** Emits the current body's collision boxes into {@code sink} with the default parameters. */
    public static void forEachBox(BodyFrames f, double seatW, BoxSink sink) {
        // Defaults: seat switch 0.5, knee overlap clamped to [1, 3], breast skin 0.1.
        forEachBox(f, seatW, SEAT_SWITCH, SimParams.DEF_KNEE_OVERLAP_MIN, SimParams.DEF_KNEE_OVERLAP_MAX, BREAST_SKIN, sink);
    }

    /** Emits the body's collision boxes: legs, torso, seat (when seated), head, hair, arms and, when
     * active, the breasts. {@code minKO}/{@code capKO} clamp the knee overlap. */
    public static void forEachBox(BodyFrames f, double seatW, double seatSwitch,
                                  double minKO, double capKO, double breastSkin, BoxSink sink) {
        Box scratch = new Box();
        legBoxes(f, minKO, capKO, scratch, sink);
        emit(sink, Colliders.KIND_BODY, f.torso, BODY);
        // The test is strict, so a seated weight exactly equal to the switch emits no seat box.
        if (seatW > seatSwitch) emit(sink, Colliders.KIND_SEAT, f.pelvis, SEAT);
        emit(sink, Colliders.KIND_HEAD, f.head, HEAD);
        emit(sink, Colliders.KIND_HAIR, f.torso, HAIR_LO);
        emit(sink, Colliders.KIND_HAIR, f.upperTorso, HAIR_UP);
        emit(sink, Colliders.KIND_ARM, f.armR, ARM_R);
        emit(sink, Colliders.KIND_ARM, f.armL, ARM_L);
        if (f.breastActive) {
            // The scratch box is reused; the sink consumes each box before the next is built.
            emit(sink, Colliders.KIND_BREAST, f.breastL, breast(f.breastBox, breastSkin, true, scratch));
            emit(sink, Colliders.KIND_BREAST, f.breastR, breast(f.breastBox, breastSkin, false, scratch));
        }
    }

    private static void emit(BoxSink sink, int kind, Frame fr, Box b) {
        // The sink gets the min corner and then the max corner, which is a different order from
        // Box.set's x0, x1, y0, ... Extents are passed by value, so rebuilding the box afterwards
        // does not change what the sink got.
        sink.box(kind, fr, b.x0, b.y0, b.z0, b.x1, b.y1, b.z1);
    }

    /**
     * The leg boxes: an unbent leg emits one box, a bent leg a thigh and a shin box overlapping at
     * the knee, built in {@code scratch}.
     */
    private static void legBoxes(BodyFrames f, double minKO, double capKO, Box scratch, BoxSink sink) {
        // Bends below BEND_EPS count as straight. Negative bends also count as straight here, even
        // though kneeOverlap uses abs.
        boolean bentR = f.legBendR >= BodyKinematics.BEND_EPS;
        boolean bentL = f.legBendL >= BodyKinematics.BEND_EPS;
        if (!bentR) {
            emit(sink, Colliders.KIND_LEG, f.thighR, Colliders.LEG);
        } else {
            double eR = kneeOverlap(f.legBendR, minKO, capKO);
            // Thigh and shin share scratch. Each is emitted before the next one overwrites it.
            emit(sink, Colliders.KIND_LEG, f.thighR, Colliders.thigh(eR,scratch));
            emit(sink, Colliders.KIND_LEG, f.shinR, Colliders.shin(eR,scratch));
        }
        if (!bentL) {
            emit(sink, Colliders.KIND_LEG, f.thighL, Colliders.LEG);
        } else {
            double eL = kneeOverlap(f.legBendL, minKO, capKO);
            emit(sink, Colliders.KIND_LEG, f.thighL, Colliders.thigh(eL,scratch));
            emit(sink, Colliders.KIND_LEG, f.shinL, Colliders.shin(eL,scratch));
        }
    }

    /** Axis-aligned box in a local frame, with a per-face validity mask. */
    public static final class Box {
        public double x0;
        public double x1;
        public double y0;
        public double y1;
        public double z0;
        public double z1;
        public int okMask;

        /** True if {@code face} may be used. */
        public boolean ok(int face) {
            return (okMask >>> face & 1) != 0;
        }

        /** The coordinate of the plane of {@code face}. */
        public double plane(int face) {
            // Faces run +x, -x, +y, -y, +z, -z, and a positive face returns the max coordinate.
            // Any face outside 0..4, including negatives, returns z0.
            switch (face) {
                case FACE_PX:
                    return x1;
                case FACE_NX:
                    return x0;
                case FACE_PY:
                    return y1;
                case FACE_NY:
                    return y0;
                case FACE_PZ:
                    return z1;
                default:
                    return z0;
            }
        }

        public Box set(double x0, double x1, double y0, double y1, double z0, double z1, int okMask) {
            this.x0 = x0;
            this.x1 = x1;
            this.y0 = y0;
            this.y1 = y1;
            this.z0 = z0;
            this.z1 = z1;
            this.okMask = okMask;
            return this;
        }

        public Box copyFrom(Box src) {
            return set(src.x0, src.x1, src.y0, src.y1, src.z0, src.z1, src.okMask);
        }

        @Override
        public String toString() {
            return "Box[" + x0 + ".." + x1 + ", " + y0 + ".." + y1 + ", " + z0 + ".." + z1 + ", ok " + okMask + "]";
        }
    }
}
