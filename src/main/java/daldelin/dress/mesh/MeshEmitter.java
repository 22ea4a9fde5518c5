package daldelin.dress.mesh;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.sim.Drape;
import daldelin.dress.sim.LegDisplace;
import daldelin.dress.sim.SimParams;
import daldelin.dress.sim.SimSnapshot;
import daldelin.dress.sim.TargetEvaluator;

/**
 * Turns a sim snapshot — or, when there is none, the targets for the current
 * frame — into quads for a QuadSink. The emitter owns its TargetEvaluator and
 * caches the prepared nodes per slot.
 */
public final class MeshEmitter {
    /** Ray offset. */
    static final double RAY_EPS = 0.00025;

    /** Extra distance along the camera ray for the hair shell copy. */
    static final double COPY_DEPTH_PX = 0.08;

    /** Offset along the node normal for the over layer, per tier. */
    static final double[] OVER_OFF = {0.25, 0.12, 0.12};

    /** Scale along the camera ray, per tier. */
    static final double[] TIER_S = {0.99975, 1.0, 1.00025};

    /** Scale along the camera ray for hair ribbons. */
    static final double HAIR_S = 0.99975;

    static final int COLOR_FACE = 0xFFFFFFFF;
    /** Flat back-face colors, distinct for cloth and hair. */
    static final int COLOR_BACK_CLOTH = 0xFF737373;
    static final int COLOR_BACK_HAIR = 0xFF8C8C8C;

    /** Quads whose squared cross-diagonal normal is below this (or NaN) are
     *  skipped. */
    static final double DEGENERATE_QN2 = 1.0e-10;

    /** Node normals with a squared length below this fall back to the quad
     *  normal. */
    static final double NORMAL_MIN2 = 0.25;
    /** Near range without a snapshot; beyond it, with the cage, cloth uses the
     *  rigid targets. */
    static final double DRAPE_LOD_BLOCKS = 16.0;
    /** Near range with a snapshot. */
    static final double DRAPE_CARRY_BLOCKS = 12.0;
    /** Leg rotation threshold passed to Drape.legsMoved. */
    static final double LEGS_MOVED_RAD = Math.toRadians(1.5);
    /** Scratch for the current frame's leg relations. */
    private final double[] legRelNow = new double[36];
    /** Distance up to which the cage render fix runs. */
    static final double LEG_FIX_BLOCKS = 24.0;
    /** Below this distance from the camera the copy shift is not applied. */
    static final double MIN_RAY_DIST = 0.001;

    // ---- state -------------------------------------------------------------

    private final DressMesh mesh;
    /** Own evaluator for targets on the current frame. */
    private final TargetEvaluator targets;
    /** Own leg displacer; may be null. */
    private final LegDisplace legs;
    private final int nCloth;
    private final int nHair;

    /** Prepared node buffers and the inputs they were built from. One slot for
     *  keyed world passes, one for GUI, one for passes without a shape key. */
    private static final class Slot {
        final double[] tC, tH;
        final double[] dpC, dpH;
        final float[] pC, nC, pH, nH;
        long key = -1;
        /** Identity of the snapshot the slot was built from. */
        SimSnapshot snapRef;
        long seq = -1;
        double seat = Double.NaN;
        boolean normalsFromSnap;
        /** Whether leg displacement was applied to this cloth. */
        boolean legsOn;
        /** Cache validity. key == -1 alone can't mark a dead slot: the keyless
         *  slot is written with exactly that key. */
        boolean valid;
        /** Largest horizontal distance of the nodes from the pelvis. */
        double maxRadiusPx;

        Slot(int nCloth, int nHair) {
            tC = new double[3 * nCloth];
            tH = new double[3 * nHair];
            dpC = new double[3 * nCloth];
            dpH = new double[3 * nHair];
            pC = new float[3 * nCloth];
            nC = new float[3 * nCloth];
            pH = new float[3 * nHair];
            nH = new float[3 * nHair];
        }
    }

    private final Slot world; // keyed world passes
    private Slot gui;         // GUI pass
    private Slot keyless;     // passes without a shape key — rebuilt every frame
    private Slot last;        // slot written by the last prepare

    private final float[] xyz = new float[12];
    private final float[] uv = new float[8];
    private final float[] nrm = new float[12];
    private final double[] qx = new double[4], qy = new double[4], qz = new double[4];
    private final double[] nx = new double[4], ny = new double[4], nz = new double[4];
    private final double[] anchor = new double[3];

    // ------------------------------------------------------------------------

