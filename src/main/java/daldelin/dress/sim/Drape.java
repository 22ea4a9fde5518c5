package daldelin.dress.sim;

import java.util.Arrays;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;

/**
 * Keeps the skirt off the legs. The legs are modelled as rounded boxes; each
 * skirt column of the cage sheet is swung about its own suspension axis until
 * its links clear the boxes ({@link #apply}), and the outer sheets are then
 * rebuilt around the cage from offsets stored in the rest basis ({@link #wrap}).
 *
 * The outward sign of the stacked sheets is measured from the rest mesh at
 * construction.
 */
public final class Drape {
    /** Skirt-cloth<->skin clearance. */
    public static final double CLEAR = 0.2;
    /** Box corner rounding radius. */
    public static final double ROUND = 0.45;
    /** Leg box half-width. */
    public static final double HALF = 2.0;
    /** Top of the thigh box in thigh-local y. */
    public static final double TOP = 1.0;
    /** Bottom of the shin box in shin-local y. */
    public static final double FOOT = -12.0;

    /**
     * Eleven 15-degree steps reach 165 degrees from a zero start. MAX_PHI also ends the walk when
     * a smoothed start is already large.
     */
    static final int COARSE = 11;
    /**
     * Four halvings narrow a 15-degree bracket to under one degree, always keeping the clear end.
     */
    static final int BISECT = 4;
    static final double STEP = Math.toRadians(15.0);
    /** Rows between the chain root and the pin; also the half-span of the tangent differences. */
    public static final int ROOT_UP = 2;

    /**
     * Two legs with at most two boxes each need four slots. prepare resets the count before
     * refilling.
     */
    private static final int MAX_BOXES = 5;

    static final double SEAT_X = 8.0, SEAT_Z0 = -8.0, SEAT_Z1 = 6.0;
    static final double SEAT_Y0 = -2.0, SEAT_TOP = 9.7, SEAT_RISE = 12.0;

    private final TargetTables t;
    public final int cage, pin, rows, cols, root;
    private final double[] colOx, colOz;
    private final double[] axX, axY, axZ;            // per-column suspension axis
    private final double[] rig, phi, phiS, phiCol;
    private final boolean[] colBend;
    private final int cageBase;
    private final int[] cR, cL;
    /** Largest swing tried for a single link. */
    static final double MAX_PHI = Math.toRadians(170.0);

    // Per-node offset from its cage node in the rest basis (e1, e2, e3):
    //   offset(i) = wA·e1 + wB·e2 + wC·e3
    private final double[] wA, wB, wC;
    private final double[] offL;          // rest-frame offset of each wrapped node
    private final double[] tRest;         // rest tangent down the column at (row, col)
    /** Nodes that have a wrap offset. */
    private final boolean[] wrapped;

    private int boxN;
    private final double[][] bR = new double[MAX_BOXES][9], bO = new double[MAX_BOXES][3], bS = new double[MAX_BOXES][3];
    private final double[] bCx = new double[MAX_BOXES], bCy = new double[MAX_BOXES], bCz = new double[MAX_BOXES];
    private final double[] bHx = new double[MAX_BOXES], bHy = new double[MAX_BOXES], bHz = new double[MAX_BOXES];
    private final int[] bClosed = new int[MAX_BOXES];
    // Bounding sphere per box (world space), including the clearance.
    private final double[] bWx = new double[MAX_BOXES], bWy = new double[MAX_BOXES],
                           bWz = new double[MAX_BOXES], bRad2 = new double[MAX_BOXES];

    // Closed-side bits, in box-local axes.
    private static final int C_PX = 1, C_NX = 2, C_PY = 4, C_NY = 8;

    /**
     * Result of escape, pushAlong, push and toWorld. Every call overwrites it, so read it before
     * the next query.
     */
    public double px, py, pz;
    /**
     * Written by every sdf call. Callers that need one box's values copy them before querying
     * another box.
     */
    private double lx, ly, lz, gnx, gny, gnz;       // last sdf query: local point and normal

    /** Smoothed-pass links that started inside the clearance, and those that found no clear swing. */
    public int bentLinks, failedLinks;

    /** Minimum outward spacing between stacked sheets in the rest offsets. */
    public static final double TIER_GAP = 0.12;
    /** Minimum outward spacing between stacked sheets kept after wrapping. */
    static final double FIX_GAP = 0.06;
    /** Farthest push along the normal tried before falling back to escape. */
    static final double RENDER_FIX_MAX = 3.0;
    /**
     * Either +1 or -1, chosen so that nSign times the rest basis e3 points away from the body. An
     * empty sum gives +1.
     */
    private final double nSign;

