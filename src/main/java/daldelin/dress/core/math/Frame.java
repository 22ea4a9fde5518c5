package daldelin.dress.core.math;

/**
 * Affine frame: row-major rotation {@code r[row*3+col]} over a diagonal
 * scale per axis and an origin translation.
 *
 * <p>{@link #toWorld} maps local coordinates into the frame's parent space and
 * {@link #toLocal} inverts it. {@link #compose} chains out = a ∘ b, so pose
 * chains descend with {@code compose(parentWorld, local, world)}.
 *
 * <p>Non-uniform scale is stored exactly here, but {@link #compose} reduces
 * the parent's scale to one arithmetic-mean scalar in that case (exact when
 * uniform).
 */
public final class Frame {

    /** Row-major 3×3 rotation: {@code [row*3 + col]}. */
    public final double[] r = new double[9];
    /** Per-axis scale (x, y, z). */
    public final double[] s = new double[3];
    /** Origin translation. */
    public final double[] o = new double[3];

    public Frame() {
        identity();
    }

    /** Resets to identity: R=I, o=0, S=(1,1,1). */
    public Frame identity() {
        r[0] = 1; r[1] = 0; r[2] = 0;
        r[3] = 0; r[4] = 1; r[5] = 0;
        r[6] = 0; r[7] = 0; r[8] = 1;
        s[0] = 1; s[1] = 1; s[2] = 1;
        o[0] = 0; o[1] = 0; o[2] = 0;
        return this;
    }

    /** Copies {@code src} into this frame. */
    public Frame set(Frame src) {
        // Copying a frame onto itself is a no-op, so set(this) leaves it unchanged.
        if (src != this) {
            System.arraycopy(src.r, 0, r, 0, 9);
            System.arraycopy(src.s, 0, s, 0, 3);
            System.arraycopy(src.o, 0, o, 0, 3);
        }
        return this;
    }

    /** {@code out = R·(S∘l) + o}. */
    public void toWorld(double lx, double ly, double lz, double[] out, int off) {
        final double[] r = this.r;
        final double[] o = this.o;
        // Scale first, rotation second, origin last. Example: s=(2,2,2), R=I, o=(1,0,0) and
        // l=(1,0,0) give (3,0,0).
        final double x = s[0] * lx, y = s[1] * ly, z = s[2] * lz;
        final double wx = o[0] + r[0] * x + r[1] * y + r[2] * z;
        final double wy = o[1] + r[3] * x + r[4] * y + r[5] * z;
        final double wz = o[2] + r[6] * x + r[7] * y + r[8] * z;
        out[off] = wx; out[off + 1] = wy; out[off + 2] = wz;
    }

    /** {@code out = S⁻¹∘(Rᵀ·(w-o))} — the inverse of {@link #toWorld}. */
    public void toLocal(double wx, double wy, double wz, double[] out, int off) {
        final double[] r = this.r;
        final double[] s = this.s;
        // Uses Rᵀ as the inverse, which holds only while r is orthonormal. A zero scale axis
        // divides by zero and gives an infinite or NaN component. Example: w=(3,0,0) with the
        // frame above gives d=(2,0,0), then (1,0,0).
        final double dx = wx - o[0], dy = wy - o[1], dz = wz - o[2];
        // Rᵀ·d: dot d with each column of R.
        final double lx = (r[0] * dx + r[3] * dy + r[6] * dz) / s[0];
        final double ly = (r[1] * dx + r[4] * dy + r[7] * dz) / s[1];
        final double lz = (r[2] * dx + r[5] * dy + r[8] * dz) / s[2];
        out[off] = lx; out[off + 1] = ly; out[off + 2] = lz;
    }

    /** {@code out = R·l} (rotation only; normals, directions). */
    public void rotate(double lx, double ly, double lz, double[] out, int off) {
        final double[] r = this.r;
        // Scale and origin are ignored, so under an orthonormal r a direction keeps its length.
        final double x = r[0] * lx + r[1] * ly + r[2] * lz;
        final double y = r[3] * lx + r[4] * ly + r[5] * lz;
        final double z = r[6] * lx + r[7] * ly + r[8] * lz;
        out[off] = x; out[off + 1] = y; out[off + 2] = z;
    }

    /** {@code out = Rᵀ·w} (inverse rotation). */
    public void rotateInv(double wx, double wy, double wz, double[] out, int off) {
        final double[] r = this.r;
        final double x = r[0] * wx + r[3] * wy + r[6] * wz;
        final double y = r[1] * wx + r[4] * wy + r[7] * wz;
        final double z = r[2] * wx + r[5] * wy + r[8] * wz;
        out[off] = x; out[off + 1] = y; out[off + 2] = z;
    }