    public MeshEmitter(DressMesh mesh, TargetEvaluator ownTargets, int nCloth, int nHair) {
        this(mesh, ownTargets, null, nCloth, nHair);
    }

    public MeshEmitter(DressMesh mesh, TargetEvaluator ownTargets, LegDisplace ownLegs,
            int nCloth, int nHair) {
        // Slot arrays are sized from these counts but indexed through the mesh's quad tables, so
        // the counts must match the mesh exactly.
        if (mesh == null || ownTargets == null) throw new IllegalArgumentException("MeshEmitter: null");
        if (nCloth != mesh.nCloth || nHair != mesh.nHair)
            throw new IllegalArgumentException("узлы не совпали с мешем: " + nCloth + "/" + nHair
                    + " против " + mesh.nCloth + "/" + mesh.nHair);
        this.mesh = mesh;
        this.targets = ownTargets;
        this.legs = ownLegs;
        this.nCloth = nCloth;
        this.nHair = nHair;
        this.world = new Slot(nCloth, nHair);
    }

    /**
     * @param snap may be null; then the targets for the current frame are
     *             rendered directly and the normals are computed from them.
     */
    public void emit(SimSnapshot snap, BodyFrames current, double seatWeight,
            EmitParams p, QuadSink sink) {
        // The outputs are reset on every emit. The quad and skip counters then accumulate in
        // emitQuad.
        p.outQuads = 0;
        p.outSkipped = 0;
        p.outNodesInvalid = false;
        SimSnapshot use = usable(snap, p);
        Slot s = slot(p);
        if (!prepare(s, use, current, seatWeight, p)) {
            // Non-finite nodes: close the pass without quads.
            sink.end();
            return;
        }
        // Order of output: six tier ranges of cloth, then the hair ribbons, then the hair copy.
        for (int j = 0; j < 6; j++) emitTierRange(s, j, p, sink);
        if (!p.hideHair) {
            emitRibbons(s, false, p, sink);
            if (p.copies) emitRibbons(s, true, p, sink);
        }
        sink.end();
    }

    public DressMesh mesh() { return mesh; }

    /** Cloth nodes written by the last emit — valid only until the next emit. */
    public float[] preparedClothP() { return last == null ? null : last.pC; }

    /**
     * Same lifetime as preparedClothP.
     */
    public float[] preparedHairP() { return last == null ? null : last.pH; }

    /** A snapshot is used only outside GUI and only when its arrays match the
     *  mesh. */
    private SimSnapshot usable(SimSnapshot snap, EmitParams p) {
        // GUI never uses a snapshot, so GUI geometry is always built from the targets.
        if (snap == null || p.pass == PassKind.GUI) return null;
        if (snap.clothP.length != 3 * nCloth || snap.hairP.length != 3 * nHair) return null; // foreign or stale arrays
        return snap;
    }

    private Slot slot(EmitParams p) {
        if (p.pass == PassKind.GUI) {
            if (gui == null) gui = new Slot(nCloth, nHair);
            return gui;
        }
        // A shape key of -1 means no key. All such passes share one slot, and the reuse check in
        // prepare never fires for them.
        if (p.shapeKey == -1L) {
            if (keyless == null) keyless = new Slot(nCloth, nHair);
            return keyless;
        }
        return world;
    }

