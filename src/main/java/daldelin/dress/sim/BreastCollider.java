/*
 * Builds and maintains breast collision data for a hair and ribbon preset. The constructor picks
 * the chest nodes, chest ribbons and qualifying chest links from the preset and target tables.
 * When the breast settings change, updateRest poses a neutral body with the current breast state.
 * It then measures how far each chest-ribbon row must be lifted along the upper-torso +Z axis to
 * clear the enlarged rest breast boxes, and rewrites restOffZ and restLen from that. prepare
 * rebuilds the left and right collision boxes from the current body frames, which edges then uses
 * through the owning solver, so prepare must run before edges in a step.
 */
package daldelin.dress.sim;

import java.util.Arrays;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;
import daldelin.dress.pose.BreastState;
import daldelin.dress.pose.PartId;
import daldelin.dress.pose.PoseFrame;
import daldelin.dress.pose.VehicleKind;
import daldelin.dress.preset.HairData;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetFormat;
import daldelin.dress.preset.RibbonData;

public final class BreastCollider
{
    /**
     * Rest-shape tuning: boxes are grown by REST_MARGIN on every side before testing, lifts are
     * rounded up to multiples of REST_STEP, and need() makes at most REST_ITERS exit steps per
     * point.
     */
    public static final double REST_MARGIN = 0.15;
    public static final double REST_STEP = 0.01;
    public static final int REST_ITERS = 8;
    /**
     * Root height and unit used only for the neutral pose filled in buildNeutralPose.
     */
    public static final double NEUTRAL_NECK_Y = 24.016;
    public static final double NEUTRAL_UNIT = 0.05859375;

    private final TargetTables t;
    private final HairData hr;
    private final RibbonData rb;
    private final SimParams params;
    private final int hairN, links;
    private final boolean[] breastNode;
    /**
     * Indices of ribbons with at least one row whose left or right node is in the chest group.
     */
    private final int[] chestRibbons;
    private final int[] breastLinks;
    /**
     * restOffZ is per hair node and restLen per link; updateRest rewrites both in place, and the
     * accessors hand out these same arrays.
     */
    private final double[] restOffZ, restLen;
    private final Colliders.Box boxL = new Colliders.Box(), boxR = new Colliders.Box();
    private final PoseFrame neutralPose = new PoseFrame();
    private final BodyFrames restFrames = new BodyFrames();
    private final BodyKinematics kin;
    private final Frame relL = new Frame(), relR = new Frame();
    /**
     * restBox holds the rest breast box as x0,x1,y0,y1,z0,z1 and serves both breasts through relL
     * and relR; loc is scratch written by local(), so each inside or exit call overwrites the
     * previous local point.
     */
    private final double[] restBox = new double[6], dirL = new double[3], dirR = new double[3], loc = new double[3];
    /**
     * Per-row need for the ribbon being processed, sized to the longest ribbon plus two and
     * cleared for each ribbon before use.
     */
    private final double[] rowNeed;

    /**
     * Cache key of the last updateRest input, with floats stored in thousandths by mil; keyValid
     * is false until the first call, so that call always rebuilds.
     */
    private boolean keyValid, keyOn, keyPhysics, keyUniboob, keyArmor;
    private long keyBust, keySizeL, keyCleavage, keyXOff, keyYOff, keyZOff;

