/*
 * Schedules cloth and hair simulation jobs for dressed players once per rendered frame, using a
 * shared worker pool and shared static state. onFrameStart creates at most one missing simulation
 * per frame and hands each ready player its snapshot for the frame. onWorldRenderEnd applies
 * config changes, records faults and counter deltas, then collects eligible players. It ranks them
 * through SchedulePolicy under a cap and submits the top ones, passing the frame's totals to
 * JobHealth. Replaced pools are kept in a retiring list until none of their jobs still runs, then
 * closed.
 */
package daldelin.dress.client.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;

import daldelin.dress.client.Guard;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.core.DressLog;
import daldelin.dress.core.runtime.JobHealth;
import daldelin.dress.core.runtime.SchedulePolicy;
import daldelin.dress.pose.PoseMode;
import daldelin.dress.preset.Preset;
import daldelin.dress.sim.DressSim;
import daldelin.dress.sim.SimDiag;
import daldelin.dress.sim.SimParams;
import daldelin.dress.sim.SimWorkerPool;
import daldelin.dress.sim.SnapshotExchange;
import daldelin.dress.sim.TargetTables;

@Environment(EnvType.CLIENT)
public final class SimScheduler {

    /**
     * Window in nanoseconds (10 s) in which the oldest and newest entries of a player's fault
     * history must both fall for that player to be blocked.
     */
    public static final long FAULT_WINDOW_NANOS = 10_000_000_000L;

    /**
     * How long, in nanoseconds (30 s), a player's simulation stays out of scheduling after a fault
     * burst.
     */
    public static final long FAULT_BLOCK_NANOS = 30_000_000_000L;
    private static final int MAX_CANDIDATES = SchedulePolicy.MAX_CANDIDATES;

    private static SimWorkerPool pool;
    private static JobHealth health;
    /**
     * Replaced as a whole and never mutated here. Volatile, so a reading thread sees the latest
     * assigned instance.
     */
    private static volatile SimParams params;
    private static final SchedulePolicy policy = new SchedulePolicy();
    /**
     * Candidate players for the current frame. Slot i lines up with policy.dist[i], policy.self[i]
     * and policy.starve[i]. Cleared at the end of every scheduling pass.
     */
    private static final PlayerDress[] cand = new PlayerDress[MAX_CANDIDATES];
    /**
     * Old pools that still had a running job when they were replaced. drainRetiring closes them
     * once their jobs finish.
     */
    private static final List<SimWorkerPool> retiring = new ArrayList<>(4);
    private static DressConfig appliedCfg;
    /**
     * Starts at Long.MIN_VALUE so the first frame number always differs and the first call is
     * never skipped as a repeat.
     */
    private static long startFrame = Long.MIN_VALUE;
    private static long endFrame = Long.MIN_VALUE;
    private static boolean havePrevFrame;
    private static long prevFrame;
    private static long prevFrameNanos;
    /**
     * Figures from the last scheduling pass, kept only for appendStatus.
     */
    private static int lastCandidates;
    private static int lastSlots;
    private static int lastBusy;

    private SimScheduler() {
    }


    /**
     * Installs the pool, rebuilds params and creates a fresh JobHealth whose ceiling comes from
     * the current config and the new pool's thread count. The old pool is retired only if it is a
     * different instance.
     */
    public static void init(SimWorkerPool p) {
        if (p == null) {
            throw new IllegalArgumentException("SimScheduler.init: пул null");
        }
        SimWorkerPool old = pool;
        pool = p;
        if (old != null && old != p) {
            retire(old);
        }
        DressConfig cfg = DressConfig.current();
        params = paramsFrom(cfg);
        appliedCfg = cfg;
        health = new JobHealth(capMax(cfg));
    }

    /**
     * Before init has run (health is null) this falls back to init. Otherwise it swaps the pool,
     * keeps params and health, and only recomputes the ceiling, because capMax depends on the
     * pool's thread count.
     */
    public static void replacePool(SimWorkerPool p) {
        if (p == null) {
            throw new IllegalArgumentException("SimScheduler.replacePool: пул null");
        }
        if (health == null) {
            init(p);
            return;
        }
        SimWorkerPool old = pool;
        if (old == p) {
            return;
        }
        pool = p;
        if (old != null) {
            retire(old);
        }
        health.setCapMax(capMax(DressConfig.current()));
    }

    /**
     * Forced, so params are rebuilt and pushed to every simulation even if the values are
     * unchanged.
     */
    public static void onConfigChanged() {
        applyConfig(DressConfig.current(), true);
    }


