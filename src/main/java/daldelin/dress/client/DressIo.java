package daldelin.dress.client;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.core.DressLog;

/**
 * Единый исполнитель под блокирующий ввод-вывод: одна демоновая нить, чтобы IO не исполнялся
 * на потоке рендера или тика.
 */
@Environment(EnvType.CLIENT)
public final class DressIo {

    /** Имя потока видно в {@code jstack} и диагностике. */
    static final String THREAD_NAME = "votivedress-io";

    private static final Object LOCK = new Object();

    /** {@code null}, пока не вызван {@link #start()}. */
    private static volatile ThreadPoolExecutor pool;

    /** Стабильная ссылка на {@link #submit}. */
    private static final Executor EXECUTOR = DressIo::submit;

    private DressIo() {
    }

    /** Идемпотентно поднимает демона и заранее создает его нить. */
    public static void start() {
        synchronized (LOCK) {
            if (pool != null) return;
            // One thread and an unbounded queue mean tasks run one at a time in submission order,
            // and execute rejects a task only after shutdown.
            ThreadPoolExecutor p = new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(),
                    DressIo::newThread);
            p.prestartCoreThread();
            // Assigned only after the worker thread exists, so any caller that reads a non-null
            // pool gets an executor that has already started.
            pool = p;     // публикуется ПОСЛЕ создания нити
        }
    }

    /**
     * Общий IO-исполнитель для вызывателей, которым нужна стабильная ссылка. Поведение идентично
     * {@link #submit}: тот же демон, та же страховка от исключений.
     */
    public static Executor executor() {
        return EXECUTOR;
    }

    /**
     * Останавливает демона, ожидая завершения не дольше {@code awaitMillis}; по истечении срока
     * оставшиеся задачи отменяются.
     */
    public static void shutdown(long awaitMillis) {
        ThreadPoolExecutor p = pool;
        if (p == null) return;
        p.shutdown();
        try {
            // A negative budget is treated as zero.
            if (!p.awaitTermination(Math.max(0L, awaitMillis), TimeUnit.MILLISECONDS)) {
                List<Runnable> dropped = p.shutdownNow();
                DressLog.warn("IO-поток не завершился за " + awaitMillis
                        + " мс: остановлен, отменено задач " + dropped.size());
            } else {
                p.shutdownNow();
            }
        } catch (InterruptedException e) {
            p.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Планирует {@code task} на IO-демона; если демон еще не поднят, поднимает его лениво.
     *
     * @throws NullPointerException {@code task == null}
     */
    private static void submit(Runnable task) {
        Objects.requireNonNull(task, "task");
        ThreadPoolExecutor p = pool;
        // The lazy start takes the same lock as start(), so concurrent first submits still create
        // only one pool.
        if (p == null) {
            start();
            p = pool;
        }
        try {
            // shutdown never clears pool, so after it every submit ends up here and the task is
            // dropped rather than the daemon being restarted.
            p.execute(new Guarded(task));
        } catch (RejectedExecutionException e) {
            // Гонка с shutdown: задача отбрасывается, в лог одно предупреждение.
            DressLog.warnOnce("io.rejected", "IO-поток остановлен: задача отброшена ("
                    + task.getClass().getName() + ")", null);
        }
    }

    private static Thread newThread(Runnable r) {
        Thread t = new Thread(r, THREAD_NAME);
        // Daemon, so a queued IO task never keeps the JVM from exiting.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY + 1);
        t.setUncaughtExceptionHandler((th, e) ->
                DressLog.error("поток " + th.getName() + " упал: " + String.valueOf(e), e));
        return t;
    }

    /**
     * Упавшая задача не должна убить IO-нить для остальных: исключение уходит в лог с трейсом.
     */
    @Environment(EnvType.CLIENT)
    private static final class Guarded implements Runnable {
        private final Runnable task;

        Guarded(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable t) {
                DressLog.error("задача IO упала ("
                        + task.getClass().getName() + "): " + t, t);
            }
        }
    }
}