    public BreastCollider(Preset preset, TargetTables tables, SimParams p)
    {
        if (preset == null || tables == null || p == null)
            throw new IllegalArgumentException("BreastCollider: null");
        t = tables; hr = preset.hair; rb = preset.ribbons; params = p;
        hairN = hr.n; links = hr.links;

        breastNode = new boolean[hairN];
        // A node is a breast node when it is free and either chest-grouped or has a rest z above
        // 2.2.
        for (int i = 0; i < hairN; i++)
            breastNode[i] = t.hairFree[i] && (t.hairGroup[i] == PresetFormat.GROUP_CHEST || hr.rl[3 * i + 2] > 2.2f);

        int[] tmp = new int[rb.locks];
        int nc = 0, maxRows = 0;
        for (int rid = 0; rid < rb.locks; rid++)
        {
            boolean chest = false;
            int cnt = rb.rowCount[rid];
            // maxRows is taken over every ribbon, not only chest ones, so rowNeed fits any ribbon.
            if (cnt > maxRows) maxRows = cnt;
            for (int k = 0; k < cnt; k++)
            {
                int row = rb.rowStart[rid] + k;
                if (t.hairGroup[rb.nodeL[row]] == PresetFormat.GROUP_CHEST
                 || t.hairGroup[rb.nodeR[row]] == PresetFormat.GROUP_CHEST) { chest = true; break; }
            }
            if (chest) tmp[nc++] = rid;
        }
        chestRibbons = Arrays.copyOf(tmp, nc);
        rowNeed = new double[maxRows + 2];

        // onChest marks every node on any row of a chest ribbon and is used only to filter links
        // below.
        boolean[] onChest = new boolean[hairN];
        for (int rid : chestRibbons)
        {
            for (int k = 0; k < rb.rowCount[rid]; k++)
            {
                int row = rb.rowStart[rid] + k;
                onChest[rb.nodeL[row]] = true;
                onChest[rb.nodeR[row]] = true;
            }
        }
        int[] tl = new int[links];
        int nl = 0;
        for (int q = 0; q < links; q++)
        {
            int a = hr.la[q], b = hr.lb[q];
            byte kind = hr.kind[q];
            boolean ok = kind == PresetFormat.KIND_ROW || kind == PresetFormat.KIND_VERT || kind == PresetFormat.KIND_DIAG;
            // Only row, vert and diag links qualify, with both ends on chest ribbons and at least one end free.
            if (ok && onChest[a] && onChest[b] && (t.hairFree[a] || t.hairFree[b])) tl[nl++] = q;
        }
        breastLinks = Arrays.copyOf(tl, nl);
        restOffZ = new double[hairN];
        restLen = new double[links];
        // Start from the preset's stored rest lengths; updateRest replaces them only for links
        // with a lifted end.
        for (int q = 0; q < links; q++) restLen[q] = hr.lcr[q];

        kin = new BodyKinematics(preset.cloth.rowTorsoF, t.pin);
        // The fixed parts of the neutral pose are filled once here; updateRest later replaces only
        // its breast state.
        buildNeutralPose();
    }

    public boolean node(int i) { return breastNode[i]; }
    public int[] ribbons() { return chestRibbons; }
    public int[] links() { return breastLinks; }
    public double[] restOffZ() { return restOffZ; }
    public double[] restLen() { return restLen; }
    public Colliders.Box boxLeft() { return boxL; }
    public Colliders.Box boxRight() { return boxR; }

    public void prepare(BodyFrames f)
    {
        // Both boxes come from the same breastBox values; true fills boxL and false fills boxR.
        Colliders.breast(f.breastBox, params.breastSkin, true, boxL);
        Colliders.breast(f.breastBox, params.breastSkin, false, boxR);
    }

