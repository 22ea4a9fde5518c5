/*
 * Runs the client's startup as numbered steps in a fixed order and then drives per-frame work from
 * world render callbacks. Each step reads what earlier ones set up: the log sink, then the config
 * that sizes the physics pool, then the IO executor that presets and skins use, then the pool the
 * scheduler needs. The shared operational flag is cleared by the first failing step, and every
 * later step is then skipped. Frame callbacks report failures to Guard.fault and do not clear the
 * flag.
 */
package daldelin.dress.client;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import daldelin.dress.client.command.DressCommands;
import daldelin.dress.client.compat.EmfGuard;
import daldelin.dress.client.compat.PortalsBridge;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.config.DressConfigStore;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.client.render.DressFeatureRenderer;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.client.runtime.SimScheduler;
import daldelin.dress.client.skin.EyeUpdater;
import daldelin.dress.client.skin.SkinWatcher;
import daldelin.dress.core.DressLog;
import daldelin.dress.sim.SimWorkerPool;

@Environment(EnvType.CLIENT)
public final class DaldelinDressClient implements ClientModInitializer {

    /// Инициализация прошла без сбоев; первый упавший шаг сбрасывает флаг.
    public static volatile boolean operational = true;
    /// Пул потоков физики.
    static volatile SimWorkerPool simPool;

