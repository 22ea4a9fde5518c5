package daldelin.dress.sim;

import java.util.Arrays;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.PoseMode;
import daldelin.dress.preset.ClothData;
import daldelin.dress.preset.Preset;

/**
 * ClothSolver — substep-цикл ткани: sanitize → интеграция к цели → {@code iterations} × (links → edges → separate →
 * collide) → контроль Δvel. Смежное вынесено в пакет:
 * <ul>
 *   <li>конфиг коробок коллайдеров — {@link Colliders};</li>
 *   <li>точечное разрешение пересечения — {@link BoxPush};</li>
 *   <li>цели — {@link TargetEvaluator}; каркас — {@link Drape}.</li>
 * </ul>
 *
 * В compat-режиме ({@link SimParams#previewCompat}) промежуточные значения квантуются через {@link F32#q(double)}.
 */
public final class ClothSolver {

    /** Имена стадий для трассировки. */
    private static final String[] LINK_STAGE = {"link0", "link1", "link2", "link3", "link4"};
    private static final String[] SEP_STAGE = {"sep0", "sep1", "sep2", "sep3", "sep4"};
    private static final String[] COL_STAGE = {"col0", "col1", "col2", "col3", "col4"};

    // ============== прочее ==============
    public static final double FLOOR_TOUCH = 0.01;
    public static final double FLOOR_FRICTION = 0.95;
    public static final double EDGE_CAP = 0.40;      // макс. сдвиг узла за коммит рёбер
    public static final double SEP_STEP = 0.15;
    public static final double EDGE_U0 = 0.33, EDGE_U1 = 0.67;
    public static final int LEG_R_INNER = 0, LEG_L_INNER = 1;

    // ============== зависимости и режим ==============
    private final TargetTables t;
    private final TargetEvaluator targets;
    private final ClothData cl;
    private final SimParams params;
    private final int n, pin, rows, cols, sheets, links, sign;
    private final boolean compat;

    // ============== скомпилированные константы ==============
    private final double[] freeW;     // 1 = свободный узел, 0 = pinned
    private final double[] pr;        // нормированная позиция ряда ниже пояса, 0 до пояса
    private final double[] w2base, wcbase, w2, wc;   // жёсткость и демпфирование пружины цели по рядам
    private final double[][] gRow = new double[2][]; // гэп отталкивания слоёв [pair][row]
    private final int[] edgeQ;        // связи-рёбра (ct == 1) с рядом ниже пояса
    private final byte[] edgeRmax;

    // AABB коллайдеров ног
    private double legX0, legY0, legZ0, legX1, legY1, legZ1;

    // ============== separateLayers: предвычисленные соседства слоёв ==============
    /** Свободные узлы внешних слоёв ниже пояса, у которых есть живые соседи во внутреннем слое. */
    private final int[] sepNode;
    private final int[] sepOff;       // CSR: соседи записи k в sepNb[sepOff[k] .. sepOff[k+1])
    private final int[] sepNb;
    private final byte[] sepPair;     // пара слоёв записи k (0: слои 0–1, 1: слои 1–2)
    private final double[] sepRdx, sepRdz;
    private final double[] sepGRest;
    private final boolean[] sepNbFree;
    /** Гэп по высоте в покое, 3 столбца на запись; NaN — пересечения нет. Только не-compat. */
    private final double[] sepHRest;
    private final int[] sepHRestRb;
    private final int[] sepHColBase;
    private final int[] sepHInner;          // живые узлы от t.sn ниже пояса
    private final double[] sepLocalY;       // высота узлов в системе таза, пересчёт каждый substep
    private static final int SEP_H_ROWS = 3;         // окно поиска по рядам: ±3

    // ============== рабочие буферы состояния ==============
    public final double[] pos, start, vel, velInt;
    public double[] target, targetPrev;   // ping-pong: target — текущая цель, targetPrev — предыдущая
    public final double[] nrm;
    public final double[] freezeLag;      // смещение от цели при входе во FREEZE
    private final double[] edgeAcc;
    private final int[] edgeCnt, edgeTouched;
    private int edgeTouchedN;
    private final double[] pushOutSave;

    // ============== диагностика ==============
    public double simT;
    public int dvClamps, relClamps, pushes, nanNodeResets;
    public boolean targetsFinite = true;
    public int traceFrame;
    public int traceSubstep;

    private final BoxPush bp = new BoxPush();
    private final Colliders.Box boxThighR = new Colliders.Box();
    private final Colliders.Box boxShinR = new Colliders.Box();
    private final Colliders.Box boxThighL = new Colliders.Box();
    private final Colliders.Box boxShinL = new Colliders.Box();
    private boolean legBentR;
    private boolean legBentL;
    /** Буфер для rotate/rotateInv (без аллокаций). */
    private final double[] axis = new double[3];
    /** Параметры формы сиденья для расчёта целей. */
    private SeatShape.Params shape = SeatShape.DEFAULTS;
    private Stage trace;
    private int[] traceNodes = new int[0];

    // ============== режим каркаса ==============
    private final boolean cage;
    private final Drape drape;
    private final int[] cageFree;       // свободные узлы каркасного листа
    private final boolean[] simNode;    // cageFree по id
    private final int[] cageLinks;      // связи каркаса с хотя бы одним свободным концом
    private final double[] cageRest;    // rest-длины cageLinks
    private final double[] mdRow;       // доля макс. отклонения от цели по ряду: 0 у пояса, 1 у подола
    private double hx, hy, hz;          // in/out точки коллизии
    private double dampH = Double.NaN;  // шаг, для которого посчитан damp
    private double damp;                // exp(−0.5·h)


    // ============== FREEZE ==============
    private boolean frozenPrev;     // предыдущий substep был во FREEZE
    private double freezeT;         // время с входа во FREEZE


