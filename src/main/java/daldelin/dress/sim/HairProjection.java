package daldelin.dress.sim;

import java.util.Arrays;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetFormat;

/**
 * Hair target projection: each free, projecting hair node's target is pushed out of the head, hair,
 * arm and breast boxes to a face of each box, with per-slot face hysteresis.
 */
public final class HairProjection {

    public static final double SIDE_Y = 18.0;

    private final SimParams params;
    private final int hairN;
    private final boolean[] project;
    private final boolean[] free;
    private final byte[] face; // per node and slot: chosen face 0..5, or -1 for none
    private final boolean[] upperSide; // upper/lower hair box choice per node, for hysteresis
    private final double[] l = new double[3];
    private final double[] side = new double[3];
    private final double[] dm = new double[6];
    private double outY, outZ;
    /** Face changes over all nodes. */
    public int flips;

    public HairProjection(Preset preset, TargetTables tab, SimParams p) {
        if (preset == null || tab == null || p == null) throw new IllegalArgumentException("HairProjection: null");
        this.params = p;
        this.hairN = tab.hairN;
        this.project = new boolean[hairN];
        this.free = new boolean[hairN];
        for (int i = 0; i < hairN; i++) {
            this.project[i] = (preset.hair.flags[i] & PresetFormat.HAIR_PROJECT) != 0;
            this.free[i] = tab.hairFree[i];
        }
        // One face entry per node and slot, indexed i * SLOTS + slot.
        this.face = new byte[hairN * SLOTS];
        this.upperSide = new boolean[hairN];
        // Start state: no face chosen in any slot, and the upper hair box on every node.
        reset();
    }

    public void reset() {
        Arrays.fill(face, (byte) -1);
        Arrays.fill(upperSide, true);
    }

    /** True if node {@code i} is free and marked for projection. */
    public boolean projects(int i) {
        return free[i] && project[i];
    }

    public static final int SLOT_HEAD = 0, SLOT_UPPER = 1, SLOT_LOWER = 2, SLOT_ARM_R = 3,
        SLOT_ARM_L = 4, SLOT_BREAST_L = 5, SLOT_BREAST_R = 6, SLOTS = 7;

    /** Projects the hair targets in {@code tsp} (in place) out of the body boxes, using the frames in
     * {@code ts}; the breast boxes are used only when {@code breast} is non-null. */
    public void apply(BodyFrames f, ShearFrame[] ts, double[] tsp, BreastCollider breast) {
        double[] tr = f.torso.r, ur = f.upperTorso.r;
        // Axis between the torso Y and the upper torso's Y (in torso space); its sign decides
        // between the upper and lower hair box.
        double bx = tr[0] * ur[1] + tr[3] * ur[4] + tr[6] * ur[7],
            by = tr[1] * ur[1] + tr[4] * ur[4] + tr[7] * ur[7],
            bz = tr[2] * ur[1] + tr[5] * ur[4] + tr[8] * ur[7],
            nx = bx, ny = 1 + by, nz = bz, ln = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // ln is zero only when the two Y axes point in opposite directions. In that case the torso
        // Y serves as the normal.
        if (ln > 0) {
            side[0] = nx / ln;
            side[1] = ny / ln;
            side[2] = nz / ln;
        } else {
            side[0] = 0;
            side[1] = 1;
            side[2] = 0;
        }
        double m = params.projMargin;
        for (int i = 0; i < hairN; i++) {
            if (!free[i] || !project[i]) continue;
            int i3 = 3 * i, b = i * SLOTS;
            double x = tsp[i3], y = tsp[i3 + 1], z = tsp[i3 + 2];
            // The boxes are pushed in a fixed order, each starting from the previous result, with
            // no second pass. A later push can therefore move the point back into an earlier box.
            x = push(b + SLOT_HEAD, ts[ShearFrame.HEAD], Colliders.HEAD, Colliders.HEAD.okMask, m, x, y, z);
            y = outY;
            z = outZ;
            f.torso.toLocal(x, y, z, l, 0);
            // Signed distance of the torso-local point from the plane through y = SIDE_Y with
            // normal side.
            double sd = l[0] * side[0] + (l[1] - SIDE_Y) * side[1] + l[2] * side[2];
            // Inside the hysteresis band the previous choice is kept. An sd of exactly 0 outside
            // the band picks the upper box.
            boolean up = Math.abs(sd) < params.projSideHysteresis ? upperSide[i] : sd >= 0;
            upperSide[i] = up;
            x = up
                ? push(b + SLOT_UPPER, ts[ShearFrame.UPPER], Colliders.HAIR_UP, Colliders.HAIR_UP.okMask, m, x, y, z)
                : push(b + SLOT_LOWER, ts[ShearFrame.TORSO], Colliders.HAIR_LO, Colliders.HAIR_LO.okMask, m, x, y, z);
            y = outY;
            z = outZ;
            // Arms: the right arm's +x face and the left arm's -x face are excluded.
            x = push(b + SLOT_ARM_R, ts[ShearFrame.ARM_R], Colliders.ARM_R, Colliders.ARM_R.okMask & ~1, m, x, y, z);
            y = outY;
            z = outZ;
            x = push(b + SLOT_ARM_L, ts[ShearFrame.ARM_L], Colliders.ARM_L, Colliders.ARM_L.okMask & ~2, m, x, y, z);
            y = outY;
            z = outZ;
            if (breast != null) {
                Colliders.Box bl = breast.boxLeft(), br = breast.boxRight();
                x = push(b + SLOT_BREAST_L, ts[ShearFrame.BREAST_L], bl, bl.okMask, m, x, y, z);
                y = outY;
                z = outZ;
                x = push(b + SLOT_BREAST_R, ts[ShearFrame.BREAST_R], br, br.okMask, m, x, y, z);
                y = outY;
                z = outZ;
            }
            tsp[i3] = x;
            tsp[i3 + 1] = y;
            tsp[i3 + 2] = z;
        }
    }

