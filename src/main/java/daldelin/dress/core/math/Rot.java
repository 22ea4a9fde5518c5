package daldelin.dress.core.math;

/**
 * Pure rotation/quaternion primitives, all over row-major 3×3 arrays
 * ({@code rot[row*3+col]}). No game types.
 */
public final class Rot {

    /** Degenerate-axis floor. */
    static final double EPS = 1e-12;

    private Rot() {}

    /**
     * Rotation applied in ZYX order:
     * {@code R = Rz(roll) · Ry(yaw) · Rx(pitch)}.
     *
     * @param roll  rotation about Z in radians
     * @param yaw   rotation about Y
     * @param pitch rotation about X
     */
    public static void zyx(double roll, double yaw, double pitch, double[] out) {
        // Example: roll = yaw = 0 and pitch = π/2 give rows (1,0,0), (0,0,-1), (0,1,0), a quarter
        // turn about X.
        final double cr = Math.cos(roll), sr = Math.sin(roll);
        final double cy = Math.cos(yaw), sy = Math.sin(yaw);
        final double cp = Math.cos(pitch), sp = Math.sin(pitch);

        // row-major R = Rz · Ry · Rx
        out[0] = cr * cy;
        out[1] = cr * sy * sp - sr * cp;
        out[2] = cr * sy * cp + sr * sp;
        out[3] = sr * cy;
        out[4] = sr * sy * sp + cr * cp;
        out[5] = sr * sy * cp - cr * sp;
        out[6] = -sy;
        out[7] = cy * sp;
        out[8] = cy * cp;
    }

    /**
     * Axis-angle rotation about {@code (ax,ay,az)} by {@code angle} radians
     * (Rodrigues), row-major:
     * {@code R = c·I + s·skew(k̂) + (1-c)·k̂⊗k̂}. Degenerate axis (|k| &lt; {@value #EPS})
     * → identity.
     */
    public static void axisAngle(double ax, double ay, double az, double angle, double[] out) {
        // The axis is normalised, so its length does not matter. Example: axis (0,0,2) and angle
        // π/2 give c=0, s=1, out[1]=-1 and out[3]=1, turning +X onto +Y.
        final double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len < EPS) {
            identity(out);
            return;
        }
        final double kx = ax / len, ky = ay / len, kz = az / len;
        final double c = Math.cos(angle), s = Math.sin(angle), v = 1.0 - c;
        // out = c·I + s·skew(k) + (1-c)·(k⊗k), row-major composed directly.
        final double xy = v * kx * ky, xz = v * kx * kz, yz = v * ky * kz;
        final double sx = s * kx, sy = s * ky, sz = s * kz;

        out[0] = c + v * kx * kx;
        out[1] = xy - sz;
        out[2] = xz + sy;

        out[3] = xy + sz;
        out[4] = c + v * ky * ky;
        out[5] = yz - sx;

