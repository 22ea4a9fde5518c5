/*
 * Advances a cloth and hair simulation from one body pose to the next, and can also step it from a
 * pose-free frame source. Each advance builds body frames for the incoming pose and rejects
 * non-finite input. It then asks the motion guard for an action and picks a pose mode and seat
 * weight. Next it runs a planned number of substeps on interpolated poses, shifting positions with
 * the root before each cloth and hair solver step. The solvers hold node positions, targets and
 * velocities. This class holds the frame buffers, the last accepted pose, the floor level and the
 * guard bits that each snapshot flushes. Reset, forced-mode and parameter requests only set a flag
 * or queue a copy, and the next advance reads them.
 */
package daldelin.dress.sim;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;
import daldelin.dress.pose.GuardAction;
import daldelin.dress.pose.ModeState;
import daldelin.dress.pose.MotionGuard;
import daldelin.dress.pose.PoseFlags;
import daldelin.dress.pose.PoseFrame;
import daldelin.dress.pose.PoseInterpolator;
import daldelin.dress.pose.PoseMode;
import daldelin.dress.pose.PoseModeClassifier;
import daldelin.dress.preset.Preset;

/**
 * Симуляция ткани и волос по кадрам позы.
 *
 * <pre>
 * advance(prev, next, out):
 *   1. kin.build(next) → fNext
 *   2. поза/unit/фреймы нефинитны → отказ, reset на следующем кадре
 *   3. prev != последней принятой позы                 → prevMismatch++
 *   4. guard.evaluate → RESET / PAUSE / RESEAT / SHIFT_ROOT
 *   5. mode (+ seatWeight)
 *   6. N = plan(next.timeNanos×3)
 *   7. для k=1..N: lerp(base,next,frac(k)) → fK → origin shift → solver.substep
 *   8. слишком много NaN-узлов → reset
 *   9. wrapOuter; normals; commit
 * </pre>
 */
public final class DressSim {

    /**
     * A pose whose unit is at or below this is rejected, because unit divides the root shift and
     * the ground height in every substep.
     */
    public static final double MIN_UNIT = 1e-5;
    /** Доля свободных узлов, выше которой NaN-сбросы за substep ведут к полному сбросу. */
    public static final double NAN_RESET_FRACTION = 0.10;
    /**
     * Number of cloth and hair collide passes that restState runs when asked to collide.
     */
    public static final int RESET_COLLIDE_PASSES = 3;
    /**
     * Added to the floor height once it is turned into local units; outside compat the ground is
     * also clamped to at most this. Example: root 1 block above the floor with unit 0.0625 gives
     * (−1)/0.0625 − 0.45 = −16.45.
     */
    public static final double GROUND_OFFSET = -0.45;
    /** Границы зоны сиденья в локальных осях таза. */
    public static final double SEAT_LIFT_X = 8;
    /**
     * Back and front limits of the zone; both are exclusive, so lz must lie strictly between −8
     * and 6.
     */
    public static final double SEAT_LIFT_Z_BACK = -8;
    public static final double SEAT_LIFT_Z_FRONT = 6;
    /** Порог {@code ly}, ниже которого узел поднимается. */
    public static final double SEAT_LIFT_Y = 9.7;
    /** Целевое {@code ly} поднятого узла. */
    public static final double SEAT_LIFT_Y_TO = 9.75;
    /** Целевое {@code ly} в compat, квантуется во float. */
    public static final double SEAT_LIFT_Y_TO_COMPAT = 9.75;

    /**
     * Supplies shearF, which every ShearFrame.prepare call reads.
     */
    private final TargetTables tables;
    /**
     * Private copy of the caller's params; it is handed to the solvers at construction, and
     * applyParams later changes its fields in place rather than replacing it.
     */
    private final SimParams params;
    /**
     * Fixed for the life of the instance; requestParams refuses any params that differ in this
     * flag.
     */
    private final boolean compat;

    private final TargetEvaluator targets;
    private final ClothSolver cloth;
    private final HairSolver hair;
    private final BodyKinematics kin;
    private final PoseModeClassifier classifier;
    private final SimClock clock;

    private final SimDiag diag = new SimDiag();
    private final MotionGuard guard = new MotionGuard();
    private final ModeState modeState = new ModeState();
    private final SimStateView view;

    /**
     * Ten percent of all free cloth and hair nodes, truncated. Example: 257 free nodes give 25, so
     * one substep that fixes 26 NaN nodes forces a full reset; with fewer than 10 free nodes the
     * limit is 0 and any single fix does.
     */
    private final int nanResetLimit;

    /**
     * Frames of the incoming pose, rebuilt at the start of each advance.
     */
    private final BodyFrames fNext = new BodyFrames();
    /**
     * Frames of the last accepted pose; the guard compares them against fNext.
     */
    private final BodyFrames fState = new BodyFrames();
    /**
     * Frames at the end of the last substep. The next substep uses them as its start shear, and
     * originShift moves their origins.
     */
    private final BodyFrames fLast = new BodyFrames();
    /**
     * Frames of the interpolated pose for the current substep.
     */
    private final BodyFrames fK = new BodyFrames();
    /**
     * fA and fB are the ping-pong buffers of advanceFrames; resetFrames also fills fB.
     */
    private final BodyFrames fA = new BodyFrames();
    private final BodyFrames fB = new BodyFrames();