    /**
     * Returns a copy so callers cannot change the shared instance. Before init it builds params
     * straight from the current config.
     */
    public static SimParams paramsSnapshot() {
        SimParams p = params;
        return p != null ? p.copy() : paramsFrom(DressConfig.current());
    }


    /**
     * Retiring pools are closed without waiting for their jobs. After this, onWorldRenderEnd and
     * appendStatus see a null pool and do nothing.
     */
    public static void shutdown() {
        SimWorkerPool p = pool;
        pool = null;
        if (p != null) {
            p.closeAsync();
        }
        for (int i = retiring.size() - 1; i >= 0; i--) {
            retiring.get(i).closeAsync();
        }
        retiring.clear();
        Arrays.fill(cand, null);
        policy.count = 0;
    }


    /**
     * Runs at most once per frame number. A second call in the same frame returns immediately.
     */
    public static void onFrameStart() {
        long f = FrameClock.frame();
        if (f == startFrame) {
            return;
        }
        startFrame = f;
        SimParams p = params;
        // at most one simulation is created per frame
        boolean attempted = p == null;
        List<PlayerDress> all = DressRegistry.all();
        for (int i = 0, n = all.size(); i < n; i++) {
            PlayerDress d = all.get(i);
            Preset preset = d.preset;
            if (d.state == DressState.READY && preset != null) {
                // attempted is also set when creation fails, so a failing preset uses up that
                // frame's single creation attempt.
                if (d.sim == null && !attempted) {
                    attempted = true;
                    if (!createSim(d, preset, p)) {
                        // createSim set the state to ERROR, so this player is no longer READY and
                        // is not retried on later frames.
                        d.frameSnapshot = null;
                        continue;
                    }
                }
                SnapshotExchange x = d.exchange;
                d.frameSnapshot = x != null ? x.acquireForFrame() : null;
            } else {
                d.frameSnapshot = null;
            }
        }
    }

    /**
     * Builds the simulation and its snapshot exchange first and stores them on the player only
     * after both succeed. A throw leaves sim and exchange untouched. A forced HIDE mode is not
     * passed to the simulation.
     */
    private static boolean createSim(PlayerDress d, Preset preset, SimParams p) {
        try {
            DressSim s = new DressSim(preset, tablesFor(preset), p);
            SnapshotExchange x = new SnapshotExchange(preset.cloth.n, preset.hair.n);
            PoseMode m = d.forcedMode;
            if (m != null && m != PoseMode.HIDE) {
                s.setForcedMode(m);
            }
            d.sim = s;
            d.exchange = x;
            return true;
        } catch (Throwable t) {
            Guard.fault("sim.create", d.uuid, t);
            d.state = DressState.ERROR;
            return false;
        }
    }

    /**
     * Reuses the repository's precomputed tables only when the indexed entry holds this exact
     * preset instance. A renamed or reloaded preset gets tables built fresh.
     */
    private static TargetTables tablesFor(Preset preset) {
        PresetRepository.Index index = PresetRepository.current();
        PresetRepository.Entry e = index != null ? index.byName(preset.name) : null;
        return e != null && e.preset == preset && e.tables != null
              ? e.tables
              : TargetTables.of(preset);
    }


