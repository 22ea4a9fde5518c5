package daldelin.dress.sim;

import java.util.Arrays;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.PoseMode;
import daldelin.dress.preset.HairData;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetFormat;
import daldelin.dress.preset.RibbonData;

/**
 * The hair particle solver: integrates free particles toward their spring targets with damping, wind
 * and gravity, solves distance links, pushes particles out of the body colliders, clamps the resulting
 * velocity change and resets non-finite particles. In preview-compat mode every particle store is
 * rounded through {@link F32}.
 */
public final class HairSolver {
  private static final String[] LINK_STAGE = {"link0", "link1", "link2", "link3", "link4"};
  private static final String[] COL_STAGE = {"col0", "col1", "col2", "col3", "col4"};

  private final TargetTables t;
  private final TargetEvaluator targets;
  private final HairData hr;
  private final RibbonData rb;
  private final SimParams params;
  private final TrigCache trig;
  private final BreastCollider breast;
  private final HairProjection projection;
  private final int n;
  private final int links;
  private final int anchors;
  private final int sheetIndex;
  private final int sign;
  private final boolean compat;
  /** Per particle: 1 = free, 0 = pinned to its target. Used as the link correction weight. */
  private final double[] freeW;

  public final double[] pos;       // 3/particle
  public final double[] start;     // 3/particle (positions at substep start)
  public final double[] vel;       // 3/particle
  public final double[] velInt;    // 3/particle — post-integrate, pre-solve velocity
  public double[] targetRaw;       // 3/particle; swapped with targetRawPrev every substep
  public double[] targetRawPrev;
  public double[] targetSpring;    // spring input: targetRaw in compat mode, springBuf otherwise
  public final double[] nrm;       // 3/particle normals, written by normals()
  public final double[] freezeLag; // 3/particle offset from the spring target captured on entering FREEZE
  private final double[] springBuf;  // 3/particle spring input buffer (used when !compat)
  private final double[] edgeAcc;  // 3/node edge correction accumulator
  private final int[] edgeCnt;
  private final int[] edgeTouched; // nodes with a non-zero edgeCnt, so only they get reset
  private int edgeTouchedN;
  private final double[] pushOutSave;
  public int dvClamps;
  public int relClamps;
  public int pushes;         // collider pushes landed
  public int nanNodeResets;  // particles reset by sanitize
  /** Whether the last evaluated raw targets were all finite. */
  public boolean targetsFinite = true;
  /** Breast collider switch; only active outside compat mode (see {@link #breastActive()}). */
  public boolean breastOn;

  /** Simulation time driving the wind gust. */
  public double simT;
  public int traceFrame;
  public int traceSubstep;

  // per-point collision scratch
  private final BoxPush bp = new BoxPush();
  private final double[] lift = new double[3];
  private ClothSolver.Stage trace;
  private int[] traceNodes = new int[0];
  private double hx;
  private double hy;
  private double hz;

  // damping cache and freeze state
  private double dampH = Double.NaN;
  private double damp;
  private boolean frozenPrev;
  private double freezeT;

  public HairSolver(Preset preset, TargetEvaluator eval, SimParams p) {
    if (preset == null || eval == null || p == null) throw new IllegalArgumentException("HairSolver: null");
    this.targets = eval; this.t = eval.tables(); this.hr = preset.hair; this.rb = preset.ribbons;
    this.params = p; this.compat = p.previewCompat;
    this.n = t.hairN; this.links = hr.links; this.anchors = hr.anchors;
    this.sign = preset.header.sign; this.sheetIndex = t.sheets;
    this.trig = t.newTrigCache();
    this.breast = new BreastCollider(preset, t, p);
    this.projection = new HairProjection(preset, t, p);
    this.freeW = new double[n];
    for (int i = 0; i < n; i++) freeW[i] = t.hairFree[i] ? 1.0 : 0.0;
    pos = new double[3 * n]; start = new double[3 * n]; vel = new double[3 * n]; velInt = new double[3 * n];
    targetRaw = new double[3 * n]; targetRawPrev = new double[3 * n];
    springBuf = new double[3 * n];
    // In compat mode targetSpring aliases targetRaw. springTargets re-points it every substep,
    // because the swap changes which array targetRaw refers to.
    targetSpring = compat ? targetRaw : springBuf;
    nrm = new double[3 * n]; freezeLag = new double[3 * n];
    edgeAcc = new double[3 * n]; edgeCnt = new int[n];
    edgeTouched = new int[n];
    pushOutSave = new double[3 * n];
  }