    public boolean updateRest(BreastState breast, boolean breastOn)
    {
        // Returns false without touching restOffZ or restLen when the settings match the last call
        // to the thousandth.
        if (keyValid && sameKey(breast, breastOn)) return false;
        saveKey(breast, breastOn);
        keyValid = true;
        // Offsets are cleared first, so nodes outside chest ribbons and nodes on shared rows end
        // with no lift.
        Arrays.fill(restOffZ, 0.0);
        if (!breastOn)
        {
            for (int q = 0; q < links; q++) restLen[q] = hr.lcr[q];
            return true;
        }

        neutralPose.breast.copyFrom(breast);
        neutralPose.breast.active = true;
        // With physics on, the rest pose holds each breast at a bounce of 1.25 times bust, for
        // example bust 0.8 gives 1.0, with no bounce rotation.
        float rest = breast.physics ? (float) (1.25 * breast.bust) : 0.0f;
        neutralPose.breast.bounceYL = rest; neutralPose.breast.bounceYR = rest;
        neutralPose.breast.bounceRotL = 0.0f; neutralPose.breast.bounceRotR = 0.0f;
        kin.build(neutralPose, restFrames);
        System.arraycopy(restFrames.breastBox, 0, restBox, 0, 6);
        // relL and relR express each breast frame in upper-torso coordinates, so rest positions
        // from rl are mapped into breast-local space by them; dirL and dirR are the +Z axis taken
        // through rotateInv, the direction along which need() lifts points.
        toUpperLocal(restFrames.upperTorso, restFrames.breastL, relL);
        toUpperLocal(restFrames.upperTorso, restFrames.breastR, relR);
        relL.rotateInv(0.0, 0.0, 1.0, dirL, 0);
        relR.rotateInv(0.0, 0.0, 1.0, dirR, 0);

        float[] rl = hr.rl;
        for (int rid : chestRibbons)
        {
            int cnt = rb.rowCount[rid], from = rb.rowStart[rid];
            // Cleared per ribbon, so shared rows keep a need of 0 when their neighbours read them.
            for (int k = 0; k < cnt; k++) rowNeed[k] = 0.0;
            for (int k = 0; k < cnt; k++)
            {
                int row = from + k;
                if ((rb.rowFlags[row] & PresetFormat.ROW_SHARED) != 0) continue;
                int nl = rb.nodeL[row], nr = rb.nodeR[row];
                // A row's need is the largest lift among its two nodes, the midpoints to the
                // same-side nodes of the rows before and after, and the midpoint between its own
                // two nodes, which is only tested when a neighbouring row exists.
                double need = Math.max(need(rl[3 * nl], rl[3 * nl + 1], rl[3 * nl + 2]),
                                       need(rl[3 * nr], rl[3 * nr + 1], rl[3 * nr + 2]));
                for (int d = -1; d <= 1; d += 2)
                {
                    int k2 = k + d;
                    if (k2 < 0 || k2 >= cnt) continue;
                    int row2 = from + k2;
                    need = Math.max(need, needMid(rl, nl, rb.nodeL[row2]));
                    need = Math.max(need, needMid(rl, nr, rb.nodeR[row2]));
                    need = Math.max(need, needMid(rl, nl, nr)); /* lateral span midpoint */
                }
                rowNeed[k] = need;
            }
            for (int k = 0; k < cnt; k++)
            {
                int row = from + k;
                if ((rb.rowFlags[row] & PresetFormat.ROW_SHARED) != 0) continue;
                // Each row takes the max of its own need and its neighbours', widening the lift by
                // one row; for example needs 0, 0.12, 0 all become 0.12.
                double sh = rowNeed[k];
                if (k > 0) sh = Math.max(sh, rowNeed[k - 1]);
                if (k + 1 < cnt) sh = Math.max(sh, rowNeed[k + 1]);
                restOffZ[rb.nodeL[row]] = sh;
                restOffZ[rb.nodeR[row]] = sh;
            }
        }
        for (int q = 0; q < links; q++)
        {
            int a = hr.la[q], b = hr.lb[q];
            // Links with neither end lifted keep the preset length; the rest are remeasured from
            // rl with each end's z raised by its offset.
            if (restOffZ[a] == 0.0 && restOffZ[b] == 0.0) { restLen[q] = hr.lcr[q]; continue; }
            double dx = rl[3 * b] - rl[3 * a];
            double dy = rl[3 * b + 1] - rl[3 * a + 1];
            double dz = (rl[3 * b + 2] + restOffZ[b]) - (rl[3 * a + 2] + restOffZ[a]);
            restLen[q] = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return true;
    }

    private void buildNeutralPose()
    {
        PoseFrame p = neutralPose;
        Arrays.fill(p.rootR, 0.0);
        // rootR is diag(1, -1, -1), flipping y and z; the other pose arrays are zeroed or set to
        // unit scale.
        p.rootR[0] = 1.0; p.rootR[4] = -1.0; p.rootR[8] = -1.0;
        p.rootT[0] = 0.0; p.rootT[1] = NEUTRAL_NECK_Y; p.rootT[2] = 0.0;
        p.unit = NEUTRAL_UNIT; p.entryScale = 1.0f;
        Arrays.fill(p.rootWorld, 0.0);
        Arrays.fill(p.positionOffset, 0.0);
        Arrays.fill(p.pivot, 0.0f);
        Arrays.fill(p.angle, 0.0f);
        Arrays.fill(p.scale, 1.0f);
        Arrays.fill(p.bend, 0.0f);

        // Arms and legs get mirrored pivots at x of ±5 and ±1.9.
        pivot(p, PartId.RIGHT_ARM, -5.0f, 2.0f, 0.0f);
        pivot(p, PartId.LEFT_ARM, 5.0f, 2.0f, 0.0f);
        pivot(p, PartId.RIGHT_LEG, -1.9f, 12.0f, 0.0f);
        pivot(p, PartId.LEFT_LEG, 1.9f, 12.0f, 0.0f);
        p.flags = 0;
        p.vehicle = VehicleKind.NONE;
    }

    private static void pivot(PoseFrame p, int part, float x, float y, float z)
    {
        p.pivot[3 * part] = x; p.pivot[3 * part + 1] = y; p.pivot[3 * part + 2] = z;
    }

    private static void toUpperLocal(Frame u, Frame b, Frame rel)
    {
        // rel.r is the transpose of u.r times b.r (row-major 3x3) and rel.o is u.r transposed
        // times (b.o minus u.o), which gives b in u's frame when u.r is orthonormal; scale is
        // forced to 1.
        double[] ur = u.r, br = b.r, rr = rel.r;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                rr[3 * i + j] = ur[i] * br[j] + ur[3 + i] * br[3 + j] + ur[6 + i] * br[6 + j];
        rel.s[0] = rel.s[1] = rel.s[2] = 1.0;
        double dx = b.o[0] - u.o[0], dy = b.o[1] - u.o[1], dz = b.o[2] - u.o[2];
        rel.o[0] = ur[0] * dx + ur[3] * dy + ur[6] * dz;
        rel.o[1] = ur[1] * dx + ur[4] * dy + ur[7] * dz;
        rel.o[2] = ur[2] * dx + ur[5] * dy + ur[8] * dz;
    }

    private double needMid(float[] rl, int a, int b)
    {
        return need((rl[3 * a] + rl[3 * b]) / 2.0f, (rl[3 * a + 1] + rl[3 * b + 1]) / 2.0f,
                    (rl[3 * a + 2] + rl[3 * b + 2]) / 2.0f);
    }

    private double need(double x, double y, double z)
    {
        // Marches the point along the rest +Z axis: each round it is still inside either enlarged
        // box, dz grows by the longer exit distance along dirL or dirR plus 1e-9, so a zero exit
        // still advances. After REST_ITERS rounds it stops even if still inside. The result is
        // rounded up to REST_STEP, for example dz 0.123 gives 0.13, and no overlap gives 0.
        double dz = 0.0;
        for (int it = 0; it < REST_ITERS; it++)
        {
            boolean inL = inside(relL, x, y, z + dz), inR = inside(relR, x, y, z + dz);
            if (!inL && !inR) break;
            double nd = dz;
            if (inL) nd = Math.max(nd, dz + exit(relL, dirL, x, y, z + dz));
            if (inR) nd = Math.max(nd, dz + exit(relR, dirR, x, y, z + dz));
            dz = nd + 1.0e-9;
        }
        if (dz <= 0.0) return 0.0;
        return Math.ceil(dz / REST_STEP) * REST_STEP;
    }

    private boolean inside(Frame rel, double x, double y, double z)
    {
        local(rel, x, y, z);
        double m = REST_MARGIN;
        // Strict test against the box grown by REST_MARGIN on all six sides, in the given breast's
        // local frame.
        return loc[0] - restBox[0] > -m && restBox[1] - loc[0] > -m
            && loc[1] - restBox[2] > -m && restBox[3] - loc[1] > -m
            && loc[2] - restBox[4] > -m && restBox[5] - loc[2] > -m;
    }

    private double exit(Frame rel, double[] dir, double x, double y, double z)
    {
        local(rel, x, y, z);
        double m = REST_MARGIN;
        // The distance along dir to leave the enlarged box is the smallest per-axis slab exit; an
        // infinite result (dir all zero) or a negative one counts as 0.
        double tt = slab(loc[0], dir[0], restBox[0] - m, restBox[1] + m);
        tt = Math.min(tt, slab(loc[1], dir[1], restBox[2] - m, restBox[3] + m));
        tt = Math.min(tt, slab(loc[2], dir[2], restBox[4] - m, restBox[5] + m));
        return tt == Double.POSITIVE_INFINITY || tt < 0.0 ? 0.0 : tt;
    }

    private static double slab(double l, double d, double lo, double hi)
    {
        // Returns the t at which l + t·d reaches the bound in the direction of travel; a zero
        // component never limits the exit.
        if (d > 0.0) return (hi - l) / d;
        if (d < 0.0) return (lo - l) / d;
        return Double.POSITIVE_INFINITY;
    }

    private void local(Frame rel, double x, double y, double z)
    {
        rel.toLocal(x, y, z, loc, 0);
    }

    /** Pushes two interior points of each chest link out of the breast boxes and spreads the correction onto the link's endpoints. */
    void edges(HairSolver owner, ShearFrame[] f0, ShearFrame[] f1)
    {
        double[] p = owner.pos, o = owner.start;
        for (int e = 0; e < breastLinks.length; e++)
        {
            int q = breastLinks[e];
            int a = hr.la[q], b = hr.lb[q];
            double wa = owner.freeWeight(a), wb = owner.freeWeight(b);
            if (wa == 0.0 && wb == 0.0) continue;
            int a3 = 3 * a, b3 = 3 * b;
            for (int s = 0; s < 2; s++)
            {
                // Two samples at 0.33 and 0.67 along the link are taken at the current positions,
                // and matching samples at the start positions are passed to pushBox with them.
                double u = s == 0 ? 0.33 : 0.67, v = 1.0 - u;
                double x = p[a3] * v + p[b3] * u, y = p[a3 + 1] * v + p[b3 + 1] * u, z = p[a3 + 2] * v + p[b3 + 2] * u;
                double ox = o[a3] * v + o[b3] * u, oy = o[a3 + 1] * v + o[b3 + 1] * u, oz = o[a3 + 2] * v + o[b3 + 2] * u;
                owner.beginPoint(x, y, z);
                boolean hit = owner.pushBox(f0[ShearFrame.BREAST_L], f1[ShearFrame.BREAST_L], boxL, Colliders.NO_INNER, ox, oy, oz);
                // The compound |= still evaluates the right-box push when the left box already
                // hit.
                hit |= owner.pushBox(f0[ShearFrame.BREAST_R], f1[ShearFrame.BREAST_R], boxR, Colliders.NO_INNER, ox, oy, oz);
                if (!hit) continue;
                double ddx = owner.pointX() - x, ddy = owner.pointY() - y, ddz = owner.pointZ() - z;
                // The delta d is split by freeWeight so that moving a by ga·d and b by gb·d moves
                // the sample by exactly d, since v·ga + u·gb = 1. For u 0.33 and wa = wb = 1: den
                // = 0.5578, ga ≈ 1.201, gb ≈ 0.592. A zero-weight end gets nothing.
                double den = v * v * wa + u * u * wb;
                if (den == 0.0) continue;
                double ga = wa * v / den, gb = wb * u / den;
                if (wa != 0.0) owner.accumulateEdge(a, ddx * ga, ddy * ga, ddz * ga);
                if (wb != 0.0) owner.accumulateEdge(b, ddx * gb, ddy * gb, ddz * gb);
            }
        }
    }

    private boolean sameKey(BreastState b, boolean on)
    {
        return keyOn == on && keyPhysics == b.physics && keyUniboob == b.uniboob && keyArmor == b.armorCovered
            && keyBust == mil(b.bust) && keySizeL == mil(b.sizeL) && keyCleavage == mil(b.cleavage)
            && keyXOff == mil(b.xOff) && keyYOff == mil(b.yOff) && keyZOff == mil(b.zOff);
    }

    private void saveKey(BreastState b, boolean on)
    {
        keyOn = on; keyPhysics = b.physics; keyUniboob = b.uniboob; keyArmor = b.armorCovered;
        keyBust = mil(b.bust); keySizeL = mil(b.sizeL); keyCleavage = mil(b.cleavage);
        keyXOff = mil(b.xOff); keyYOff = mil(b.yOff); keyZOff = mil(b.zOff);
    }

    /**
     * Quantizes to thousandths: 0.5004 and 0.4996 both give 500, so smaller changes do not trigger
     * a rebuild.
     */
    private static long mil(float v) { return Math.round(1000.0 * v); }
}
