package backgrounddownloader

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import app.downloader.DownloaderCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import util.getSharedPreferences

/** Status ordinals travel over the channel. */
enum class TaskStatus {
    enqueued, running, complete, notFound, failed, canceled, waitingToRetry, paused;

    val isFinalState: Boolean
        get() = this == complete || this == notFound || this == failed || this == canceled
}

enum class ExceptionType { general, fileSystem, url, connection, resume, httpResponse }

@Serializable
class TaskException(
    val type: ExceptionType = ExceptionType.general,
    val description: String = "",
    val httpResponseCode: Int = -1
)

/**
 * A download. baseDirectory 0 is the app's files dir and 1 its cache dir, unless the config
 * says otherwise. A taskType of ParallelDownloadTask splits the download into [chunks] ranges.
 */
@Serializable
data class Task(
    val taskId: String,
    val url: String,
    val filename: String,
    val headers: Map<String, String> = emptyMap(),
    val directory: String = "",
    val baseDirectory: Int = 0,
    val group: String = "default",
    val updates: Int = 3,
    val requiresWiFi: Boolean = false,
    val retries: Int = 0,
    val retriesRemaining: Int = 0,
    val allowPause: Boolean = false,
    val displayName: String = "",
    val taskType: String = "DownloadTask",
    val chunks: Int = 1,
    val parentTaskId: String? = null
) {
    val isParallel: Boolean
        get() = taskType == "ParallelDownloadTask"

    val providesStatusUpdates: Boolean
        get() = updates and 1 != 0

    val providesProgressUpdates: Boolean
        get() = updates and 2 != 0

    /** The absolute path of the task's file, or of [withFilename] in the same directory. */
    fun filePath(context: Context, withFilename: String?): String {
        val prefs = getSharedPreferences(context)
        val base = when {
            prefs.getBoolean(BackgroundDownloaderPlugin.keyConfigUseExternalStorage, false) ->
                context.getExternalFilesDir(null) ?: context.filesDir
            baseDirectory == 1 || prefs.getBoolean(BackgroundDownloaderPlugin.keyConfigUseCacheDir, false) ->
                context.cacheDir
            else -> context.filesDir
        }
        return File(File(base, directory), withFilename ?: filename).absolutePath
    }
}

/** One byte range of a parallel download, fetched by its own chunk [task]. */
@Serializable
class Chunk(val task: Task, val fromByte: Long, val toByte: Long) {
    @Volatile
    var status: TaskStatus = TaskStatus.enqueued

    @Volatile
    var progress: Double = 0.0
}

/** What a paused download keeps: the part fetched so far, in [tempFilePath]. */
@Serializable
class ResumeData(val task: Task, val tempFilePath: String, val requiredStartByte: Long)

/** A message for the Dart side, posted on the background channel. */
class CallbackMessage(val task: Task, val method: String, val arg: Any?, val arg2: Any?)

object MessageQueues {
    val messages = Channel<CallbackMessage>(Channel.UNLIMITED)
    val finishedTaskIds = Channel<String>(Channel.UNLIMITED)

    @Volatile
    var lastUpdateTime = 0L
}

/** The tasks of one enqueueAll call. */
class TaskBatch(val tasks: List<Task>) {
    val finishedTaskIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun completedCount(): Int = finishedTaskIds.size
}

object BatchTracker {
    val batches = ConcurrentHashMap<String, TaskBatch>()

    /** Counts the finished task in its batch; a batch now complete is dropped 5 s later. */
    fun taskFinished(task: Task) {
        for ((batchId, batch) in batches) {
            if (batch.tasks.any { it.taskId == task.taskId } && batch.finishedTaskIds.add(task.taskId) &&
                batch.completedCount() == batch.tasks.size
            ) {
                val batchRef = Ref.ObjectRef<TaskBatch>().also { it.element = batch }
                val batchScope = BackgroundDownloaderPlugin.instance?.defaultScope ?: continue
                batchScope.launch(block = DownloaderCoroutine(batchRef, batchId, null, 18) as suspend CoroutineScope.() -> Unit)
            }
        }
    }
}