    /**
     * Last accepted pose. Its time and frame index are checked against prev and give the
     * interpolation base and dtSec.
     */
    private final PoseFrame statePose = new PoseFrame();
    private final PoseFrame poseK = new PoseFrame();
    /**
     * Pose reported in the snapshot. After substeps it is the last interpolated pose, not
     * necessarily next.
     */
    private final PoseFrame snapPose = new PoseFrame();
    /**
     * shear0 holds the shear of the substep start and shear1 that of its end; restState and
     * carryToTargets also use shear1 as scratch.
     */
    private final ShearFrame[] shear0 = ShearFrame.newSet();
    private final ShearFrame[] shear1 = ShearFrame.newSet();
    /**
     * Root world position at the last origin shift, reset or carry; originShift measures each
     * substep's root delta from it.
     */
    private final double[] lastRoot = new double[3];
    private final double[] liftLocal = new double[3];

    /**
     * These are volatile, so writes made by the request methods are visible to advance under the
     * Java memory model.
     */
    private volatile boolean hasState;
    private volatile boolean resetPending;
    private volatile PoseMode modeV = PoseMode.FOLLOW;
    private volatile PoseMode forcedMode;
    /**
     * Holds at most one queued params copy; a second request before the next advance replaces the
     * first.
     */
    private final AtomicReference<SimParams> pending = new AtomicReference<>();

    /**
     * Mode of the last committed step; used to detect sit/stand switches on RESEAT and entry into
     * FREEZE.
     */
    private PoseMode prevMode = PoseMode.FOLLOW;
    /**
     * Set by SHIFT_ROOT; makes originShift carry the whole root move for the rest of this advance,
     * then cleared.
     */
    private boolean shiftRoot;
    /**
     * Lowest root Y since the last reset or ground contact, in world units.
     */
    private double floorWorldY;

    // поза и вес сиденья, которые уходят в snapshot
    private double snapW;
    /**
     * Guard and sim flags gathered since the last written snapshot; writeSnapshot copies them out
     * and zeroes them.
     */
    private int gbits;
    private long seq;

    private SimTrace trace;
    /**
     * Node lists given to the solvers when tracing is on; both default to node 0.
     */
    private int[] traceCloth = new int[]{0};
    private int[] traceHair = new int[]{0};

    /**
     * Builds target tables from the preset and delegates to the full constructor.
     */
    public DressSim(Preset preset, SimParams params) {
        this(preset, TargetTables.of(preset), params);
    }

    /**
     * Order matters: the target evaluator must exist before the solvers that take it, and the view
     * after the solvers it wraps.
     */
    public DressSim(Preset preset, TargetTables tables, SimParams params) {
        if (preset == null || tables == null || params == null)
            throw new IllegalArgumentException("DressSim: null");
        this.tables = tables;
        this.params = params.copy();
        this.compat = this.params.previewCompat;

        this.targets = new TargetEvaluator(tables);
        this.cloth = new ClothSolver(preset, targets, this.params);
        this.hair = new HairSolver(preset, targets, this.params);
        this.kin = new BodyKinematics(preset.cloth.rowTorsoF, preset.header.pin);
        this.classifier = new PoseModeClassifier(Tuning.defaults());
        this.clock = new SimClock(this.params.h);
        this.view = new SimStateView(this, cloth, hair);

        // Free nodes are counted only after both solvers are built, since count and free come from
        // them.
        int free = 0;
        for (int i = 0, n = cloth.count(); i < n; i++) if (cloth.free(i)) free++;
        for (int i = 0, n = hair.count(); i < n; i++) if (hair.free(i)) free++;
        this.nanResetLimit = (int) (free * NAN_RESET_FRACTION);
    }

    // --- флаги-запросы, применяются в следующем advance ---

    /** Полный сброс. Позу берёт следующий advance. */
    public void reset(PoseFrame pose) { resetPending = true; }

    /** Принудительный режим; {@code null} — режим выбирает классификатор. HIDE сюда не передаётся. */
    public void setForcedMode(PoseMode m) {
        // HIDE is rejected here; null is allowed and hands mode choice back to the classifier.
        if (m == PoseMode.HIDE)
            throw new IllegalArgumentException("DressSim.setForcedMode: HIDE решает рендер");
        this.forcedMode = m;
    }

    public PoseMode forcedMode() { return forcedMode; }

    /** Применяется на следующем advance до первого substep. Копируется. */
    public void requestParams(SimParams p) {
        if (p == null) throw new IllegalArgumentException("requestParams: null");
        // The queued copy is compared against the fixed compat flag before it is stored.
        if (p.previewCompat != compat)
            throw new IllegalArgumentException("requestParams: previewCompat меняться не может");
        this.pending.set(p.copy());
    }

    // --- чтение состояния ---

    public boolean hasState() { return hasState; }
    public PoseMode mode() { return modeV; }
    public SimDiag diag() { return diag; }
    public long checksum() { return StateChecksum.of(view); }
    public SimStateView view() { return view; }

    /**
     * Passing null switches tracing off in both solvers; otherwise each solver gets its own node
     * list.
     */
    public void setTrace(SimTrace t) {
        trace = t;
        cloth.setTrace(t, t == null ? null : traceCloth);
        hair.setTrace(t, t == null ? null : traceHair);
    }

    /**
     * The arrays are cloned and null becomes an empty list; if tracing is on, it is reapplied so
     * the solvers get the new lists.
     */
    public void setTraceNodes(int[] clothNodes, int[] hairNodes) {
        traceCloth = clothNodes == null ? new int[0] : clothNodes.clone();
        traceHair = hairNodes == null ? new int[0] : hairNodes.clone();
        if (trace != null) setTrace(trace);
    }