    /** Refills the slot unless it already holds the result for the same
     *  inputs. False — the nodes are not finite, nothing to write. */
    private boolean prepare(Slot s, SimSnapshot snap, BodyFrames cur,
            double seat, EmitParams p) {
        // last is set before a possible failure, so after a failed emit the prepared arrays may
        // hold non-finite values.
        last = s;
        boolean fromSnap = snap != null && !p.recomputeNormals;
        // leg displacement only on real snapshot nodes
        boolean legsOn = legs != null && snap != null
                && p.legDisplace;
        // Reuse needs the same snapshot object and seq, so a snapshot refilled in place is caught.
        // The seat must match exactly, and a NaN seat never matches. A slot built with legs on
        // also serves a request without them.
        if (p.shapeKey != -1L && s.valid && s.key == p.shapeKey && s.snapRef == snap
                && (snap == null || s.seq == snap.seq) && s.seat == seat
                && s.normalsFromSnap == fromSnap && (s.legsOn || !legsOn)) {
            p.outMaxRadiusPx = s.maxRadiusPx;
            return true; // slot already holds this result
        }

        // With the cage, cloth outside the near range follows the rigid targets.
        boolean near = p.pass != PassKind.GUI && p.distanceBlocks
                <= (snap != null ? DRAPE_CARRY_BLOCKS : DRAPE_LOD_BLOCKS);
        if (near && snap != null && SimParams.CAGE) {
            // With a snapshot, nearness also depends on how the legs moved since it.
            Drape.legRel(cur, legRelNow);
            // With a snapshot and the cage, cloth stays draped only if legsMoved reports true.
            // Otherwise it falls back to the rigid targets.
            near = Drape.legsMoved(snap.legRel, legRelNow, LEGS_MOVED_RAD);
        }
        boolean rigid = SimParams.CAGE && !near;
        if (!rigid) {
            targets.cloth(cur, seat, s.tC);
        } else {
            targets.clothRigid(cur, s.tC);
        }
        targets.hair(cur, p.chestUpWeight, s.tH);
        if (snap != null) {
            // Snapshot nodes carried over onto our targets by the target delta.
            float[] cp = snap.clothP, ct = rigid ? snap.clothR : snap.clothT;
            float[] hp = snap.hairP, ht = snap.hairT;
            for (int i = 0, n = 3 * nCloth; i < n; i++)
                s.dpC[i] = cp[i] + (s.tC[i] - ct[i]);
            // Leg displacement runs on the double nodes, before the render fix and before the
            // float copy.
            if (legsOn) legs.apply(s.dpC, snap, cur, seat);
            // Cage render fix within LEG_FIX_BLOCKS.
            boolean fixed = SimParams.CAGE && p.pass != PassKind.GUI
                    && p.distanceBlocks <= LEG_FIX_BLOCKS && targets.drape()
                .renderFix(s.dpC, snap.clothN, cur, seat, 1.0, 3.0);
            for (int i = 0, n = 3 * nCloth; i < n; i++) s.pC[i] = (float) s.dpC[i];
            for (int i = 0, n = 3 * nHair; i < n; i++) {
                double v = hp[i] + (s.tH[i] - ht[i]);
                s.dpH[i] = v;
                s.pH[i] = (float) v;
            }
            if (fromSnap) {
                // Snapshot cloth normals unless the render fix moved the nodes.
                if (fixed) NodeNormals.cloth(mesh.header, s.dpC, s.nC);
                else System.arraycopy(snap.clothN, 0, s.nC, 0, 3 * nCloth);
                System.arraycopy(snap.hairN, 0, s.nH, 0, 3 * nHair);
            } else {
                NodeNormals.cloth(mesh.header, s.dpC, s.nC);
                NodeNormals.hair(mesh.ribbons, mesh.header.sign, s.dpH, s.nH);
            }
        } else {
            // No snapshot: render the targets directly.
            for (int i = 0, n = 3 * nCloth; i < n; i++) s.pC[i] = (float) s.tC[i];
            for (int i = 0, n = 3 * nHair; i < n; i++) s.pH[i] = (float) s.tH[i];
            NodeNormals.cloth(mesh.header, s.tC, s.nC);
            NodeNormals.hair(mesh.ribbons, mesh.header.sign, s.tH, s.nH);
        }
        // This runs after every branch, so shared hair normals follow the head even when the rest
        // come from the snapshot.
        anchorNormals(cur, s.nH);
        // Finiteness check and horizontal radius from the pelvis over all
        // published nodes.
        double ax = cur.pelvis.o[0], az = cur.pelvis.o[2];
        double sum = 0, maxR2 = 0;
        for (int i = 0, n = 3 * nCloth; i < n; i += 3) {
            double x = s.pC[i], y = s.pC[i + 1], z = s.pC[i + 2];
            // One NaN or infinite coordinate makes the sum non-finite, so a single test covers
            // every node.
            sum += x + y + z;
            // The radius is horizontal only (x and z from the pelvis origin). Example: dx 3, dz 4
            // gives r2 25, radius 5.
            double dx = x - ax, dz = z - az, r2 = dx * dx + dz * dz;
            if (r2 > maxR2) maxR2 = r2;
        }
        for (int i = 0, n = 3 * nHair; i < n; i += 3) {
            double x = s.pH[i], y = s.pH[i + 1], z = s.pH[i + 2];
            sum += x + y + z;
            double dx = x - ax, dz = z - az, r2 = dx * dx + dz * dz;
            if (r2 > maxR2) maxR2 = r2;
        }
        if (!Double.isFinite(sum)) {
            s.valid = false; // keyless pass reuses the slot — invalidate explicitly
            p.outNodesInvalid = true;
            return false;
        }
        s.maxRadiusPx = Math.sqrt(maxR2);
        p.outMaxRadiusPx = s.maxRadiusPx;
        // Cache metadata is written only after the finiteness check passes.
        s.key = p.shapeKey;
        s.snapRef = snap;
        s.seq = snap == null ? -1 : snap.seq;
        s.seat = seat;
        s.normalsFromSnap = fromSnap;
        s.legsOn = legsOn;
        s.valid = true;
        return true;
    }