    /**
     * @param preset    загруженный пресет (берём {@code cloth}, {@code header.sign})
     * @param eval      цели; tables/drape берём из него
     * @param simParams параметры симуляции
     */
    public ClothSolver(Preset preset, TargetEvaluator eval, SimParams simParams) {
        if (preset == null || eval == null || simParams == null) throw new IllegalArgumentException("ClothSolver: null");
        this.targets = eval;
        this.t = eval.tables();
        this.cl = preset.cloth;
        this.params = simParams;
        this.compat = simParams.previewCompat;

        this.n = t.clothN; this.pin = t.pin; this.rows = t.rows; this.cols = t.cols; this.sheets = t.sheets;
        this.links = cl.links;
        this.sign = preset.header.sign;

        if (t.clothN != cl.n) throw new IllegalArgumentException("\u0442\u0430\u0431\u043b\u0438\u0446\u044b \u0446\u0435\u043b\u0435\u0439 \u043d\u0435 \u043e\u0442 \u044d\u0442\u043e\u0433\u043e \u043f\u0440\u0435\u0441\u0435\u0442\u0430");

        // ---- узловая масса ----
        this.freeW = new double[n];
        for (int i = 0; i < n; i++) freeW[i] = t.clothFree[i] ? 1 : 0;

        // ---- позиция ряда ниже пояса ----
        this.pr = new double[rows];
        // Rows up to and including pin get 0. Below that, the position grows by 1/16 per row: pin
        // = 4 and r = 12 give 0.5.
        for (int r = 0; r < rows; r++) this.pr[r] = (r <= pin) ? 0 : (r - pin) / 16.0;

        // ---- веса пружины цели и гэпы слоёв ----
        this.w2base = new double[rows];
        this.wcbase = new double[rows];
        this.w2 = new double[rows];
        this.wc = new double[rows];
        this.gRow[0] = new double[rows]; // пара 0: слои 0–1
        this.gRow[1] = new double[rows]; // пара 1: слои 1–2, ×0.85
        rebuildSprings(simParams.soft);
        rebuildGaps(simParams.gap);

        // ---- рёбра для коллизии с ногами ----
        int ne = 0;
        // First pass counts edges and the second pass fills them, so both arrays have exact size.
        for (int q = 0; q < links; q++) if (isEdge(q)) ne++;
        this.edgeQ = new int[ne];
        this.edgeRmax = new byte[ne];
        for (int q = 0, k = 0; q < links; q++) if (isEdge(q)) {
            edgeQ[k] = q;
            this.edgeRmax[k] = (byte) Math.max(t.clothRow[cl.ca[q]], t.clothRow[cl.cb[q]]);
            k++;
        }

        // ---- separateLayers: соседи внешнего узла во внутреннем слое (окно 3×3) ----
        int maxA = 2 * (rows - pin) * cols;
        int[] node = new int[maxA]; byte[] pair = new byte[maxA];
        double[] rdx = new double[maxA], rdz = new double[maxA];
        int[] off = new int[maxA + 1];
        int[] nb = new int[9 * maxA];
        boolean[] nbFree = new boolean[9 * maxA];
        double[] gRest = new double[9 * maxA];
        int na = 0, mb = 0;
        for (int side = 0; side < 2; side++) {
            int outer = side, inner = side + 1;
            for (int r = pin; r < rows; r++) for (int c = 0; c < cols; c++) {
                int a = t.nid(outer, r, c);
                if (!t.clothFree[a]) continue;
                int a3 = 3 * a;
                double rx = cl.rl[a3], rz = cl.rl[a3 + 2];
                double len = F32.hypot2(rx, rz, compat);
                // A node on the vertical axis gets a zero direction instead of a division by zero.
                // All its rest gaps then come out 0.
                if (len == 0) len = 1;
                double dirX = rx / len, dirZ = rz / len;
                int from = mb;
                for (int dr = -1; dr <= 1; dr++) {
                    int rr = r + dr;
                    // Neighbour rows above the waist row are ignored. Column c ± 1 is passed to
                    // t.nid as is.
                    if (rr < pin || rr >= rows) continue;
                    for (int dc = -1; dc <= 1; dc++) {
                        int b = t.nid(inner, rr, c + dc);
                        if (!t.clothAlive[b]) continue;
                        int b3 = 3 * b;
                        nb[mb] = b; nbFree[mb] = t.clothFree[b];
                        double bx = cl.rl[b3], bz = cl.rl[b3 + 2];
                        gRest[mb] = (rx - bx) * dirX + (rz - bz) * dirZ;
                        // In non-compat mode, a negative rest gap to the same-row neighbour
                        // becomes 0, so layers that overlap at rest are still pushed apart up to
                        // min(row gap, 0). Diagonal rows keep their negative gap.
                        if (!compat && dr == 0 && gRest[mb] < 0) gRest[mb] = 0;
                        mb++;
                    }
                }
                // mb did not advance, so a node with no live inner neighbour leaves no entry and
                // no gap in nb.
                if (mb == from) continue; // нет живых соседей
                node[na] = a; pair[na] = (byte) side; rdx[na] = dirX; rdz[na] = dirZ;
                off[na] = from; off[na + 1] = mb;
                na++;
            }
        }
        this.sepNode = Arrays.copyOf(node, na);
        this.sepPair = Arrays.copyOf(pair, na);
        this.sepRdx = Arrays.copyOf(rdx, na);
        this.sepRdz = Arrays.copyOf(rdz, na);
        this.sepOff = Arrays.copyOf(off, na + 1);
        this.sepNb = Arrays.copyOf(nb, mb);
        this.sepNbFree = Arrays.copyOf(nbFree, mb);
        this.sepGRest = Arrays.copyOf(gRest, mb);

        // ---- separateByHeight: только не-compat ----
        this.sepHRestRb = compat ? null : new int[SEP_H_ROWS * sepNode.length];
        this.sepHColBase = compat ? null : new int[SEP_H_ROWS * sepNode.length];
        this.sepHRest = compat ? null : restHeightGaps(sepHRestRb, sepHColBase);
        this.sepHInner = compat ? null : innerSurfaceNodes();
        this.sepLocalY = compat ? null : new double[n];

        // ---- рабочие буферы ----
        this.pos = new double[3 * n]; this.start = new double[3 * n]; this.vel = new double[3 * n];
        this.velInt = new double[3 * n]; this.target = new double[3 * n]; this.targetPrev = new double[3 * n];
        this.nrm = new double[3 * n]; this.freezeLag = new double[3 * n];
        this.edgeAcc = new double[3 * n]; this.edgeCnt = new int[n]; this.edgeTouched = new int[n];
        this.pushOutSave = new double[3 * n];

        // ---- каркас: симулируются только свободные узлы каркасного листа ----
        this.cage = SimParams.CAGE && !compat;
        Drape d = eval.drape();
        this.drape = d;
        this.simNode = new boolean[n];
        this.mdRow = new double[rows];
        if (cage) {
            int cnt = 0;
            for (int i = 0; i < n; i++) if (t.clothSheet(i) == d.cage && t.clothFree[i]) { simNode[i] = true; cnt++; }
            this.cageFree = new int[cnt];
            for (int i = 0, k = 0; i < n; i++) if (simNode[i]) cageFree[k++] = i;
            int lc = 0;
            for (int q = 0; q < links; q++) if (cageLink(q)) lc++;
            this.cageLinks = new int[lc]; this.cageRest = new double[lc];
            for (int q = 0, k = 0; q < links; q++) if (cageLink(q)) {
                int a3 = 3 * cl.ca[q], b3 = 3 * cl.cb[q];
                float[] rl = cl.rl;
                double dx = rl[b3] - rl[a3], dy = rl[b3 + 1] - rl[a3 + 1], dz = rl[b3 + 2] - rl[a3 + 2];
                cageLinks[k] = q; cageRest[k] = Math.sqrt(dx * dx + dy * dy + dz * dz); k++;
            }
            // u runs from 0 at pin to 1 at the last row, and mdRow = u^1.5. Example: u = 0.25
            // gives 0.125, so nodes near the waist may barely leave their target.
            for (int r = 0; r < rows; r++) { double u = Math.max(0, Math.min(1, (r - pin) / (double) (rows - 1 - pin))); mdRow[r] = u * Math.sqrt(u); }
        } else { this.cageFree = new int[0]; this.cageLinks = new int[0]; this.cageRest = new double[0]; }
    }

    /** Связь каркаса: оба конца симулируются либо один симулируется, а другой лежит в каркасном листе. */
    private boolean cageLink(int q) {
        int a = cl.ca[q], b = cl.cb[q];
        // A simulated node joined to a node of the cage sheet that is not simulated also counts,
        // so the cage is held by its pinned nodes. Links into other sheets are left out.
        return (simNode[a] && simNode[b]) || (simNode[a] && t.clothSheet(b) == drape.cage) || (simNode[b] && t.clothSheet(a) == drape.cage);
    }

    /** Включён ли режим каркаса. */
    public boolean cageMode() { return cage; }

    /** В режиме каркаса передаёт позиции и кадры тела в {@link Drape#wrap}. */
    public void wrapOuter(daldelin.dress.pose.BodyFrames f) { if (cage) this.drape.wrap(pos, f); }

    /** Задаёт параметры формы сиденья; null — дефолт. */
    public void setSeatShape(SeatShape.Params s) { this.shape = s == null ? SeatShape.DEFAULTS : s; }

    /** Подключить трассировщик стадий к перечисленным узлам. */
    public void setTrace(Stage sink, int... nodes) { this.trace = sink; this.traceNodes = nodes == null ? new int[0] : nodes; }

    /** Перечитать веса пружины и гэпы после изменения {@link SimParams}. */
    public void applyParams() { rebuildSprings(params.soft); rebuildGaps(params.gap); }

    /** Ряд узла. */
    public int row(int node) { return t.clothRow[node]; }

    /** Свободный ли узел. */
    public boolean free(int node) { return t.clothFree[node]; }

    /** Число узлов. */
    public int count() { return n; }

    /** Сброс состояния FREEZE. */
    public void clearFreeze() { frozenPrev = false; freezeT = 0; Arrays.fill(freezeLag, 0); }

    /** Сброс аккумуляторов рёбер. */
    public void clearEdges() { Arrays.fill(edgeAcc, 0); Arrays.fill(edgeCnt, 0); edgeTouchedN = 0; }

    // ===================== ШАГ =====================