    /** Переставляет узел в указанную точку; скорости и прочее состояние не трогает. */
    public void debugPoke(boolean hair, int node, double x, double y, double z) {
        // Positions are packed as x, y, z triples, so node i starts at index 3 * i.
        double[] p = hair ? this.hair.pos : this.cloth.pos;
        int n = hair ? this.hair.count() : this.cloth.count();
        if (node < 0 || node >= n)
            throw new IllegalArgumentException("debugPoke: узел " + node + " вне [0, " + n + ")");
        p[3 * node] = x;
        p[3 * node + 1] = y;
        p[3 * node + 2] = z;
    }

    /**
     * Steps the simulation to next and always writes a snapshot if out is given. prev is used only
     * to count mismatches, never as the interpolation base.
     */
    public void advance(PoseFrame prev, PoseFrame next, SimSnapshot out) {
        if (next == null) throw new IllegalArgumentException("advance: next = null");
        long t0 = System.nanoTime();
        // Queued params are applied before anything else, so this whole advance runs with them.
        SimParams p = pending.getAndSet(null);
        if (p != null) {
            applyParams(p);
        }
        // forcedMode is read once so a change made during the advance cannot apply to only part of
        // it.
        PoseMode forced = forcedMode;
        if (trace != null) {
            cloth.traceFrame = (int) next.frameIndex;
            hair.traceFrame = (int) next.frameIndex;
        }
        // Non-finite pose: the guard still runs, for its bits and counts, with fState on both
        // sides and a unit of 1. Nothing is simulated, and a reset is queued.
        if (!next.isFinite()) {
            GuardAction g = guard.evaluate(hasState ? statePose : next, next, fState, fState, 1.0);
            gbits |= guard.bits();
            diag.countGuard(g);
            diag.poseRejected++;
            resetPending = true;
            writeSnapshot(out);
            finish(t0, 0, 0, false);
            return;
        }
        kin.build(next, fNext);
        // Frames are checked after building because a finite pose can still give non-finite
        // frames; this path does not call the guard.
        if (next.unit <= MIN_UNIT || !framesFinite(fNext)) {
            diag.poseRejected++;
            resetPending = true;
            gbits |= SimSnapshot.SIM_POSE_REJECTED;
            writeSnapshot(out);
            finish(t0, 0, 0, false);
            return;
        }

        // A mismatch is only counted; the step still interpolates from statePose.
        if (hasState && prev != null
                && (prev.frameIndex != statePose.frameIndex || prev.timeNanos != statePose.timeNanos)) {
            diag.prevMismatch++;
        }
        // The guard's history is cleared on the first pose and after any reset request, before it
        // evaluates this pose.
        if (!hasState || resetPending) {
            resetPending = false;
            guard.clear();
        }
        // Without state the guard compares next and fNext against themselves.
        GuardAction g = guard.evaluate(hasState ? statePose : next, next, hasState ? fState : fNext, fNext,
                next.unit);
        gbits |= guard.bits();
        diag.countGuard(g);
        // тот же момент времени — состояние не меняется
        if (g == GuardAction.NONE && hasState && next.timeNanos == statePose.timeNanos) {
            writeSnapshot(out);
            finish(t0, 0, 0, false);
            return;
        }
        if (g == GuardAction.RESET) {
            modeState.reset(PoseMode.FOLLOW);
        } else if (g == GuardAction.PAUSE) {
            modeState.yawRate = 0;
        }

        double w0 = modeState.seatWeight;
        // Seconds since the accepted pose, or 0 on RESET. Example: poses 50 000 000 ns apart give
        // 0.05.
        double dtSec = g == GuardAction.RESET ? 0 : (next.timeNanos - statePose.timeNanos) * 1e-9;
        PoseMode mode = classifier.classify(next, fNext, dtSec, modeState);
        // A forced mode overrides the classifier but still ramps the seat weight. Example:
        // seatRamp 0.25 s and dt 0.05 move the weight by 0.2 toward the target.
        if (forced != null) {
            mode = forced;
            modeState.mode = forced;
            double target = forced == PoseMode.SEATED ? 1 : 0;
            modeState.seatWeight = g == GuardAction.RESET ? target
                    : PoseModeClassifier.moveTowards(w0, target, ramp(dtSec));
        }
        double w1 = modeState.seatWeight;
        // пересадка со сменой сидя/стоя: вес сразу в конечное значение
        if (g == GuardAction.RESEAT && (mode == PoseMode.SEATED) != (prevMode == PoseMode.SEATED)) {
            double d = mode == PoseMode.SEATED ? 1 : 0;
            modeState.seatWeight = d;
            w1 = d;
            w0 = d;
        }
        // Entry into FREEZE is flagged only once, when the previous mode was not FREEZE, and never
        // on RESET.
        if (g != GuardAction.RESET && mode == PoseMode.FREEZE && prevMode != PoseMode.FREEZE) {
            gbits |= SimSnapshot.SIM_FREEZE_ENTER;
            diag.freezeEntries++;
        }
        modeV = mode;

        // Off in compat mode and with BREAST_OFF. The rest shape is still updated when off.
        boolean breastOn = !compat && params.breastPolicy != SimParams.BREAST_OFF && fNext.breastActive;
        hair.breastOn = breastOn;
        // The rest shape is updated every advance; the collider is prepared for the new frames
        // only when breast handling is on.
        if (hair.breastCollider().updateRest(next.breast, breastOn)) diag.breastRestRecalc++;
        if (breastOn) hair.breastCollider().prepare(fNext);

        // нижняя точка корня с последнего сброса — уровень пола
        if (g != GuardAction.RESET && (next.flags & PoseFlags.ON_GROUND) == 0) {
            if (next.rootWorld[1] < floorWorldY) floorWorldY = next.rootWorld[1];
        } else {
            floorWorldY = next.rootWorld[1];
        }

        // Interpolation starts from statePose; RESEAT sets it to next, so every substep then sees
        // next.
        PoseFrame base = statePose;
        switch (g) {
            // RESET rebuilds everything at rest on next and runs no substeps.
            case RESET:
                resetTo(next, fNext, mode, w1);
                writeSnapshot(out);
                finish(t0, 0, 0, false);
                return;
            // PAUSE moves nodes with their targets and zeroes velocities. commitPose then jumps
            // the clock and sets fLast, and no substeps run.
            case PAUSE:
                carryToTargets(next, fNext, w1, true);
                commitPose(next, fNext, true);
                snapPose.copyFrom(next);
                snapW = w1;
                modeV = mode;
                prevMode = mode;
                writeSnapshot(out);
                finish(t0, 0, 0, false);
                return;
            // RESEAT keeps velocities. fLast and lastRoot are set to next so the first substep
            // sees no root delta.
            case RESEAT:
                carryToTargets(next, fNext, w1, false);
                base = next;
                fLast.copyFrom(fNext);
                lastRoot[0] = next.rootWorld[0];
                lastRoot[1] = next.rootWorld[1];
                lastRoot[2] = next.rootWorld[2];
                break;
            case SHIFT_ROOT:
                shiftRoot = true;
                break;
            default:
                break;
        }

        // The clock gets time scaled by 3 and returns how many substeps of h to run, capped by
        // maxSubsteps.
        int n = clock.plan(next.timeNanos * 3L, params.maxSubsteps);
        double h = params.h;
        boolean nanOverflow = false;
        for (int k = 1; k <= n; k++) {
            // Interpolation fraction at the end of substep k.
            double a = clock.frac(k);
            PoseInterpolator.lerp(base, next, a, poseK);
            kin.build(poseK, fK);
            // The origin shift runs before shear0 is prepared because it moves fLast, which shear0
            // is built from.
            originShift(poseK, h);
            ShearFrame.prepare(fLast, tables.shearF, shear0);
            ShearFrame.prepare(fK, tables.shearF, shear1);
            // Seat weight at the start and end of the substep. Example: w0 0, w1 1 and fractions
            // 0.5 and 0.75 give 0.5 and 0.75.
            double wPrev = w0 + (w1 - w0) * clock.frac(k - 1);
            double wk = w0 + (w1 - w0) * a;
            // True when the seat weight crosses params.seatSwitch within this substep, in either
            // direction.
            boolean seatSwitch = !compat && params.seatSwitchPushOut
                    && (wPrev > params.seatSwitch) != (wk > params.seatSwitch);
            // The floor is off while riding, except in compat, where it is always on.
            boolean floorOn = compat || (poseK.flags & PoseFlags.RIDING) == 0;
            // Set only when ON_GROUND is on and IN_WATER is off.
            boolean floorFreeze = (poseK.flags & PoseFlags.ON_GROUND) != 0 && (poseK.flags & PoseFlags.IN_WATER) == 0;
            // In compat the fixed params.ground is used; otherwise the floor height is measured
            // relative to this substep's root, in local units.
            double ground = compat ? params.ground
                    : (floorWorldY - poseK.rootWorld[1]) / poseK.unit + GROUND_OFFSET;
            if (!compat && ground > GROUND_OFFSET) ground = GROUND_OFFSET;
            if (trace != null) {
                cloth.traceSubstep = k;
                hair.traceSubstep = k;
            }
            // NaN node fixes are counted per substep from the solvers' running totals.
            int nanBefore = cloth.nanNodeResets + hair.nanNodeResets;
            cloth.substep(h, shear0, shear1, fK, mode, wk, floorOn, floorFreeze, ground, seatSwitch);
            hair.substep(h, shear0, shear1, fK, mode, wk, floorOn, floorFreeze, ground, seatSwitch);
            int fixed = cloth.nanNodeResets + hair.nanNodeResets - nanBefore;
            if (fixed > 0) {
                diag.addNanNodeResets(fixed);
                gbits |= SimSnapshot.SIM_NAN_NODES;
                // Overflow is only flagged here; the remaining substeps still run, and the reset
                // happens after the loop.
                if (fixed > nanResetLimit) nanOverflow = true;
            }
            // Non-finite solver targets queue a reset for the next advance rather than this one.
            if (!cloth.targetsFinite || !hair.targetsFinite) resetPending = true;
            // This substep's end frames become the next substep's start frames.
            fLast.copyFrom(fK);
            cloth.simT += h;
            hair.simT += h;
        }

        // часть substep отброшена — дотягиваем состояние до next
        boolean dropped = clock.dropped();
        // When the clock dropped substeps, nodes are carried to next's targets with velocities
        // kept, and fLast and lastRoot jump to next.
        if (dropped) {
            lastRoot[0] = next.rootWorld[0];
            lastRoot[1] = next.rootWorld[1];
            lastRoot[2] = next.rootWorld[2];
            carryToTargets(next, fNext, w1, false);
            fLast.copyFrom(fNext);
            gbits |= SimSnapshot.SIM_DEBT_DROPPED;
        }
        clock.commit();
        // Too many NaN fixes in a single substep throw away this step's result and rebuild the
        // rest state on next.
        if (nanOverflow) {
            diag.nanResets++;
            resetTo(next, fNext, mode, w1);
            writeSnapshot(out);
            finish(t0, n, clock.droppedSubsteps(), dropped);
            return;
        }
        // With no substeps, snapPose and snapW keep their earlier values and normals are not
        // recomputed.
        if (n > 0) {
            cloth.wrapOuter(dropped ? fNext : fK);
            cloth.normals();
            hair.normals(dropped ? fNext : fK);
            snapPose.copyFrom(dropped ? next : poseK);
            // Seat weight at the last substep's end, or w1 if the state was carried to next.
            snapW = dropped ? w1 : w0 + (w1 - w0) * clock.frac(n);
        }
        // No clock jump here: fLast keeps the last substep's frames unless the drop path replaced
        // them.
        commitPose(next, fNext, false);
        prevMode = mode;
        shiftRoot = false;
        writeSnapshot(out);
        finish(t0, n, clock.droppedSubsteps(), dropped);
    }