    public static void onWorldRenderEnd(class_4184 cam) {
        SimWorkerPool p = pool;
        JobHealth h = health;
        if (p == null || h == null) {
            return;
        }
        // Deduplicated by frame number like onFrameStart, so a second render-end call in one frame
        // schedules nothing.
        long f = FrameClock.frame();
        if (f == endFrame) {
            return;
        }
        endFrame = f;

        long now = System.nanoTime();


        DressConfig cfg = DressConfig.current();
        // Compared by identity, so a new config object triggers applyConfig. Params are rebuilt
        // only if the values actually differ.
        if (cfg != appliedCfg) {
            applyConfig(cfg, false);
        }
        if (!retiring.isEmpty()) {
            drainRetiring();
        }


        long frameNanos = FrameClock.frameNanos();
        // The period is measured only between consecutive frames. For example, after frame 41,
        // frame 42 gives the difference of their frame times, but a jump to 44 gives 0.
        long framePeriod = havePrevFrame && prevFrame == f - 1L
              ? frameNanos - prevFrameNanos
              : 0L;
        havePrevFrame = true;
        prevFrame = f;
        prevFrameNanos = frameNanos;

        UUID self = selfUuid();


        boolean adaptive = cfg != null && cfg.adaptiveSimCap;
        int count = 0;
        try {
        long tickAdvanced = 0;
        long tickDropped = 0;
        long maxAdvance = 0;
        List<PlayerDress> all = DressRegistry.all();
        for (int i = 0, n = all.size(); i < n; i++) {
            PlayerDress d = all.get(i);
            if (d.faultPending) {
                d.faultPending = false;
                // noteFault runs on this thread even though the fault is flagged on the player
                // through faultPending.
                noteFault(d, now);
            }
            // Comparing through the difference stays correct if System.nanoTime wraps. Zero means
            // not blocked, which is why noteFault never stores 0.
            if (d.simBlockedUntilNanos != 0L && now - d.simBlockedUntilNanos >= 0L) {
                d.simBlockedUntilNanos = 0L;
            }
            DressSim s = d.sim;
            if (s == null) {
                continue;
            }
            SimDiag diag = s.diag();
            long adv = diag.advances();
            long drop = diag.advancesWithDrop();
            // Counters are cumulative per simulation, so the per-frame work is the difference from
            // what the previous pass saw.
            long dAdv = adv - d.schedSeenAdvances;
            long dDrop = drop - d.schedSeenDrops;
            // counters went backwards: the simulation was replaced
            if (dAdv < 0L || dDrop < 0L) {
                dAdv = adv;
                dDrop = drop;
            }
            d.schedSeenAdvances = adv;
            d.schedSeenDrops = drop;
            tickAdvanced += dAdv;
            tickDropped += dDrop;
            if (dAdv > 0L) {
                // maxAdvance ends up as the largest lastAdvanceNanos among simulations that
                // advanced since the previous pass.
                long last = diag.lastAdvanceNanos();
                if (last > maxAdvance) {
                    maxAdvance = last;
                }
            }

            // Blocked players still have their counters read above, so their deltas stay correct
            // once the block ends.
            if (d.simBlockedUntilNanos != 0L) {
                continue;
            }

            // A player qualifies only if it was both sampled and drawn this very frame, has its
            // level of detail set to simulate, and is not hidden.
            if (d.exchange != null
                  && d.state == DressState.READY
                  && d.lastSampledFrame == f
                  && d.lastDrawnFrame == f
                  && d.lod.sim
                  && d.forcedMode != PoseMode.HIDE) {
                count = addCandidate(d, count, self);
            }
        }

        policy.count = count;
        int capMax = capMax(cfg);
        h.setCapMax(capMax);
        // With the adaptive cap on, JobHealth can only lower the ceiling. For example, h.cap() of
        // 5 with capMax 3 gives 3.
        int cap = adaptive ? Math.min(h.cap(), capMax) : capMax;
        // rank reads the candidate tables filled by addCandidate and returns how many candidates
        // get a slot. Their indices are in policy.order.
        int slots = policy.rank(cap);
        int busy = 0;
        for (int k = 0; k < slots; k++) {
            PlayerDress d = cand[policy.order[k]];
            // A job still running from an earlier frame keeps its slot and counts as busy. No
            // second job is submitted for that player.
            if (!d.jobRunning.compareAndSet(false, true)) {
                busy++;
            } else {
                submit(d, p);
            }
        }

        // Ranked-out candidates accumulate starve frames. addCandidate passes that count to
        // policy.starve on later passes.
        for (int k = slots; k < count; k++) {
            cand[policy.order[k]].starveFrames++;
        }

        lastCandidates = count;
        lastSlots = slots;
        lastBusy = busy;
        h.onFrame(
              now,
              slots,
              busy,
              clampInt(tickAdvanced),
              clampInt(tickDropped),
              framePeriod,
              maxAdvance,
              adaptive);
        } finally {
            // Runs even if scheduling throws, so no player reference stays in the static table
            // between frames.
            Arrays.fill(cand, null);
            policy.count = 0;
        }
    }


    /**
     * The caller has already set jobRunning to true. This method clears it on every path where the
     * job was not handed to the pool.
     */
    private static void submit(PlayerDress d, SimWorkerPool p) {
        boolean sent = false;
        try {
            DressSim s = d.sim;
            SnapshotExchange x = d.exchange;
            // jobPrev takes the previous target when the simulation already has state, otherwise
            // the current pose. jobNext then becomes the latest pose.
            d.jobPrev.copyFrom(s.hasState() ? d.jobNext : d.lastPose);
            d.jobNext.copyFrom(d.lastPose);

            SimJob j = d.job;
            if (j == null) {
                // One SimJob per player, reused for each later submission.
                d.job = j = new SimJob(d);
            }
            j.sim = s;
            j.exchange = x;
            // The job records its pool so hasJobsIn can tell which pool a running job belongs to.
            j.pool = p;
            sent = p.trySubmit(j);
            if (sent) {
                d.starveFrames = 0;
            } else {
                // Rejected by the pool: jobNext is restored from jobPrev, and the player counts as
                // starved this frame.
                d.jobNext.copyFrom(d.jobPrev);
                d.starveFrames++;
            }
        } catch (Throwable t) {
            Guard.fault("sim.submit", d.uuid, t);
        } finally {
            if (!sent) {
                d.jobRunning.set(false);
            }
        }
    }


