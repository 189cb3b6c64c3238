package backgrounddownloader

import app.downloader.DownloaderCoroutine
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Holds enqueued tasks until they may start within the concurrency limits. */
class HoldingQueue(
    private val plugin: BackgroundDownloaderPlugin,
    private val maxConcurrent: Int,
    private val maxConcurrentByHost: Int,
    private val maxConcurrentByGroup: Int
) {
    class HeldTask(val task: Task)

    val taskChannel = Channel<Task>(Channel.UNLIMITED)
    val queue = mutableListOf<HeldTask>()
    val mutex = Mutex()
    private val running = mutableListOf<Task>()

    init {
        plugin.defaultScope.launch(block = DownloaderCoroutine(this, null, 17) as suspend CoroutineScope.() -> Unit)
    }

    private fun host(task: Task): String = try {
        URL(task.url).host
    } catch (e: Exception) {
        ""
    }

    /** Starts each held task, in order, that the limits allow now. Call with the mutex held. */
    private fun advance() {
        val iterator = queue.iterator()
        while (iterator.hasNext() && running.size < maxConcurrent) {
            val task = iterator.next().task
            if (running.count { host(it) == host(task) } < maxConcurrentByHost &&
                running.count { it.group == task.group } < maxConcurrentByGroup
            ) {
                iterator.remove()
                running.add(task)
                BackgroundDownloaderPlugin.startTask(plugin.applicationContext, task)
            }
        }
    }

    /** Frees the task's slot and starts the next held task. */
    suspend fun taskFinished(task: Task) = mutex.withLock {
        running.removeAll { it.taskId == task.taskId }
        advance()
    }

    /** Drops the cancelled tasks, all before any freed slot is refilled; returns the ids that were still held. */
    suspend fun remove(taskIds: Collection<String>): Set<String> = mutex.withLock {
        val held = queue.filter { it.task.taskId in taskIds }
        queue.removeAll(held)
        running.removeAll { it.taskId in taskIds }
        advance()
        held.map { it.task.taskId }.toSet()
    }

    companion object {
        suspend fun handle(queue: HoldingQueue, task: Task) = queue.mutex.withLock {
            queue.queue.add(HeldTask(task))
            queue.advance()
        }
    }
}
