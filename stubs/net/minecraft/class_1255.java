// Stand-in for Minecraft's ThreadExecutor (intermediary class_1255): a task queue owned by one thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255<R extends Runnable> implements Executor {
    private final Queue<R> tasks = new ConcurrentLinkedQueue<>();
    // The constructing thread owns the executor.
    private final Thread owner = Thread.currentThread();

    /** isOnThread. */
    public boolean method_18854() {
        return Thread.currentThread() == owner;
    }

    /** send: always enqueues, even on the owning thread. */
    public void method_18858(R task) {
        tasks.add(task);
    }

    /** Runs now on the owning thread, otherwise enqueues. */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            method_18858((R) task);
        }
    }

    /** Stand-in only: runs the tasks queued so far (not those they enqueue); call on the owning thread. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            R task = tasks.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }
}