    public Drape(TargetTables tables) {
        t = tables;
        cage = tables.sheets - 1; pin = tables.pin; rows = tables.rows; cols = tables.cols;
        // Clamped at 0 when the pin is within ROOT_UP rows of the top.
        root = Math.max(0, pin - ROOT_UP);
        float[] rl = tables.clothRl;
        axX = new double[cols]; axY = new double[cols]; axZ = new double[cols];
        rig = new double[3 * rows * cols];
        phi = new double[rows * cols];
        phiS = new double[rows * cols]; phiCol = new double[rows * cols];
        colBend = new boolean[cols];
        // Cage node (r, c) sits at cageBase + r * cols + c, and wrap finds sheet s of the same
        // node at sn * s + r * cols + c.
        cageBase = cage * tables.sn;
        cR = new int[cols]; cL = new int[cols];
        // Columns form a closed ring: the last column's right neighbour is column 0, and column
        // 0's left neighbour is the last column.
        for (int c = 0; c < cols; c++) { cR[c] = (c + 1 == cols) ? 0 : c + 1; cL[c] = (c == 0) ? cols - 1 : c - 1; }
        colOx = new double[cols]; colOz = new double[cols];
        for (int c = 0; c < cols; c++) {
            int j3 = 3 * tables.nid(cage, pin, c);
            double x = rl[j3], z = rl[j3 + 2], len = Math.sqrt(x * x + z * z);
            // A pin node with no x-z offset falls back to the outward direction (0, 0, 1).
            colOx[c] = len > 1e-9 ? x / len : 0;
            colOz[c] = len > 1e-9 ? z / len : 1;
        }
        // Wrap offsets, taken in the cage's rest basis.
        int n = tables.clothN;
        wA = new double[n]; wB = new double[n]; wC = new double[n];
        wrapped = new boolean[n];
        double[] e = new double[9];
        // Rows start below the root because basisRest reads row r - 1.
        for (int r = root + 1; r < rows; r++) for (int c = 0; c < cols; c++) {
            int j = tables.nid(cage, r, c);
            if (!basisRest(r, c, e)) continue;
            int j3 = 3 * j;
            for (int s = 0; s < cage; s++) {
                int i = tables.nid(s, r, c), i3 = 3 * i;
                double dx = rl[i3] - rl[j3], dy = rl[i3 + 1] - rl[j3 + 1], dz = rl[i3 + 2] - rl[j3 + 2];
                wA[i] =  dx * e[0] + dy * e[1] + dz * e[2];
                wB[i] =  dx * e[3] + dy * e[4] + dz * e[5];
                wC[i] =  dx * e[6] + dy * e[7] + dz * e[8];
                wrapped[i] = true;
            }
        }
        // Which way e3 points away from the body, measured on the rest mesh
        // below the pin; then stack the sheets outward at least TIER_GAP apart.
        double sum = 0;
        for (int c = 0; c < cols; c++) {
            if (!basisRest(pin + 1, c, e)) continue;
            sum += e[6] * colOx[c] + e[8] * colOz[c];
        }
        nSign = sum >= 0 ? 1 : -1;
        for (int r = root + 1; r < rows; r++) for (int c = 0; c < cols; c++) {
            double floor = 0;
            // Walks from the sheet next to the cage outward, and floor starts at the cage itself.
            // Example: outward values 0.05 and 0.10 become 0.12 and 0.24. Dead or unwrapped nodes
            // neither move nor raise the floor.
            for (int s = cage - 1; s >= 0; s--) {
                int i = tables.nid(s, r, c);
                if (!wrapped[i] || !tables.clothAlive[i]) continue;
                double out = nSign * wC[i];
                if (out < floor + TIER_GAP) out = floor + TIER_GAP;
                wC[i] = nSign * out;
                floor = out;
            }
        }

        // Rest tangents and the offsets back in rest coordinates.
        offL = new double[3 * n];
        tRest = new double[3 * rows * cols];
        for (int r = root + 1; r < rows; r++) for (int c = 0; c < cols; c++) {
            // Central difference over up to ROOT_UP rows each side, clamped to [root, rows - 1],
            // so the last rows get a one-sided span. A degenerate span falls back to straight
            // down.
            int ru = Math.max(root, r - ROOT_UP), rd = Math.min(rows - 1, r + ROOT_UP);
            int ju = 3 * tables.nid(cage, ru, c), jd = 3 * tables.nid(cage, rd, c);
            double vx = rl[jd] - rl[ju], vy = rl[jd + 1] - rl[ju + 1], vz = rl[jd + 2] - rl[ju + 2];
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            int m3 = 3 * (r * cols + c);
            tRest[m3] = vl > 1e-9 ? vx / vl : 0;
            tRest[m3 + 1] = vl > 1e-9 ? vy / vl : -1;
            tRest[m3 + 2] = vl > 1e-9 ? vz / vl : 0;
            if (!basisRest(r, c, e)) continue;
            for (int s = 0; s < cage; s++) {
                int i = tables.nid(s, r, c), i3 = 3 * i;
                if (!wrapped[i]) continue;
                // The basis is orthonormal and is used transposed here, so this rebuilds the
                // measured offset except that its outward part now carries the TIER_GAP stacking.
                offL[i3]     = wA[i] * e[0] + wB[i] * e[3] + wC[i] * e[6];
                offL[i3 + 1] = wA[i] * e[1] + wB[i] * e[4] + wC[i] * e[7];
                offL[i3 + 2] = wA[i] * e[2] + wB[i] * e[5] + wC[i] * e[8];
            }
        }
    }

    /** True for cloth nodes that get a wrap basis. */
    public boolean wrapped(int node) { return wrapped[node]; }
    /** True for cage-sheet nodes. */
    public boolean inCage(int node) { return t.clothSheet(node) == cage; }

