/*
 * Wires client lifecycle events to static handlers, and each handler catches any Throwable and
 * reports it through Guard.fault under a tag, so one failing step does not stop the rest. The
 * end-of-tick handler drives the periodic work: it detects a world change through worldEpoch,
 * clears the registry after a long stretch without a world, watches skins, marks present players
 * in the RemovalTracker, polls cloaks every 10 ticks, removes departed players and logs the READY
 * count every 20 ticks, and ticks textures. The tick counter, the removal tracker, the cloakClean
 * map and dueBuf are shared by the tick, entity-load/unload and disconnect handlers. Client
 * stopping shuts the subsystems down in a fixed order, with one time budget covering both the sim
 * pool close and the wait on its threads.
 */
package daldelin.dress.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

import daldelin.dress.client.command.PoseRecorder;
import daldelin.dress.client.compat.EquipmentLibBridge;
import daldelin.dress.client.compat.Reflect;
import daldelin.dress.client.compat.SkinChangerBridge;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.client.runtime.SimScheduler;
import daldelin.dress.client.skin.DressTextures;
import daldelin.dress.client.skin.SkinDecodeWorker;
import daldelin.dress.client.skin.SkinWatcher;
import daldelin.dress.core.DressLog;
import daldelin.dress.core.runtime.LodBands;
import daldelin.dress.core.runtime.RemovalTracker;
import daldelin.dress.sim.SimWorkerPool;

/**
 * Обработчики жизненного цикла клиента: мосты совместимости, смена мира, уборка вышедших
 * игроков, опрос плащей и остановка.
 */
@Environment(EnvType.CLIENT)
public final class DressLifecycle {

    /** Классы мостов, которые {@link #initBridges()} загружает вместе с вложенными классами. */
    private static final String[] BRIDGE_CLASSES = {
            "daldelin.dress.client.compat.PlayerAnimBridge",
            "daldelin.dress.client.compat.OblikBodyBridge",
            "daldelin.dress.client.compat.IrisBridge",
            "daldelin.dress.client.compat.FirstPersonBridge",
            "daldelin.dress.client.compat.PortalsBridge",
            "daldelin.dress.client.compat.TransformBridges",
            "daldelin.dress.client.compat.EquipmentLibBridge",
            "daldelin.dress.client.compat.SkinChangerBridge",
    };

    /**
     * Used twice: to pick the bridge out of Reflect.all() by modId, and as the fallback
     * FabricLoader.isModLoaded check when no such bridge is registered.
     */
    private static final String EQUIPMENTLIB_MOD_ID = "equipmentlib";

    /** Бюджет ожидания IO-демона на выходе. */
    private static final long IO_SHUTDOWN_MILLIS = 1_000L;

    /** Префикс имен нитей симуляции: их и ждем на выходе. */
    private static final String SIM_THREAD_PREFIX = "votivedress-sim-";

    // --- счетчик READY-носителей ---
    /** Начиная с какого числа READY-носителей их количество пишется в лог. */
    private static final int READY_LOG_FROM = 16;
    /**
     * Width of each logging level above READY_LOG_FROM: with 16 and 8, counts 17–24 are level 0,
     * counts 25–32 are level 1, and so on.
     */
    private static final int READY_LOG_STEP = 8;
    /** Оценка мегабайт кучи на одного READY-носителя. */
    private static final double HEAP_MB_PER_READY = 1.3;

    // --- опрос плащей ---
    /** Период опроса плащей в тиках. */
    private static final int CLOAK_POLL_TICKS = 10;

    // --- уборка вышедших ---
    /** Период уборки вышедших игроков в тиках. */
    private static final int DUE_TICKS = 20;
    /** Сколько опросов подряд без плаща нужно, чтобы платье снова стало видно. */
    private static final int CLOAK_CLEAN_POLLS = 2;
    /** Через сколько тиков без мира реестр очищается. */
    private static final int NO_WORLD_CLEAR_TICKS = 40;

    // ---------------------------------------------------------------- состояние

    /** Повторный вызов {@link #register()} ничего не делает. */
    private static boolean registered;

    /**
     * Incremented at the start of every end-of-tick callback, even when the mod is not
     * operational, and used both as the timestamp passed to RemovalTracker and as the base for the
     * modulo polling periods.
     */
    private static long tick;