    /** Sets the normals of the hair nodes shared with the head, left and right,
     *  to the local normals rotated by the head frame. */
    private void anchorNormals(BodyFrames cur, float[] nH) {
        int[] nodes = mesh.sharedNodes;
        float[] local = mesh.sharedNrmLocal;
        Frame head = cur.head;
        for (int j = 0; j < mesh.sharedRows; j++) {
            int l3 = 3 * j;
            head.rotate(local[l3], local[l3 + 1], local[l3 + 2], anchor, 0);
            float ax = (float) anchor[0], ay = (float) anchor[1], az = (float) anchor[2];
            // Both nodes of a row get the same rotated normal, so the shared seam shades
            // continuously.
            int aL = 3 * nodes[2 * j], aR = 3 * nodes[2 * j + 1];
            nH[aL] = ax; nH[aL + 1] = ay; nH[aL + 2] = az;
            nH[aR] = ax; nH[aR + 1] = ay; nH[aR + 2] = az;
        }
    }

    // ---- emission ----------------------------------------------------------

    private void emitTierRange(Slot s, int j, EmitParams p, QuadSink sink) {
        int k = DressMesh.TIER_OF_RANGE[j];
        boolean over = DressMesh.LAYER_OF_RANGE[j] == 1;
        // Only the over layer is pushed out along the node normal. The under layer sits on the
        // nodes.
        double off = over ? OVER_OFF[k] : 0;
        double sRay = TIER_S[k];
        // Range j covers quads tierRange[j] up to, but not including, tierRange[j + 1].
        int to = mesh.tierRange[j + 1];
        for (int q = mesh.tierRange[j]; q < to; q++)
            emitQuad(s.pC, s.nC, mesh.tq, 4 * q, mesh.tuv, 8 * q,
                    off, sRay, 0, 0, COLOR_BACK_CLOTH, p, sink);
    }

    /** Hair ribbons; the copy pass pushes them back along the camera ray and
     *  shifts v by the per-quad gap. */
    private void emitRibbons(Slot s, boolean copy, EmitParams p, QuadSink sink) {
        double shift = copy ? COPY_DEPTH_PX : 0;
        for (int q = 0, n = mesh.ribbonQuads; q < n; q++) {
            // dv is nonzero only for the copy, and it shifts only v.
            float dv = copy ? mesh.rGapDv[q] : 0;
            emitQuad(s.pH, s.nH, mesh.rq, 4 * q, mesh.ruv, 8 * q,
                    0, HAIR_S, shift, dv, COLOR_BACK_HAIR, p, sink);
        }
    }