    /**
     * Один substep: sanitize → интеграция (тяга к цели, ветер, гравитация, damping) → {@code iterations} × (links →
     * edges → separate → collide) → контроль Δvel/rel скорости. В режиме каркаса делегирует в {@link #substepCage}.
     */
    public void substep(double h, ShearFrame[] f0, ShearFrame[] f1,
                        BodyFrames fEnd, PoseMode mode, double seatWeight,
                        boolean floorOn, boolean floorFreeze, double ground, boolean seatSwitch) {
        if (cage) { substepCage(h, f0, f1, fEnd, mode, seatWeight, floorOn, floorFreeze, ground, seatSwitch); return; }
        // 1) цель (ping-pong без аллокации): targetPrev ← текущая, новая → target
        double[] swap = target; target = targetPrev; targetPrev = swap;
        // compat quantizes the freshly evaluated target before the finite check.
        targets.cloth(fEnd, seatWeight, target, shape, compat);
        if (compat) for (int j = 0, m = 3 * n; j < m; j++) target[j] = F32.q(target[j]);
        targetsFinite = finite(target);
        // Swapping back puts the last finite target back into target. The rejected values stay in
        // targetPrev until the next call writes over that buffer. pos and vel are left as they
        // were.
        if (!targetsFinite) { swap = target; target = targetPrev; targetPrev = swap; return; } // неконечная цель → pos/vel не трогаем

        // 2) ramp сиденья и коэффициенты пружины: compat — по порогу seated, иначе линейно по seatWeight
        boolean seated = seatWeight > params.seatSwitch;
        double ramp = seatRamp(seatWeight);
        // compat switches the factor between 1 and the seat value at the seatSwitch threshold.
        // Otherwise it blends linearly. Example: seatSpringK2 = 3 and seatWeight = 0.5 give k2 =
        // 2.
        double k2 = compat ? (seated ? params.seatSpringK2 : 1) : 1 + (params.seatSpringK2 - 1) * seatWeight;
        double kc = compat ? (seated ? params.seatSpringKc : 1) : 1 + (params.seatSpringKc - 1) * seatWeight;
        for (int r = 0; r < rows; r++) { w2[r] = F32.q(w2base[r] * k2, compat); wc[r] = F32.q(wcbase[r] * kc, compat); }

        // 3) ветер по времени симуляции
        double wx = 0, wz = 0;
        if (params.wind != 0) {
            // The gust ranges from 0.65 to 1.35 times wind·170. It is split between x and z in the
            // fixed ratio 0.92 : 0.38, and y gets no wind.
            double gust = params.wind * 170 * (1 + 0.35 * StrictMath.sin(simT * 1.7) * StrictMath.sin(simT * .63 + 1));
            wx = gust * .92; wz = gust * .38;
        }
        // exp is recomputed only when h changes. Example: h = 1/60 gives damp ≈ 0.9917. StrictMath
        // keeps these values bit-identical across platforms.
        if (h != dampH) { damp = StrictMath.exp(-0.5 * h); dampH = h; }

        // 3а) FREEZE: узлы следуют за целью с затухающим смещением
        if (mode == PoseMode.FREEZE) { freezeStep(h, floorFreeze, ground); return; }
        frozenPrev = false;
        sanitize(h);

        // 4) интеграция: свободные — явный шаг, запиненные — на цель
        double[] p = pos, o = start, v = vel, vi = velInt, tg = target, tp = targetPrev, nm = nrm;
        float[] kf = cl.kf, ks = cl.ks; byte[] rowOf = t.clothRow; boolean[] fr = t.clothFree;
        double g = params.g, kdBase = params.kd;
        for (int i = 0; i < n; i++) {
            int i3 = 3 * i;
            // Target velocity as a finite difference over the substep; h must be non-zero.
            double tx = (tg[i3] - tp[i3]) / h, ty = (tg[i3 + 1] - tp[i3 + 1]) / h, tz = (tg[i3 + 2] - tp[i3 + 2]) / h;
            o[i3] = p[i3]; o[i3 + 1] = p[i3 + 1]; o[i3 + 2] = p[i3 + 2];
            if (!fr[i]) {
                p[i3] = tg[i3]; p[i3 + 1] = tg[i3 + 1]; p[i3 + 2] = tg[i3 + 2];
                v[i3] = F32.q(tx, compat); v[i3 + 1] = F32.q(ty, compat); v[i3 + 2] = F32.q(tz, compat);
                continue;
            }
            int r = rowOf[i];
            double vx = v[i3], vy = v[i3 + 1], vz = v[i3 + 2];
            double nx = nm[i3], ny = nm[i3 + 1], nz = nm[i3 + 2];
            // Normal drag: only the relative wind along the node normal acts. y has no wind term,
            // so only −vy·ny enters.
            double dn = (wx - vx) * nx - vy * ny + (wz - vz) * nz;
            double k = w2[r] * kf[i], c = wc[r] * ks[i], kd = kdBase;
            vx += (k * (tg[i3] - p[i3]) + c * (tx - vx) + kd * dn * nx) * h;
            vy += (k * (tg[i3 + 1] - p[i3 + 1]) + c * (ty - vy) + kd * dn * ny + g) * h;
            vz += (k * (tg[i3 + 2] - p[i3 + 2]) + c * (tz - vz) + kd * dn * nz) * h;
            // Damping pulls the velocity toward the target velocity, not toward zero, so a cloth
            // that moves with the body is not slowed down.
            vx = tx + (vx - tx) * damp; vy = ty + (vy - ty) * damp; vz = tz + (vz - tz) * damp;
            v[i3] = F32.q(vx, compat); v[i3 + 1] = F32.q(vy, compat); v[i3 + 2] = F32.q(vz, compat);
            // velInt keeps the velocity after integration, before constraints. Step 6 measures the
            // change that constraints added against it.
            vi[i3] = v[i3]; vi[i3 + 1] = v[i3 + 1]; vi[i3 + 2] = v[i3 + 2];
            p[i3] = F32.q(p[i3] + vx * h, compat); p[i3 + 1] = F32.q(p[i3 + 1] + vy * h, compat); p[i3 + 2] = F32.q(p[i3 + 2] + vz * h, compat);
        }
        emit("int");

        // 5) итерации связей
        int iters = params.iterations;
        for (int it = 0; it < iters; it++) {
            boolean last = (it == iters - 1);
            solveLinks();
            emit(stageName(LINK_STAGE, it));
            // рёбра — только на последней итерации
            if (last) { edges(f0, f1, fEnd, ramp); emit("edge"); }
            // разделение слоёв; по высоте — только не-compat и на последней итерации
            if (ramp > 0 && (!params.sepOncePerSubstep || last)) {
                separate(fEnd, ramp);
                if (!compat && last) separateByHeight(fEnd, ramp);
                emit(stageName(SEP_STAGE, it));
            }
            collide(f0, f1, fEnd, seatWeight, floorOn, ground);
            emit(stageName(COL_STAGE, it));
            // pushOut moves start by the same amount it moves pos, so the velocity check in step
            // 6, which uses (pos − start)/h, does not turn this push into velocity.
            if (seatSwitch && last) pushOut(f1, fEnd, seatWeight, floorOn, ground);
        }

        // 6) контроль скорости свободных узлов: clamp Δvel и относительной скорости, трение о пол
        double dvMax = params.dvMax, maxRel = params.maxRel, touch = ground + FLOOR_TOUCH;
        for (int i = 0; i < n; i++) {
            if (!fr[i]) continue;
            int i3 = 3 * i;
            double tx = (tg[i3] - tp[i3]) / h, ty = (tg[i3 + 1] - tp[i3 + 1]) / h, tz = (tg[i3 + 2] - tp[i3 + 2]) / h;
            // Velocity implied by the constraints minus the integrated velocity. This change is
            // capped at dvMax. Example: dvMax = 2 and |dv| = 4 halve dv.
            double dvx = (p[i3] - o[i3]) / h - vi[i3], dvy = (p[i3 + 1] - o[i3 + 1]) / h - vi[i3 + 1], dvz = (p[i3 + 2] - o[i3 + 2]) / h - vi[i3 + 2];
            double len = Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);
            if (len > dvMax) { double s = dvMax / len; dvx *= s; dvy *= s; dvz *= s; dvClamps++; }
            // The speed relative to the target velocity is then capped at maxRel, so a node cannot
            // run away from a fast-moving body.
            double rx = vi[i3] + dvx - tx, ry = vi[i3 + 1] + dvy - ty, rz = vi[i3 + 2] + dvz - tz;
            len = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (len > maxRel) { double s = maxRel / len; rx *= s; ry *= s; rz *= s; relClamps++; }
            double vx = tx + rx, vy = ty + ry, vz = tz + rz;
            // Within FLOOR_TOUCH (0.01) above ground, horizontal speed is kept at 95% each substep
            // and downward speed is cut to 0.
            if (floorOn && p[i3 + 1] <= touch) { vx *= FLOOR_FRICTION; vz *= FLOOR_FRICTION; if (vy < 0) vy = 0; }
            v[i3] = F32.q(vx, compat); v[i3 + 1] = F32.q(vy, compat); v[i3 + 2] = F32.q(vz, compat);
        }
        emit("vel");

