package backgrounddownloader

import android.content.Context
import android.util.Log
import app.downloader.DownloaderCoroutine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import util.getSharedPreferences

/** Applies changes of the global WiFi requirement (case 26) and re-enqueues the tasks it stops (case 27). */
object WiFiMonitor {
    val requireWiFiChanges = Channel<RequireWiFiChange>(Channel.UNLIMITED)
    val reEnqueueRequests = Channel<ReEnqueue?>(Channel.UNLIMITED)
    val mutex = Mutex()
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Tasks stopped to be enqueued again: their run ends enqueued instead of canceled. */
    val tasksToReEnqueue: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val started = AtomicBoolean()

    fun start() {
        if (started.compareAndSet(false, true)) {
            scope.launch(block = DownloaderCoroutine(2, null, 26) as suspend CoroutineScope.() -> Unit)
            scope.launch(block = DownloaderCoroutine(2, null, 27) as suspend CoroutineScope.() -> Unit)
        }
    }
}

/** 0: as each task asks, 1: all tasks need WiFi, 2: no task needs WiFi. */
fun needsWiFi(context: Context, task: Task): Boolean {
    val requirement = getSharedPreferences(context).getInt(BackgroundDownloaderPlugin.keyRequireWiFi, 0)
    return requirement == 1 || (requirement == 0 && task.requiresWiFi)
}

class RequireWiFiChange(private val context: Context, private val requirement: Int, private val rescheduleRunningTasks: Boolean) {
    /**
     * Stores the requirement and enqueues waiting work whose need changes again, with its new need;
     * stops each running task whose need changes and queues it to be enqueued again.
     */
    suspend fun execute(): Boolean {
        getSharedPreferences(context).edit().putInt(BackgroundDownloaderPlugin.keyRequireWiFi, requirement).commit()
        val scheduler = m5.t_2.i0(context)
        for (info in scheduler.L(BackgroundDownloaderPlugin.tag).o.get()) {
            val waiting = info.work as TaskWorker
            if (info.state == m5.t_2.State.ENQUEUED && needsWiFi(context, waiting.task) != waiting.requiresWiFi &&
                scheduler.cancelAllWorkByTag("taskId=${waiting.task.taskId}").isNotEmpty()
            ) {
                BackgroundDownloaderPlugin.startTask(context, waiting.task)
            }
        }
        if (!rescheduleRunningTasks) return false
        var queued = false
        for (worker in BackgroundDownloaderPlugin.runningWorkers.values) {
            if (worker.task.parentTaskId != null || needsWiFi(context, worker.task) == worker.requiresWiFi) continue
            WiFiMonitor.tasksToReEnqueue.add(worker.task.taskId)
            m5.t_2.i0(context).cancelAllWorkByTag("taskId=${worker.task.taskId}")
            worker.isStopped = true
            WiFiMonitor.reEnqueueRequests.send(ReEnqueue(context, worker.task))
            queued = true
        }
        return queued
    }
}

class ReEnqueue(private val context: Context, private val task: Task) {
    /**
     * Waits for the stopped task's run to end, however long that takes (a wait past [timeoutMillis]
     * is logged), then enqueues its stored copy again. The run itself drops the re-enqueue mark.
     */
    suspend fun execute(timeoutMillis: Int) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        var logged = false
        while (BackgroundDownloaderPlugin.runningWorkers.containsKey(task.taskId)) {
            if (!logged && System.currentTimeMillis() >= deadline) {
                Log.i("BackgroundDownloader", "Task ${task.taskId} still stopping after $timeoutMillis ms")
                logged = true
            }
            delay(50)
        }
        val taskRef = Ref.ObjectRef<Task>().also { it.element = task }
        val current = coroutineScope(DownloaderCoroutine(context, taskRef, null, 25) as suspend CoroutineScope.() -> Any?) as Task
        BackgroundDownloaderPlugin.enqueue(context, current, null)
    }
}

/** Sends the closing null that releases the WiFi mutex once the re-enqueue requests before it ran. */
class WiFiChangeCoroutine(arity: Int, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        WiFiMonitor.reEnqueueRequests.send(null)
    }
}