    /**
     * Rebuilds the leg colliders, swings each skirt column about its
     * suspension axis until its links clear them, smooths the swing angles
     * across neighbouring columns and rows, and wraps the outer sheets around
     * the resulting cage.
     */
    public void apply(BodyFrames f, double seatWeight, double[] out3n, double kneeMin, double kneeMax) {
        prepare(f, seatWeight, kneeMin, kneeMax);
        bentLinks = 0; failedLinks = 0;
        if (boxN == 0) { wrap(out3n, f); return; }
        // Each column's suspension axis: the rest outward direction crossed
        // with the pelvis up axis.
        double[] r = f.pelvis.r;
        // The pelvis local y axis in world space, taken from the second column of the rotation.
        double ux = r[1], uy = r[4], uz = r[7];
        for (int c = 0; c < cols; c++) {
            // (colOx, 0, colOz) transformed by the pelvis.
            double ox = r[0] * colOx[c] + r[2] * colOz[c],
                   oy = r[3] * colOx[c] + r[5] * colOz[c],
                   oz = r[6] * colOx[c] + r[8] * colOz[c];
            // Outward crossed with up is perpendicular to the pelvis up axis and tangent to the
            // skirt, so turning about it swings the column out or in.
            double ax = oy * uz - oz * uy, ay = oz * ux - ox * uz, az = ox * uy - oy * ux;
            double al = Math.sqrt(ax * ax + ay * ay + az * az);
            axX[c] = al < 1e-9 ? 0 : ax / al;
            axY[c] = al < 1e-9 ? 0 : ay / al;
            axZ[c] = al < 1e-9 ? 0 : az / al;
        }
        // Snapshot of the cage rows from the root down. Both passes read link vectors from here,
        // so the smoothed pass is unaffected by the first pass and by its own writes to out3n.
        for (int row = root; row < rows; row++) for (int c = 0; c < cols; c++) {
            int k3 = 3 * (cageBase + row * cols + c), m3 = 3 * (row * cols + c);
            rig[m3]     = out3n[k3];
            rig[m3 + 1] = out3n[k3 + 1];
            rig[m3 + 2] = out3n[k3 + 2];
        }
        // First pass records the swing each link needs on its own.
        for (int c = 0; c < cols; c++) chain(c, out3n, false);
        Arrays.fill(colBend, false);
        // Spread the swing to neighbouring columns, then to neighbouring rows,
        // with falling weights.
        for (int row = root + 1; row < rows; row++) for (int c = 0; c < cols; c++) {
            double best = phi[row * cols + c];
            for (int k = 1; k < SMOOTH.length; k++) {
                double fw = SMOOTH[k]; int cm = c - k, cp = c + k;
                if (cm < 0) cm += cols;
                if (cp >= cols) cp -= cols;
                best = Math.max(best, fw * Math.max(phi[row * cols + cm], phi[row * cols + cp]));
            }
            phiCol[row * cols + c] = best;
        }
        for (int row = root + 1; row < rows; row++) for (int c = 0; c < cols; c++) {
            double best = phiCol[row * cols + c];
            for (int k = 1; k < SMOOTH_ROWS.length; k++) {
                double fw = SMOOTH_ROWS[k];
                // The root row is excluded because its angle is never computed.
                if (row - k > root) best = Math.max(best, fw * phiCol[(row - k) * cols + c]);
                if (row + k < rows) best = Math.max(best, fw * phiCol[(row + k) * cols + c]);
            }
            phiS[row * cols + c] = best;
            if (best > 0) colBend[c] = true;
        }
        // Columns with no positive smoothed swing keep their out3n positions, which still equal
        // rig.
        for (int c = 0; c < cols; c++) if (colBend[c]) chain(c, out3n, true);
        wrap(out3n, f);
    }

    private static final double[] SMOOTH = {1, .97, .9, .8, .66, .5, .33, .17};
    private static final double[] SMOOTH_ROWS = {1, .8, .55, .3};