    /**
     * Pushes a point inside the margin-grown box to its nearest allowed face, keeping the previous
     * face unless another is closer by more than {@code projHysteresis}. Returns the new x and
     * leaves y and z in {@code outY}/{@code outZ}.
     */
    private double push(int slot, ShearFrame fr, Colliders.Box box, int okMask, double m, double x,
        double y, double z) {
        outY = y;
        outZ = z;
        Frame frame = fr.fr;
        frame.toLocal(x, y, z, l, 0);
        double lx = l[0], ly = l[1], lz = l[2];
        // In a sheared frame the local y is unsheared before the box test and resheared after the
        // push.
        if (fr.k != 0) ly = BodyKinematics.invShearY(ly, fr.shearS(lx, lz));
        double x0 = box.x0 - m, x1 = box.x1 + m, y0 = box.y0 - m, y1 = box.y1 + m, z0 = box.z0 - m,
            z1 = box.z1 + m;
        // A point exactly on a grown face counts as outside. Clearing the slot's face means
        // hysteresis starts fresh on the next entry.
        if (lx <= x0 || lx >= x1 || ly <= y0 || ly >= y1 || lz <= z0 || lz >= z1) {
            face[slot] = -1;
            return x;
        }
        dm[0] = x1 - lx;
        dm[1] = lx - x0;
        dm[2] = y1 - ly;
        dm[3] = ly - y0;
        dm[4] = z1 - lz;
        dm[5] = lz - z0;
        int best = -1;
        double bd = Double.POSITIVE_INFINITY;
        // On ties the strict < keeps the lower face index.
        for (int fi = 0; fi < 6; fi++) {
            if ((okMask >>> fi & 1) == 0) continue;
            if (dm[fi] < bd) {
                bd = dm[fi];
                best = fi;
            }
        }
        if (best < 0) {
            // No allowed face: leave the point where it is.
            face[slot] = -1;
            return x;
        }
        int prev = face[slot];
        int pick = best;
        // The previous face is kept only while it is still allowed and within projHysteresis of
        // the best. Example: previous 0.3, best 0.2, hysteresis 0.15, and 0.3 <= 0.35 keeps it.
        if (prev >= 0 && (okMask >>> prev & 1) != 0 && dm[prev] <= bd + params.projHysteresis) pick = prev;
        // First entry into a box is not counted. reset() leaves flips unchanged.
        if (prev >= 0 && pick != prev) flips++;
        face[slot] = (byte) pick;
        // The point lands on the margin-grown face, m outside the box itself.
        switch (pick) {
            case Colliders.FACE_PX:
                lx = x1;
                break;
            case Colliders.FACE_NX:
                lx = x0;
                break;
            case Colliders.FACE_PY:
                ly = y1;
                break;
            case Colliders.FACE_NY:
                ly = y0;
                break;
            case Colliders.FACE_PZ:
                lz = z1;
                break;
            default:
                lz = z0;
                break;
        }
        double wy = fr.k == 0 ? ly : ly + BodyKinematics.shearDy(ly, fr.shearS(lx, lz));
        // l is reused as the output buffer. y and z leave through outY/outZ because only x is
        // returned.
        frame.toWorld(lx, wy, lz, l, 0);
        outY = l[1];
        outZ = l[2];
        return l[0];
    }
}
