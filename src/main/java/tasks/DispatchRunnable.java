package tasks;

import app.platform.ViewRecycler;
import java.util.HashSet;
import workers.Worker;
import workers.WorkerTask;

/**
 * Kind 5 runs task b on worker a, then the worker's idle callback. Kind 6 is that callback for
 * pool a and worker b: the worker leaves the busy set for the free one, keeping its key bindings,
 * and is handed its next task.
 */
public final class DispatchRunnable implements Runnable {
    private final Object a;
    private final int kind;
    private final Object b;

    public DispatchRunnable(Object a, int kind, Object b) {
        this.a = a;
        this.kind = kind;
        this.b = b;
    }

    @Override
    public void run() {
        if (kind == 5) {
            Worker worker = (Worker) a;
            try {
                ((WorkerTask) b).work.run();
            } finally {
                worker.onIdle.run();
            }
        } else {
            ViewRecycler pool = (ViewRecycler) a;
            Worker worker = (Worker) b;
            synchronized (pool) {
                ((HashSet) pool.idleWorkers).remove(worker);
                ((HashSet) pool.workers).add(worker);
                pool.activate(worker);
            }
        }
    }
}