    /** Сброс по источнику фреймов, без позы. */
    public void resetFrames(FrameSource src) {
        if (src == null) throw new IllegalArgumentException("resetFrames: null");
        src.frameAt(1, fB);
        PoseMode m = forcedMode != null ? forcedMode : PoseMode.FOLLOW;
        double w = m == PoseMode.SEATED ? 1 : 0;
        hair.breastOn = false;
        restState(fB, m, w, compat ? params.ground : GROUND_OFFSET,
                true, m == PoseMode.SEATED, m == PoseMode.SEATED);
        modeV = m;
        prevMode = m;
        snapW = w;
        hasState = true;
        diag.resets++;
    }

    /**
     * Прогон {@code substeps} шагов по фреймам из {@code src}, без позы и guard.
     * {@code out} может быть {@code null}.
     */
    public void advanceFrames(FrameSource src, int substeps, double h, SimSnapshot out) {
        if (src == null) throw new IllegalArgumentException("advanceFrames: null");
        if (substeps < 0) throw new IllegalArgumentException("advanceFrames: подшагов " + substeps);
        PoseMode m = forcedMode != null ? forcedMode : PoseMode.FOLLOW;
        double w = m == PoseMode.SEATED ? 1 : 0;
        double ground = compat ? params.ground : GROUND_OFFSET;
        hair.breastOn = false;

        // a and b swap after each substep, so no frames or shear are rebuilt for the step start.
        BodyFrames a = fA, b = fB;
        ShearFrame[] sa = shear0, sb = shear1;
        src.frameAt(0, a);
        ShearFrame.prepare(a, tables.shearF, sa);
        for (int k = 1; k <= substeps; k++) {
            // Fraction k / substeps; with substeps 0 the loop is skipped and normals use the
            // frames at 0.
            src.frameAt((double) k / substeps, b);
            ShearFrame.prepare(b, tables.shearF, sb);
            if (trace != null) {
                cloth.traceSubstep = k;
                hair.traceSubstep = k;
            }
            // Floor on, no floor freeze and no seat switch push-out in this mode.
            cloth.substep(h, sa, sb, b, m, w, true, false, ground, false);
            hair.substep(h, sa, sb, b, m, w, true, false, ground, false);
            cloth.simT += h;
            hair.simT += h;
            BodyFrames tf = a;
            a = b;
            b = tf;
            ShearFrame[] ts = sa;
            sa = sb;
            sb = ts;
        }
        // после обмена a — фреймы последнего substep
        cloth.normals();
        hair.normals(a);
        fLast.copyFrom(a);
        modeV = m;
        snapW = w;
        writeSnapshot(out);
    }