    private void emitQuad(float[] pos, float[] nod, int[] idx, int io,
            float[] uvSrc, int uo, double off, double sRay,
            double copyShift, float dV, int backColor, EmitParams p, QuadSink sink) {
        for (int j = 0; j < 4; j++) {
            int i3 = 3 * idx[io + j];
            qx[j] = pos[i3] + nod[i3] * off;
            qy[j] = pos[i3 + 1] + nod[i3 + 1] * off;
            qz[j] = pos[i3 + 2] + nod[i3 + 2] * off;
        }
        // Cross product of the diagonals 0→2 and 1→3. Its length is twice the area of a planar
        // quad. Example: a unit square gives (0,0,2), so qn2 is 4.
        double ex = qx[2] - qx[0], ey = qy[2] - qy[0], ez = qz[2] - qz[0];
        double bx = qx[3] - qx[1], by = qy[3] - qy[1], bz = qz[3] - qz[1];
        double qnx = ey * bz - ez * by, qny = ez * bx - ex * bz, qnz = ex * by - ey * bx;
        double qn2 = qnx * qnx + qny * qny + qnz * qnz;
        if (!(qn2 >= DEGENERATE_QN2)) { // also catches NaN
            p.outSkipped++;
            return;
        }
        // Sides to emit (bit 1 front, bit 2 back): a quad clearly facing toward
        // or away from the camera gets one side, inside the edge band both.
        int sides = 3;
        if (p.rayBias && p.backside && SIDE_CULL) {
            double mx = 0.25 * (qx[0] + qx[1] + qx[2] + qx[3]) - p.cameraSim[0];
            double my = 0.25 * (qy[0] + qy[1] + qy[2] + qy[3]) - p.cameraSim[1];
            double mz = 0.25 * (qz[0] + qz[1] + qz[2] + qz[3]) - p.cameraSim[2];
            // m points from the camera to the quad centre, so side is positive when the normal
            // faces the camera. edge scales by |qn|·|m|, which makes this a cosine test: both
            // sides are kept while |cos| ≤ SIDE_EDGE. The test uses positions before the ray
            // scaling below.
            double side = -(qnx * mx + qny * my + qnz * mz);
            double edge = SIDE_EDGE * Math.sqrt(qn2 * (mx * mx + my * my + mz * mz));
            if (side > edge) {
                sides = mesh.flipWinding ? 2 : 1;
            } else if (side < -edge) {
                sides = mesh.flipWinding ? 1 : 2;
            }
        }
        if (p.rayBias) {
            // Scale the corners along the camera ray.
            double cx = p.cameraSim[0], cy = p.cameraSim[1], cz = p.cameraSim[2];
            for (int j = 0; j < 4; j++) {
                double dx = qx[j] - cx, dy = qy[j] - cy, dz = qz[j] - cz;
                // sRay below 1 pulls the corner toward the camera. copyShift/d adds a fixed
                // absolute depth: at d = 2, k grows by 0.04 and the corner moves 0.08 farther.
                // MIN_RAY_DIST avoids dividing by a near-zero distance.
                double k = sRay;
                if (copyShift != 0) {
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (d >= MIN_RAY_DIST) k += copyShift / d;
                }
                qx[j] = cx + dx * k;
                qy[j] = cy + dy * k;
                qz[j] = cz + dz * k;
            }
        }
        // Short node normals fall back to the quad normal.
        double invQn = 0;
        for (int j = 0; j < 4; j++) {
            int i3 = 3 * idx[io + j];
            double vx = nod[i3], vy = nod[i3 + 1], vz = nod[i3 + 2];
            if (vx * vx + vy * vy + vz * vz < NORMAL_MIN2) {
                // The unit quad normal is computed at most once per quad. qn2 ≥ DEGENERATE_QN2
                // here, so the division is defined.
                if (invQn == 0) invQn = 1.0 / Math.sqrt(qn2);
                vx = qnx * invQn; vy = qny * invQn; vz = qnz * invQn;
            }
            nx[j] = vx;
            ny[j] = vy;
            nz[j] = vz;
        }
        // flipWinding swaps the vertex order for both sides.
        boolean flip = mesh.flipWinding;
        // The back side is written first, with reversed vertex order, negated normals and the flat
        // back color. It is counted only when written.
        if (p.backside && (sides & 2) != 0) {
            if (flip) write(uvSrc, uo, dV, 0, 1, 2, 3, -1, backColor, sink);
            else write(uvSrc, uo, dV, 0, 3, 2, 1, -1, backColor, sink);
            p.outQuads++;
        }
        if ((sides & 1) == 0) return;
        if (flip) write(uvSrc, uo, dV, 0, 3, 2, 1, 1, COLOR_FACE, sink);
        else write(uvSrc, uo, dV, 0, 1, 2, 3, 1, COLOR_FACE, sink);
        p.outQuads++;
    }

    /** Side culling; off with -Dvotivedress.sideCull=false. */
    static final boolean SIDE_CULL = !"false".equals(System.getProperty("votivedress.sideCull"));
    /** Relative band within which both sides are kept. */
    static final double SIDE_EDGE = 0.02;

    private void write(float[] uvSrc, int uo, float dV, int j0, int j1, int j2,
            int j3, double nsign, int argb, QuadSink sink) {
        put(0, j0, uvSrc, uo, dV, nsign);
        put(1, j1, uvSrc, uo, dV, nsign);
        put(2, j2, uvSrc, uo, dV, nsign);
        put(3, j3, uvSrc, uo, dV, nsign);
        sink.quad(xyz, uv, nrm, argb);
    }

    private void put(int slot, int j, float[] uvSrc, int uo, float dV, double nsign) {
        // Copies corner j of the quad into output position slot of the shared buffers, which the
        // sink receives on every quad.
        int o3 = 3 * slot, o2 = 2 * slot;
        xyz[o3] = (float) qx[j];
        xyz[o3 + 1] = (float) qy[j];
        xyz[o3 + 2] = (float) qz[j];
        nrm[o3] = (float) (nsign * nx[j]);
        nrm[o3 + 1] = (float) (nsign * ny[j]);
        nrm[o3 + 2] = (float) (nsign * nz[j]);
        uv[o2] = uvSrc[uo + 2 * j];
        uv[o2 + 1] = uvSrc[uo + 2 * j + 1] + dV;
    }
}
