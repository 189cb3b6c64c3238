package tasks;

import app.platform.ViewRecycler;
import java.util.HashSet;
import workers.Worker;
import workers.WorkerTask;

/**
 * Kind 5 runs task second on worker first, then the worker's idle callback. Kind 6 is that
 * callback for pool first and worker second: the worker leaves the busy set for the free one,
 * keeping its key bindings, and is handed its next task.
 */
public final class DispatchRunnable implements Runnable {
    private final Object first;
    private final int kind;
    private final Object second;

    public DispatchRunnable(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 5) {
            Worker worker = (Worker) first;
            try {
                ((WorkerTask) second).work.run();
            } finally {
                worker.onIdle.run();
            }
        } else {
            ViewRecycler pool = (ViewRecycler) first;
            Worker worker = (Worker) second;
            synchronized (pool) {
                ((HashSet) pool.idleWorkers).remove(worker);
                ((HashSet) pool.workers).add(worker);
                pool.activate(worker);
            }
        }
    }
}