    /** Тик, с которого нет мира; {@code -1}, пока мир есть. */
    private static long noWorldSince = -1L;
    /** Счетчик смен мира. */
    private static volatile int worldEpoch;
    /** Поток рендера клиента. */
    private static volatile Thread renderThread;

    /**
     * Weak so the previous world object is not kept alive by this class; compared by identity each
     * tick, and because it starts empty the first non-null world counts as a change.
     */
    private static WeakReference<class_638> worldRef = new WeakReference<>(null);
    /** Значение {@code cfg.enabled} на прошлом тике. */
    private static boolean lastEnabled = true;
    /**
     * Highest level already logged by logReadyCount; it starts at -1 so level 0 can log, and it is
     * only assigned after a strictly higher level is seen, so it never goes down.
     */
    private static int readyLoggedLevel = -1;
    /** Закэшированный мост EquipmentLib из реестра {@link Reflect}. */
    private static Reflect.Bridge cloakBridge;
    /** Отслеживает загрузку и выгрузку игроков для уборки вышедших. */
    private static final RemovalTracker removal = new RemovalTracker();

    /** Сколько опросов подряд плащ не обнаружен (гистерезис). */
    private static final HashMap<UUID, Integer> cloakClean = new HashMap<>();
    /** Буфер под UUID, чья уборка подошла. */
    private static final UUID[] dueBuf = new UUID[256];
    /** Переиспользуемый view на UUID реестра. */
    private static final UuidView registeredUuids = new UuidView();

    /** Раскладка LOD по носителям в начале кадра. */
    private static final LodBands.Crowd crowd = new LodBands.Crowd(64);

    /**
     * Static-only holder; no instances.
     */
    private DressLifecycle() {
    }

    // ---------------------------------------------------------------- регистрация

