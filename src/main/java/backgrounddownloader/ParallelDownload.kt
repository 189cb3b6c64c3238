/*
 * Runs one download as several byte-range chunk tasks. A HEAD request gives the file size, which
 * is split into ranges; each range is enqueued as a chunk task with a Range header and the
 * parent's taskId. run registers the download in parallelDownloads so chunk reports can reach
 * updateChunkStatus and updateChunkProgress. It then suspends on finalStatus until those callbacks
 * complete it. The runner is given the status code, the exception and the failing chunk's response
 * body.
 */
package backgrounddownloader

import app.downloader.DownloaderCoroutine
import app.task.TaskContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A download split into byte-range chunks, each fetched by a chunk task of its own, then stitched. */
class ParallelDownload(val worker: TaskWorker, private val runner: TaskRunner) {
    var chunks: List<Chunk> = emptyList()
    /**
     * This is completed once by updateChunkStatus; later calls to complete have no effect.
     */
    val finalStatus = CompletableDeferred<TaskStatus>()
    var taskException: TaskException? = null
    private val mutex = Mutex()
    /**
     * Stays -1 until the HEAD response supplies a length.
     */
    private var expectedFileSize = -1L

    suspend fun run(): TaskStatus {
        val task = worker.task
        val connection: java.net.HttpURLConnection
        val code = try {
            connection = runner.openConnection(task.url)
            connection.requestMethod = "HEAD"
            task.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.responseCode
        } catch (e: Exception) {
            runner.taskException = TaskRunner.exceptionFor(e)
            return TaskStatus.failed
        }
        runner.responseStatusCode = code
        // Any status outside 2xx fails the download, and 404 is reported as notFound.
        if (code !in 200..299) {
            runner.taskException = TaskException(ExceptionType.httpResponse, "HTTP status code $code", code)
            return if (code == 404) TaskStatus.notFound else TaskStatus.failed
        }
        expectedFileSize = connection.contentLengthLong
        // A missing length (-1) or zero cannot be split into ranges.
        if (expectedFileSize <= 0) {
            runner.taskException = TaskException(ExceptionType.general, "Server did not provide a content length")
            return TaskStatus.failed
        }
        // Clamping the count keeps every chunk at least one byte long. For size 10 and 3 chunks,
        // each chunk is 3 bytes: 0-2, 3-5, and 6-9, the last taking the remainder.
        val count = task.chunks.coerceIn(1, expectedFileSize.toInt())
        val size = expectedFileSize / count
        chunks = (0 until count).map { i ->
            val from = i * size
            val to = if (i == count - 1) expectedFileSize - 1 else from + size - 1
            // Chunk files go to the cache directory (baseDirectory 1), each chunk's
            // retriesRemaining restarts at the parent's retries, and parentTaskId keeps them out
            // of the holding queue.
            val chunkTask = Task(
                taskId = "${task.taskId}-chunk$i", url = task.url, filename = "${task.taskId}-chunk$i",
                headers = task.headers + ("Range" to "bytes=$from-$to"), baseDirectory = 1, group = "chunk",
                retries = task.retries, retriesRemaining = task.retries, allowPause = task.allowPause,
                parentTaskId = task.taskId
            )
            Chunk(chunkTask, from, to)
        }
        // Registered before any chunk is enqueued, so an early chunk report can already find this
        // download.
        BackgroundDownloaderPlugin.parallelDownloads[task.taskId] = this
        try {
            val status = coroutineScope {
                val watcher = launch(block = DownloaderCoroutine(this@ParallelDownload, null, 19) as suspend CoroutineScope.() -> Unit)
                chunks.forEach { BackgroundDownloaderPlugin.enqueue(worker.applicationContext, it.task, null) }
                finalStatus.await().also { watcher.cancel() }
            }
            runner.taskException = taskException
            return status
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this run.
            BackgroundDownloaderPlugin.parallelDownloads.remove(task.taskId, this)
        }
    }

    /**
     * Records a chunk's status: once all chunks are complete they are stitched into the task's
     * file; a failed or cancelled chunk ends the download with its status.
     */
    suspend fun updateChunkStatus(chunkTaskId: String, status: TaskStatus, exception: TaskException?, responseBody: String?) {
        // The other chunks are cancelled after the mutex is released: a chunk that had not started
        // reports canceled at once, back into this function.
        var others = emptyList<String>()
        // The mutex serialises concurrent chunk reports, so only one of them sees every chunk
        // complete and stitches.
        mutex.withLock {
            val chunk = chunks.firstOrNull { it.task.taskId == chunkTaskId } ?: return
            chunk.status = status
            when (status) {
                TaskStatus.complete -> if (chunks.all { it.status == TaskStatus.complete } && !finalStatus.isCompleted) {
                    finalStatus.complete(TaskContinuation(4, this).run() as TaskStatus)
                }
                TaskStatus.failed, TaskStatus.notFound -> if (!finalStatus.isCompleted) {
                    taskException = exception ?: TaskException(ExceptionType.general, "Chunk $chunkTaskId failed")
                    runner.responseBody = responseBody
                    finalStatus.complete(TaskStatus.failed)
                    others = chunks.filter { it !== chunk && !it.status.isFinalState }.map { it.task.taskId }
                }
                // Has no effect if finalStatus was already completed.
                TaskStatus.canceled -> finalStatus.complete(TaskStatus.canceled)
                else -> {}
            }
        }
        // Runs outside the lock. An empty list cancels nothing.
        BackgroundDownloaderPlugin.cancelTasks(worker.applicationContext, others)
    }

    /** Records a chunk's progress and posts the download's progress, the mean of its chunks'. */
    suspend fun updateChunkProgress(chunkTaskId: String, progress: Double) {
        val chunk = chunks.firstOrNull { it.task.taskId == chunkTaskId } ?: return
        // Progress values outside 0..1 are ignored.
        if (progress < 0 || progress > 1) return
        chunk.progress = progress
        // Each chunk's progress is weighted by its byte count. With chunks of 3 bytes at 1.0 and 7
        // bytes at 0.5, this gives 6.5, which becomes 6 of 10 bytes.
        runner.reportProgress(worker.task, (chunks.sumOf { it.progress * (it.toByte - it.fromByte + 1) }).toLong(), expectedFileSize)
    }
}