        out[6] = xz - sy;
        out[7] = yz + sx;
        out[8] = c + v * kz * kz;
    }

    /**
     * Row-major 3×3 product {@code out = a·b}. Each entry is the dot of a row
     * of {@code a} with a column of {@code b}; inputs are read into locals
     * first, so {@code out} may alias {@code a} or {@code b}.
     */
    public static void mul(double[] a, double[] b, double[] out) {
        final double a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3], a4 = a[4], a5 = a[5], a6 = a[6], a7 = a[7], a8 = a[8];
        final double b0 = b[0], b1 = b[1], b2 = b[2], b3 = b[3], b4 = b[4], b5 = b[5], b6 = b[6], b7 = b[7], b8 = b[8];
        out[0] = a0 * b0 + a1 * b3 + a2 * b6;
        out[1] = a0 * b1 + a1 * b4 + a2 * b7;
        out[2] = a0 * b2 + a1 * b5 + a2 * b8;
        out[3] = a3 * b0 + a4 * b3 + a5 * b6;
        out[4] = a3 * b1 + a4 * b4 + a5 * b7;
        out[5] = a3 * b2 + a4 * b5 + a5 * b8;
        out[6] = a6 * b0 + a7 * b3 + a8 * b6;
        out[7] = a6 * b1 + a7 * b4 + a8 * b7;
        out[8] = a6 * b2 + a7 * b5 + a8 * b8;
    }

    /**
     * Row-major 3×3 → unit quaternion {@code quat[x,y,z,w]} (Shepperd). Canonical
     * <em>non-negative-w</em> representative (negate xyzw when {@code w < 0}).
     * Assumes a pure rotation.
     */
    public static void toQuat(double[] rot, double[] quat) {
        final double r0 = rot[0], r4 = rot[4], r8 = rot[8];
        final double tr = r0 + r4 + r8;
        double x, y, z, w;
        // Each branch picks the largest of w², x², y², z² (tr >= r0 is the same test as w² >= x²).
        // For a unit quaternion that component is at least 0.5, so the divisor f is at least 2.
        if (tr >= r0 && tr >= r4 && tr >= r8) {
            w = 0.5 * Math.sqrt(1.0 + tr);
            final double f = 4.0 * w;
            x = (rot[7] - rot[5]) / f; // r21 - r12
            y = (rot[2] - rot[6]) / f; // r02 - r20
            z = (rot[3] - rot[1]) / f; // r10 - r01
        } else if (r0 >= r4 && r0 >= r8) {
            x = 0.5 * Math.sqrt(1.0 + r0 - r4 - r8);
            final double f = 4.0 * x;
            y = (rot[1] + rot[3]) / f;
            z = (rot[2] + rot[6]) / f;
            w = (rot[7] - rot[5]) / f;
        } else if (r4 >= r8) {
            y = 0.5 * Math.sqrt(1.0 - r0 + r4 - r8);
            final double f = 4.0 * y;
            x = (rot[1] + rot[3]) / f;
            z = (rot[5] + rot[7]) / f;
            w = (rot[2] - rot[6]) / f;
        } else {
            z = 0.5 * Math.sqrt(1.0 - r0 - r4 + r8);
            final double f = 4.0 * z;
            x = (rot[2] + rot[6]) / f;
            y = (rot[5] + rot[7]) / f;
            w = (rot[3] - rot[1]) / f;
        }
        // q and -q give the same rotation. Keeping w >= 0 makes the output unique except when w is
        // 0. Example: the identity gives (0,0,0,1).
        if (w < 0) {
            x = -x;
            y = -y;
            z = -z;
            w = -w;
        }
        quat[0] = x;
        quat[1] = y;
        quat[2] = z;
        quat[3] = w;
    }

    /**
     * Unit quaternion (x, y, z, w) → row-major 3×3 rotation. Normalises defensively
     * so a non-unit input still yields a rotation (a zero quaternion → identity).
     */
    public static void fromQuat(double[] quat, double[] rot) {
        double x = quat[0], y = quat[1], z = quat[2], w = quat[3];
        final double n = Math.sqrt(x * x + y * y + z * z + w * w);
        // Example: (0,0,0,2) normalises to (0,0,0,1) and gives the identity.
        if (n == 0.0) {
            identity(rot);
            return;
        }
        fromUnitQuat(x / n, y / n, z / n, w / n, rot);
    }

    /**
     * Splits a row-major mat3 into a pure rotation and per-axis scale,
     * {@code M[row*3+col] ≈ rot[row*3+col] * scale[col]}.
     *
     * <p>Returns the relative orthogonality residual: the larger of the column
     * length spread {@code (max-min)/min} and the largest absolute cosine between
     * two columns. Returns infinity for a degenerate or non-finite column, for
     * nearly parallel first two columns, and for a <em>reflecting</em> input
     * (negative determinant). Writes <em>no</em> output in those cases, so the
     * caller's arrays stay untouched on rejection; otherwise writes the rotation
     * and scale (a perfect rotation yields 0.0).
     */
    public static double decompose(double[] m, double[] outRot, double[] outScale) {
        // Column j is m[j], m[3+j], m[6+j], matching scale[col] in the split.
        final double c0x = m[0], c0y = m[3], c0z = m[6];
        final double c1x = m[1], c1y = m[4], c1z = m[7];
        final double c2x = m[2], c2y = m[5], c2z = m[8];

        final double s0 = Math.sqrt(c0x * c0x + c0y * c0y + c0z * c0z);
        final double s1 = Math.sqrt(c1x * c1x + c1y * c1y + c1z * c1z);
        final double s2 = Math.sqrt(c2x * c2x + c2y * c2y + c2z * c2z);
        // A degenerate or non-finite axis leaves the Gram-Schmidt frame undefined
        // (normalised input would be NaN); reject before any output write so
        // caller arrays stay untouched.
        if (!(s0 >= EPS && s1 >= EPS && s2 >= EPS)
                || !Double.isFinite(s0) || !Double.isFinite(s1) || !Double.isFinite(s2)) {
            return Double.POSITIVE_INFINITY;
        }

        // The rotation is built from columns 0 and 1 alone. Column 2 enters only through the
        // determinant and the residual.
        final double xx = c0x / s0, xy = c0y / s0, xz = c0z / s0;
        // Z = X̂ × column 1, whose length is s1·sin θ for the angle θ between columns 0 and 1, so
        // the test below rejects sin θ below EPS.
        double zx = xy * c1z - xz * c1y;
        double zy = xz * c1x - xx * c1z;
        double zz = xx * c1y - xy * c1x;
        final double zl = Math.sqrt(zx * zx + zy * zy + zz * zz);
        // Columns 0 and 1 nearly parallel: no Z axis can be built.
        // The negated >= also catches NaN lengths.
        if (!(zl >= EPS * s1)) {
            return Double.POSITIVE_INFINITY;
        }
        zx /= zl;
        zy /= zl;
        zz /= zl;
        // Y = Z × X: the rotation must stay proper.
        final double yx = zy * xz - zz * xy;
        // Z and X are unit and perpendicular, so Y comes out unit without normalising.
        final double yy = zz * xx - zx * xz;
        final double yz = zx * xy - zy * xx;

        // A reflecting (negative-det) input is rejected.
        final double det = c0x * (c1y * c2z - c1z * c2y)
                + c0y * (c1z * c2x - c1x * c2z)
                + c0z * (c1x * c2y - c1y * c2x);
        // The determinant uses the raw columns, so positive scale does not change its sign. This
        // check still comes before any write to outRot or outScale.
        if (det < 0.0) {
            return Double.POSITIVE_INFINITY;
        }

        final double smin = Math.min(s0, Math.min(s1, s2));
        final double smax = Math.max(s0, Math.max(s1, s2));
        // Non-uniform scale alone raises the residual. Example: diag(2,3,4) gives the identity
        // rotation, scale (2,3,4) and residual (4-2)/2 = 1.
        double err = (smax - smin) / smin;
        err = Math.max(err, Math.abs((c0x * c1x + c0y * c1y + c0z * c1z) / (s0 * s1)));
        err = Math.max(err, Math.abs((c0x * c2x + c0y * c2y + c0z * c2z) / (s0 * s2)));
        err = Math.max(err, Math.abs((c1x * c2x + c1y * c2y + c1z * c2z) / (s1 * s2)));

        // rot = X | Y | Z as columns (row-major 3×3)
        outRot[0] = xx;
        outRot[1] = yx;
        outRot[2] = zx;
        outRot[3] = xy;
        outRot[4] = yy;
        outRot[5] = zy;
        outRot[6] = xz;
        outRot[7] = yz;
        outRot[8] = zz;
        outScale[0] = s0;
        outScale[1] = s1;
        outScale[2] = s2;
        return err;
    }

    /**
     * Normalised lerp between two row-major rotations into {@code out} (9 doubles).
     * Converts a → quat, b → quat, flips b's sign onto a's hemisphere (shortest arc),
     * blends componentwise by {@code t} (0 = a, 1 = b), normalises, then rebuilds the
     * rotation. Endpoints are reproduced up to quaternion sign. Both inputs are read
     * fully before {@code out} is written, so {@code out} may alias {@code a} or {@code b}.
     */
    public static void nlerp(double[] a, double[] b, double t, double[] out) {
        // Uses the same branch choice as toQuat, inlined, but without the w >= 0 flip. The
        // hemisphere test below decides the sign instead, so keep the two in step.
        double ax = 0, ay = 0, az = 0, aw = 0, bx = 0, by = 0, bz = 0, bw = 0;
        for (int m = 0; m < 2; m++) {
            final double[] r = (m == 0) ? a : b;
            final double r0 = r[0], r4 = r[4], r8 = r[8];
            final double tr = r0 + r4 + r8;
            double x, y, z, w;
            if (tr >= r0 && tr >= r4 && tr >= r8) {
                w = 0.5 * Math.sqrt(1.0 + tr);
                final double f = 4.0 * w;
                x = (r[7] - r[5]) / f;
                y = (r[2] - r[6]) / f;
                z = (r[3] - r[1]) / f;
            } else if (r0 >= r4 && r0 >= r8) {
                x = 0.5 * Math.sqrt(1.0 + r0 - r4 - r8);
                final double f = 4.0 * x;
                y = (r[1] + r[3]) / f;
                z = (r[2] + r[6]) / f;
                w = (r[7] - r[5]) / f;
            } else if (r4 >= r8) {
                y = 0.5 * Math.sqrt(1.0 - r0 + r4 - r8);
                final double f = 4.0 * y;
                x = (r[1] + r[3]) / f;
                z = (r[5] + r[7]) / f;
                w = (r[2] - r[6]) / f;
            } else {
                z = 0.5 * Math.sqrt(1.0 - r0 - r4 + r8);
                final double f = 4.0 * z;
                x = (r[2] + r[6]) / f;
                y = (r[5] + r[7]) / f;
                w = (r[3] - r[1]) / f;
            }
            if (m == 0) {
                ax = x;
                ay = y;
                az = z;
                aw = w;
            } else {
                bx = x;
                by = y;
                bz = z;
                bw = w;
            }
        }
        // A negative dot means b's quaternion lies on the far hemisphere. Negating it keeps the
        // same rotation and makes the blend take the shorter arc.
        if (ax * bx + ay * by + az * bz + aw * bw < 0) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
        }
        // t outside [0, 1] extrapolates before the normalise.
        final double u = 1.0 - t;
        double x = u * ax + t * bx;
        double y = u * ay + t * by;
        double z = u * az + t * bz;
        double w = u * aw + t * bw;
        // After the flip the dot is non-negative, so for t in [0, 1] n² = u² + t² + 2ut·dot >= 0.5
        // and n is never zero. Example: t = 0.5 with dot 0 gives n ≈ 0.707.
        final double n = Math.sqrt(x * x + y * y + z * z + w * w);
        fromUnitQuat(x / n, y / n, z / n, w / n, out);
    }

    /** Unit quaternion → row-major rotation (the standard form; inverse of {@link #toQuat}). */
    private static void fromUnitQuat(double x, double y, double z, double w, double[] rot) {
        // Expects a unit quaternion. Both callers divide by the norm first.
        final double xx = x * x, yy = y * y, zz = z * z;
        final double xy = x * y, xz = x * z, yz = y * z;
        final double wx = w * x, wy = w * y, wz = w * z;

        rot[0] = 1.0 - 2.0 * (yy + zz);
        rot[1] = 2.0 * (xy - wz);
        rot[2] = 2.0 * (xz + wy);
        rot[3] = 2.0 * (xy + wz);
        rot[4] = 1.0 - 2.0 * (xx + zz);
        rot[5] = 2.0 * (yz - wx);
        rot[6] = 2.0 * (xz - wy);
        rot[7] = 2.0 * (yz + wx);
        rot[8] = 1.0 - 2.0 * (xx + yy);
    }

    private static void identity(double[] rot) {
        rot[0] = 1;
        rot[1] = 0;
        rot[2] = 0;
        rot[3] = 0;
        rot[4] = 1;
        rot[5] = 0;
        rot[6] = 0;
        rot[7] = 0;
        rot[8] = 1;
    }
}