    // --- доступ для тестов ---

    BodyFrames framesLast() { return fLast; }
    ModeState modeState() { return modeState; }
    MotionGuard guard() { return guard; }
    SimClock clock() { return clock; }
    double snapWeight() { return snapW; }
    long stateU() { return clock.stateU(); }

    // --- advance ---------------------------------------------------------

    /** Доля перехода веса сиденья за {@code dtSec} секунд. */
    private double ramp(double dtSec) {
        // A seatRamp of 0 or less makes the full change in one step, and dt ≤ 0 makes none.
        // Example: dt 0.1 with a ramp of 0.5 gives 0.2.
        double r = classifier.seatRamp;
        return dtSec <= 0 ? 0 : r > 0 ? dtSec / r : 1;
    }

    private void applyParams(SimParams p) {
        // A new h also goes to the clock; previewCompat is never copied, as requestParams already
        // checked it.
        if (p.h != params.h) {
            this.params.h = p.h;
            clock.setH(p.h);
        }
        params.iterations = p.iterations;
        params.maxSubsteps = p.maxSubsteps;
        params.g = p.g;
        params.kd = p.kd;
        params.dvMax = p.dvMax;
        params.maxRel = p.maxRel;
        params.ground = p.ground;
        params.hairGravityScale = p.hairGravityScale;
        params.soft = p.soft;
        params.gap = p.gap;
        params.wind = p.wind;
        params.pauseGapSec = p.pauseGapSec;
        params.resetGapSec = p.resetGapSec;
        params.teleportSlackBlocks = p.teleportSlackBlocks;
        params.rootSpeedCapBlocksPerSec = p.rootSpeedCapBlocksPerSec;
        params.rootVCapOnGroundBlocksPerSec = p.rootVCapOnGroundBlocksPerSec;
        params.chestUpWeight = p.chestUpWeight;
        params.breastPolicy = p.breastPolicy;
        params.breastSkin = p.breastSkin;
        params.breastEdges = p.breastEdges;
        params.projMargin = p.projMargin;
        params.projHysteresis = p.projHysteresis;
        params.projSideHysteresis = p.projSideHysteresis;
        params.seatSwitch = p.seatSwitch;
        params.seatSpringK2 = p.seatSpringK2;
        params.seatSpringKc = p.seatSpringKc;
        params.seatS0 = p.seatS0;
        params.seatLiftZ = p.seatLiftZ;
        params.seatLiftFade0 = p.seatLiftFade0;
        params.seatLiftFade1 = p.seatLiftFade1;
        params.seatFwSat = p.seatFwSat;
        params.seatKneeBlend0 = p.seatKneeBlend0;
        params.seatKneeBlend1 = p.seatKneeBlend1;
        params.seatCollideRowOffset = p.seatCollideRowOffset;
        params.seatSwitchPushOut = p.seatSwitchPushOut;
        params.freezeEaseSec = p.freezeEaseSec;
        params.kneeOverlapMin = p.kneeOverlapMin;
        params.kneeOverlapMax = p.kneeOverlapMax;
        params.sepOncePerSubstep = p.sepOncePerSubstep;
        // Only the cloth solver is told to re-read params.
        cloth.applyParams();
    }

