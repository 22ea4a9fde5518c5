/*
 * Pushes free cloth nodes, and points sampled on cloth edges, out of the thigh and shin boxes of
 * the current pose. apply caches body frames built from the snapshot pose and returns early when
 * the legs and torso have not moved relative to the pelvis. Otherwise it builds snapshot and
 * current shear frames, per-leg boxes, inverse transforms and world bounds. It then runs a node
 * pass, EDGE_PASSES edge passes and a second node pass, all through legBoxes, which leaves the
 * pushed position in hx, hy, hz. Rows below cut are weighted by a ramp taken from the seat weight.
 */
package daldelin.dress.sim;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;
import daldelin.dress.preset.ClothData;
import daldelin.dress.preset.Preset;

/** Выталкивает узлы и рёбра ткани из коробок ног (бедро, голень) текущей позы. */
public final class LegDisplace {

    /** Порог неподвижности: смещение контрольных точек меньше него не считается движением. */
    public static final double STILL_PX = 0.02;
    /**
     * Tolerance that widens each box face in inside, so a point up to 1e-9 outside a face still
     * counts as inside.
     */
    static final double PRE_EPS = 1e-9;

    /** Число проходов по рёбрам за один вызов {@link #apply}. */
    public static final int EDGE_PASSES = 3;

    // контрольные точки в локальных осях сегментов для проверки неподвижности позы
    private static final double[] STILL_THIGH = {
            0, 0, 0,  2.3, -6, 2.3,  -2.3, -6, -2.3
    };
    /**
     * Points are x, y, z triples in the segment's local axes, so this array holds two points and
     * STILL_THIGH three.
     */
    private static final double[] STILL_SHIN = {
            0, -12.3, 0,  2.3, -12.3, -2.3
    };
    /** Контрольные точки корпуса. */
    private static final double[] STILL_TORSO = {
             4, 12, 2,  -4, 12, -2
    };

    /**
     * t supplies per-node rows, free flags, the pin row and shear multipliers; cl supplies link
     * endpoints ca, cb and link types ct.
     */
    private final TargetTables t;
    private final ClothData cl;
    private final int n;
    private final int cut; // clothRow ⩾ cut — поджим полный, ниже — с весом ramp
    /**
     * Knee overlap limits passed with the bend to Colliders.kneeOverlap whenever a leg counts as
     * bent.
     */
    private final double kneeMin, kneeMax;

    private final int[] freeNodes;  // свободные узлы
    private final int[] edgeQ;      // рёбра, проверяемые на пересечение с ногами
    private final byte[] edgeRmax;  // наибольший ряд концов ребра

    private final BodyKinematics kin;
    /**
     * snapFrames is rebuilt only when apply receives a different snapshot object, or the same one
     * with a changed seq.
     */
    private final BodyFrames snapFrames = new BodyFrames();
    private SimSnapshot snapRef;
    private long snapSeq = Long.MIN_VALUE;

    /**
     * s0 holds shear frames of the snapshot pose and s1 those of the current pose; BoxPush
     * receives both for the same segment index.
     */
    private final ShearFrame[] s0 = ShearFrame.newSet();
    private final ShearFrame[] s1 = ShearFrame.newSet();

    /**
     * Bent-leg thigh and shin boxes, reshaped only while the matching leg counts as bent and
     * otherwise left as they were.
     */
    private final Colliders.Box thR = new Colliders.Box(), shR = new Colliders.Box();
    private final Colliders.Box thL = new Colliders.Box(), shL = new Colliders.Box();
    private boolean bentR, bentL;

    // обратные преобразования четырёх коробок ног, по 12 чисел на коробку
    private final double[] inv = new double[12 * 4];
    /**
     * Slots 0 and 1 are the right thigh and shin, 2 and 3 the left; a straight leg fills only its
     * thigh slot, with the whole-leg box, and leg never probes its shin slot.
     */
    private final Colliders.Box[] boxOf = new Colliders.Box[4];

    /**
     * World bounds of the right leg, the left leg and their union; the union is the first test in
     * nodes and edges, the per-leg ones are used in legBoxes.
     */
    private double rX0, rY0, rZ0, rX1, rY1, rZ1;
    private double lX0, lY0, lZ0, lX1, lY1, lZ1;
    private double ax0, ay0, az0, ax1, ay1, az1;

