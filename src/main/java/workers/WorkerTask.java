package workers;

/** A task for the worker pool; tasks with the same key run in order on one worker. */
public final class WorkerTask {
    private final Integer key;
    public final Runnable work;

    public WorkerTask(Integer key, Runnable work) {
        this.key = key;
        this.work = work;
    }

    public Integer getKey() {
        return key;
    }
}