    /**
     * Сдвиг начала координат вслед за корнем: pos, target и fLast смещаются на
     * долю сдвига корня, не превышающую ограничение скорости.
     */
    private void originShift(PoseFrame pose, double h) {
        double dx = pose.rootWorld[0] - lastRoot[0];
        double dy = pose.rootWorld[1] - lastRoot[1];
        double dz = pose.rootWorld[2] - lastRoot[2];
        lastRoot[0] = pose.rootWorld[0];
        lastRoot[1] = pose.rootWorld[1];
        lastRoot[2] = pose.rootWorld[2];
        // lastRoot is updated before this check, so even a skipped substep moves the reference
        // point.
        if (dx == 0 && dy == 0 && dz == 0 && !shiftRoot) return;

        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double speed = d / h;
        double cap = params.rootSpeedCapBlocksPerSec;
        // доля сдвига, которую ткань проходит вместе с корнем
        double carry = shiftRoot ? 1 : speed > cap ? 1 - cap / speed : 0;
        if (carry > 0 && !shiftRoot) {
            diag.rootCappedSubsteps++;
            gbits |= SimSnapshot.SIM_ROOT_CAPPED;
        }
        // At full carry nothing is shifted at all.
        if (carry >= 1) return;

        double u = pose.unit;
        double sx = dx * (1 - carry) / u, sy = dy * (1 - carry) / u, sz = dz * (1 - carry) / u;
        if (!compat && (pose.flags & PoseFlags.ON_GROUND) != 0) {
            // Vertical shift limit while ON_GROUND is set. Example: 4 blocks/s, h 0.01, unit
            // 0.0625 → 0.64 local units per substep.
            double lim = params.rootVCapOnGroundBlocksPerSec * h / u;
            // The vertical shift is clamped to ±lim in both directions, and each clamp is counted.
            if (sy > lim) {
                sy = lim;
                diag.rootVCappedSubsteps++;
            } else if (sy < -lim) {
                sy = -lim;
                diag.rootVCappedSubsteps++;
            }
        }
        // Only pos and target arrays shift; start, targetPrev and targetRawPrev stay where they
        // are.
        shiftArray(cloth.pos, sx, sy, sz);
        shiftArray(cloth.target, sx, sy, sz);
        shiftArray(hair.pos, sx, sy, sz);
        shiftArray(hair.targetRaw, sx, sy, sz);
        shiftFrames(fLast, sx, sy, sz);
    }

    private static void shiftArray(double[] a, double sx, double sy, double sz) {
        // Arrays hold x, y, z triples, so only every third index starts a node.
        for (int j = 0, n = a.length; j < n; j += 3) {
            a[j] -= sx;
            a[j + 1] -= sy;
            a[j + 2] -= sz;
        }
    }

    /**
     * Only frame origins move; rotations are unchanged by a pure translation.
     */
    private static void shiftFrames(BodyFrames f, double sx, double sy, double sz) {
        shiftFrame(f.torso, sx, sy, sz);
        shiftFrame(f.pelvis, sx, sy, sz);
        for (int k = 0; k < f.rowBlend.length; k++) shiftFrame(f.rowBlend[k], sx, sy, sz);
        shiftFrame(f.thighR, sx, sy, sz);
        shiftFrame(f.shinR, sx, sy, sz);
        shiftFrame(f.thighL, sx, sy, sz);
        shiftFrame(f.shinL, sx, sy, sz);
        shiftFrame(f.upperTorso, sx, sy, sz);
        shiftFrame(f.head, sx, sy, sz);
        shiftFrame(f.armR, sx, sy, sz);
        shiftFrame(f.armL, sx, sy, sz);
        shiftFrame(f.breastL, sx, sy, sz);
        shiftFrame(f.breastR, sx, sy, sz);
    }

    private static void shiftFrame(Frame f, double sx, double sy, double sz) {
        f.o[0] -= sx;
        f.o[1] -= sy;
        f.o[2] -= sz;
    }