  /** The breast collider. */
  public BreastCollider breastCollider() { return breast; }

  /** The hair projection pass applied to the spring targets. */
  public HairProjection projection() { return projection; }

  /** The trig cache used for target evaluation. */
  public TrigCache trigCache() { return trig; }

  public int count() { return n; }
  public boolean free(int node) { return t.hairFree[node]; }

  /** Breast collision is on only when switched on and not in preview-compat mode. */
  public boolean breastActive() { return breastOn && !compat; }

  /** Binds a trace sink reporting the positions of {@code nodes} at each stage. */
  public void setTrace(ClothSolver.Stage sink, int... nodes) {
    // A null node list means no nodes are traced.
    trace = sink; traceNodes = nodes == null ? new int[0] : nodes;
  }

  /** Resets the freeze state and the projection. */
  public void clearFreeze() {
    frozenPrev = false; freezeT = 0.0; Arrays.fill(freezeLag, 0.0);
    projection.reset();
  }

  /** Zeroes the edge-accumulation scratch. */
  public void clearEdges() {
    Arrays.fill(edgeAcc, 0.0); Arrays.fill(edgeCnt, 0); edgeTouchedN = 0;
  }

  /** Builds the spring targets for one substep: the raw targets, plus the rest-forward offset and the
   *  projection when not in compat mode. */
  public void springTargets(BodyFrames f, ShearFrame[] frames, boolean project) {
    // Compat mode applies no rest-forward offset and no projection. The springs pull straight at
    // the rounded raw targets.
    if (compat) { targetSpring = targetRaw; return; }
    targetSpring = springBuf; System.arraycopy(targetRaw, 0, springBuf, 0, 3 * n);
    // applied before the projection, which reads the spring targets
    if (breastActive()) applyRestForward(f);
    if (project) projection.apply(f, frames, springBuf, breastActive() ? breast : null);
  }