    /**
     * {@code out = a ∘ b}: applies {@code b} then {@code a} (so with a = parent
     * model space and b = a local joint, {@code out} maps that local into the
     * parent's model space). Origin: {@code o = a.o + sg·(a.R·b.o)}, where
     * {@code sg} is a's uniform scale (or the mean of its axes).
     *
     * <p>Aliasing-safe: {@code out} may be {@code a} or {@code b} — inputs are
     * read into locals before any write.
     */
    public static void compose(Frame a, Frame b, Frame out) {
        // The equality test returns a uniform scale as is rather than through the mean, which
        // could round. Example: a.s=(1,2,3) gives sg=2, so b.s=(1,1,1) becomes (2,2,2). With
        // a.R=I, a.o=(1,0,0) and b.o=(0,1,0), the origin becomes (1,2,0).
        final double[] ar = a.r, as = a.s, ao = a.o;
        final double[] br = b.r, bs = b.s, bo = b.o;

        // Non-uniform parent scale is reduced to the arithmetic mean of its axes.
        double sg = (as[0] == as[1] && as[1] == as[2]) ? as[0]
                : (as[0] + as[1] + as[2]) / 3.0;

        // rotation product ar·br (row-major multiply).
        final double a0 = ar[0], a1 = ar[1], a2 = ar[2], a3 = ar[3], a4 = ar[4], a5 = ar[5], a6 = ar[6], a7 = ar[7], a8 = ar[8];
        final double b0 = br[0], b1 = br[1], b2 = br[2], b3 = br[3], b4 = br[4], b5 = br[5], b6 = br[6], b7 = br[7], b8 = br[8];

        // origin: ao + ar · (sg * bo)
        final double ox = sg * (a0 * bo[0] + a1 * bo[1] + a2 * bo[2]) + ao[0];
        final double oy = sg * (a3 * bo[0] + a4 * bo[1] + a5 * bo[2]) + ao[1];
        final double oz = sg * (a6 * bo[0] + a7 * bo[1] + a8 * bo[2]) + ao[2];

        // scale: b's per-axis scale times the parent scalar; exact when a is uniform.
        final double sx = sg * bs[0], sy = sg * bs[1], sz = sg * bs[2];

        // No field of out is written before this point, which is what lets out be a or b.
        final double[] r = out.r;
        // The rotation product carries no scale. a's scale reaches out only through sg, in the
        // origin and in s.
        r[0] = a0 * b0 + a1 * b3 + a2 * b6;
        r[1] = a0 * b1 + a1 * b4 + a2 * b7;
        r[2] = a0 * b2 + a1 * b5 + a2 * b8;
        r[3] = a3 * b0 + a4 * b3 + a5 * b6;
        r[4] = a3 * b1 + a4 * b4 + a5 * b7;
        r[5] = a3 * b2 + a4 * b5 + a5 * b8;
        r[6] = a6 * b0 + a7 * b3 + a8 * b6;
        r[7] = a6 * b1 + a7 * b4 + a8 * b7;
        r[8] = a6 * b2 + a7 * b5 + a8 * b8;

        out.s[0] = sx; out.s[1] = sy; out.s[2] = sz;
        out.o[0] = ox; out.o[1] = oy; out.o[2] = oz;
    }

    /**
     * Blends two frames: rotation by {@link Rot#nlerp} (a = 0, b = 1), origin
     * lerped, scale lerped per axis. Exact copies at t = 0 / 1; {@code out} may alias {@code a} or {@code b}.
     */
    public static void interpolate(Frame a, Frame b, double t, Frame out) {
        // t = 0 and t = 1 skip the quaternion round trip in nlerp, which would reproduce the
        // rotation only up to rounding. Values outside [0, 1] extrapolate origin and scale
        // linearly.
        if (t == 0) {
            out.set(a);
            return;
        }
        if (t == 1) {
            out.set(b);
            return;
        }
        // Origin and scale are read into locals before out is touched, since out may be a or b.
        final double[] ao = a.o, bo = b.o, as = a.s, bs = b.s;
        final double ox = ao[0] + (bo[0] - ao[0]) * t;
        final double oy = ao[1] + (bo[1] - ao[1]) * t;
        final double oz = ao[2] + (bo[2] - ao[2]) * t;
        final double sx = as[0] + (bs[0] - as[0]) * t;
        final double sy = as[1] + (bs[1] - as[1]) * t;
        final double sz = as[2] + (bs[2] - as[2]) * t;
        // build into out.r first so a == out is safe (nlerp reads a.r fully before writing here).
        Rot.nlerp(a.r, b.r, t, out.r);
        out.o[0] = ox;
        out.o[1] = oy;
        out.o[2] = oz;
        out.s[0] = sx;
        out.s[1] = sy;
        out.s[2] = sz;
    }

    /**
     * True when every rotation, scale and origin component is finite
     * (no NaN or infinity).
     */
    public boolean isFinite() {
        for (double v : r) {
            if (!Double.isFinite(v)) return false;
        }
        for (double v : s) {
            if (!Double.isFinite(v)) return false;
        }
        for (double v : o) {
            if (!Double.isFinite(v)) return false;
        }
        return true;
    }
}