    /**
     * Пересчитывает целевые на новом теле и переносит узлы на ту же разницу,
     * start выравнивается по pos. {@code zeroVelocity} обнуляет скорости.
     */
    private void carryToTargets(PoseFrame pose, BodyFrames f, double w, boolean zeroVelocity) {
        // новые целевые пишутся в буфер предыдущих, затем буферы меняются местами
        double[] tNew = cloth.targetPrev;
        // New cloth targets are written into the targetPrev buffer and then swapped in below, so
        // no array is allocated.
        targets.cloth(f, w, tNew, SeatShape.DEFAULTS, compat);
        if (compat) for (int j = 0, m = tNew.length; j < m; j++) tNew[j] = F32.q(tNew[j]);
        double[] pos = cloth.pos, told = cloth.target, o = cloth.start;
        // Each node moves by exactly its target's change, which keeps its offset from the target;
        // start is set equal to the moved position.
        for (int j = 0, m = pos.length; j < m; j++) {
            double dlt = tNew[j] - told[j];
            pos[j] += dlt;
            o[j] = pos[j];
        }
        // After the swap, target holds the new targets and targetPrev the old ones.
        cloth.targetPrev = told; cloth.target = tNew;

        // Same carry for hair, using raw targets.
        double[] trNew = hair.targetRawPrev;
        targets.hair(f, params.chestUpWeight, trNew, hair.trigCache(), compat);
        if (compat) for (int j = 0, m = trNew.length; j < m; j++) trNew[j] = F32.q(trNew[j]);
        double[] hp = hair.pos, trOld = hair.targetRaw, ho = hair.start;
        for (int j = 0, m = hp.length; j < m; j++) {
            double dlt = trNew[j] - trOld[j];
            hp[j] += dlt;
            ho[j] = hp[j];
        }
        hair.targetRawPrev = trOld; hair.targetRaw = trNew;

        // shear1 is prepared for f so that springTargets sees the new body; it is left holding f's
        // shear.
        ShearFrame.prepare(f, tables.shearF, shear1);
        if (hair.breastActive()) hair.breastCollider().prepare(f);
        hair.springTargets(f, shear1, false);
        // Only PAUSE clears velocities; RESEAT and dropped substeps keep them.
        if (zeroVelocity) {
            Arrays.fill(cloth.vel, 0);
            Arrays.fill(cloth.velInt, 0);
            Arrays.fill(hair.vel, 0);
            Arrays.fill(hair.velInt, 0);
        }
        lastRoot[0] = pose.rootWorld[0];
        lastRoot[1] = pose.rootWorld[1];
        lastRoot[2] = pose.rootWorld[2];
    }

    /**
     * Only PAUSE passes jump: the clock jumps to the pose time and fLast is set to f.
     */
    private void commitPose(PoseFrame next, BodyFrames f, boolean jump) {
        if (jump) clock.jump(next.timeNanos * 3L);
        statePose.copyFrom(next);
        fState.copyFrom(f);
        if (jump) fLast.copyFrom(f);
    }

    /**
     * The ground uses the same formula as a substep but without the GROUND_OFFSET clamp. Collide
     * passes run when seated or outside compat, so a standing compat reset skips them.
     */
    private void resetTo(PoseFrame pose, BodyFrames f, PoseMode mode, double w) {
        boolean floorOn = compat || (pose.flags & PoseFlags.RIDING) == 0;
        double ground = compat ? params.ground : (floorWorldY - pose.rootWorld[1]) / pose.unit + GROUND_OFFSET;
        boolean seated = mode == PoseMode.SEATED;
        restState(f, mode, w, ground, floorOn, seated, seated || !compat);
        clock.jump(pose.timeNanos * 3L);
        lastRoot[0] = pose.rootWorld[0];
        lastRoot[1] = pose.rootWorld[1];
        lastRoot[2] = pose.rootWorld[2];
        statePose.copyFrom(pose);
        fState.copyFrom(f);
        snapPose.copyFrom(pose);
        snapW = w;
        prevMode = mode;
        modeV = mode;
        hasState = true;
        shiftRoot = false;
        diag.resets++;
    }

    /** Ставит все узлы в целевые на теле {@code f} с нулевыми скоростями. */
    private void restState(BodyFrames f, PoseMode mode, double w, double ground, boolean floorOn, boolean seated,
            boolean collide) {
        targets.cloth(f, w, cloth.target, SeatShape.DEFAULTS, compat);
        if (compat) for (int j = 0, m = cloth.target.length; j < m; j++) cloth.target[j] = F32.q(cloth.target[j]);
        // Cloth target, previous target, position and start all become the same values, and
        // velocities are zeroed.
        System.arraycopy(cloth.target, 0, cloth.targetPrev, 0, cloth.target.length);
        System.arraycopy(cloth.target, 0, cloth.pos, 0, cloth.target.length);
        System.arraycopy(cloth.target, 0, cloth.start, 0, cloth.target.length);
        Arrays.fill(cloth.vel, 0);
        Arrays.fill(cloth.velInt, 0);

        targets.hair(f, params.chestUpWeight, hair.targetRaw, hair.trigCache(), compat);
        if (compat) for (int j = 0, m = hair.targetRaw.length; j < m; j++) hair.targetRaw[j] = F32.q(hair.targetRaw[j]);
        System.arraycopy(hair.targetRaw, 0, hair.targetRawPrev, 0, hair.targetRaw.length);
        System.arraycopy(hair.targetRaw, 0, hair.pos, 0, hair.targetRaw.length);
        System.arraycopy(hair.targetRaw, 0, hair.start, 0, hair.targetRaw.length);
        Arrays.fill(hair.vel, 0);
        Arrays.fill(hair.velInt, 0);

        // Freeze and edge state from before the reset is cleared in both solvers.
        cloth.clearFreeze();
        cloth.clearEdges();
        hair.clearFreeze();
        hair.clearEdges();

        ShearFrame.prepare(f, tables.shearF, shear1);
        if (hair.breastActive()) hair.breastCollider().prepare(f);
        hair.springTargets(f, shear1, false);
        // The seat lift runs after springTargets and before collision, and only when seated and
        // not in cage mode.
        if (seated && !cloth.cageMode()) seatLift(f);
        // start is set equal to pos before and after the collide passes, so it ends up at the
        // collided positions. Both collide calls get shear1 as start and end shear.
        if (collide) {
            System.arraycopy(cloth.pos, 0, cloth.start, 0, cloth.pos.length);
            System.arraycopy(hair.pos, 0, hair.start, 0, hair.pos.length);
            for (int k = 0; k < RESET_COLLIDE_PASSES; k++) {
                cloth.collide(shear1, shear1, f, w, floorOn, ground);
                hair.collide(shear1, shear1);
            }
            System.arraycopy(cloth.pos, 0, cloth.start, 0, cloth.pos.length);
            System.arraycopy(hair.pos, 0, hair.start, 0, hair.pos.length);
        }
        // Wrap and normals use the reset frames, and fLast takes them too.
        cloth.wrapOuter(f);
        cloth.normals();
        hair.normals(f);
        fLast.copyFrom(f);
    }

