package workers;

/** A pool of worker threads that runs queued tasks. */
public interface WorkerPool {
    void start();

    void enqueue(WorkerTask task);

    void stopAll();
}