    /**
     * Returns the new candidate count. When the table is full the count stays the same and an
     * existing slot may be overwritten.
     */
    private static int addCandidate(PlayerDress d, int count, UUID self) {
        boolean isSelf = self != null && self.equals(d.uuid);
        double dist = d.lod.distance;
        int slot;
        if (count < MAX_CANDIDATES) {
            slot = count++;
        } else {
            // table full: evict the farthest non-self candidate if this one is closer or is self
            slot = -1;
            for (int i = 0; i < count; i++) {
                if (policy.self[i]) {
                    continue;
                }
                if (slot < 0 || Double.compare(policy.dist[i], policy.dist[slot]) > 0) {
                    slot = i;
                }
            }
            // Returns without inserting when every slot holds a self candidate, or when the
            // newcomer is not self and is at least as far as the farthest candidate. A self player
            // always replaces the farthest non-self one.
            if (slot < 0 || (!isSelf && Double.compare(dist, policy.dist[slot]) >= 0)) {
                return count;
            }
        }
        cand[slot] = d;
        policy.dist[slot] = dist;
        policy.self[slot] = isSelf;
        policy.starve[slot] = d.starveFrames;
        return count;
    }

    /**
     * faultTimes is a sliding history: the oldest entry drops out and the newest is appended. A
     * full history that spans no more than FAULT_WINDOW_NANOS blocks the player and clears the
     * history.
     */
    private static void noteFault(PlayerDress d, long now) {
        long[] t = d.faultTimes;
        int n = t.length;
        // Zero marks an empty history slot, so a real timestamp of 0 is stored as 1.
        long stamp = now == 0L ? 1L : now;
        System.arraycopy(t, 1, t, 0, n - 1);
        t[n - 1] = stamp;
        if (t[0] != 0L && stamp - t[0] <= FAULT_WINDOW_NANOS) {
            long until = now + FAULT_BLOCK_NANOS;
            d.simBlockedUntilNanos = until == 0L ? 1L : until;
            Arrays.fill(t, 0L);
            DressLog.warn("физика " + nameOf(d.uuid) + " выключена на 30 с: 3 сбоя за 10 с");
        }
    }


    /**
     * appliedCfg is always updated. Params are rebuilt and pushed only when forced, missing, or
     * different from the config. A failing simulation is reported and the remaining simulations
     * still get the new params.
     */
    private static void applyConfig(DressConfig cfg, boolean force) {
        appliedCfg = cfg;
        SimParams cur = params;
        if (force || cur == null || paramsDiffer(cur, cfg)) {
            SimParams np = paramsFrom(cfg);
            params = np;
            List<PlayerDress> all = DressRegistry.all();
            for (int i = 0, n = all.size(); i < n; i++) {
                PlayerDress d = all.get(i);
                DressSim s = d.sim;
                if (s != null) {
                    try {
                        s.requestParams(np);
                    } catch (Throwable t) {
                        Guard.fault("sim.params", d.uuid, t);
                    }
                }
            }
        }
        if (health != null) {
            health.setCapMax(capMax(cfg));
        }
    }

    private static SimParams paramsFrom(DressConfig cfg) {
        SimParams p = new SimParams();
        if (cfg != null) {
            p.chestUpWeight = cfg.chestUpWeight;
            p.breastPolicy = breastPolicyOf(cfg.breastCollider);
        }
        return p;
    }

    /**
     * A null config is never treated as a change, so current params are kept.
     */
    private static boolean paramsDiffer(SimParams p, DressConfig cfg) {
        if (cfg == null) {
            return false;
        }
        return Double.compare(p.chestUpWeight, cfg.chestUpWeight) != 0
              || p.breastPolicy != breastPolicyOf(cfg.breastCollider);
    }

    /**
     * ON maps to BREAST_ON, OFF to BREAST_OFF, and any other value, including null, to BREAST_AUTO.
     */
    private static int breastPolicyOf(DressConfig.BreastColliderMode m) {
        if (m == DressConfig.BreastColliderMode.ON) {
            return SimParams.BREAST_ON;
        }
        if (m == DressConfig.BreastColliderMode.OFF) {
            return SimParams.BREAST_OFF;
        }
        return SimParams.BREAST_AUTO;
    }