    /**
     * Scratch objects reused on every call; wa and wb receive control points in stillPts, so calls
     * on one instance must not overlap.
     */
    private final BoxPush bp = new BoxPush();
    private final double[] wa = new double[3], wb = new double[3];

    /** Узел как пробная точка прогона: на входе — вход, на выходе — место после толчков. */
    private double hx, hy, hz;

    // сдвиги от проб на рёбрах копятся по узлам и применяются средним
    private final double[] acc;  // сумма сдвигов по node
    private final int[] cnt;     // сколько проб попало в узел за этот проход
    private final int[] touched; // какие узлы это; обнуляем точечно, не весь массив
    private int touchedN;

    /**
     * Push count of the latest apply, 0 when the pose was judged still.
     */
    public int lastPushes;

    /**
     * Node and edge lists are built in two passes, counting and then filling, so each array has
     * exact length; cut and the knee limits come from a default SimParams, not from the preset.
     */
    public LegDisplace(Preset preset, TargetTables tables) {
        if (preset == null || tables == null) throw new IllegalArgumentException("LegDisplace: null");
        if (tables.clothN != preset.cloth.n)
            throw new IllegalArgumentException("таблицы целей не от этого пресета");
        this.t = tables;
        this.cl = preset.cloth;
        this.n = tables.clothN;
        SimParams d = new SimParams();
        // Example: pin 4 with an offset of 2 gives full push to rows 6 and above, while rows 5 and
        // below take the ramp weight.
        this.cut = tables.pin + d.seatCollideRowOffset;
        this.kneeMin = d.kneeOverlapMin;
        this.kneeMax = d.kneeOverlapMax;
        this.kin = new BodyKinematics(preset.cloth.rowTorsoF, preset.header.pin);

        int nf = 0;
        for (int i = 0; i < n; i++) if (tables.clothFree[i]) nf++;
        freeNodes = new int[nf];
        nf = 0;
        for (int i = 0; i < n; i++) if (tables.clothFree[i]) freeNodes[nf++] = i;

        int ne = 0;
        for (int q = 0; q < cl.links; q++) if (edge(q)) ne++;
        edgeQ = new int[ne];
        edgeRmax = new byte[ne];
        ne = 0;
        for (int q = 0; q < cl.links; q++) {
            if (!edge(q)) continue;
            edgeQ[ne] = q;
            // Keeping the higher row of the two ends gives an edge full weight as soon as either
            // end reaches cut.
            edgeRmax[ne] = (byte) Math.max(tables.clothRow[cl.ca[q]], tables.clothRow[cl.cb[q]]);
            ne++;
        }

        acc = new double[3 * n];
        cnt = new int[n];
        touched = new int[n];
    }

    /** Ребро типа 1 ниже ряда закрепления, у которого хотя бы один конец свободен. */
    private boolean edge(int q) {
        int a = cl.ca[q], b = cl.cb[q];
        return cl.ct[q] == 1
                && Math.max(t.clothRow[a], t.clothRow[b]) > t.pin
                && (t.clothFree[a] || t.clothFree[b]);
    }

    /**
     * {@code seatWeight} ослабляет поджим рядов ниже {@code cut}; возвращает число толчков.
     */
    public int apply(double[] p, SimSnapshot snap, BodyFrames cur, double seatWeight) {
        // A reused snapshot object whose seq has changed still forces snapFrames to be rebuilt.
        if (snap != snapRef || snap.seq != snapSeq) {
            kin.build(snap.pose, snapFrames);
            snapRef = snap;
            snapSeq = snap.seq;
        }
        // Returning here leaves p untouched, and the boxes and bounds from the previous call stay
        // in place.
        if (still(snapFrames, cur)) {
            lastPushes = 0;
            return 0;
        }

        // Order matters: prepareLegs reads the s1 frames, and nodes and edges read the bounds and
        // inverse transforms it writes.
        ShearFrame.prepare(snapFrames, t.shearF, s0);
        ShearFrame.prepare(cur, t.shearF, s1);
        prepareLegs(cur);

        // Example: seatWeight 0.5 gives sat 0.5, sst 0.5 and ramp 0.5. A weight of 1 or more gives
        // ramp 0, which skips rows below cut entirely. A weight of zero or less keeps ramp at 1.
        double ramp = seatWeight > 0 ? 1 - SeatShape.sst(SeatShape.sat(seatWeight)) : 1.0;
        float[] o = snap.clothP;

        // Node passes run both before and after the edge passes, so nodes moved by edge
        // corrections are pushed out once more.
        int pushes = nodes(p, o, ramp);
        for (int k = 0; k < EDGE_PASSES; k++) pushes += edges(p, o, ramp);
        pushes += nodes(p, o, ramp);
        lastPushes = pushes;
        return pushes;
    }