    // Walks one column down from the root, rotating each link about the
    // column axis (starting from the smoothed angle in the second pass) until
    // it clears the boxes: coarse steps, then bisection. If no step clears,
    // the least-penetrating angle is taken and escaped from. The first pass
    // only records the angles; the smoothed pass writes the positions.
    private void chain(int c, double[] out3n, boolean smoothed) {
        double ax = axX[c], ay = axY[c], az = axZ[c];
        int m0 = 3 * (root * cols + c);
        double qx = rig[m0], qy = rig[m0 + 1], qz = rig[m0 + 2];
        for (int row = root + 1; row < rows; row++) {
            int m3 = 3 * (row * cols + c), p3 = 3 * ((row - 1) * cols + c);
            double dx = rig[m3] - rig[p3], dy = rig[m3 + 1] - rig[p3 + 1], dz = rig[m3 + 2] - rig[p3 + 2];
            // Rodrigues rotation of link d about the unit axis a: d cos + (a x d) sin + a (a.d)(1
            // - cos), hung from the placed parent q.
            double cx = ay * dz - az * dy, cy = az * dx - ax * dz, cz = ax * dy - ay * dx;
            double ad = ax * dx + ay * dy + az * dz;
            // Angles are absolute against the rigged link, not added to the parent's swing.
            double start = smoothed ? phiS[row * cols + c] : 0;
            double used = start;
            double co = Math.cos(start), si = Math.sin(start), om = ad * (1 - co);
            double nx = qx + dx * co + cx * si + ax * om;
            double ny = qy + dy * co + cy * si + ay * om;
            double nz = qz + dz * co + cz * si + az * om;
            if (!clear(nx, ny, nz)) {
                if (smoothed) bentLinks++;
                // hi < 0 marks that no coarse step cleared. lo stays the last blocked angle, so
                // lo..hi brackets the boundary.
                double lo = start, hi = -1, bestM = margin(nx, ny, nz), bestPh = start;
                for (int k = 1; k <= COARSE; k++) {
                    double ph = start + k * STEP;
                    if (ph > MAX_PHI) break;
                    co = Math.cos(ph); si = Math.sin(ph); om = ad * (1 - co);
                    double mg = margin(qx + dx * co + cx * si + ax * om,
                                       qy + dy * co + cy * si + ay * om,
                                       qz + dz * co + cz * si + az * om);
                    if (mg >= 0) { hi = ph; break; }
                    if (mg > bestM) { bestM = mg; bestPh = ph; }
                    lo = ph;
                }
                if (hi < 0) {
                    // No clear swing: take the least-penetrating one and let
                    // escape move the link out; the chain continues from there.
                    if (smoothed) failedLinks++;
                    used = bestPh;
                    co = Math.cos(bestPh); si = Math.sin(bestPh); om = ad * (1 - co);
                    escape(qx + dx * co + cx * si + ax * om,
                           qy + dy * co + cy * si + ay * om,
                           qz + dz * co + cz * si + az * om);
                    nx = px; ny = py; nz = pz;
                } else {
                    for (int b = 0; b < BISECT; b++) {
                        double mid = 0.5 * (lo + hi);
                        co = Math.cos(mid); si = Math.sin(mid); om = ad * (1 - co);
                        if (clear(qx + dx * co + cx * si + ax * om,
                                  qy + dy * co + cy * si + ay * om,
                                  qz + dz * co + cz * si + az * om)) hi = mid;
                        else lo = mid;
                    }
                    used = hi; co = Math.cos(hi); si = Math.sin(hi); om = ad * (1 - co);
                    nx = qx + dx * co + cx * si + ax * om;
                    ny = qy + dy * co + cy * si + ay * om;
                    nz = qz + dz * co + cz * si + az * om;
                }
            }
            // The angle is recorded even when it is only the least-penetrating one. Positions are
            // written only in the smoothed pass.
            if (!smoothed) phi[row * cols + c] = used;
            else {
                int k3 = 3 * (cageBase + row * cols + c);
                out3n[k3] = nx; out3n[k3 + 1] = ny; out3n[k3 + 2] = nz;
            }
            // The next link hangs from this placed node, so a swing or escape carries the rest of
            // the column with it.
            qx = nx; qy = ny; qz = nz;
        }
    }

    // ---- wrap: the outer sheets follow the cage ---- //