    public static void register() {
        // A plain boolean, so the guard makes repeated calls from the same thread harmless.
        if (registered) return;
        registered = true;

        // Early value for renderThread(); onClientStarted overwrites it with the thread the client
        // actually started on.
        renderThread = Thread.currentThread();

        // Every registration below has the same shape: the lambda body is wrapped so an exception
        // is reported via Guard.fault with a tag naming the event and does not escape into the
        // event's caller.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            try {
                onClientStarted(client);
            } catch (Throwable t) {
                Guard.fault("client-started", null, t);
            }
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            try {
                onJoin(client);
            } catch (Throwable t) {
                Guard.fault("join", null, t);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                onEndClientTick(client);
            } catch (Throwable t) {
                Guard.fault("tick", null, t);
            }
        });
        // Loads are recorded with the current tick even when the mod is not operational, so
        // removal tracking stays current.
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            try {
                if (entity instanceof class_742 p) removal.onLoad(p.method_5667(), tick);
            } catch (Throwable t) {
                Guard.fault("entity-load", null, t);
            }
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            try {
                if (entity instanceof class_742 p) onPlayerUnload(p.method_5667());
            } catch (Throwable t) {
                Guard.fault("entity-unload", null, t);
            }
        });
        // Очистка выполняется на клиентском потоке.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            try {
                // The callback only schedules onDisconnect; clearing the registry, removal tracker
                // and cloakClean map happens when the client runs that task.
                client.execute(DressLifecycle::onDisconnect);
            } catch (Throwable t) {
                Guard.fault("disconnect", null, t);
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            try {
                onClientStopping();
            } catch (Throwable t) {
                Guard.fault("client-stopping", null, t);
            }
        });

    }
    // ----------------------------------------------------------- связки модулей

    /** Счетчик смен мира: растет при входе, отключении и смене мира. */
    public static int worldEpoch() {
        // Read without locking because the field is volatile; only a change in the value means
        // something, since a single join can raise it twice (once in onJoin, again when the tick
        // sees the new world).
        return worldEpoch;
    }

    /**
     * Начало кадра: раскладка LOD всех READY-носителей по лимитам конфига.
     */
    public static void onFrameStart() {
        // Rebuilds the LOD crowd from scratch each frame: only READY dresses are added, and each
        // one is flagged if it belongs to the local player.
        DressConfig cfg = DressConfig.current();
        List<PlayerDress> all = DressRegistry.all();
        class_746 me = class_310.method_1551().field_1724;
        // When there is no local player self is null, and UUID.equals(null) is false, so no dress
        // is marked as the player's own.
        java.util.UUID self = me != null ? me.method_5667() : null;
        crowd.clear();
        int n = all.size();
        for (int i = 0; i < n; i++) {
            PlayerDress d = all.get(i);
            if (d.state == DressState.READY) crowd.add(d.lod, d.uuid.equals(self));
        }
        // Ranks with the three config limits; the crowd is cleared again afterwards so it holds no
        // entries between frames.
        crowd.rank(cfg.maxDressedFull, cfg.maxDressed, cfg.maxShadowed);
        crowd.clear();
    }

    /** Поток рендера клиента. */
    public static Thread renderThread() {
        return renderThread;
    }

    // ---------------------------------------------------------------- обработчики

    private static void onClientStarted(class_310 client) {
        // Поток, на котором клиент стартовал, и есть поток рендера.
        renderThread = Thread.currentThread();

        // When not operational, only renderThread is recorded; no bridges are initialized.
        if (!DaldelinDressClient.operational) return;
        // SkinChangerBridge инициализируется до initBridges().
        try {
            // In its own try so a failure here is reported on its own and initBridges still runs.
            SkinChangerBridge.init();
        } catch (Throwable t) {
            Guard.fault("started.skin-changer", null, t);
        }
        initBridges();
        // Logged after all bridges have been attempted, so the summary reflects both successes and
        // failures.
        DressLog.info("мосты: " + Reflect.summary());
    }

    /**
     * Принудительно загружает и инициализирует классы мостов и их вложенные классы; сбой каждого
     * моста логируется отдельно и не мешает остальным.
     */
    private static void initBridges() {
        // Uses the loader that loaded the mod's client class, so bridge classes resolve in the
        // same loader.
        ClassLoader cl = DaldelinDressClient.class.getClassLoader();
        for (String name : BRIDGE_CLASSES) {
            // Short name for the fault tag: "daldelin.dress.client.compat.IrisBridge" gives
            // "IrisBridge", and so the tag "bridges.init:IrisBridge".
            String simple = name.substring(name.lastIndexOf('.') + 1);
            Class<?> c;
            try {
                // initialize=true runs static initializers now; linkage and initializer failures
                // are Errors, not Exceptions, hence the Throwable catch, and the bridge is
                // skipped.
                c = Class.forName(name, true, cl);
            } catch (Throwable t) {
                Guard.fault("bridges.init:" + simple, null, t);
                continue;
            }
            Class<?>[] nested;
            try {
                // If the nested classes cannot be listed, that bridge's nested classes are skipped
                // but the outer class stays loaded.
                nested = c.getDeclaredClasses();
            } catch (Throwable t) {
                Guard.fault("bridges.init:" + simple, null, t);
                continue;
            }
            for (Class<?> n : nested) {
                try {
                    // Each nested class is initialized separately, so one failure does not prevent
                    // the remaining nested classes from loading.
                    Class.forName(n.getName(), true, cl);
                } catch (Throwable t) {
                    Guard.fault("bridges.init:" + simple, null, t);
                }
            }
        }
    }

    private static void onJoin(class_310 client) {
        // следы игроков прошлого мира больше не нужны
        removal.clear();
        // Clearing removal and bumping worldEpoch happen regardless of operational; only the skin
        // and bridge work is gated.
        if (DaldelinDressClient.operational) try {
            SkinWatcher.reset();
        } catch (Throwable t) {
            Guard.fault("join.skin", null, t);
        }
        worldEpoch++;

        // проверка мостов по своему игроку, когда он уже есть
        if (DaldelinDressClient.operational) try {
            Reflect.selfCheck(client.field_1724);
        } catch (Throwable t) {
            Guard.fault("join.bridges", null, t);
        }
    }

    private static void onPlayerUnload(UUID id) {
        // Recorded before the operational check so unload tracking continues even when the mod is
        // not operational.
        removal.onUnload(id, tick);
        // запись позы выгруженного игрока останавливается
        if (!DaldelinDressClient.operational) return;
        try {
            PoseRecorder.stop(id);
        } catch (Throwable t) {
            Guard.fault("entity-unload.rec", null, t);
        }
    }

    private static void onEndClientTick(class_310 client) {
        // Counted before the operational return, so the polling phases below depend on total ticks
        // since start, not ticks while operational.
        tick++;
        if (!DaldelinDressClient.operational) return;

        class_638 world = client.field_1687;
        // Identity comparison; if the old world was collected, get() returns null, so a still-null
        // world does not bump the epoch but any non-null world does.
        if (world != worldRef.get()) {
            worldEpoch++;
            worldRef = new WeakReference<>(world);
        }

        if (world == null) {
            // Marks the first tick without a world. The clear fires once tick - noWorldSince > 40:
            // world lost at tick 100 means clearing from tick 141 onward.
            if (noWorldSince < 0L) noWorldSince = tick;
            // Долго без мира — реестр очищается.
            if (tick - noWorldSince > NO_WORLD_CLEAR_TICKS) {
                try {
                    // The isEmpty check keeps the clear from repeating every tick while the world
                    // stays absent.
                    if (!DressRegistry.all().isEmpty()) {
                        DressRegistry.clearAll();
                        removal.clear();
                        cloakClean.clear();
                    }
                } catch (Throwable t) {
                    Guard.fault("tick.no-world", null, t);
                }
            }
            // While there is no world, skins, presence marking, cloaks, removal and textures are
            // all skipped.
            return;
        }
        noWorldSince = -1L;

        DressConfig cfg = DressConfig.current();

        // При повторном включении скины пересчитываются заново.
        try {
            boolean enabled = cfg.enabled;
            // lastEnabled starts true, so an already-enabled config does not resettle on the first
            // tick; if resettleAll throws, lastEnabled is not updated and the resettle is retried
            // next tick.
            if (enabled && !lastEnabled) SkinWatcher.resettleAll();
            lastEnabled = enabled;
            // без пресетов отслеживать скины незачем
            if (enabled && !PresetRepository.isEmpty()) SkinWatcher.tick(client);
        } catch (Throwable t) {
            Guard.fault("tick.skin", null, t);
        }

        // Отмечаем игроков, которые все еще есть в мире.
        try {
            // Feeds the current tick for every player present in the world; removeDue later asks
            // the tracker which registered ids are due.
            List<class_742> players = world.method_18456();
            int n = players.size();
            for (int i = 0; i < n; i++) removal.seen(players.get(i).method_5667(), tick);
        } catch (Throwable t) {
            Guard.fault("tick.seen", null, t);
        }

        // First poll is at tick 10, since tick is already 1 on the first callback.
        if (tick % CLOAK_POLL_TICKS == 0) try {
            pollCloaks(client, cfg);
        } catch (Throwable t) {
            Guard.fault("tick.cloaks", null, t);
        }
        // removeDue and logReadyCount share one try, so a throw in removeDue skips the count log
        // for that round.
        if (tick % DUE_TICKS == 0) try {
            removeDue();
            logReadyCount();
        } catch (Throwable t) {
            Guard.fault("tick.removal", null, t);
        }

        try {
            // Runs every tick while a world exists.
            DressTextures.tick();
        } catch (Throwable t) {
            Guard.fault("tick.textures", null, t);
        }

    }

    /**
     * Сбрасывает состояние прошлого мира.
     */
    private static void onDisconnect() {
        if (DaldelinDressClient.operational) {
            try {
                PoseRecorder.stopAll();
            } catch (Throwable t) {
                Guard.fault("disconnect.rec", null, t);
            }
            try {
                DressRegistry.clearAll();
            } catch (Throwable t) {
                Guard.fault("disconnect.registry", null, t);
            }
        }
        // Tracker and hysteresis state are cleared even when not operational.
        removal.clear();
        cloakClean.clear();
        if (DaldelinDressClient.operational) {
            try {
                SkinWatcher.reset();
            } catch (Throwable t) {
                Guard.fault("disconnect.skin", null, t);
            }

            // Кэш декода чистится асинхронно.
            try {
                SkinDecodeWorker.clearCacheAsync();
            } catch (Throwable t) {
                Guard.fault("disconnect.decode-cache", null, t);
            }
        }
        // Bumped after the clearing, so a reader seeing the new epoch sees a world-independent
        // state.
        worldEpoch++;
    }

    /**
     * Порядок остановки: планировщик, пул симуляции, запись поз, IO, реестр, рендер.
     */
    private static void onClientStopping() {
        // Scheduler first, so no new sim work is queued while the pool closes.
        try {
            SimScheduler.shutdown();
        } catch (Throwable t) {
            Guard.fault("stopping.scheduler", null, t);
        }
        try {
            // The deadline is taken before close(), so the time close() spends counts against the
            // same budget and awaitSimThreads only gets what remains.
            long deadline = System.nanoTime() + SimWorkerPool.CLOSE_JOIN_NANOS; // 0,5 с на ожидание нитей симуляции
            SimWorkerPool pool = DaldelinDressClient.simPool;
            // simPool can be null; the wait on sim threads still runs.
            if (pool != null) pool.close();
            awaitSimThreads(deadline);
        } catch (Throwable t) {
            Guard.fault("stopping.pool", null, t);
        }
        try {
            PoseRecorder.stopAll();
        } catch (Throwable t) {
            Guard.fault("stopping.rec", null, t);
        }
        try {
            // Per DressIo.shutdown: waits up to 1000 ms, then cancels queued tasks and logs how
            // many were dropped.
            DressIo.shutdown(IO_SHUTDOWN_MILLIS);
        } catch (Throwable t) {
            Guard.fault("stopping.io", null, t);
        }
        try {
            DressRegistry.clearAll();
        } catch (Throwable t) {
            Guard.fault("stopping.registry", null, t);
        }
        try {
            daldelin.dress.client.render.DressFeatureRenderer.shutdown();
        } catch (Throwable t) {
            Guard.fault("stopping.feature", null, t);
        }
        DressLog.info("остановлен");
    }

    /**
     * Ждет завершения нитей симуляции до дедлайна; при прерывании выходит, восстановив флаг.
     */
    private static void awaitSimThreads(long deadlineNanos) {
        // Nothing to wait for if close() already used the whole budget.
        if (deadlineNanos - System.nanoTime() <= 0L) return;
        Thread self = Thread.currentThread();
        ThreadGroup root = self.getThreadGroup();
        // getThreadGroup() returns null for a thread that has terminated.
        if (root == null) return;
        // Walks up to the root group so the recursive enumerate below sees threads in every group.
        for (ThreadGroup g = root.getParent(); g != null; g = g.getParent()) root = g;
        // activeCount is only an estimate and enumerate silently drops threads that do not fit,
        // hence 16 spare slots.
        Thread[] all = new Thread[root.activeCount() + 16];
        int n = root.enumerate(all, true);
        for (int i = 0; i < n; i++) {
            Thread t = all[i];
            if (t == null || t == self || !t.isAlive()) continue;
            if (!t.getName().startsWith(SIM_THREAD_PREFIX)) continue;
            // Each join gets only what remains: with 300 ms left, if the first sim thread takes
            // 200 ms, the next waits at most 100 ms.
            long left = deadlineNanos - System.nanoTime();
            if (left <= 0L) return;
            try {
                // Splits nanos into millis plus a 0–999999 remainder: 350_123_456 ns becomes
                // join(350, 123456).
                t.join(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting on the remaining threads.
                self.interrupt();
                return;
            }
        }
    }

    /** Удаляет из реестра игроков, чья уборка подошла. */
    private static void removeDue() {
        int k;
        // registeredUuids wraps the registry list without copying; release() in finally drops that
        // reference even if due() throws. k is how many entries of dueBuf were filled.
        try { k = removal.due(tick, registeredUuids.of(DressRegistry.all()), dueBuf); }
        finally { registeredUuids.release(); }
        for (int i = 0; i < k; i++) {
            UUID id = dueBuf[i];
            // Cleared so the static buffer does not hold ids between runs.
            dueBuf[i] = null;
            try {
                // Each removal has its own try; forget and the cloakClean removal still run when
                // remove throws.
                DressRegistry.remove(id);
            } catch (Throwable t) {
                Guard.fault("tick.removal", id, t);
            }
            removal.forget(id);
            cloakClean.remove(id);
        }
    }

    /**
     * Плащ с физикой скрывает платье только при {@link DressConfig.CloakPolicy#HIDE_DRESS} и живом
     * мосте EquipmentLib; иначе флаги плащей сбрасываются.
     */
    private static void pollCloaks(class_310 client, DressConfig cfg) {
        List<PlayerDress> all = DressRegistry.all();
        // With any other policy or no live bridge, the flag is cleared on every dress regardless
        // of state and the hysteresis counts are dropped.
        if (cfg.cloakPolicy != DressConfig.CloakPolicy.HIDE_DRESS || !cloakBridgeLive()) {
            int n = all.size();
            for (int i = 0; i < n; i++) all.get(i).hasPhysicsCloak = false;
            cloakClean.clear();
            return;
        }
        int n = all.size();
        for (int i = 0; i < n; i++) {
            PlayerDress d = all.get(i);
            // Only READY dresses are polled; others keep their current flag.
            if (d.state != DressState.READY) continue;
            if (EquipmentLibBridge.hasPhysicsCloak(d.uuid)) {
                // Logged only on the transition from not hidden to hidden.
                if (!d.hasPhysicsCloak) {
                    DressLog.info(nick(client, d) + ": плащ с физикой — платье скрыто");
                }
                d.hasPhysicsCloak = true;
                // Seeing the cloak again restarts the clean count.
                cloakClean.remove(d.uuid);
            } else if (d.hasPhysicsCloak) {
                // Hysteresis: with a limit of 2, one poll without a cloak gives count 1 and the
                // dress stays hidden; the next consecutive poll gives 2, which clears the flag and
                // logs.
                int c = cloakClean.merge(d.uuid, 1, Integer::sum);
                if (c >= CLOAK_CLEAN_POLLS) {
                    d.hasPhysicsCloak = false;
                    cloakClean.remove(d.uuid);
                    DressLog.info(nick(client, d) + ": плащ снят — платье снова видно");
                }
            }
        }
    }

    /** Жив ли мост EquipmentLib; если в реестре {@link Reflect} его нет — загружен ли мод. */
    private static boolean cloakBridgeLive() {
        // Cached only once found; while no matching bridge exists, the search runs on every call.
        Reflect.Bridge b = cloakBridge;
        if (b == null) {
            for (Reflect.Bridge candidate : Reflect.all()) {
                if (EQUIPMENTLIB_MOD_ID.equals(candidate.modId)) { b = candidate; break; }
            }
            cloakBridge = b;
        }
        if (b != null) {
            // FAILED with a null detail also counts as live; FAILED with a detail does not.
            return b.state == Reflect.State.OK
                    || (b.state == Reflect.State.FAILED && b.detail == null);
        }
        // No registered bridge: fall back to whether the mod is loaded at all.
        return FabricLoader.getInstance().isModLoaded(EQUIPMENTLIB_MOD_ID);
    }

    /**
     * Пишет в лог число READY-носителей и оценку кучи под них, только при переходе на следующую
     * ступень.
     */
    private static void logReadyCount() {
        List<PlayerDress> all = DressRegistry.all();
        int ready = 0;
        int n = all.size();
        for (int i = 0; i < n; i++) if (all.get(i).state == DressState.READY) ready++;
        // At 16 or fewer READY dresses nothing is logged.
        if (ready <= READY_LOG_FROM) return;
        // Example: ready 30 gives (30-16-1)/8 = 1, key "ready>24", heap estimate round(30*1.3) =
        // 39 MB; ready 17 gives level 0, key "ready>16".
        int level = (ready - READY_LOG_FROM - 1) / READY_LOG_STEP;
        // Falling back to a lower count never logs again, since the level only rises.
        if (level <= readyLoggedLevel) return;
        readyLoggedLevel = level;
        DressLog.infoOnce("ready>" + (READY_LOG_FROM + READY_LOG_STEP * level),
                "носителей READY: " + ready + " (≈ " + Math.round(ready * HEAP_MB_PER_READY) + " МБ кучи)");
    }

    private static String nick(class_310 client, PlayerDress d) {
        class_638 w = client.field_1687;
        class_1657 p = w != null ? w.method_18470(d.uuid) : null;
        // Uses the world's lookup by uuid; if there is no world or no match, the first 8
        // characters of the UUID string are used instead.
        return p != null ? p.method_7334().getName() : d.uuid.toString().substring(0, 8);
    }

    /**
     * Переиспользуемый итератор по UUID списка носителей, без выделения памяти на каждый проход.
     */
    @Environment(EnvType.CLIENT)
    private static final class UuidView implements Iterable<UUID>, Iterator<UUID> {
        /**
         * One shared cursor: of() and iterator() both reset it to 0, so two traversals at the same
         * time would share the index.
         */
        private java.util.List<PlayerDress> list;
        private int i;
        UuidView of(java.util.List<PlayerDress> l) { list = l; i = 0; return this; }
        void release() { list = null; i = 0; }
        @Override public Iterator<UUID> iterator() { i = 0; return this; }
        /**
         * After release() the view is empty, since list is null.
         */
        @Override public boolean hasNext() { return list != null && i < list.size(); }
        @Override public UUID next() {
            if (!hasNext()) throw new java.util.NoSuchElementException();
            return list.get(i++).uuid;
        }
    }
}