        // 7) сброс неконечных узлов на цель
        sanitize(h);
    }

    /**
     * Шаг в режиме каркаса: несимулируемые узлы ставятся на цель, свободные узлы каркаса интегрируются к цели,
     * затем итерации связей, коллизии с каркасом и ограничения отклонения, и контроль скорости.
     */
    private void substepCage(double h, ShearFrame[] f0, ShearFrame[] f1,
            BodyFrames fEnd, PoseMode mode, double seatWeight,
            boolean floorOn, boolean floorFreeze, double ground, boolean seatSwitch) {
        double[] swap = target; target = targetPrev; targetPrev = swap;
        // The cage path never quantizes the target.
        targets.cloth(fEnd, seatWeight, target, shape, false);
        targetsFinite = finite(target);
        if (!targetsFinite) { swap = target; target = targetPrev; targetPrev = swap; return; }
        double k2 = 1 + (params.seatSpringK2 - 1) * seatWeight, kc = 1 + (params.seatSpringKc - 1) * seatWeight;
        for (int r = 0; r < rows; r++) { w2[r] = w2base[r] * k2; wc[r] = wcbase[r] * kc; }
        double wx = 0, wz = 0;
        if (params.wind != 0) { double gust = params.wind * 170 * (1 + 0.35 * Math.sin(simT * 1.7) * Math.sin(simT * .63 + 1)); wx = gust * .92; wz = gust * .38; }
        if (h != dampH) { damp = Math.exp(-0.5 * h); dampH = h; }
        if (mode == PoseMode.FREEZE) { freezeStep(h, floorFreeze, ground); return; }
        frozenPrev = false;
        sanitize(h);
        double[] p = pos, o = start, v = vel, vi = velInt, tg = target, tp = targetPrev, nm = nrm;
        float[] kf = cl.kf, ks = cl.ks; byte[] rowOf = t.clothRow;
        double g = params.g, kdBase = params.kd, invH = 1 / h;
        // 1) несимулируемые узлы — на цель со скоростью цели
        for (int i = 0; i < n; i++) {
            if (simNode[i]) continue;
            int i3 = 3 * i;
            // Every node that is not simulated, including free nodes outside the cage sheet,
            // follows the target at target velocity.
            for (int c = 0; c < 3; c++) { o[i3 + c] = p[i3 + c]; p[i3 + c] = tg[i3 + c]; v[i3 + c] = (tg[i3 + c] - tp[i3 + c]) * invH; }
        }
        // 2) интеграция свободных узлов каркаса
        for (int q = 0, m = cageFree.length; q < m; q++) {
            int i = cageFree[q], i3 = 3 * i;
            double tx = (tg[i3] - tp[i3]) * invH, ty = (tg[i3 + 1] - tp[i3 + 1]) * invH, tz = (tg[i3 + 2] - tp[i3 + 2]) * invH;
            o[i3] = p[i3]; o[i3 + 1] = p[i3 + 1]; o[i3 + 2] = p[i3 + 2];
            int r = rowOf[i];
            double vx = v[i3], vy = v[i3 + 1], vz = v[i3 + 2];
            double nx = nm[i3], ny = nm[i3 + 1], nz = nm[i3 + 2];
            double dn = (wx - vx) * nx - vy * ny + (wz - vz) * nz;
            double k = w2[r] * kf[i], c = wc[r] * ks[i];
            vx += (k * (tg[i3] - p[i3]) + c * (tx - vx) + kdBase * dn * nx) * h;
            vy += (k * (tg[i3 + 1] - p[i3 + 1]) + c * (ty - vy) + kdBase * dn * ny + g) * h;
            vz += (k * (tg[i3 + 2] - p[i3 + 2]) + c * (tz - vz) + kdBase * dn * nz) * h;
            vx = tx + (vx - tx) * damp; vy = ty + (vy - ty) * damp; vz = tz + (vz - tz) * damp;
            v[i3] = vx; v[i3 + 1] = vy; v[i3 + 2] = vz; vi[i3] = vx; vi[i3 + 1] = vy; vi[i3 + 2] = vz;
            p[i3] += vx * h; p[i3 + 1] += vy * h; p[i3 + 2] += vz * h;
        }
        // 3) связи, коллизии и ограничение отклонения от цели (уменьшается с весом сиденья)
        double md = params.maxDistHem * (1 - params.seatMaxDistCut * Math.max(0, Math.min(1, seatWeight)));
        int iters = params.iterations;
        for (int it = 0; it < iters; it++) { solveCageLinks(); collideCage(f0, f1, seatWeight, floorOn, ground); clampMaxDist(md); }
        // 4) контроль скорости + трение о пол
        double dvMax = params.dvMax, maxRel = params.maxRel, touch = ground + FLOOR_TOUCH;
        for (int q = 0, m = cageFree.length; q < m; q++) {
            int i = cageFree[q], i3 = 3 * i;
            double tx = (tg[i3] - tp[i3]) * invH, ty = (tg[i3 + 1] - tp[i3 + 1]) * invH, tz = (tg[i3 + 2] - tp[i3 + 2]) * invH;
            double dvx = (p[i3] - o[i3]) * invH - vi[i3], dvy = (p[i3 + 1] - o[i3 + 1]) * invH - vi[i3 + 1], dvz = (p[i3 + 2] - o[i3 + 2]) * invH - vi[i3 + 2];
            double len = Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);
            if (len > dvMax) { double s = dvMax / len; dvx *= s; dvy *= s; dvz *= s; dvClamps++; }
            double rx = vi[i3] + dvx - tx, ry = vi[i3 + 1] + dvy - ty, rz = vi[i3 + 2] + dvz - tz;
            len = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (len > maxRel) { double s = maxRel / len; rx *= s; ry *= s; rz *= s; relClamps++; }
            double vx = tx + rx, vy = ty + ry, vz = tz + rz;
            if (floorOn && p[i3 + 1] <= touch) { vx *= FLOOR_FRICTION; vz *= FLOOR_FRICTION; if (vy < 0) vy = 0; }
            v[i3] = vx; v[i3 + 1] = vy; v[i3 + 2] = vz;
        }
        sanitize(h);
    }

    /** Связи каркаса: растяжение проецируется полностью, сжатие — с коэффициентом ckc. */
    private void solveCageLinks() {
        double[] p = pos;
        int[] ca = cl.ca, cb = cl.cb; float[] ckc = cl.ckc;
        for (int k = 0, m = cageLinks.length; k < m; k++) {
            int q = cageLinks[k];
            int a = ca[q], b = cb[q];
            double wa = simNode[a] ? 1 : 0, wb = simNode[b] ? 1 : 0;
            int a3 = 3 * a, b3 = 3 * b;
            double dx = p[b3] - p[a3], dy = p[b3 + 1] - p[a3 + 1], dz = p[b3 + 2] - p[a3 + 2];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 1e-6) continue;
            double diff = (len - cageRest[k]) / len;
            // cageLink guarantees at least one simulated end, so wa + wb is 1 or 2 and never 0.
            // Stretch is corrected fully; compression is corrected only by the ckc fraction.
            double s = ((diff > 0 ? 1.0 : ckc[q]) * diff) / (wa + wb);
            if (wa != 0) { p[a3] += dx * s; p[a3 + 1] += dy * s; p[a3 + 2] += dz * s; }
            if (wb != 0) { p[b3] -= dx * s; p[b3 + 1] -= dy * s; p[b3 + 2] -= dz * s; }
        }
    }

    /** Коллизия свободных узлов каркаса с поверхностью {@link Drape} и полом. */
    private void collideCage(ShearFrame[] f0, ShearFrame[] f1, double seatWeight, boolean floorOn, double ground) {
        double[] p = pos, tg = target;
        Drape d = drape;
        for (int q = 0, m = cageFree.length; q < m; q++) {
            int i = cageFree[q], i3 = 3 * i;
            double x = p[i3], y = p[i3 + 1], z = p[i3 + 2];
            // The drape push takes the node's target as its reference point.
            if (d.push(x, y, z, tg[i3], tg[i3 + 1], tg[i3 + 2])) { x = d.px; y = d.py; z = d.pz; pushes++; }
            if (floorOn && y < ground) y = ground;
            p[i3] = x; p[i3 + 1] = y; p[i3 + 2] = z;
        }
    }

    /** Ограничивает отклонение свободных узлов каркаса от цели величиной md·mdRow[ряд]. */
    private void clampMaxDist(double md) {
        double[] p = pos, tg = target;
        byte[] rowOf = t.clothRow;
        for (int q = 0, m = cageFree.length; q < m; q++) {
            int i = cageFree[q], i3 = 3 * i;
            double lim = md * mdRow[rowOf[i]];
            double dx = p[i3] - tg[i3], dy = p[i3 + 1] - tg[i3 + 1], dz = p[i3 + 2] - tg[i3 + 2];
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 <= lim * lim) continue;
            // A limit of 0 or less (rows at or above pin, where mdRow is 0) snaps the node onto
            // its target instead of scaling.
            if (lim <= 0) { p[i3] = tg[i3]; p[i3 + 1] = tg[i3 + 1]; p[i3 + 2] = tg[i3 + 2]; }
            else { double s = lim / Math.sqrt(d2); p[i3] = tg[i3] + dx * s; p[i3 + 1] = tg[i3 + 1] + dy * s; p[i3 + 2] = tg[i3 + 2] + dz * s; }
        }
    }

    /** FREEZE: скорость = скорость цели, свободные узлы = цель + смещение, затухающее за freezeEaseSec. */
    private void freezeStep(double h, boolean floorFreeze, double ground) {
        double[] p = pos, o = start, v = vel, tg = target, tp = targetPrev, fd = freezeLag;
        boolean[] fr = t.clothFree;
        // On entering FREEZE, the current offset from the target is stored. The offset is later
        // scaled by e, which depends only on time since entry.
        if (!frozenPrev) {   // вход во FREEZE: запоминаем смещение от цели
            for (int i = 0; i < n; i++) if (fr[i]) { int i3 = 3 * i; fd[i3] = p[i3] - tg[i3]; fd[i3 + 1] = p[i3 + 1] - tg[i3 + 1]; fd[i3 + 2] = p[i3 + 2] - tg[i3 + 2]; }
            freezeT = 0;
        }
        freezeT += h;
        double e = 1 - SeatShape.sst(SeatShape.sat(freezeT / params.freezeEaseSec));
        for (int i = 0; i < n; i++) {
            int i3 = 3 * i;
            double tx = (tg[i3] - tp[i3]) / h, ty = (tg[i3 + 1] - tp[i3 + 1]) / h, tz = (tg[i3 + 2] - tp[i3 + 2]) / h;
            o[i3] = p[i3]; o[i3 + 1] = p[i3 + 1]; o[i3 + 2] = p[i3 + 2];
            v[i3] = F32.q(tx, compat); v[i3 + 1] = F32.q(ty, compat); v[i3 + 2] = F32.q(tz, compat);
            if (!fr[i]) { p[i3] = tg[i3]; p[i3 + 1] = tg[i3 + 1]; p[i3 + 2] = tg[i3 + 2]; continue; }
            double y = tg[i3 + 1] + fd[i3 + 1] * e;
            if (floorFreeze && y < ground) y = ground;
            p[i3] = F32.q(tg[i3] + fd[i3] * e, compat); p[i3 + 1] = F32.q(y, compat); p[i3 + 2] = F32.q(tg[i3 + 2] + fd[i3 + 2] * e, compat);
        }
        frozenPrev = true;
        emit("vel");
    }

    // ===================== ЯДРО: links / edges / separate =====================

    /** Позиционные связи всех рёбер: растяжение с cks, сжатие с ckc; запиненные узлы не двигаются. */
    private void solveLinks() {
        double[] p = pos;
        int[] ca = cl.ca, cb = cl.cb; float[] cks = cl.cks, ckc = cl.ckc, cr = cl.cr;
        for (int q = 0; q < links; q++) {
            int a = ca[q], b = cb[q];
            double wa = freeW[a], wb = freeW[b];
            int a3 = 3 * a, b3 = 3 * b;
            double dx = p[b3] - p[a3], dy = p[b3 + 1] - p[a3 + 1], dz = p[b3 + 2] - p[a3 + 2];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len < 1e-6) continue;
            double diff = (len - cr[q]) / len;
            // If both ends are pinned, wa + wb is 0 and s is not finite, but neither end is moved,
            // so it is never applied. Stretch uses cks and compression uses ckc.
            double s = ((diff > 0 ? cks[q] : ckc[q]) * diff) / (wa + wb);
            if (wa != 0) { p[a3] = F32.q(p[a3] + dx * s, compat); p[a3 + 1] = F32.q(p[a3 + 1] + dy * s, compat); p[a3 + 2] = F32.q(p[a3 + 2] + dz * s, compat); }
            if (wb != 0) { p[b3] = F32.q(p[b3] - dx * s, compat); p[b3 + 1] = F32.q(p[b3 + 1] - dy * s, compat); p[b3 + 2] = F32.q(p[b3 + 2] - dz * s, compat); }
        }
    }

    /**
     * Коллизия рёбер с коробками ног: две точки на ребре выталкиваются, поправка распределяется на концы,
     * усредняется по узлу и ограничивается {@link #EDGE_CAP}. Рёбра выше {@code pin + seatCollideRowOffset} берутся с весом ramp.
     */
    private void edges(ShearFrame[] f0, ShearFrame[] f1,
                       BodyFrames fEnd, double ramp) {
        double[] p = pos, o = start;
        // сброс аккумуляторов
        for (int k = 0; k < edgeTouchedN; k++) { int i = edgeTouched[k]; edgeAcc[3 * i] = edgeAcc[3 * i + 1] = edgeAcc[3 * i + 2] = 0; edgeCnt[i] = 0; }
        edgeTouchedN = 0;
        prepareLegs(f1, fEnd);
        int cut = pin + params.seatCollideRowOffset;
        for (int e = 0, E = edgeQ.length; e < E; e++) {
            // Edges whose lower end is at or below the cut row always collide fully. Edges above
            // it are weighted by ramp and skipped when ramp is 0.
            double ew = (edgeRmax[e] >= cut) ? 1 : ramp;
            if (ew == 0) continue;
            int q = edgeQ[e];
            int a = cl.ca[q], b = cl.cb[q];
            double wa = freeW[a], wb = freeW[b];
            if (wa == 0 && wb == 0) continue;
            int a3 = 3 * a, b3 = 3 * b;
            // широкая фаза: AABB ребра против AABB ног
            if (!nearLegs(Math.min(p[a3], p[b3]), Math.min(p[a3 + 1], p[b3 + 1]), Math.min(p[a3 + 2], p[b3 + 2]),
                    Math.max(p[a3], p[b3]), Math.max(p[a3 + 1], p[b3 + 1]), Math.max(p[a3 + 2], p[b3 + 2]))) continue;
            for (int s = 0; s < 2; s++) {
                double u = (s == 0) ? EDGE_U0 : EDGE_U1, vv = 1 - u;
                double x = p[a3] * vv + p[b3] * u, y = p[a3 + 1] * vv + p[b3 + 1] * u, z = p[a3 + 2] * vv + p[b3 + 2] * u;
                double ox = o[a3] * vv + o[b3] * u, oy = o[a3 + 1] * vv + o[b3 + 1] * u, oz = o[a3 + 2] * vv + o[b3 + 2] * u;
                hx = x; hy = y; hz = z;   // in/out для коробок ноги
                if (!legBoxes(f0, f1, ox, oy, oz)) continue;
                double ddx = hx - x, ddy = hy - y, ddz = hz - z;
                // The point at parameter u is interpolated as vv·a + u·b. Moving a by dd·ga and b
                // by dd·gb moves it by dd·(vv·ga + u·gb) = dd·(vv²wa + u²wb)/den = dd, so the
                // sample ends exactly at the pushed point. Example: both ends free and u = 0.33
                // give den = 0.4489 + 0.1089 = 0.5578, ga ≈ 1.201 and gb ≈ 0.592.
                double den = vv * vv * wa + u * u * wb;
                if (den == 0) continue;
                // If one end is pinned, its weight is 0 and the whole correction goes to the free
                // end, scaled up by 1/vv or 1/u.
                double ga = wa * vv / den, gb = wb * u / den;
                if (ew != 1) { ga *= ew; gb *= ew; }
                if (wa != 0) accumulate(a, ddx * ga, ddy * ga, ddz * ga);
                if (wb != 0) accumulate(b, ddx * gb, ddy * gb, ddz * gb);
            }
        }
        // commit: средняя поправка, не длиннее EDGE_CAP
        for (int k = 0; k < edgeTouchedN; k++) {
            int i = edgeTouched[k], i3 = 3 * i;
            int cnt = edgeCnt[i]; if (cnt == 0) continue;
            double dx = edgeAcc[i3] / cnt, dy = edgeAcc[i3 + 1] / cnt, dz = edgeAcc[i3 + 2] / cnt;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Contributions from several edges are averaged, then capped at EDGE_CAP (0.40).
            // Example: an average of 0.8 is halved.
            if (len > EDGE_CAP) { double s = EDGE_CAP / len; dx *= s; dy *= s; dz *= s; }
            p[i3] = F32.q(p[i3] + dx, compat); p[i3 + 1] = F32.q(p[i3 + 1] + dy, compat); p[i3 + 2] = F32.q(p[i3 + 2] + dz, compat);
        }
    }


    private void accumulate(int node, double dx, double dy, double dz) {
        int i3 = 3 * node;
        // A node joins the touched list on its first contribution, so each node appears in it once
        // per edges() call.
        if (edgeCnt[node] == 0) edgeTouched[edgeTouchedN++] = node;
        edgeAcc[i3] = F32.q(edgeAcc[i3] + dx, compat); edgeAcc[i3 + 1] = F32.q(edgeAcc[i3 + 1] + dy, compat); edgeAcc[i3 + 2] = F32.q(edgeAcc[i3 + 2] + dz, compat);
        edgeCnt[node]++;
    }

    /**
     * Разделение слоёв: если внешний узел ближе к соседу внутреннего слоя, чем min(гэп ряда, гэп в покое), пара
     * раздвигается вдоль горизонтального направления от таза (вес 0.65/0.35, шаг ≤ {@link #SEP_STEP}, × ramp).
     */
    private void separate(BodyFrames fEnd, double ramp) {
        if (ramp == 0) return;
        double[] p = pos;
        double px = fEnd.pelvis.o[0], py = fEnd.pelvis.o[1], pz = fEnd.pelvis.o[2];
        for (int k = 0; k < sepNode.length; k++) {
            int a = sepNode[k]; int a3 = 3 * a;
            // направление: compat — горизонталь в мире, иначе горизонталь в системе таза
            double nx, ny, nz, g = gRow[sepPair[k]][t.clothRow[a]];
            if (compat) {
                double dx = p[a3] - px, dz = p[a3 + 2] - pz;
                // In compat mode the direction is horizontal in world xz. Nodes within 1e-4 of the
                // pelvis axis are skipped.
                double len = F32.jsHypot2(dx, dz); if (len < 1e-4) continue;
                nx = dx / len; ny = 0; nz = dz / len;
            } else {
                // The offset is taken into pelvis space, its local y is dropped, and it is rotated
                // back: a horizontal direction in the pelvis frame, held in the reused axis
                // buffer.
                fEnd.pelvis.rotateInv(p[a3] - px, p[a3 + 1] - py, p[a3 + 2] - pz, axis, 0);
                double hlen = Math.sqrt(axis[0] * axis[0] + axis[2] * axis[2]); if (hlen < 1e-4) continue;
                fEnd.pelvis.rotate(axis[0] / hlen, 0, axis[2] / hlen, axis, 0);
                nx = axis[0]; ny = axis[1]; nz = axis[2];
            }
            for (int j = sepOff[k]; j < sepOff[k + 1]; j++) {
                int b = sepNb[j]; int b3 = 3 * b;
                boolean bFree = sepNbFree[j];
                // If the inner neighbour is free, the move is split 0.65 outer / 0.35 inner. If it
                // is pinned, the outer node takes the whole move.
                double wb = bFree ? .35 : 0, wa = bFree ? .65 : 1;
                double gg = Math.min(g, sepGRest[j]);
                // The compat distance ignores y, and the compat moves below leave y unchanged.
                double d = compat ? (p[a3] - p[b3]) * nx + (p[a3 + 2] - p[b3 + 2]) * nz
                                  : (p[a3] - p[b3]) * nx + (p[a3 + 1] - p[b3 + 1]) * ny + (p[a3 + 2] - p[b3 + 2]) * nz;
                // Written as !(d < gg) so that a NaN distance is also skipped.
                if (!(d < gg)) continue;
                // The step is the missing gap, at most SEP_STEP. Example: d = 0.02 and gg = 0.1
                // give s = 0.08, then ×ramp.
                double s = Math.min(SEP_STEP, gg - d); if (ramp != 1) s *= ramp;
                p[a3] = F32.q(p[a3] + nx * s * wa, compat); if (!compat) p[a3 + 1] = F32.q(p[a3 + 1] + ny * s * wa, compat); p[a3 + 2] = F32.q(p[a3 + 2] + nz * s * wa, compat);
                if (wb != 0) { p[b3] = F32.q(p[b3] - nx * s * wb, compat); if (!compat) p[b3 + 1] = F32.q(p[b3 + 1] - ny * s * wb, compat); p[b3 + 2] = F32.q(p[b3 + 2] - nz * s * wb, compat); }
            }
        }
    }

    /**
     * Разделение по высоте (не-compat): для внешнего узла ищется отрезок внутреннего слоя на той же высоте вдоль оси
     * таза, и по горизонтальной нормали держится гэп min(гэп ряда, гэп в покое).
     */
    private void separateByHeight(BodyFrames fEnd, double ramp) {
        double[] p = pos;
        double[] ly = sepLocalY, hr = sepHRest; int[] hrb = sepHRestRb, hcol = sepHColBase, inner = sepHInner;
        boolean[] free = t.clothFree, alive = t.clothAlive;
        byte[] rowOf = t.clothRow;
        Frame pel = fEnd.pelvis; double[] rot = pel.r;   // ось высоты — второй столбец r: r[1], r[4], r[7]
        double c1x = rot[1], c1y = rot[4], c1z = rot[7];
        double ox = pel.o[0], oy = pel.o[1], oz = pel.o[2];
        int cols = this.cols;
        // высота узлов внутренних слоёв в системе таза
        for (int m = 0; m < inner.length; m++) {
            int i = inner[m], i3 = 3 * i;
            ly[i] = c1x * (p[i3] - ox) + c1y * (p[i3 + 1] - oy) + c1z * (p[i3 + 2] - oz);
        }
        for (int k = 0; k < sepNode.length; k++) {
            int a3 = 3 * sepNode[k];
            double dx = p[a3] - ox, dy = p[a3 + 1] - oy, dz = p[a3 + 2] - oz;
            double ay = c1x * dx + c1y * dy + c1z * dz;
            // The component along the pelvis height axis is removed, which leaves the horizontal
            // offset. Its unit vector is the push direction.
            double hx = dx - ay * c1x, hy = dy - ay * c1y, hz = dz - ay * c1z;
            double len = Math.sqrt(hx * hx + hy * hy + hz * hz); if (len < 1e-4) continue;
            double nx = hx / len, ny = hy / len, nz = hz / len;
            int r = rowOf[sepNode[k]];
            double g = gRow[sepPair[k]][r];
            int rbFrom = Math.max(pin, r - SEP_H_ROWS), rbTo = Math.min(rows - 1, r + SEP_H_ROWS);
            for (int j = 3 * k, je = j + 3; j < je; j++) {   // три соседних столбца
                // `gr != gr` holds only for NaN, meaning no inner segment at this height existed
                // at rest for this column.
                double gr = hr[j]; if (gr != gr) continue;   // NaN — нет пересечения в покое
                int colBase = hcol[j];
                // сначала пробуется ряд из покоя, затем остальные ряды окна
                int b0 = -1, rb0 = hrb[j], q = rbFrom - 1;
                while (q < rbTo) {
                    int rb = q < rbFrom ? rb0 : q;
                    // The rest row was already tried on the first pass and is not tested a second
                    // time. The window rows run from rbFrom to rbTo − 1, so each segment's lower
                    // end rb + 1 stays within rbTo.
                    if (q >= rbFrom && rb == rb0) { q++; continue; }
                    // This relies on node ids in a column being spaced by cols per row: colBase
                    // holds the row‑0 id, and rb·cols is added to it.
                    int c0 = colBase + rb * cols, c1 = c0 + cols;
                    if (!alive[c0] || !alive[c1]) { q++; continue; }
                    double y0 = ly[c0], y1 = ly[c1];
                    // Row rb must lie at or above row rb + 1 in pelvis height, with the outer
                    // node's height between them. A nearly flat segment (span below 1e-6) is
                    // rejected so that tt below never divides by about zero.
                    if (ay <= y0 && ay >= y1 && !(y0 - y1 < 1e-6)) { b0 = c0; break; }
                    q++;
                }
                if (b0 < 0) continue;
                int b1 = b0 + cols;
                // The bracket test keeps tt in [0, 1]. Example: y0 = 1, y1 = 0.5 and ay = 0.8 give
                // tt = 0.4, a point 40% of the way from b0 to b1.
                double y0 = ly[b0], tt = (y0 - ay) / (y0 - ly[b1]);
                int b03 = 3 * b0, b13 = 3 * b1;
                double sx = p[b03] + (p[b13] - p[b03]) * tt, sy = p[b03 + 1] + (p[b13 + 1] - p[b03 + 1]) * tt, sz = p[b03 + 2] + (p[b13 + 2] - p[b03 + 2]) * tt;
                double d = (p[a3] - sx) * nx + (p[a3 + 1] - sy) * ny + (p[a3 + 2] - sz) * nz;
                double gg = Math.min(g, gr);
                if (!(d < gg)) continue;
                // Unlike separate, ramp is always multiplied in here; the caller only gets here
                // when ramp > 0.
                double s = Math.min(SEP_STEP, gg - d) * ramp;
                boolean f0 = free[b0], f1 = free[b1];
                // The inner 0.35 share is split over the segment ends as (1 − tt) and tt. A pinned
                // end's share is not passed to the other end, so with one pinned end the inner
                // side moves less than 0.35·s in total.
                double wb = (f0 || f1) ? .35 : 0;   // оба конца запинены — двигается только внешний узел
                double wa = 1 - wb;
                p[a3] += nx * s * wa;
                p[a3 + 1] += ny * s * wa;
                p[a3 + 2] += nz * s * wa;
                if (f0) { double w0 = wb * (1 - tt); p[b03] -= nx * s * w0; p[b03 + 1] -= ny * s * w0; p[b03 + 2] -= nz * s * w0; }
                if (f1) { double w1 = wb * tt; p[b13] -= nx * s * w1; p[b13 + 1] -= ny * s * w1; p[b13 + 2] -= nz * s * w1; }
            }
        }
    }

    /** Живые узлы от {@code t.sn} с рядом ≥ pin — узлы, чья высота считается в {@link #sepLocalY}. */
    private int[] innerSurfaceNodes() {
        int cnt = 0;
        for (int i = t.sn; i < n; i++) if (t.clothAlive[i] && t.clothRow[i] >= pin) cnt++;
        int[] out = new int[cnt];
        for (int i = t.sn, k = 0; i < n; i++) if (t.clothAlive[i] && t.clothRow[i] >= pin) out[k++] = i;
        return out;
    }

    /**
     * Гэпы по высоте в покое: для каждой записи и трёх соседних столбцов внутреннего слоя — горизонтальный зазор до
     * отрезка на той же высоте (не меньше 0), ряд отрезка в {@code restRb} и база столбца в {@code colBase}.
     */
    private double[] restHeightGaps(int[] restRb, int[] colBase) {
        int na = sepNode.length;
        double[] out = new double[SEP_H_ROWS * na];
        float[] rl = cl.rl;
        Arrays.fill(out, Double.NaN);
        Arrays.fill(restRb, -1);
        for (int k = 0; k < na; k++) {
            int a = sepNode[k], a3 = 3 * a, inner = sepPair[k] + 1;   // внутренний слой пары
            int r = t.clothRow[a], c = t.clothCol[a];
            // Stores the row‑0 id of each of the three inner columns c−1, c, c+1. Later rows are
            // found by adding rb·cols.
            for (int dc = -1; dc <= 1; dc++) colBase[3 * k + dc + 1] = t.nid(inner, 0, c + dc);
            double ax = rl[a3], ay = rl[a3 + 1], az = rl[a3 + 2];
            // !(len > 0) skips both zero and NaN length, which leaves all three gaps of this entry
            // as NaN.
            double len = Math.hypot(ax, az); if (!(len > 0)) continue;
            double nx = ax / len, nz = az / len;
            for (int dc = -1; dc <= 1; dc++)
            for (int rb = Math.max(pin, r - SEP_H_ROWS); rb < Math.min(rows - 1, r + SEP_H_ROWS); rb++) {
                int b0 = t.nid(inner, rb, c + dc), b1 = t.nid(inner, rb + 1, c + dc);
                if (!t.clothAlive[b0] || !t.clothAlive[b1]) continue;
                double y0 = rl[3 * b0 + 1], y1 = rl[3 * b1 + 1];
                if (!(ay <= y0 && ay >= y1) || y0 - y1 < 1e-6) continue;
                double tt = (y0 - ay) / (y0 - y1);
                double sx = rl[3 * b0] + (rl[3 * b1] - rl[3 * b0]) * tt, sz = rl[3 * b0 + 2] + (rl[3 * b1 + 2] - rl[3 * b0 + 2]) * tt;
                // Negative rest overlap is stored as 0, and only the first matching segment row is
                // kept.
                out[3 * k + dc + 1] = Math.max((ax - sx) * nx + (az - sz) * nz, 0);
                restRb[3 * k + dc + 1] = rb;
                break;
            }
        }
        return out;
    }

    // ===================== COLLIDE =====================

    /**
     * Коллизия свободных узлов: коробки ног (выше {@code pin + seatCollideRowOffset} — с весом ramp), тело, сиденье
     * при seated и пол. В режиме каркаса делегирует в {@link #collideCage}.
     */
    public void collide(ShearFrame[] f0, ShearFrame[] f1, BodyFrames fEnd,
                        double seatWeight, boolean floorOn, double ground) {
        if (cage) { collideCage(f0, f1, seatWeight, floorOn, ground); return; }
        double[] p = pos, o = start; boolean[] fr = t.clothFree;
        boolean seated = seatWeight > params.seatSwitch;
        double ramp = seatRamp(seatWeight);
        prepareLegs(f1, fEnd);
        int cut = pin + params.seatCollideRowOffset;
        for (int i = 0; i < n; i++) {
            if (!fr[i]) continue;
            int i3 = 3 * i;
            hx = p[i3]; hy = p[i3 + 1]; hz = p[i3 + 2];
            double ox = o[i3], oy = o[i3 + 1], oz = o[i3 + 2];
            if (nearLegs(hx, hy, hz, hx, hy, hz)) {
                // Above the cut row, with ramp below 1, the leg push is blended from the pre-push
                // point by ramp. With ramp 0 the legs do not push these nodes at all.
                if (t.clothRow[i] < cut && ramp != 1) {
                    // смещение от ног × ramp
                    if (ramp > 0) { double bx = hx, by = hy, bz = hz; if (legBoxes(f0, f1, ox, oy, oz)) { hx = bx + (hx - bx) * ramp; hy = by + (hy - by) * ramp; hz = bz + (hz - bz) * ramp; } }
                } else {
                    legBoxes(f0, f1, ox, oy, oz);
                }
            }
            int sel = t.frameSel[i];
            // frameSel picks the body frame for each node. In this file, frame 4 is used for the
            // seat and frames 5/6 and 7/8 for the right and left thigh and shin.
            push(f0[sel], f1[sel], Colliders.BODY, Colliders.NO_INNER, ox, oy, oz);
            if (seated) push(f0[ShearFrame.PELVIS], f1[ShearFrame.PELVIS], Colliders.SEAT, Colliders.NO_INNER, ox, oy, oz);
            if (floorOn && hy < ground) hy = ground;
            p[i3] = F32.q(hx, compat); p[i3 + 1] = F32.q(hy, compat); p[i3 + 2] = F32.q(hz, compat);
        }
    }

    /** Три дополнительных прохода collide по конечным кадрам; сдвиг свободных узлов переносится и в {@code start}. */
    private void pushOut(ShearFrame[] f1, BodyFrames fEnd, double seatWeight, boolean floorOn, double ground) {
        System.arraycopy(pos, 0, pushOutSave, 0, 3 * n);
        // Both frame arguments are f1, so each box is checked in its final pose only. Three
        // repeats resolve points that a box push drove into another box.
        for (int k = 0; k < 3; k++) collide(f1, f1, fEnd, seatWeight, floorOn, ground);
        // Only free nodes get start shifted; pinned nodes were already placed on the target and
        // are not moved by collide.
        for (int i = 0; i < n; i++) if (t.clothFree[i]) { int i3 = 3 * i; start[i3] += pos[i3] - pushOutSave[i3]; start[i3 + 1] += pos[i3 + 1] - pushOutSave[i3 + 1]; start[i3 + 2] += pos[i3 + 2] - pushOutSave[i3 + 2]; }
    }

    // ===================== НОГИ =====================

    /** Выталкивание точки (hx,hy,hz) из коробок правой и левой ноги; true, если был сдвиг. */
    private boolean legBoxes(ShearFrame[] f0, ShearFrame[] f1, double ox, double oy, double oz) {
        boolean hit = leg(legBentR, ShearFrame.THIGH_R, ShearFrame.SHIN_R, boxThighR, boxShinR, LEG_R_INNER, f0, f1, ox, oy, oz);
        // The call comes before `|| hit` on purpose: written the other way, a hit on the right leg
        // would short-circuit and the left leg would never push the point.
        hit = leg(legBentL, ShearFrame.THIGH_L, ShearFrame.SHIN_L, boxThighL, boxShinL, LEG_L_INNER, f0, f1, ox, oy, oz) || hit;
        return hit;
    }

    /**
     * Прямая нога — одна коробка {@link Colliders#LEG} в кадре бедра; согнутая — отдельные коробки бедра и голени.
     *
     * @return true, если точку вытолкнуло
     */
    private boolean leg(boolean bent, int thighIdx, int shinIdx, Colliders.Box thigh, Colliders.Box shin,
                        int inner, ShearFrame[] f0, ShearFrame[] f1, double ox, double oy, double oz) {
        if (!bent) return push(f0[thighIdx], f1[thighIdx], Colliders.LEG, inner, ox, oy, oz);
        boolean hit = push(f0[thighIdx], f1[thighIdx], thigh, inner, ox, oy, oz);
        // The shin push is called first so it always runs, even when the thigh box already moved
        // the point; the shin then works on the already-pushed point.
        return push(f0[shinIdx], f1[shinIdx], shin, inner, ox, oy, oz) || hit;
    }

    /** Выталкивание точки (hx,hy,hz) из коробки между кадрами a и b; при сдвиге обновляет точку и счётчик pushes. */
    private boolean push(ShearFrame a, ShearFrame b, Colliders.Box box, int inner,
                         double ox, double oy, double oz) {
        if (!bp.push(hx, hy, hz, ox, oy, oz, a, b, box, inner, compat)) return false;
        hx = bp.qx; hy = bp.qy; hz = bp.qz; pushes++;
        return true;
    }

    // ===================== NORMALS / SANITIZE =====================

    /** Нормали всех листов по центральным разностям соседей; знак — {@code preset.header.sign}. */
    public void normals() {
        double[] p = pos, nm = nrm;
        int lastRow = rows - 1;
        for (int k = 0; k < sheets; k++) for (int r = 0; r < rows; r++) {
            // At the first and last rows the difference is one-sided, using the node's own row.
            int ru = r > 0 ? r - 1 : r, rd = r < lastRow ? r + 1 : r;
            for (int c = 0; c < cols; c++) {
                int i3 = 3 * t.nid(k, r, c);
                int r3 = 3 * t.nid(k, r, c + 1), l3 = 3 * t.nid(k, r, c - 1), d3 = 3 * t.nid(k, rd, c), u3 = 3 * t.nid(k, ru, c);
                double ux = p[r3] - p[l3], uy = p[r3 + 1] - p[l3 + 1], uz = p[r3 + 2] - p[l3 + 2];
                double vx = p[d3] - p[u3], vy = p[d3 + 1] - p[u3 + 1], vz = p[d3 + 2] - p[u3 + 2];
                double nx = (vy * uz - vz * uy) * sign, ny = (vz * ux - vx * uz) * sign, nz = (vx * uy - vy * ux) * sign;
                // A degenerate neighbourhood gives a zero normal instead of NaN.
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz); if (len == 0) len = 1;
                nm[i3] = F32.q(nx / len, compat); nm[i3 + 1] = F32.q(ny / len, compat); nm[i3 + 2] = F32.q(nz / len, compat);
            }
        }
    }

    /** Неконечные pos/vel свободного узла → узел на цель со скоростью цели; счётчик — {@link #nanNodeResets}. */
    private void sanitize(double h) {
        double[] p = pos, o = start, v = vel, tg = target, tp = targetPrev;
        boolean[] fr = t.clothFree;
        for (int i = 0; i < n; i++) {
            if (!fr[i]) continue;
            int i3 = 3 * i;
            // A single sum over pos and vel is non-finite if any component is NaN or infinite. It
            // can also overflow for large finite values, which then also triggers a reset.
            double s = p[i3] + p[i3 + 1] + p[i3 + 2] + v[i3] + v[i3 + 1] + v[i3 + 2];
            if (Double.isFinite(s)) continue;
            for (int c = 0; c < 3; c++) { p[i3 + c] = tg[i3 + c]; o[i3 + c] = tg[i3 + c]; v[i3 + c] = F32.q((tg[i3 + c] - tp[i3 + c]) / h, compat); }
            nanNodeResets++;
        }
    }

    // ===================== seatWeight → ramp =====================

    /** {@code 1 − sst(sat(w))}; при w ≤ 0 (или NaN) — 1. */
    private double seatRamp(double w) {
        // !(w > 0) also maps NaN to 1.
        if (!(w > 0)) return 1;
        return 1 - SeatShape.sst(SeatShape.sat(w));
    }

    // ===================== КОЛЛАЙДЕРЫ НОГ =====================

    /** Нога согнута при {@code bend >= 1e-4}: тогда строятся коробки бедра и голени; затем общий AABB ног. */
    private void prepareLegs(ShearFrame[] f1, BodyFrames fEnd) {
        legBentR = fEnd.legBendR >= 1e-4;
        legBentL = fEnd.legBendL >= 1e-4;
        if (legBentR) { double e = Colliders.kneeOverlap(fEnd.legBendR, params.kneeOverlapMin, params.kneeOverlapMax);
                   Colliders.thigh(e, boxThighR); Colliders.shin(e, boxShinR); }
        if (legBentL) { double e = Colliders.kneeOverlap(fEnd.legBendL, params.kneeOverlapMin, params.kneeOverlapMax);
                   Colliders.thigh(e, boxThighL); Colliders.shin(e, boxShinL); }
        // AABB всех коробок ног в конечных кадрах
        legX0 = Double.POSITIVE_INFINITY; legY0 = Double.POSITIVE_INFINITY; legZ0 = Double.POSITIVE_INFINITY;
        legX1 = Double.NEGATIVE_INFINITY; legY1 = Double.NEGATIVE_INFINITY; legZ1 = Double.NEGATIVE_INFINITY;
        addLegAabb(legBentR, ShearFrame.THIGH_R, ShearFrame.SHIN_R, boxThighR, boxShinR, f1);
        addLegAabb(legBentL, ShearFrame.THIGH_L, ShearFrame.SHIN_L, boxThighL, boxShinL, f1);
    }

    private void addLegAabb(boolean bent, int thighIdx, int shinIdx, Colliders.Box thigh, Colliders.Box shin,
                            ShearFrame[] f1) {
        if (!bent) { addBoxAabb(f1[thighIdx], Colliders.LEG); return; }
        addBoxAabb(f1[thighIdx], thigh); addBoxAabb(f1[shinIdx], shin);
    }

    /** Расширяет AABB ног мировым AABB коробки с учётом масштаба и поворота кадра. */
    private void addBoxAabb(ShearFrame f, Colliders.Box b) {
        Frame fr = f.fr; double[] r = fr.r, s = fr.s;
        // Box centre and half extents are scaled by the frame scale. Half extents use abs because
        // a scale can be negative.
        double cx = s[0] * ((b.x0 + b.x1) / 2), cy = s[1] * ((b.y0 + b.y1) / 2), cz = s[2] * ((b.z0 + b.z1) / 2);
        double hx2 = Math.abs(s[0] * ((b.x1 - b.x0) / 2)), hy2 = Math.abs(s[1] * ((b.y1 - b.y0) / 2)), hz2 = Math.abs(s[2] * ((b.z1 - b.z0) / 2));
        for (int a = 0; a < 3; a++) {
            double c = fr.o[a] + (r[3 * a] * cx + r[3 * a + 1] * cy + r[3 * a + 2] * cz);
            // World half extent along axis a is the sum of |r[a][j]|·half_j, the standard bound
            // for a rotated box.
            double h = Math.abs(r[3 * a]) * hx2 + Math.abs(r[3 * a + 1]) * hy2 + Math.abs(r[3 * a + 2]) * hz2;
            if (a == 0) { legX0 = Math.min(legX0, c - h); legX1 = Math.max(legX1, c + h); }
            else if (a == 1) { legY0 = Math.min(legY0, c - h); legY1 = Math.max(legY1, c + h); }
            else { legZ0 = Math.min(legZ0, c - h); legZ1 = Math.max(legZ1, c + h); }
        }
    }

    /** Пересекается ли AABB [x0..x1]×[y0..y1]×[z0..z1] с AABB ног. */
    private boolean nearLegs(double x0, double y0, double z0, double x1, double y1, double z1) {
        return x1 >= legX0 && x0 <= legX1 && y1 >= legY0 && y0 <= legY1 && z1 >= legZ0 && z0 <= legZ1;
    }

    public interface Stage {
        /**
         * @param frame   {@link #traceFrame}
         * @param substep {@link #traceSubstep}
         * @param stage   имя стадии
         * @param sheet   лист узла
         * @param node    индекс узла
         * @param x       позиция x
         * @param y       позиция y
         * @param z       позиция z
         */
        void stage(int frame, int substep, String stage, int sheet, int node,
                   double x, double y, double z);
    }

    private void emit(String stage) {
        Stage sink = trace;
        if (sink == null) return;
        for (int node : traceNodes) {
            // Trace node ids outside 0..n−1 are ignored.
            if (node < 0 || node >= n) continue;
            int i3 = 3 * node;
            sink.stage(traceFrame, traceSubstep, stage, t.clothSheet(node), node, pos[i3], pos[i3 + 1], pos[i3 + 2]);
        }
    }

    /** Имя стадии; итерации сверх длины таблицы получают последнее имя. */
    private static String stageName(String[] names, int it) {
        return it < names.length ? names[it] : names[names.length - 1];
    }

    // ===================== ВЕСА ПРУЖИН / ГЭПЫ =====================

    /** Ребро для коллизии с ногами: тип связи 1 и нижний конец ниже пояса. */
    private boolean isEdge(int q) {
        return cl.ct[q] == 1 && Math.max(t.clothRow[cl.ca[q]], t.clothRow[cl.cb[q]]) > pin;
    }

    /** Веса пружины цели по рядам от softness; пересчёт только при смене значения. */
    private void rebuildSprings(double soft) {
        // lastSoft starts as NaN, which equals nothing, so the first call always builds the
        // tables.
        if (soft == lastSoft) return;
        lastSoft = soft;
        for (int r = 0; r < rows; r++) {
            // w = 40·(1 − pr)² + (14 − 10.5·soft); the stiffness is w² and the damping is w.
            // Example: pr = 0 and soft = 0 give w = 54, w2 = 2916, wc = 54. pr = 0.5 and soft = 1
            // give w = 13.5, w2 = 182.25.
            double w = 40 * (1 - pr[r]) * (1 - pr[r]) + (14 - 10.5 * soft);
            w2base[r] = w * w;
            wcbase[r] = w;
        }
    }

    /** v = min(1, pr/0.3); gap = 0.1 + (gap·mul − 0.1)·v²·(3 − 2v); пересчёт только при смене значения. */
    private void rebuildGaps(double gap) {
        if (gap == lastGap) return;
        lastGap = gap;
        for (int s = 0; s < 2; s++) {
            double mul = s == 0 ? 1 : .85;
            for (int r = 0; r < rows; r++) {
                double v = Math.min(1, pr[r] / .3);
                // The gap rises from 0.1 at the waist (pr = 0) to gap·mul once pr ≥ 0.3. Example:
                // pr = 0.15 gives v = 0.5, v²(3 − 2v) = 0.5, gap = 0.1 + (gap·mul − 0.1)·0.5.
                gRow[s][r] = .1 + (gap * mul - .1) * v * v * (3 - 2 * v);
            }
        }
    }

    private double lastSoft = Double.NaN, lastGap = Double.NaN;

    private static boolean finite(double[] a) {
        double s = 0;
        for (double v : a) s += v;
        return Double.isFinite(s);
    }

}