    /**
     * Rebuilds the outer sheets from the cage: each node's rest offset is
     * turned by its frame and by the minimal rotation taking the framed rest
     * tangent onto the cage's current one, then the sheets are kept stacked
     * outward at least FIX_GAP apart and pushed out of the boxes.
     */
    public void wrap(double[] p, BodyFrames f) {
        int sn = t.sn;
        byte[] sel = t.frameSel;
        for (int r = root + 1; r < rows; r++) {
            int ru = Math.max(root, r - ROOT_UP), rd = Math.min(rows - 1, r + ROOT_UP);
            for (int c = 0; c < cols; c++) {
                int j = cageBase + r * cols + c;
                double[] R = frameOf(f, sel[j]).r;
                int m3 = 3 * (r * cols + c);
                double tx = tRest[m3], ty = tRest[m3 + 1], tz = tRest[m3 + 2];
                double ux = R[0] * tx + R[1] * ty + R[2] * tz;
                double uy = R[3] * tx + R[4] * ty + R[5] * tz;
                double uz = R[6] * tx + R[7] * ty + R[8] * tz;
                // The current cage tangent is taken over the same row span as tRest, so u and v
                // are comparable.
                int jd = 3 * (cageBase + rd * cols + c), ju = 3 * (cageBase + ru * cols + c);
                double vx = p[jd] - p[ju], vy = p[jd + 1] - p[ju + 1], vz = p[jd + 2] - p[ju + 2];
                double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                double kx = 0, ky = 0, kz = 0, cc = 1, inv = 0;
                boolean swing = false;
                // Rotation from u onto v; skipped when nearly opposite.
                if (vl > 1e-9) {
                    vx /= vl; vy /= vl; vz /= vl;
                    cc = ux * vx + uy * vy + uz * vz;
                    // The rotation divides by 1 + cc, which is already a factor of 20 at cc =
                    // -0.95. Near-opposite tangents therefore keep only the frame turn.
                    if (cc > -0.95) {
                        swing = true;
                        kx = uy * vz - uz * vy; ky = uz * vx - ux * vz; kz = ux * vy - uy * vx;
                        inv = 1 / (1 + cc);
                    }
                }
                int j3 = 3 * j;
                double bx = p[j3], by = p[j3 + 1], bz = p[j3 + 2];
                for (int s = 0; s < cage; s++) {
                    // This is the same (r, c) on sheet s. Only outer sheets are written, so the
                    // cage positions read as neighbours stay fixed whatever the column order.
                    int i = j - (cage - s) * sn, i3 = 3 * i;
                    if (!wrapped[i]) continue;
                    double ox = offL[i3], oy = offL[i3 + 1], oz = offL[i3 + 2];
                    double xx = R[0] * ox + R[1] * oy + R[2] * oz;
                    double xy = R[3] * ox + R[4] * oy + R[5] * oz;
                    double xz = R[6] * ox + R[7] * oy + R[8] * oz;
                    if (swing) {
                        // Rotation taking u onto v without trig: x cc + k x x + k (k.x) / (1 +
                        // cc), with k = u x v.
                        double kd = (kx * xx + ky * xy + kz * xz) * inv;
                        double qx = cc * xx + (ky * xz - kz * xy) + kx * kd;
                        double qy = cc * xy + (kz * xx - kx * xz) + ky * kd;
                        double qz = cc * xz + (kx * xy - ky * xx) + kz * kd;
                        xx = qx; xy = qy; xz = qz;
                    }
                    p[i3] = bx + xx; p[i3 + 1] = by + xy; p[i3 + 2] = bz + xz;
                }
                // Outward cage normal from the neighbours.
                int jr = 3 * (cageBase + r * cols + cR[c]), jl = 3 * (cageBase + r * cols + cL[c]);
                // r - 1 is at least root, and the lower neighbour is clamped at the last row.
                int jd1 = 3 * (cageBase + Math.min(rows - 1, r + 1) * cols + c), ju1 = 3 * (cageBase + (r - 1) * cols + c);
                double ex = p[jr] - p[jl], ey = p[jr + 1] - p[jl + 1], ez = p[jr + 2] - p[jl + 2];
                double wx = p[jd1] - p[ju1], wy = p[jd1 + 1] - p[ju1 + 1], wz = p[jd1 + 2] - p[ju1 + 2];
                double nx = ey * wz - ez * wy, ny = ez * wx - ex * wz, nz = ex * wy - ey * wx;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A degenerate normal skips both the gap and the box fix for this node. Its sheets
                // keep the rotated offsets.
                if (nl < 1e-9) continue;
                nx *= nSign / nl; ny *= nSign / nl; nz *= nSign / nl;
                double ox = bx, oy = by, oz = bz;
                // Innermost sheet first, each measured from the one below it. Example: d = 0.02
                // moves the node 0.04 along n.
                for (int s = cage - 1; s >= 0; s--) {
                    int i = j - (cage - s) * sn, i3 = 3 * i;
                    if (!wrapped[i] || !t.clothAlive[i]) continue;
                    double d = (p[i3] - ox) * nx + (p[i3 + 1] - oy) * ny + (p[i3 + 2] - oz) * nz;
                    if (d < FIX_GAP) {
                        double k = FIX_GAP - d;
                        p[i3] += nx * k; p[i3 + 1] += ny * k; p[i3 + 2] += nz * k;
                    }
                    ox = p[i3]; oy = p[i3 + 1]; oz = p[i3 + 2];
                }
                if (boxN != 0) {
                    for (int s = cage - 1; s >= 0; s--) {
                        int i = j - (cage - s) * sn, i3 = 3 * i;
                        if (!wrapped[i] || !t.clothAlive[i]) continue;
                        double x = p[i3], y = p[i3 + 1], z = p[i3 + 2];
                        if (clear(x, y, z)) continue;
                        pushAlong(x, y, z, nx, ny, nz);
                        p[i3] = px; p[i3 + 1] = py; p[i3 + 2] = pz;
                    }
                }
            }
        }
    }

    /** Pushes a point out of the deepest box along n (turned away from that
     *  box's centre), bisecting to the nearest clear stop; escapes otherwise. */
    private void pushAlong(double x, double y, double z, double nx, double ny, double nz) {
        // Only boxes whose bounding sphere holds the point are compared.
        int deep = -1; double dd = 1e9;
        for (int b = 0; b < boxN; b++) {
            double dx = x - bWx[b], dy = y - bWy[b], dz = z - bWz[b];
            if (dx * dx + dy * dy + dz * dz > bRad2[b]) continue;
            double d = sdf(b, x, y, z);
            if (d < dd) { dd = d; deep = b; }
        }
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (deep < 0 || nl < 1e-9) { escape(x, y, z); return; }
        nx /= nl; ny /= nl; nz /= nl;
        // Turned away from the box centre so the push heads out of the box.
        if (nx * (x - bWx[deep]) + ny * (y - bWy[deep]) + nz * (z - bWz[deep]) < 0) { nx = -nx; ny = -ny; nz = -nz; }
        double lo = 0, hi = RENDER_FIX_MAX;
        // If a push of RENDER_FIX_MAX is still blocked, there is no clear end to bisect toward.
        if (!clear(x + nx * hi, y + ny * hi, z + nz * hi)) { escape(x, y, z); return; }
        // Six halvings give a stop within 3/64 of the nearest clear distance.
        for (int k = 0; k < 6; k++) {
            double mid = 0.5 * (lo + hi);
            if (clear(x + nx * mid, y + ny * mid, z + nz * mid)) hi = mid; else lo = mid;
        }
        px = x + nx * hi; py = y + ny * hi; pz = z + nz * hi;
    }