  /** Runs one substep in place: {@code f0} = substep-start frames, {@code f1} = substep-end frames. */
  public void substep(double h, ShearFrame[] f0, ShearFrame[] f1, BodyFrames fEnd, PoseMode mode,
                      double seatWeight, boolean floorOn, boolean floorFreeze, double ground,
                      boolean seatSwitch) {
    // Swapping first leaves the previous substep's targets in targetRawPrev, so (targetRaw -
    // targetRawPrev) / h below is the target velocity. A non-finite evaluation swaps back, so a
    // skipped substep leaves both buffers as they were.
    double[] swap = targetRaw; targetRaw = targetRawPrev; targetRawPrev = swap;
    targets.hair(fEnd, params.chestUpWeight, targetRaw, trig, compat);
    if (compat) for (int j = 0, m = 3 * n; j < m; j++) targetRaw[j] = F32.q(targetRaw[j]);
    // One running sum detects NaN and infinities. It also flags finite values whose sum overflows,
    // and in that case the whole substep is skipped as well.
    targetsFinite = finite(targetRaw);
    if (!targetsFinite) {
      // undo the swap so the previous finite targets stay in place, and skip the step
      swap = targetRaw; targetRaw = targetRawPrev; targetRawPrev = swap; return;
    }
    if (breastActive()) breast.prepare(fEnd);
    springTargets(fEnd, f1, mode != PoseMode.FREEZE);

    // spring stiffness: stepped on the seat switch in compat mode, blended by seat weight otherwise
    boolean seated = seatWeight > params.seatSwitch;
    // Outside compat the stiffness blends linearly. For example, seatWeight 0.5 with seatSpringK2
    // 3 gives k2 = 2.
    double k2 = compat ? (seated ? params.seatSpringK2 : 1.0)
        : 1.0 + (params.seatSpringK2 - 1.0) * seatWeight;
    double kc = compat ? (seated ? params.seatSpringKc : 1.0)
        : 1.0 + (params.seatSpringKc - 1.0) * seatWeight;
    // For example, soft = 0 gives w = 54 and w² = 2916, while soft = 1 gives w = 43.5 and w² =
    // 1892.25.
    double w = 40.0 + (14.0 - 10.5 * params.soft);
    double w2h = F32.q(w * w * k2, compat);
    double wch = F32.q(1.0 * w * kc, compat);
    // wind gust in the x/z plane
    double wx = 0.0, wz = 0.0;
    if (params.wind != 0.0) {
      // The product of the two sines lies in [-1, 1], so the gust stays between 0.65 and 1.35
      // times wind·170. It is split 0.92 to x and 0.38 to z.
      double gust = params.wind * 170.0
          * (1.0 + 0.35 * StrictMath.sin(simT * 1.7) * StrictMath.sin(simT * 0.63 + 1.0));
      wx = gust * 0.92; wz = gust * 0.38;
    }
    // dampH starts as NaN, which never equals h, so the first call always computes damp. For
    // example, h = 1/120 gives damp ≈ 0.99584.
    if (h != dampH) { damp = StrictMath.exp(-0.5 * h); dampH = h; }

    // FREEZE leaves before sanitize and integration. Clearing frozenPrev on every non-freeze
    // substep makes the next FREEZE entry capture fresh offsets.
    if (mode == PoseMode.FREEZE) { freezeStep(h, floorFreeze, ground); return; }
    frozenPrev = false;

    sanitize(h);

    // integrate: spring to target, damping relative to the target velocity, aerodynamics along the normal
    double[] p = pos, o = start, v = vel;
    double[] vi = velInt, tr = targetRaw, tp = targetRawPrev, sp = targetSpring;
    double[] nm = nrm;
    float[] kf = hr.kf, ks = hr.ks, aer = hr.aer;
    boolean[] fr = t.hairFree;
    double g = params.g * params.hairGravityScale, kdBase = params.kd;
    for (int i = 0; i < n; i++) {
      int i3 = 3 * i;
      double tx = (tr[i3] - tp[i3]) / h, ty = (tr[i3 + 1] - tp[i3 + 1]) / h, tz = (tr[i3 + 2] - tp[i3 + 2]) / h;
      o[i3] = p[i3]; o[i3 + 1] = p[i3 + 1]; o[i3 + 2] = p[i3 + 2];
      if (!fr[i]) {   // pinned: position + velocity follow target
        p[i3] = tr[i3]; p[i3 + 1] = tr[i3 + 1]; p[i3 + 2] = tr[i3 + 2];
        v[i3] = F32.q(tx, compat); v[i3 + 1] = F32.q(ty, compat); v[i3 + 2] = F32.q(tz, compat);
        continue;
      }
      double vx = v[i3], vy = v[i3 + 1], vz = v[i3 + 2];
      double nx = nm[i3], ny = nm[i3 + 1], nz = nm[i3 + 2];
      // This is the wind-minus-velocity component along the normal. No wind acts on y, so only -vy
      // contributes there.
      double dn = (wx - vx) * nx - vy * ny + (wz - vz) * nz;
      double k = w2h * kf[i], c = wch * ks[i], kd = kdBase * aer[i];
      vx += (k * (sp[i3] - p[i3]) + c * (tx - vx) + kd * dn * nx) * h;
      vy += (k * (sp[i3 + 1] - p[i3 + 1]) + c * (ty - vy) + kd * dn * ny + g) * h;
      vz += (k * (sp[i3 + 2] - p[i3 + 2]) + c * (tz - vz) + kd * dn * nz) * h;
      // damping centered on the target velocity
      vx = tx + (vx - tx) * damp; vy = ty + (vy - ty) * damp; vz = tz + (vz - tz) * damp;
      v[i3] = F32.q(vx, compat); v[i3 + 1] = F32.q(vy, compat); v[i3 + 2] = F32.q(vz, compat);
      // The pre-solve velocity is kept so the later dv clamp measures only what the link, edge and
      // collision passes added.
      vi[i3] = v[i3]; vi[i3 + 1] = v[i3 + 1]; vi[i3 + 2] = v[i3 + 2];
      p[i3] = F32.q(p[i3] + vx * h, compat); p[i3 + 1] = F32.q(p[i3 + 1] + vy * h, compat);
      p[i3 + 2] = F32.q(p[i3 + 2] + vz * h, compat);
    }
    emit("int");

    // each iteration: link solve, breast edges on the last pass, collide, push-out on the last pass
    for (int it = 0; it < params.iterations; it++) {
      // With iterations = 0 no solve, edge pass or push-out runs.
      boolean last = it == params.iterations - 1;
      solveLinks();
      emit(stageName(LINK_STAGE, it));
      if (last && breastActive() && params.breastEdges) {
        breastEdges(f0, f1);
        emit("edge");
      }
      collide(f0, f1);
      emit(stageName(COL_STAGE, it));
      if (seatSwitch && last) pushOut(f1);
    }

    // velocity from the position change, clamped in change and relative to the target; floor contact
    double dvMax = params.dvMax, maxRel = params.maxRel;
    double touch = ground + 0.01;
    for (int i = 0; i < n; i++) {
      if (!fr[i]) continue;
      int i3 = 3 * i;
      double tx = (tr[i3] - tp[i3]) / h, ty = (tr[i3 + 1] - tp[i3 + 1]) / h, tz = (tr[i3 + 2] - tp[i3 + 2]) / h;
      // The solve's implied velocity change is limited to dvMax. The result is then limited to
      // maxRel relative to the target velocity. For example, a dv of length 5 with dvMax 2 is
      // scaled by 0.4.
      double dvx = (p[i3] - o[i3]) / h - vi[i3], dvy = (p[i3 + 1] - o[i3 + 1]) / h - vi[i3 + 1],
          dvz = (p[i3 + 2] - o[i3 + 2]) / h - vi[i3 + 2];
      double len = Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);
      if (len > dvMax) { double s = dvMax / len; dvx *= s; dvy *= s; dvz *= s; dvClamps++; }
      double rx = (vi[i3] + dvx) - tx, ry = (vi[i3 + 1] + dvy) - ty, rz = (vi[i3 + 2] + dvz) - tz;
      len = Math.sqrt(rx * rx + ry * ry + rz * rz);
      if (len > maxRel) { double s = maxRel / len; rx *= s; ry *= s; rz *= s; relClamps++; }
      double vx = tx + rx, vy = ty + ry, vz = tz + rz;
      // Near the floor, horizontal velocity loses 5% and downward velocity is zeroed. Upward
      // velocity is kept.
      if (floorOn && p[i3 + 1] <= touch) { vx *= 0.95; vz *= 0.95; if (vy < 0.0) vy = 0.0; }
      v[i3] = F32.q(vx, compat); v[i3 + 1] = F32.q(vy, compat); v[i3 + 2] = F32.q(vz, compat);
    }
    emit("vel");
    sanitize(h);
  }

  /** FREEZE mode: on entry the offset from the spring target is captured, then eased out over
   *  freezeEaseSec so free particles settle onto their spring targets. */
  private void freezeStep(double h, boolean floorOn, double ground) {
    double[] p = pos, o = start, v = vel, tr = targetRaw, tp = targetRawPrev;
    double[] sp = targetSpring, fd = freezeLag;
    boolean[] fr = t.hairFree;
    // Only the first frozen substep captures offsets. Pinned particles keep whatever freezeLag
    // holds, which is zero after clearFreeze.
    if (!frozenPrev) {
      for (int i = 0; i < n; i++) {
        if (!fr[i]) continue;
        int i3 = 3 * i;
        fd[i3] = p[i3] - sp[i3];
        fd[i3 + 1] = p[i3 + 1] - sp[i3 + 1];
        fd[i3 + 2] = p[i3 + 2] - sp[i3 + 2];
      }
      freezeT = 0.0;
    }
    freezeT += h;
    double e = 1.0 - SeatShape.sst(SeatShape.sat(freezeT / params.freezeEaseSec));
    for (int i = 0; i < n; i++) {
      int i3 = 3 * i;
      // In FREEZE every particle, pinned or free, takes the target velocity. Free particle
      // positions are placed directly rather than integrated.
      double tx = (tr[i3] - tp[i3]) / h, ty = (tr[i3 + 1] - tp[i3 + 1]) / h, tz = (tr[i3 + 2] - tp[i3 + 2]) / h;
      o[i3] = p[i3]; o[i3 + 1] = p[i3 + 1]; o[i3 + 2] = p[i3 + 2];
      v[i3] = F32.q(tx, compat); v[i3 + 1] = F32.q(ty, compat); v[i3 + 2] = F32.q(tz, compat);
      if (!fr[i]) {
        p[i3] = tr[i3]; p[i3 + 1] = tr[i3 + 1]; p[i3 + 2] = tr[i3 + 2];
        continue;
      }
      double y = sp[i3 + 1] + fd[i3 + 1] * e;
      // Only y is clamped to the ground; x and z follow the eased offset unchanged.
      if (floorOn && y < ground) y = ground;
      p[i3] = F32.q(sp[i3] + fd[i3] * e, compat);
      p[i3 + 1] = F32.q(y, compat);
      p[i3 + 2] = F32.q(sp[i3 + 2] + fd[i3 + 2] * e, compat);
    }
    frozenPrev = true;
    emit("vel");
  }

  /** Distance constraints, one pass in link order; stretch and compression use separate stiffness. */
  private void solveLinks() {
    double[] p = pos, cr = breast.restLen();
    int[] la = hr.la, lb = hr.lb;
    float[] lks = hr.lks, lkc = hr.lkc;

    for (int q = 0; q < links; q++) {
      int a = la[q], b = lb[q];
      double wa = freeW[a], wb = freeW[b];
      int a3 = 3 * a, b3 = 3 * b;
      double dx = p[b3] - p[a3], dy = p[b3 + 1] - p[a3 + 1], dz = p[b3 + 2] - p[a3 + 2];
      double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
      if (len < 1e-6) continue;   // degenerate link: no direction to correct along
      double diff = (len - cr[q]) / len;
      // When both ends are pinned the divisor is zero, but neither write below runs. Stretch uses
      // lks and compression lkc. For example, length 1.2, rest 1.0, both free and lks 1 give s ≈
      // 0.0833, and each end moves 0.1 toward the other.
      double s = ((diff > 0.0 ? lks[q] : lkc[q]) * diff) / (wa + wb);
      if (wa != 0.0) { p[a3] = F32.q(p[a3] + dx * s, compat); p[a3 + 1] = F32.q(p[a3 + 1] + dy * s, compat); p[a3 + 2] = F32.q(p[a3 + 2] + dz * s, compat); }
      if (wb != 0.0) { p[b3] = F32.q(p[b3] - dx * s, compat); p[b3 + 1] = F32.q(p[b3 + 1] - dy * s, compat); p[b3 + 2] = F32.q(p[b3 + 2] - dz * s, compat); }
    }
  }

  /** Pushes every free particle out of the head, hair, arm and (when active) breast boxes, updating
   *  pos only. */
  public void collide(ShearFrame[] f0, ShearFrame[] f1) {
    double[] p = pos, o = start;
    boolean[] fr = t.hairFree;
    for (int i = 0; i < n; i++) {
      if (!fr[i]) continue;
      int i3 = 3 * i;
      // hx/hy/hz carry the point through every pushBox call. Each box therefore sees the result of
      // the previous one, and the box order matters.
      hx = p[i3]; hy = p[i3 + 1]; hz = p[i3 + 2];
      double ox = o[i3], oy = o[i3 + 1], oz = o[i3 + 2];
      pushBox(f0[ShearFrame.HEAD], f1[ShearFrame.HEAD], Colliders.HEAD, Colliders.NO_INNER, ox, oy, oz);
      pushBox(f0[ShearFrame.TORSO], f1[ShearFrame.TORSO], Colliders.HAIR_LO, Colliders.NO_INNER, ox, oy, oz);
      pushBox(f0[ShearFrame.UPPER], f1[ShearFrame.UPPER], Colliders.HAIR_UP, Colliders.NO_INNER, ox, oy, oz);
      pushBox(f0[ShearFrame.ARM_R], f1[ShearFrame.ARM_R], Colliders.ARM_R, Colliders.ARM_R_INNER, ox, oy, oz);
      pushBox(f0[ShearFrame.ARM_L], f1[ShearFrame.ARM_L], Colliders.ARM_L, Colliders.ARM_L_INNER, ox, oy, oz);
      if (breastActive() && breast.node(i)) {
        pushBox(f0[ShearFrame.BREAST_L], f1[ShearFrame.BREAST_L], breast.boxLeft(), Colliders.NO_INNER, ox, oy, oz);
        pushBox(f0[ShearFrame.BREAST_R], f1[ShearFrame.BREAST_R], breast.boxRight(), Colliders.NO_INNER, ox, oy, oz);
      }
      p[i3] = F32.q(hx, compat); p[i3 + 1] = F32.q(hy, compat); p[i3 + 2] = F32.q(hz, compat);
    }
  }

  /** Breast edge corrections: accumulated per node, averaged, clamped to length 0.4, then applied. */
  private void breastEdges(ShearFrame[] f0, ShearFrame[] f1) {
    // reset only the nodes the previous call touched
    for (int k = 0; k < edgeTouchedN; k++) {
      int i = edgeTouched[k];
      int i3 = 3 * i;
      edgeAcc[i3] = 0.0; edgeAcc[i3 + 1] = 0.0; edgeAcc[i3 + 2] = 0.0;
      edgeCnt[i] = 0;
    }
    edgeTouchedN = 0;
    breast.edges(this, f0, f1);   // reports corrections through accumulateEdge(...)
    double[] p = pos;
    for (int k = 0; k < edgeTouchedN; k++) {
      int i = edgeTouched[k];
      int i3 = 3 * i; int cnt = edgeCnt[i];
      if (cnt == 0) continue;
      double dx = edgeAcc[i3] / cnt, dy = edgeAcc[i3 + 1] / cnt, dz = edgeAcc[i3 + 2] / cnt;
      double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // For example, an averaged correction (0.6, 0, 0.8) of length 1 becomes (0.24, 0, 0.32).
      if (len > 0.4) { double s = 0.4 / len; dx *= s; dy *= s; dz *= s; }
      p[i3] = F32.q(p[i3] + dx, compat); p[i3 + 1] = F32.q(p[i3 + 1] + dy, compat); p[i3 + 2] = F32.q(p[i3 + 2] + dz, compat);
    }
  }

  /** Three collide passes against the end frames, with the displacement also added to start so the
   *  velocity derived from the position change is unaffected by the push. */
  private void pushOut(ShearFrame[] f1) {
    // collide is run against the end frames only, three times. The same displacement is then added
    // to start, so (pos - start) / h, and with it the clamped velocity, excludes the push.
    System.arraycopy(pos, 0, pushOutSave, 0, 3 * n);
    for (int k = 0; k < 3; k++) collide(f1, f1);
    for (int i = 0; i < n; i++) {
      if (!t.hairFree[i]) continue;
      int i3 = 3 * i;
      start[i3] += pos[i3] - pushOutSave[i3];
      start[i3 + 1] += pos[i3 + 1] - pushOutSave[i3 + 1];
      start[i3 + 2] += pos[i3 + 2] - pushOutSave[i3 + 2];
    }
  }

  /** Offsets free particles' spring targets along the upper torso's z axis by the breast collider's
   *  per-node rest offset. */
  private void applyRestForward(BodyFrames f) {
    double[] off = breast.restOffZ(); boolean[] fr = t.hairFree; Frame u = f.upperTorso;
    for (int i = 0; i < n; i++) {
      if (!fr[i] || off[i] == 0.0) continue;
      // The offset is rotated into world space by the upper torso frame. lift is shared scratch
      // and is overwritten per particle.
      u.rotate(0.0, 0.0, off[i] * u.s[2], lift, 0);
      int i3 = 3 * i;
      springBuf[i3] += lift[0]; springBuf[i3 + 1] += lift[1]; springBuf[i3 + 2] += lift[2];
    }
  }

  // hooks used by BreastCollider
  double freeWeight(int node) { return freeW[node]; }
  void beginPoint(double x, double y, double z) { hx = x; hy = y; hz = z; }
  double pointX() { return hx; }
  double pointY() { return hy; }
  double pointZ() { return hz; }

  boolean pushBox(ShearFrame a, ShearFrame b, Colliders.Box box, int inner, double ox, double oy, double oz) {
    if (!bp.push(hx, hy, hz, ox, oy, oz, a, b, box, inner, compat)) return false;
    hx = bp.qx; hy = bp.qy; hz = bp.qz;
    pushes++;
    return true;
  }

  void accumulateEdge(int node, double dx, double dy, double dz) {
    int i3 = 3 * node;
    // A node is recorded on its first contribution only, so edgeTouched never holds more than n
    // entries between resets.
    if (edgeCnt[node] == 0) edgeTouched[edgeTouchedN++] = node;
    edgeAcc[i3] = F32.q(edgeAcc[i3] + dx, compat);
    edgeAcc[i3 + 1] = F32.q(edgeAcc[i3 + 1] + dy, compat);
    edgeAcc[i3 + 2] = F32.q(edgeAcc[i3 + 2] + dz, compat);
    edgeCnt[node]++;
  }

  public void normals(BodyFrames f) {
    // ribbon normals from the left/right and up/down neighbours of each enabled row
    double[] p = pos, nm = nrm;
    for (int rid = 0; rid < rb.locks; rid++) {
      int from = rb.rowStart[rid], cnt = rb.rowCount[rid], last = cnt - 1;
      for (int k = 0; k < cnt; k++) {
        int row = from + k;
        // Rows with ROW_SHARED set keep their previous normals.
        if ((rb.rowFlags[row] & PresetFormat.ROW_SHARED) != 0) continue;
        // neighbour rows, clamped to the ribbon's ends
        int rk = from + k, up = from + Math.max(0, k - 1), down = from + Math.min(last, k + 1);
        int nl0 = rb.nodeL[rk], nl1 = rb.nodeL[up], nl2 = rb.nodeL[down];
        // The left and right nodes of a row share the same left-to-right vector and differ only in
        // their own up/down neighbours.
        normalAt(p, nm, nl0, nl0, rb.nodeR[rk], nl1, nl2);
        int nr0 = rb.nodeR[rk], nr1 = rb.nodeR[up], nr2 = rb.nodeR[down];
        normalAt(p, nm, nr0, nl0, rb.nodeR[rk], nr1, nr2);
      }
    }
    // anchor normals: rest normals rotated by the head frame
    Frame head = f.head; float[] rn = hr.rn;
    // Anchors are particles 0..anchors-1. This loop runs after the ribbon loop, so for those
    // indices the head-frame normal wins.
    for (int i = 0; i < anchors; i++) {
      int i3 = 3 * i;
      head.rotate(rn[i3], rn[i3 + 1], rn[i3 + 2], lift, 0);
      double len = Math.sqrt(lift[0] * lift[0] + lift[1] * lift[1] + lift[2] * lift[2]);
      // A zero-length rotated normal is written as the zero vector instead of NaN.
      if (len == 0.0) len = 1.0;   // degenerate-normal guard
      nm[i3] = F32.q(lift[0] / len, compat); nm[i3 + 1] = F32.q(lift[1] / len, compat); nm[i3 + 2] = F32.q(lift[2] / len, compat);
    }
  }

  /** Normal at a ribbon node: cross product of the down-up and right-left differences, scaled by the
   *  preset sign and normalized. */
  private void normalAt(double[] p, double[] nm, int node, int left, int right, int up, int down) {
    int l3 = 3 * left, r3 = 3 * right, u3 = 3 * up, d3 = 3 * down, i3 = 3 * node;
    double ux = p[r3] - p[l3];
    double uy = p[r3 + 1] - p[l3 + 1];
    double uz = p[r3 + 2] - p[l3 + 2];
    double vx = p[d3] - p[u3];
    double vy = p[d3 + 1] - p[u3 + 1];
    double vz = p[d3 + 2] - p[u3 + 2];
    double nx = (vy * uz - vz * uy) * sign, ny = (vz * ux - vx * uz) * sign, nz = (vx * uy - vy * ux) * sign;
    double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
    // A zero cross product, for example from coincident neighbours, writes a zero normal. The
    // aerodynamic term then sees no normal force.
    if (len == 0.0) len = 1.0;
    nm[i3] = F32.q(nx / len, compat); nm[i3 + 1] = F32.q(ny / len, compat); nm[i3 + 2] = F32.q(nz / len, compat);
  }

  /** Resets any free particle with a non-finite position or velocity to its spring target, with the
   *  target velocity. */
  private void sanitize(double h) {
    double[] p = pos, o = start, v = vel, tr = targetRaw, tp = targetRawPrev, sp = targetSpring;
    boolean[] fr = t.hairFree;
    for (int i = 0; i < n; i++) {
      if (!fr[i]) continue;
      int i3 = 3 * i;
      // One sum covers all six components. Pinned particles are not checked here because
      // integration rewrites them from the targets.
      double s = p[i3] + p[i3 + 1] + p[i3 + 2] + v[i3] + v[i3 + 1] + v[i3 + 2];
      if (!Double.isFinite(s)) {
        for (int c = 0; c < 3; c++) {
          // start is reset too, so the next position-change velocity does not include the jump
          // back to the target.
          p[i3 + c] = sp[i3 + c]; o[i3 + c] = sp[i3 + c];
          v[i3 + c] = F32.q((tr[i3 + c] - tp[i3 + c]) / h, compat);
        }
        nanNodeResets++;
      }
    }
  }

  /** Finiteness test via one running sum over all elements. */
  private static boolean finite(double[] a) {
    double s = 0.0;
    for (double v : a) s += v;
    return Double.isFinite(s);
  }

  private static String stageName(String[] names, int it) {
    // Iterations beyond the fifth reuse the last stage name.
    return it < names.length ? names[it] : names[names.length - 1];
  }

  private void emit(String stage) {
    ClothSolver.Stage sink = trace;
    if (sink == null) return;
    for (int node : traceNodes) {
      // Out-of-range trace nodes are ignored instead of throwing.
      if (node >= 0 && node < n) {
        int i3 = 3 * node;
        sink.stage(traceFrame, traceSubstep, stage, sheetIndex, node, pos[i3], pos[i3 + 1], pos[i3 + 2]);
      }
    }
  }

}
