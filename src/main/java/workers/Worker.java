package workers;

import android.os.Handler;
import android.os.HandlerThread;

/** One worker thread of the pool, with the callback that runs each time it finishes a task. */
public final class Worker {
    public final String name;
    public final int priority;
    public HandlerThread handlerThread;
    public Handler handler;
    public Runnable onIdle;

    public Worker(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public synchronized void start(Runnable onIdle) {
        this.onIdle = onIdle;
        handlerThread = new HandlerThread(name, priority);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }
}