    private static Frame frameOf(BodyFrames f, int s) {
        // Selector 0 is the torso, 1 to 3 are the row blends, and any other value is the pelvis.
        return s == ShearFrame.TORSO ? f.torso : s == ShearFrame.BLEND0 ? f.rowBlend[0] : s == ShearFrame.BLEND1 ? f.rowBlend[1] : s == ShearFrame.BLEND2 ? f.rowBlend[2] : f.pelvis;
    }

    /** Rest basis at cage node (r, c): e1 across the row, e3 the surface
     *  normal, e2 = e3 x e1. False when degenerate. */
    private boolean basisRest(int r, int c, double[] e) {
        float[] p = t.clothRl;
        // Callers pass r >= 1. The last row uses a one-sided difference.
        int ru = r - 1, rd = r < rows - 1 ? r + 1 : r;
        int jr = 3 * t.nid(cage, r, c + 1), jl = 3 * t.nid(cage, r, c - 1);
        int jd = 3 * t.nid(cage, rd, c), ju = 3 * t.nid(cage, ru, c);
        double e1x = p[jr] - p[jl], e1y = p[jr + 1] - p[jl + 1], e1z = p[jr + 2] - p[jl + 2];
        double vx = p[jd] - p[ju], vy = p[jd + 1] - p[ju + 1], vz = p[jd + 2] - p[ju + 2];
        double l1 = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
        // e3 = e1 x v, so its sense depends on the mesh winding; this is why nSign exists.
        double e3x = e1y * vz - e1z * vy, e3y = e1z * vx - e1x * vz, e3z = e1x * vy - e1y * vx;
        double l3 = Math.sqrt(e3x * e3x + e3y * e3y + e3z * e3z);
        if (l1 < 1e-9 || l3 < 1e-9) return false;
        e1x /= l1; e1y /= l1; e1z /= l1;
        e3x /= l3; e3y /= l3; e3z /= l3;
        e[0] = e1x; e[1] = e1y; e[2] = e1z;
        e[3] = e3y * e1z - e3z * e1y;
        e[4] = e3z * e1x - e3x * e1z;
        e[5] = e3x * e1y - e3y * e1x;
        e[6] = e3x; e[7] = e3y; e[8] = e3z;
        return true;
    }

    /** Rebuilds the leg boxes for this pose. */
    public void prepare(BodyFrames f, double seatWeight, double kneeMin, double kneeMax) {
        boxN = 0;
        leg(f.thighR, f.shinR, f.legBendR, C_PX, kneeMin, kneeMax);
        leg(f.thighL, f.shinL, f.legBendL, C_NX, kneeMin, kneeMax);
    }

    // A straight leg is one box on the thigh; a bent one is split at the knee
    // into overlapping thigh and shin boxes.
    private void leg(Frame thigh, Frame shin, double bend, int inner, double kMin, double kMax) {
        if (Math.abs(bend) < 1e-4) {
            // Centre -5.5 and half height 6.5 span thigh-local y from TOP (1) to FOOT (-12).
            addBox(thigh, 0, -5.5, 0, HALF, 6.5, HALF, inner | C_PY);
            return;
        }
        double e = Colliders.kneeOverlap(bend, kMin, kMax);
        // Both boxes end at the knee (y = -6) plus the overlap e. Example: e = 1 gives a thigh box
        // over -7..1 (centre -3, half 4) and a shin box over -12..-5 (centre -8.5, half 3.5).
        double k0 = -6 - e, k1 = -6 + e;
        // Also closed at the knee end, where the shin box continues, so push never slides a point
        // out that way.
        addBox(thigh, 0, 0.5 * (k0 + TOP), 0, HALF, 0.5 * (TOP - k0), HALF, inner | C_PY | C_NY);
        addBox(shin, 0, 0.5 * (FOOT + k1), 0, HALF, 0.5 * (k1 - FOOT), HALF, inner | C_PY);
    }

    private void addBox(Frame f, double cx, double cy, double cz, double hx, double hy, double hz, int closed) {
        int b = boxN++;
        System.arraycopy(f.r, 0, bR[b], 0, 9);
        System.arraycopy(f.o, 0, bO[b], 0, 3);
        System.arraycopy(f.s, 0, bS[b], 0, 3);
        bCx[b] = cx; bCy[b] = cy; bCz[b] = cz;
        bHx[b] = hx; bHy[b] = hy; bHz[b] = hz;
        bClosed[b] = closed;
        double[] r = bR[b], o = bO[b], s = bS[b];
        double sx = s[0] * cx, sy = s[1] * cy, sz = s[2] * cz;
        bWx[b] = o[0] + r[0] * sx + r[1] * sy + r[2] * sz;
        bWy[b] = o[1] + r[3] * sx + r[4] * sy + r[5] * sz;
        bWz[b] = o[2] + r[6] * sx + r[7] * sy + r[8] * sz;
        double ex = Math.abs(s[0]) * hx, ey = Math.abs(s[1]) * hy, ez = Math.abs(s[2]) * hz;
        // Half-diagonal of the scaled sharp box, plus CLEAR and a small margin; the rounded box
        // lies inside it. Example: unit scale with half sizes 2, 6.5 and 2 gives about 7.09 +
        // 0.201.
        double rad = Math.sqrt(ex * ex + ey * ey + ez * ez) + CLEAR + 1e-3;
        bRad2[b] = rad * rad;
    }

