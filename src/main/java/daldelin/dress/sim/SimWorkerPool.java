/*
 * Runs jobs on a fixed set of daemon threads without a queue: each worker holds at most one job,
 * and trySubmit hands a job to the next idle worker in round-robin order, or returns false when
 * none is idle or the pool is stopping. Idle workers park until unparked. close also waits for
 * them up to a shared 500 ms deadline.
 */
package daldelin.dress.sim;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import daldelin.dress.core.DressLog;

public final class SimWorkerPool implements AutoCloseable {

    public static final int MAX_DEFAULT_THREADS = 3;

    public static final long CLOSE_JOIN_NANOS = 500_000_000L;

    public static int defaultThreads() {
        // Example: 8 processors give 2 threads, 2 give 1, and 16 are capped at 3.
        int n = Runtime.getRuntime().availableProcessors() / 4;
        return n < 1 ? 1 : Math.min(n, MAX_DEFAULT_THREADS);
    }

    private final class Worker implements Runnable {
        private final AtomicBoolean idle = new AtomicBoolean(true);
        private final Thread thread;
        private final AtomicReference<Runnable> job = new AtomicReference<>();

        Worker(int index) {
            Thread t = new Thread(this, "votivedress-sim-" + index);
            t.setDaemon(true);
            // NORM_PRIORITY - 1 is 4, just below normal threads.
            t.setPriority(Math.max(Thread.NORM_PRIORITY - 1, Thread.MIN_PRIORITY));
            t.setUncaughtExceptionHandler((th, e) -> DressLog.error(
                    "поток физики " + th.getName() + " упал: " + e, e));
            this.thread = t;
        }

        @Override
        public void run() {
            for (;;) {
                // getAndSet takes the job and clears the slot in one step, so each job runs once.
                Runnable j = job.getAndSet(null);
                if (j == null) {
                    if (stopping) {
                        // Drain a job handed over just before shutdown.
                        j = job.getAndSet(null);
                        if (j == null) {
                            return;
                        }
                    } else {
                        // park can return without an unpark; the loop simply rechecks the slot.
                        LockSupport.park(this);
                        continue;
                    }
                }
                try {
                    j.run();
                } catch (Throwable t) {
                    DressLog.error("поток физики: " + t, t);
                } finally {
                    // Runs even when the job throws, so a failing job still frees the worker for
                    // trySubmit.
                    idle.set(true);
                }
            }
        }
    }

    private final Worker[] workers;
    private volatile boolean stopping;
    private int cursor;

    public SimWorkerPool(int threads) {
        if (threads < 1) {
            throw new IllegalArgumentException(
                    "SimWorkerPool: потоков " + threads);
        }
        this.workers = new Worker[threads];
        for (int i = 0; i < threads; i++) {
            workers[i] = new Worker(i);
        }
        for (Worker w : workers) {
            w.thread.start();
        }
    }

    public int threads() { return workers.length; }

    public boolean isStopping() { return stopping; }

    public boolean trySubmit(Runnable job) {
        if (job == null || stopping) {
            return false;
        }
        int n = workers.length;
        int start = cursor;
        for (int i = 0; i < n; i++) {
            int k = start + i;
            if (k >= n) {
                k -= n;
            }
            Worker w = workers[k];
            // The compare-and-set claims the worker, so two submitters cannot hand one worker two
            // jobs.
            if (!w.idle.compareAndSet(true, false)) {
                continue;
            }
            // The job is stored before unpark; if unpark arrives before the worker parks, the
            // saved permit makes its next park return at once, so the wake-up is not lost.
            w.job.set(job);
            cursor = k + 1 >= n ? 0 : k + 1;
            LockSupport.unpark(w.thread);
            // Take the job back if shutdown started meanwhile and it was not picked up.
            if (stopping && w.job.compareAndSet(job, null)) {
                w.idle.set(true);
                return false;
            }
            return true;
        }
        return false;
    }

    public void closeAsync() {
        stopping = true;
        for (Worker w : workers) {
            LockSupport.unpark(w.thread);
        }
    }

    @Override
    public void close() {
        closeAsync();
        long deadline = System.nanoTime() + CLOSE_JOIN_NANOS;
        for (Worker w : workers) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                break;
            }
            try {
                // Splits the remaining nanoseconds for join: 350,000,123 ns become 350 ms and 123
                // ns.
                w.thread.join(left / 1_000_000, (int) (left % 1_000_000));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; threads not yet joined are
                // daemons and do not keep the JVM alive.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