    private boolean still(BodyFrames a, BodyFrames b) {
        // The pose is still only if every control point of both thighs, both shins and the torso
        // stays within STILL_PX; comparing squares (0.02 squared is 0.0004) avoids square roots.
        double lim2 = STILL_PX * STILL_PX;
        return stillPts(a.thighR, b.thighR, a.pelvis, b.pelvis, STILL_THIGH, lim2)
                && stillPts(a.shinR, b.shinR, a.pelvis, b.pelvis, STILL_SHIN, lim2)
                && stillPts(a.thighL, b.thighL, a.pelvis, b.pelvis, STILL_THIGH, lim2)
                && stillPts(a.shinL, b.shinL, a.pelvis, b.pelvis, STILL_SHIN, lim2)
                && stillPts(a.torso, b.torso, a.pelvis, b.pelvis, STILL_TORSO, lim2);
    }

    /** Сравниваем в тазовом базисе. */
    private boolean stillPts(Frame pa, Frame pb, Frame pelA, Frame pelB, double[] pts, double lim2) {
        // Each point goes to world through the segment frame and back into the pelvis frame of the
        // same pose, so moving the whole body along with the pelvis leaves the distance at zero.
        for (int k = 0; k < pts.length; k += 3) {
            pa.toWorld(pts[k], pts[k + 1], pts[k + 2], wa, 0);
            pelA.toLocal(wa[0], wa[1], wa[2], wa, 0);
            pb.toWorld(pts[k], pts[k + 1], pts[k + 2], wb, 0);
            pelB.toLocal(wb[0], wb[1], wb[2], wb, 0);
            double dx = wa[0] - wb[0], dy = wa[1] - wb[1], dz = wa[2] - wb[2];
            if (dx * dx + dy * dy + dz * dz > lim2) return false;
        }
        return true;
    }

    /**
     * The snapshot position from o serves as BoxPush's reference; the pushed point is blended back
     * by w, so w 0.5 moves the node halfway there.
     */
    private int nodes(double[] p, float[] o, double ramp) {
        int pushes = 0;
        byte[] rowOf = t.clothRow;
        for (int f = 0, m = freeNodes.length; f < m; f++) {
            int i = freeNodes[f];
            int i3 = 3 * i;
            double x = p[i3], y = p[i3 + 1], z = p[i3 + 2];
            // The negated conjunction also rejects a NaN coordinate, which skips the node.
            if (!(x >= ax0 && x <= ax1 && y >= ay0 && y <= ay1 && z >= az0 && z <= az1)) continue;
            double w = rowOf[i] >= cut ? 1.0 : ramp;
            if (w == 0) continue;
            // The probe starts at the node itself; legBoxes may move it through up to four boxes
            // in turn.
            hx = x; hy = y; hz = z;
            if (!legBoxes(x, y, z, x, y, z, o[i3], o[i3 + 1], o[i3 + 2])) continue;
            pushes++;
            p[i3] = x + (hx - x) * w;
            p[i3 + 1] = y + (hy - y) * w;
            p[i3 + 2] = z + (hz - z) * w;
        }
        return pushes;
    }

