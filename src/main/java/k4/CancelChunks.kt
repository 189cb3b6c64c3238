package k4

import backgrounddownloader.BackgroundDownloaderPlugin
import backgrounddownloader.ParallelDownload
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Stops the chunk tasks of a parallel download whose worker was stopped. */
class CancelChunks(private val parallel: Any?, completion: Continuation<*>?, kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val parallel = parallel as ParallelDownload
        BackgroundDownloaderPlugin.cancelTasks(parallel.worker.applicationContext, parallel.chunks.map { it.task.taskId })
        return Unit
    }
}