    /**
     * Pushes clipped cage nodes from the pin down out of the boxes along their
     * render normals, and rewraps if any cage node was clipped or any wrapped
     * node is still inside the clearance. Returns whether it rewrapped.
     */
    public boolean renderFix(double[] p, float[] nrm, BodyFrames f, double seatWeight, double kneeMin, double kneeMax) {
        prepare(f, seatWeight, kneeMin, kneeMax);
        if (boxN == 0) return false;
        boolean any = false;
        // Starts at the pin, not the root, so rows above it are left alone.
        for (int r = pin; r < rows; r++) for (int c = 0; c < cols; c++) {
            int j = cageBase + r * cols + c, j3 = 3 * j;
            double x = p[j3], y = p[j3 + 1], z = p[j3 + 2];
            if (clear(x, y, z)) continue;
            pushAlong(x, y, z, nrm[j3], nrm[j3 + 1], nrm[j3 + 2]);
            p[j3] = px; p[j3 + 1] = py; p[j3 + 2] = pz; any = true;
        }
        // One clipped wrapped node anywhere is enough to rewrap.
        if (!any) {
            int n = t.clothN;
            // Stops at the first clipped wrapped node.
            for (int i = 0; i < n && !any; i++) {
                if (wrapped[i] && t.clothAlive[i] && !clear(p[3 * i], p[3 * i + 1], p[3 * i + 2])) any = true;
            }
        }
        if (any) wrap(p, f);
        return any;
    }

    /**
     * Packs the thigh and shin rotations relative to the pelvis into
     * {@code out} (36 values: right thigh, right shin, left thigh, left shin).
     */
    public static void legRel(BodyFrames f, double[] out) {
        rel(f.pelvis, f.thighR, out, 0);
        rel(f.pelvis, f.shinR,  out, 9);
        rel(f.pelvis, f.thighL, out, 18);
        rel(f.pelvis, f.shinL,  out, 27);
    }

    private static void rel(Frame p, Frame t, double[] out, int o) {
        double[] a = p.r, b = t.r;
        // out = A^T B, the thigh or shin rotation expressed in pelvis axes.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
            out[o + 3 * i + j] = a[i] * b[j] + a[3 + i] * b[3 + j] + a[6 + i] * b[6 + j];
    }

    /** True if any leg rotation differs by more than {@code maxRad} between a and b. */
    public static boolean legsMoved(double[] a, double[] b, double maxRad) {
        // trace(A^T B) = 1 + 2cos(angle between A and B).
        double lim = 1 + 2 * Math.cos(maxRad);
        // The elementwise sum is trace(a^T b). Since cos falls on [0, pi], a trace below lim means
        // an angle above maxRad. Example: maxRad = 0.1 gives lim ≈ 2.990.
        for (int s = 0; s < 36; s += 9) {
            double tr = 0;
            for (int k = 0; k < 9; k++) tr += a[s + k] * b[s + k];
            if (tr < lim) return true;
        }
        return false;
    }

    /** Smallest box distance minus CLEAR; negative inside the clearance zone. */
    private double margin(double x, double y, double z) {
        // Returns 1e9 when no box is in range, which callers read as clear.
        double m = 1e9;
        for (int b = 0; b < boxN; b++) {
            double dx = x - bWx[b], dy = y - bWy[b], dz = z - bWz[b];
            if (dx * dx + dy * dy + dz * dz > bRad2[b]) continue;
            m = Math.min(m, sdf(b, x, y, z) - CLEAR);
        }
        return m;
    }

    /** Steps out of the deepest box along its surface normal, recomputing
     *  after each hop, up to four hops. Result in px, py, pz. */
    private void escape(double x, double y, double z) {
        px = x; py = y; pz = z;
        for (int it = 0; it < 4; it++) {
            // d starts at CLEAR, so only boxes inside the clearance are candidates.
            int worst = -1; double d = CLEAR, wnx = 0, wny = 0, wnz = 0, wlx = 0, wly = 0, wlz = 0;
            for (int b = 0; b < boxN; b++) {
                double dx = px - bWx[b], dy = py - bWy[b], dz = pz - bWz[b];
                if (dx * dx + dy * dy + dz * dz > bRad2[b]) continue;
                double dd = sdf(b, px, py, pz);
                // Copied now because the next sdf call overwrites them.
                if (dd < d) { d = dd; worst = b; wnx = gnx; wny = gny; wnz = gnz; wlx = lx; wly = ly; wlz = lz; }
            }
            if (worst < 0) return;
            // This lands 1e-3 past CLEAR from that box along its normal. Example: d = 0.05 gives k
            // = 0.151. Up to four hops are made because leaving one box can enter the overlapping
            // one, and the result may still be inside.
            double k = CLEAR - d + 1e-3;
            toWorld(worst, wlx + wnx * k, wly + wny * k, wlz + wnz * k);
        }
    }