    /**
     * Пробы в двух точках каждого ребра; сдвиги распределяются на свободные концы.
     */
    private int edges(double[] p, float[] o, double ramp) {
        // Only nodes listed in touched by the previous pass are cleared, so the reset costs as
        // much as the nodes actually hit, not n.
        for (int k = 0; k < touchedN; k++) {
            int i3 = 3 * touched[k];
            acc[i3] = 0;
            acc[i3 + 1] = 0;
            acc[i3 + 2] = 0;
            cnt[touched[k]] = 0;
        }
        touchedN = 0;

        int pushes = 0;
        boolean[] free = t.clothFree;
        int[] ca = cl.ca, cb = cl.cb;
        // p is not written inside this loop, so every edge of one pass sees the same positions;
        // averaged shifts are applied afterwards.
        for (int e = 0, m = edgeQ.length; e < m; e++) {
            int q = edgeQ[e];
            int a = ca[q], b = cb[q];
            int a3 = 3 * a, b3 = 3 * b;
            double pax = p[a3], pay = p[a3 + 1], paz = p[a3 + 2];
            double pbx = p[b3], pby = p[b3 + 1], pbz = p[b3 + 2];
            double lox = Math.min(pax, pbx), loy = Math.min(pay, pby), loz = Math.min(paz, pbz);
            double hix = Math.max(pax, pbx), hiy = Math.max(pay, pby), hiz = Math.max(paz, pbz);
            // Overlap test of the edge's own bounds against the union bounds, before probing two
            // points.
            if (!(hix >= ax0 && lox <= ax1 && hiy >= ay0 && loy <= ay1 && hiz >= az0 && loz <= az1)) continue;
            double ew = edgeRmax[e] >= cut ? 1.0 : ramp;
            if (ew == 0) continue;
            // These local wa and wb shadow the scratch arrays of the same names and act as 0 or 1
            // end weights.
            double wa = free[a] ? 1 : 0, wb = free[b] ? 1 : 0; // закреплённый конец не двигаем

            for (int s = 0; s < 2; s++) { // две пробы вдоль ребра: 33% и 67%
                double u = s == 0 ? ClothSolver.EDGE_U0 : ClothSolver.EDGE_U1;
                double vv = 1 - u;
                // The probe and its snapshot reference use the same u, so BoxPush compares
                // matching points of the edge.
                double x = pax * vv + pbx * u, y = pay * vv + pby * u, z = paz * vv + pbz * u;
                double ox = o[a3] * vv + o[b3] * u, oy = o[a3 + 1] * vv + o[b3 + 1] * u,
                        oz = o[a3 + 2] * vv + o[b3 + 2] * u;
                hx = x; hy = y; hz = z;
                if (!legBoxes(x, y, z, x, y, z, ox, oy, oz)) continue;
                pushes++;
                double dx = hx - x, dy = hy - y, dz = hz - z;
                // Moving a by ga·d and b by gb·d moves the probe by (vv·ga + u·gb)·d = ew·d, with
                // the smallest sum of squared end shifts. Example with both ends free, u = 1/3 and
                // ew = 1: den = 5/9, ga = 1.2, gb = 0.6, and 2/3·1.2 + 1/3·0.6 = 1. With only a
                // free, ga = 1/vv, so that end carries the whole correction.
                double den = vv * vv * wa + u * u * wb;
                double ga = wa * vv / den * ew, gb = wb * u / den * ew;
                if (wa != 0) accumulate(a, dx * ga, dy * ga, dz * ga);
                if (wb != 0) accumulate(b, dx * gb, dy * gb, dz * gb);
            }
        }

        // ограничение сдвига узла за один проход
        for (int k = 0; k < touchedN; k++) {
            int i = touched[k];
            int i3 = 3 * i;
            int c = cnt[i];
            // Shifts from all probes that reached a node are averaged, then clamped to length
            // EDGE_CAP; every touched node has cnt of at least 1.
            double dx = acc[i3] / c, dy = acc[i3 + 1] / c, dz = acc[i3 + 2] / c;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len > ClothSolver.EDGE_CAP) {
                double s = ClothSolver.EDGE_CAP / len;
                dx *= s; dy *= s; dz *= s;
            }
            p[i3] += dx;
            p[i3 + 1] += dy;
            p[i3 + 2] += dz;
        }
        return pushes;
    }

    private void accumulate(int node, double dx, double dy, double dz) {
        int i3 = 3 * node;
        // A node enters touched only on its first contribution of the pass, so it is listed once
        // however many probes reach it.
        if (cnt[node] == 0) touched[touchedN++] = node;
        acc[i3] += dx;
        acc[i3 + 1] += dy;
        acc[i3 + 2] += dz;
        cnt[node]++;
    }

    /** Проверка обеих ног; результат толчков идёт в {@code hx/hy/hz}. */
    private boolean legBoxes(double lox, double loy, double loz, double hix, double hiy, double hiz,
                             double ox, double oy, double oz) {
        // Callers pass the probe point as both lo and hi. The left leg starts from where the right
        // leg left hx, hy, hz, and placing the call before || hit makes it run even after a
        // right-leg hit.
        boolean hit = false;
        if (hix >= rX0 && lox <= rX1 && hiy >= rY0 && loy <= rY1 && hiz >= rZ0 && loz <= rZ1)
            hit = leg(bentR, 0, ShearFrame.THIGH_R, ShearFrame.SHIN_R, ClothSolver.LEG_R_INNER, ox, oy, oz);
        if (hix >= lX0 && lox <= lX1 && hiy >= lY0 && loy <= lY1 && hiz >= lZ0 && loz <= lZ1)
            hit = leg(bentL, 2, ShearFrame.THIGH_L, ShearFrame.SHIN_L, ClothSolver.LEG_L_INNER, ox, oy, oz) || hit;
        return hit;
    }

    private boolean leg(boolean bent, int b, int thigh, int shin, int inner, double ox, double oy, double oz) {
        // The shin is tried only for a bent leg and starts from where the thigh push left the
        // point.
        boolean hit = push(b, thigh, inner, ox, oy, oz);
        if (bent) hit = push(b + 1, shin, inner, ox, oy, oz) || hit;
        return hit;
    }

    private boolean push(int b, int idx, int inner, double ox, double oy, double oz) {
        // The test uses the current hx, hy, hz, which earlier boxes may already have moved; on
        // failure they stay unchanged.
        if (!inside(b, hx, hy, hz)) return false;
        if (!bp.push(hx, hy, hz, ox, oy, oz, s0[idx], s1[idx], boxOf[b], inner, false)) return false;
        hx = bp.qx;
        hy = bp.qy;
        hz = bp.qz;
        return true;
    }

    /**
     * Maps the point into box-local coordinates with the stored inverse and tests it against the
     * box widened by PRE_EPS; a miss on y returns after one dot product.
     */
    private boolean inside(int b, double x, double y, double z) {
        double[] m = inv;
        int o = 12 * b;
        Colliders.Box box = boxOf[b];
        double dx = x - m[o + 9], dy = y - m[o + 10], dz = z - m[o + 11];
        double ly = m[o + 3] * dx + m[o + 4] * dy + m[o + 5] * dz;
        if (ly <= box.y0 - PRE_EPS || ly >= box.y1 + PRE_EPS) return false;
        double lx = m[o] * dx + m[o + 1] * dy + m[o + 2] * dz;
        if (lx <= box.x0 - PRE_EPS || lx >= box.x1 + PRE_EPS) return false;
        double lz = m[o + 6] * dx + m[o + 7] * dy + m[o + 8] * dz;
        return lz > box.z0 - PRE_EPS && lz < box.z1 + PRE_EPS;
    }

    /**
     * Row k of the stored 3x3 is column k of r divided by scale k, and slots 9 to 11 hold the
     * origin. This inverts the forward map used in addBox when r is a rotation.
     */
    private void setInv(int b, Frame fr, Colliders.Box box) {
        double[] r = fr.r, sc = fr.s;
        double[] m = inv;
        int o = 12 * b;
        for (int row = 0; row < 3; row++) {
            double k = 1.0 / sc[row];
            m[o + 3 * row] = r[row] * k;
            m[o + 3 * row + 1] = r[3 + row] * k;
            m[o + 3 * row + 2] = r[6 + row] * k;
        }
        m[o + 9] = fr.o[0];
        m[o + 10] = fr.o[1];
        m[o + 11] = fr.o[2];
        boxOf[b] = box;
    }

    /**
     * Rewrites the four box slots and all three sets of bounds from the s1 frames, so s1 must be
     * prepared first.
     */
    private void prepareLegs(BodyFrames f) {
        // A bend below BEND_EPS counts as straight.
        bentR = f.legBendR >= BodyKinematics.BEND_EPS;
        bentL = f.legBendL >= BodyKinematics.BEND_EPS;
        if (bentR) {
            // Knee overlap e depends on the bend and reshapes both the thigh box and the shin box.
            double e = Colliders.kneeOverlap(f.legBendR, kneeMin, kneeMax);
            Colliders.thigh(e, thR);
            Colliders.shin(e, shR);
        }
        if (bentL) {
            double e = Colliders.kneeOverlap(f.legBendL, kneeMin, kneeMax);
            Colliders.thigh(e, thL);
            Colliders.shin(e, shL);
        }

        // Each leg starts from reset bounds, and its result is copied out before the other leg
        // reuses ax0..az1.
        resetAabb();
        if (bentR) {
            addBox(s1[ShearFrame.THIGH_R].fr, thR);
            addBox(s1[ShearFrame.SHIN_R].fr, shR);
            setInv(0, s1[ShearFrame.THIGH_R].fr, thR);
            setInv(1, s1[ShearFrame.SHIN_R].fr, shR);
        } else {
            addBox(s1[ShearFrame.THIGH_R].fr, Colliders.LEG);
            setInv(0, s1[ShearFrame.THIGH_R].fr, Colliders.LEG);
        }
        rX0 = ax0; rY0 = ay0; rZ0 = az0; rX1 = ax1; rY1 = ay1; rZ1 = az1;

        resetAabb();
        if (bentL) {
            addBox(s1[ShearFrame.THIGH_L].fr, thL);
            addBox(s1[ShearFrame.SHIN_L].fr, shL);
            setInv(2, s1[ShearFrame.THIGH_L].fr, thL);
            setInv(3, s1[ShearFrame.SHIN_L].fr, shL);
        } else {
            addBox(s1[ShearFrame.THIGH_L].fr, Colliders.LEG);
            setInv(2, s1[ShearFrame.THIGH_L].fr, Colliders.LEG);
        }
        lX0 = ax0; lY0 = ay0; lZ0 = az0; lX1 = ax1; lY1 = ay1; lZ1 = az1;

        ax0 = Math.min(rX0, lX0); ay0 = Math.min(rY0, lY0); az0 = Math.min(rZ0, lZ0);
        ax1 = Math.max(rX1, lX1); ay1 = Math.max(rY1, lY1); az1 = Math.max(rZ1, lZ1);
    }

    private void resetAabb() {
        // Inverted infinite bounds make the first union with a real box equal to that box.
        ax0 = ay0 = az0 = Double.POSITIVE_INFINITY;
        ax1 = ay1 = az1 = Double.NEGATIVE_INFINITY;
    }

    /**
     * Local centre and half sizes are scaled by s, the centre goes to world through r and o, and
     * the world half extent on axis a is the sum of |r| times the local half sizes. Example: r
     * identity, s all 1, origin x 5 and box x 0..2 give x 5..7. The local hx, hy, hz shadow the
     * probe fields without changing them.
     */
    private void addBox(Frame fr, Colliders.Box b) {
        double[] r = fr.r, s = fr.s;
        double cx = s[0] * ((b.x0 + b.x1) / 2), cy = s[1] * ((b.y0 + b.y1) / 2), cz = s[2] * ((b.z0 + b.z1) / 2);
        double hx = Math.abs(s[0] * ((b.x1 - b.x0) / 2)),
                hy = Math.abs(s[1] * ((b.y1 - b.y0) / 2)),
                hz = Math.abs(s[2] * ((b.z1 - b.z0) / 2));
        for (int a = 0; a < 3; a++) {
            double c = fr.o[a] + (r[3 * a] * cx + r[3 * a + 1] * cy + r[3 * a + 2] * cz);
            double h = Math.abs(r[3 * a]) * hx + Math.abs(r[3 * a + 1]) * hy + Math.abs(r[3 * a + 2]) * hz;
            if (a == 0) {
                ax0 = Math.min(ax0, c - h);
                ax1 = Math.max(ax1, c + h);
            } else if (a == 1) {
                ay0 = Math.min(ay0, c - h);
                ay1 = Math.max(ay1, c + h);
            } else {
                az0 = Math.min(az0, c - h);
                az1 = Math.max(az1, c + h);
            }
        }
    }
}