    /**
     * The ceiling cannot exceed the pool's thread count. For example, maxSimulated 8 with 3
     * threads gives 3. Without a config or a pool it is 0.
     */
    private static int capMax(DressConfig cfg) {
        SimWorkerPool p = pool;
        return cfg != null && p != null
              ? Math.max(0, Math.min(cfg.maxSimulated, p.threads()))
              : 0;
    }


    /**
     * A pool already in the list is ignored. A pool with no running job is closed at once.
     */
    private static void retire(SimWorkerPool old) {
        if (retiring.contains(old)) {
            return;
        }
        if (hasJobsIn(old)) {
            retiring.add(old);
        } else {
            old.closeAsync();
        }
    }

    /**
     * Iterates backwards so removing an entry does not shift the entries still to be visited.
     */
    private static void drainRetiring() {
        for (int i = retiring.size() - 1; i >= 0; i--) {
            SimWorkerPool r = retiring.get(i);
            if (!hasJobsIn(r)) {
                retiring.remove(i);
                r.closeAsync();
            }
        }
    }

    /**
     * A pool counts as busy only while a player's job both points at it and has jobRunning set.
     */
    private static boolean hasJobsIn(SimWorkerPool target) {
        List<PlayerDress> all = DressRegistry.all();
        for (int i = 0, n = all.size(); i < n; i++) {
            PlayerDress d = all.get(i);
            SimJob j = d.job;
            if (j != null && j.pool == target && d.jobRunning.get()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The ceiling shown repeats the rule from onWorldRenderEnd. Candidate, slot and busy counts
     * come from the last scheduling pass.
     */
    public static void appendStatus(StringBuilder sb) {
        SimWorkerPool p = pool;
        JobHealth h = health;
        if (p == null || h == null) {
            sb.append("пул: нет (физика не запущена)");
            return;
        }
        DressConfig cfg = DressConfig.current();
        boolean adaptive = cfg != null && cfg.adaptiveSimCap;
        int capMax = capMax(cfg);
        int running = 0;
        List<PlayerDress> all = DressRegistry.all();
        for (int i = 0, n = all.size(); i < n; i++) {
            if (all.get(i).jobRunning.get()) {
                running++;
            }
        }
        int threads = p.threads();
        sb.append("пул: ").append(threads).append(' ')
              .append(plural(threads, "поток", "потока", "потоков"))
              .append(" · потолок ").append(adaptive ? Math.min(h.cap(), capMax) : capMax)
              .append(" (адаптивный ").append(adaptive ? String.valueOf(h.cap()) : "выкл").append(", capMax ").append(capMax).append(')')
              .append(" · в физике ").append(running)
              .append(" · кадр: кандидатов ").append(lastCandidates)
              .append(", мест ").append(lastSlots)
              .append(", занято ").append(lastBusy);
        if (!retiring.isEmpty()) {
            sb.append(" · старых пулов дописывают ").append(retiring.size());
        }
        sb.append(" · сбросов при низком fps ").append(h.advancesWithFpsDrop())
              .append(" · потолок: ").append(h.lastChangeReason());
    }


    /**
     * Returns the UUID of the player held in field_1724, or null when none is present. Used to
     * mark the self candidate.
     */
    private static UUID selfUuid() {
        class_746 me = class_310.method_1551().field_1724;
        return me != null ? me.method_5667() : null;
    }

    /**
     * Tries the connection's entry, then the world's player, and falls back to the UUID text. Any
     * throwable is swallowed so the fault warning is still logged.
     */
    private static String nameOf(UUID id) {
        try {
            class_310 mc = class_310.method_1551();
            class_634 connection = mc.method_1562();
            if (connection != null) {
                class_640 entry = connection.method_2871(id);
                if (entry != null) {
                    return entry.method_2966().getName();
                }
            }
            class_638 world = mc.field_1687;
            if (world != null) {
                class_1657 player = world.method_18470(id);
                if (player != null) {
                    return player.method_7334().getName();
                }
            }
        } catch (Throwable ignored) {
        }
        return String.valueOf(id);
    }

    /**
     * Negative totals become 0 and totals above Integer.MAX_VALUE become Integer.MAX_VALUE.
     */
    private static int clampInt(long v) {
        return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, v);
    }

    /**
     * Chooses the word form from the last two digits. For example, 21 gives one, 23 gives few, and
     * 12 gives many because 11 to 14 always take many.
     */
    private static String plural(int n, String one, String few, String many) {
        int m100 = Math.abs(n) % 100;
        int m10 = m100 % 10;
        if (m100 >= 11 && m100 <= 14) {
            return many;
        }
        if (m10 == 1) {
            return one;
        }
        if (m10 >= 2 && m10 <= 4) {
            return few;
        }
        return many;
    }
}