    /** True if every box keeps {@code CLEAR}. */
    public boolean clear(double x, double y, double z) {
        for (int b = 0; b < boxN; b++) {
            double dx = x - bWx[b], dy = y - bWy[b], dz = z - bWz[b];
            // Outside the bounding sphere the box is farther than CLEAR, so sdf is skipped.
            if (dx * dx + dy * dy + dz * dz > bRad2[b]) continue;
            if (sdf(b, x, y, z) < CLEAR) return false;
        }
        return true;
    }

    /**
     * Push (x,y,z) out of the clearance zone: toward the target when the
     * target is clear, otherwise out of every overlapped box except through
     * its closed sides. Returns true if it moved.
     */
    public boolean push(double x, double y, double z, double tx, double ty, double tz) {
        px = x; py = y; pz = z;
        if (clear(x, y, z)) return false;
        // Moves toward the target only when the target itself is clear.
        if (towardTarget(tx, ty, tz)) return true;
        // Slide out along every overlapped face.
        boolean moved = false;
        for (int b = 0; b < boxN; b++) {
            double dx = px - bWx[b], dy = py - bWy[b], dz = pz - bWz[b];
            if (dx * dx + dy * dy + dz * dz > bRad2[b]) continue;
            double d = sdf(b, px, py, pz);
            if (d >= CLEAR) continue;
            int m = bClosed[b];
            // The 0.7 threshold admits normals within about 45 degrees of a closed axis.
            boolean closed = (m & C_PX) != 0 && gnx > 0.7 || (m & C_NX) != 0 && gnx < -0.7
                          || (m & C_PY) != 0 && gny > 0.7 || (m & C_NY) != 0 && gny < -0.7;
            if (closed) continue;       // closed side: leave it
            double k = CLEAR - d;
            // Boxes are handled in order, each starting from the point moved by the previous one.
            // The result is not rechecked.
            toWorld(b, lx + gnx * k, ly + gny * k, lz + gnz * k);
            moved = true;
        }
        return moved;
    }

    /**
     * Bisect the segment from the current point toward the target and keep
     * the nearest clear stop. Returns false, without moving, if the target
     * itself is not clear.
     */
    private boolean towardTarget(double tx, double ty, double tz) {
        if (!clear(tx, ty, tz)) return false;
        double x0 = px, y0 = py, z0 = pz, lo = 0, hi = 1;   // blocked at 0, clear at 1
        for (int k = 0; k < 6; k++) {
            double mid = 0.5 * (lo + hi);
            if (clear(x0 + (tx - x0) * mid, y0 + (ty - y0) * mid, z0 + (tz - z0) * mid)) hi = mid; else lo = mid;
        }
        px = x0 + (tx - x0) * hi; py = y0 + (ty - y0) * hi; pz = z0 + (tz - z0) * hi;
        return true;
    }

    // ---- shapes: SDF + outward normal, both in the box-local frame ---- //

    private double sdf(int b, double x, double y, double z) {
        double[] r = bR[b], o = bO[b], s = bS[b];
        double wx = x - o[0], wy = y - o[1], wz = z - o[2];
        // Inverse of toWorld: the transposed rotation, then division by the scale, so s must have
        // no zero component. Distances are in these scaled local units.
        lx = (r[0] * wx + r[3] * wy + r[6] * wz) / s[0];
        ly = (r[1] * wx + r[4] * wy + r[7] * wz) / s[1];
        lz = (r[2] * wx + r[5] * wy + r[8] * wz) / s[2];
        double cx = lx - bCx[b], cy = ly - bCy[b], cz = lz - bCz[b];
        // Core half extents are shrunk by ROUND (0.45 < HALF), and subtracting ROUND from the
        // distance rounds the edges.
        double qx = Math.abs(cx) - (bHx[b] - ROUND), qy = Math.abs(cy) - (bHy[b] - ROUND), qz = Math.abs(cz) - (bHz[b] - ROUND);
        if (qx > 0 || qy > 0 || qz > 0) {
            double mx = Math.max(qx, 0), my = Math.max(qy, 0), mz = Math.max(qz, 0), len = Math.sqrt(mx * mx + my * my + mz * mz);
            // len > 0 here because some q is positive. The normal points away from the nearest
            // core point.
            gnx = Math.copySign(mx / len, cx); gny = Math.copySign(my / len, cy); gnz = Math.copySign(mz / len, cz);
            return len - ROUND;
        }
        gnx = 0; gny = 0; gnz = 0;
        // Inside the core, the normal is that of the least-penetrated face; ties prefer x, then y.
        if (qx >= qy && qx >= qz) { gnx = Math.copySign(1, cx); return qx - ROUND; }
        if (qy >= qz) { gny = Math.copySign(1, cy); return qy - ROUND; }
        gnz = Math.copySign(1, cz); return qz - ROUND;
    }

    private void toWorld(int b, double x, double y, double z) {
        double[] r = bR[b], o = bO[b], s = bS[b];
        // Mirrors sdf: scale, rotate, then offset.
        x *= s[0]; y *= s[1]; z *= s[2];
        px = o[0] + r[0] * x + r[1] * y + r[2] * z;
        py = o[1] + r[3] * x + r[4] * y + r[5] * z;
        pz = o[2] + r[6] * x + r[7] * y + r[8] * z;
    }

    /** Number of boxes built by the last {@link #prepare}. */
    public int boxCount() { return boxN; }
}