    @Override
    public void onInitializeClient() {
        // The sink goes in first so that a failure in any later step is logged through SLF4J.
        step("1 приёмник лога", () -> DressLog.setSink(new Slf4jSink()));
        // The config must load before step 4, which reads DressConfig.current() to size the pool.
        step("2 конфиг", DressConfigStore::load);
        // The IO thread starts before steps 5 and 6, which both take DressIo.executor().
        step("3 IO-поток", DressIo::start);
        step("4 пул физики", () -> {
            // If this step throws, simPool stays null, but every later step is then skipped.
            simPool = new SimWorkerPool(threadsFor(DressConfig.current()));
        });
        step("5 пресеты", () -> {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("votivedress").resolve("presets");
            PresetRepository.init(dir, DressIo.executor());
            // Presets reload asynchronously, so startup does not wait on disk reads; the warning
            // is attached to the future.
            warnWhenNoPresets(PresetRepository.reloadAsync(), dir);
        });
        step("6 скины и планировщик", () -> {
            SkinWatcher.init(DressIo.executor());
            // The scheduler is handed the pool built in step 4.
            SimScheduler.init(simPool);
        });
        step("7 события носителя", DressLifecycle::register);
        step("8 фича платья", DressFeatureRenderer::register);
        step("9 кадр мира", () -> {
            WorldRenderEvents.START.register(DaldelinDressClient::onWorldStart);
            WorldRenderEvents.END.register(DaldelinDressClient::onWorldEnd);
        });
        // 10. Команды: сбой при регистрации в диспетчере идёт в стража, а не выключает мод.
        try {
            // This block does not check operational, so it runs even after an earlier failure. A
            // throw here disables the mod, but a throw inside the callback, when the dispatcher
            // fires later, only reaches Guard.
            ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
                try {
                    DressCommands.register(dispatcher);
                }
                catch (Throwable t) {
                    Guard.fault("commands.register", null, t);
                }
            });
        }
        catch (Throwable t) {
            fail("10 команды", t);
        }
        step("11 гард EMF", EmfGuard::register);
        // Logged only on full success, which also guarantees simPool is non-null here.
        if (operational)
            DressLog.info("init " + version() + ": потоков физики " + simPool.threads() + ", путь вершин " + DressConfig.current().vertexPath);
    }

    /**
     * Сколько потоков физики завести: ноль выбирает {@link SimWorkerPool#defaultThreads}, иначе значение
     * ограничивается от одного до четырёх.
     */
    static int threadsFor(DressConfig cfg) {
        // Examples: 0 gives defaultThreads(), 8 gives 4, -3 gives 1, and 2 stays 2.
        return cfg.simThreads == 0 ? SimWorkerPool.defaultThreads() : Math.max(1, Math.min(4, cfg.simThreads));
    }

    /**
     * Начало кадра мира: часы кадра, затем толпа, планировщик физики и глаза, каждый под своим стражем.
     */
    private static void onWorldStart(WorldRenderContext ctx) {
        try {
            // Nested passes return before the clock update, so per-frame work runs once per outer
            // pass.
            if (PortalsBridge.passDepth() != 0)
                return; // вложенные проходы рендера пропускаем
            FrameClock.onWorldStart(ctx.camera());
        }
        catch (Throwable t) {
            Guard.fault("world-start", null, t);
            // If the clock fails, crowd, physics and eyes are skipped for this frame.
            return;
        }
        // Each subsystem has its own try and its own fault name, so one failing does not stop the
        // next, and Guard counts them separately.
        try {
            DressLifecycle.onFrameStart();
        }
        catch (Throwable t) {
            Guard.fault("world-start.crowd", null, t);
        }
        try {
            SimScheduler.onFrameStart();
        }
        catch (Throwable t) {
            Guard.fault("world-start.sim", null, t);
        }
        try {
            EyeUpdater.onFrameStart();
        }
        catch (Throwable t) {
            Guard.fault("world-start.eyes", null, t);
        }
    }

    /**
     * This mirrors onWorldStart: the clock closes the frame first, then the scheduler receives the
     * camera.
     */
    private static void onWorldEnd(WorldRenderContext ctx) {
        try {
            if (PortalsBridge.passDepth() != 0)
                return; // вложенные проходы рендера пропускаем
            FrameClock.onWorldEnd();
        }
        catch (Throwable t) {
            Guard.fault("world-end", null, t);
            return;
        }
        try {
            SimScheduler.onWorldRenderEnd(ctx.camera());
        }
        catch (Throwable t) {
            Guard.fault("world-end.sim", null, t);
        }
    }

    /**
     * Шаг инициализации: выполняется, только пока {@link #operational}; сбой шага выключает мод через {@link #fail}.
     */
    private static void step(String name, Step s) {
        // After the first failure, every later call returns at once.
        if (!operational)
            return;
        try {
            s.run();
        }
        catch (Throwable t) {
            fail(name, t);
        }
    }

    private static void fail(String name, Throwable t) {
        // The flag is cleared before logging, so the mod stays off even if logging throws.
        operational = false;
        try {
            DressLog.error("инициализация: шаг «" + name + "» упал — DaldelinDress выключен до перезапуска клиента: " + t, t);
        }
        catch (Throwable ignored) {
            // сбой журнала глушим молча
        }
    }

    /**
     * После загрузки пресетов предупреждает в потоке клиента об ошибке загрузки или пустом наборе.
     */
    private static void warnWhenNoPresets(CompletableFuture<List<String>> future, Path dir) {
        // A null future leaves nothing to wait on, so no warning is scheduled.
        if (future == null)
            return;
        future.whenComplete((lines, err) -> {
            try {
                // whenComplete may run on whichever thread finished the load, so the check is
                // posted through execute. The outer catch covers a failure to post, and the inner
                // one covers the check itself.
                class_310.method_1551().execute(() -> {
                    try {
                        if (err != null)
                            DressLog.warn("пресеты не загружены из " + dir + ": " + err, err);
                        else if (PresetRepository.isEmpty())
                            DressLog.warn("пресетов нет в " + dir + ": платье не появится");
                    }
                    catch (Throwable t) {
                        Guard.fault("presets.loaded", null, t);
                    }
                });
            }
            catch (Throwable t) {
                Guard.fault("presets.loaded", null, t);
            }
        });
    }

    /**
     * Returns "?" when the mod container is absent or the lookup throws.
     */
    private static String version() {
        try {
            return FabricLoader.getInstance().getModContainer("votivedress")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
        }
        catch (Throwable t) {
            return "?";
        }
    }

    /**
     * run() declares Throwable, so step bodies may throw checked exceptions, which step() then
     * catches.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Step {
        void run() throws Throwable;
    }
}
