package daldelin.dress.client.runtime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.core.DressLog;
import daldelin.dress.sim.DressSim;
import daldelin.dress.sim.SimWorkerPool;
import daldelin.dress.sim.SnapshotExchange;

/**
 * Задача одного шага физики для {@link PlayerDress}: шаг между
 * {@link PlayerDress#jobPrev} и {@link PlayerDress#jobNext} с публикацией снимка.
 */
@Environment(EnvType.CLIENT)
public final class SimJob implements Runnable {

    private final PlayerDress dress;
    /**
     * These are read once at the start of run(). sim and exchange must be non-null before the job
     * runs.
     */
    DressSim sim;
    SnapshotExchange exchange;
    SimWorkerPool pool;

    SimJob(PlayerDress dress) {
        this.dress = dress;
    }

    @Override
    public void run() {
        DressSim s = sim;
        SnapshotExchange ex = exchange;
        try {
            if (dress.resetRequested.getAndSet(false)) {
                // The simulation is reset to the upcoming pose before stepping from jobPrev.
                s.reset(dress.jobNext);
            }
            s.advance(dress.jobPrev, dress.jobNext, ex.writeBuffer());
            // Публикуем снимок, только если у симуляции есть состояние.
            if (s.hasState()) {
                ex.publish();
            }
        } catch (Throwable t) {
            // Следующий шаг начнётся со сброса; сбой отмечается для рендер-треда.
            dress.resetRequested.set(true);
            dress.faultPending = true;
            s.diag().recordFault(t);
            DressLog.warnOnceFor(dress.uuid, "sim-job", "шаг физики упал у " + dress.uuid + ": " + t, t);
        } finally {
            // This is cleared in finally, so the render thread can schedule another step even
            // after a failure.
            dress.jobRunning.set(false);
        }
    }
}