    /**
     * Поднимает свободные узлы ткани, попавшие в зону сиденья под тазом,
     * до высоты {@link #SEAT_LIFT_Y_TO} в осях таза.
     */
    private void seatLift(BodyFrames f) {
        double[] p = cloth.pos;
        Frame pelvis = f.pelvis;
        // In compat the pelvis yaw is taken from r[0] and r[2], and world Y is compared directly
        // against 9.7.
        if (compat) {
            // только поворот вокруг Y; высота сравнивается без перевода в оси таза
            double c = pelvis.r[0], s = pelvis.r[2];
            double ox = pelvis.o[0], oz = pelvis.o[2];
            double to = F32.q(SEAT_LIFT_Y_TO_COMPAT);
            for (int i = 0, n = cloth.count(); i < n; i++) {
                if (!cloth.free(i)) continue;
                double dx = p[3 * i] - ox, dz = p[3 * i + 2] - oz;
                double lx = c * dx - s * dz, lz = s * dx + c * dz;
                if (lx <= -SEAT_LIFT_X || lx >= SEAT_LIFT_X
                        || lz <= SEAT_LIFT_Z_BACK || lz >= SEAT_LIFT_Z_FRONT)
                    continue;
                if (p[3 * i + 1] < SEAT_LIFT_Y) p[3 * i + 1] = to;
            }
            return;
        }
        // A free node inside the zone with a local height below 9.7 is moved to 9.75 with its lx
        // and lz kept. Example: lx 2, lz 0, ly 5 goes to ly 9.75; lx 8 lies outside the zone and
        // stays.
        for (int i = 0, n = cloth.count(); i < n; i++) {
            if (!cloth.free(i)) continue;
            pelvis.toLocal(p[3 * i], p[3 * i + 1], p[3 * i + 2], liftLocal, 0);
            double lx = liftLocal[0], ly = liftLocal[1], lz = liftLocal[2];
            if (lx <= -SEAT_LIFT_X || lx >= SEAT_LIFT_X) continue;
            if (lz <= SEAT_LIFT_Z_BACK || lz >= SEAT_LIFT_Z_FRONT) continue;
            if (ly >= SEAT_LIFT_Y) continue;
            pelvis.toWorld(lx, SEAT_LIFT_Y_TO, lz, p, 3 * i);
        }
    }

    /**
     * Only the first three row-blend frames are checked.
     */
    private static boolean framesFinite(BodyFrames f) {
        return f.torso.isFinite() && f.pelvis.isFinite() && f.rowBlend[0].isFinite() && f.rowBlend[1].isFinite()
                && f.rowBlend[2].isFinite() && f.thighR.isFinite() && f.shinR.isFinite() && f.thighL.isFinite()
                && f.shinL.isFinite() && f.upperTorso.isFinite() && f.head.isFinite() && f.armR.isFinite()
                && f.armL.isFinite() && f.breastL.isFinite() && f.breastR.isFinite();
    }

    private void finish(long t0, int substepsDone, int droppedSubsteps, boolean dropped) {
        collectCounters();
        diag.endAdvance(System.nanoTime() - t0, substepsDone, droppedSubsteps, dropped);
    }

    private void collectCounters() {
        // Totals are assigned, not added, so diag mirrors the solvers' current counters.
        diag.dvClamp = cloth.dvClamps + hair.dvClamps;
        diag.relClamp = cloth.relClamps + hair.relClamps;
        diag.clothPushes = cloth.pushes;
        diag.hairPushes = hair.pushes;
        diag.projFlips = hair.projection().flips;
    }

    private void writeSnapshot(SimSnapshot out) {
        // With a null out nothing is written; gbits keep accumulating and seq does not advance.
        if (out == null) return;
        // Only the cloth and hair position arrays are size-checked against this preset.
        if (out.clothP.length != cloth.pos.length || out.hairP.length != hair.pos.length)
            throw new IllegalArgumentException("SimSnapshot не от этого пресета: ткань "
                    + out.clothP.length + " вместо " + cloth.pos.length
                    + ", волосы " + out.hairP.length
                    + " вместо " + hair.pos.length);
        copy(cloth.pos, out.clothP);
        copy(cloth.nrm, out.clothN);
        copy(cloth.target, out.clothT);
        // In cage mode the rigid targets from the evaluator's last cloth call are reported instead
        // of cloth.target.
        copy(cloth.cageMode() ? targets.lastRigid() : cloth.target, out.clothR);
        Drape.legRel(fLast, out.legRel);
        copy(hair.pos, out.hairP);
        copy(hair.nrm, out.hairN);
        copy(hair.targetRaw, out.hairT);
        out.pose.copyFrom(snapPose);
        out.mode = modeV;
        out.seatWeight = snapW;
        out.guardBits = gbits;
        // Bits are cleared once written, so each snapshot carries only flags raised since the
        // previous one.
        gbits = 0;
        out.seq = ++seq;
    }

    private static void copy(double[] src, float[] dst) {
        // Copies dst.length values, narrowing each double to float.
        for (int j = 0, n = dst.length; j < n; j++) dst[j] = (float) src[j];
    }
}
