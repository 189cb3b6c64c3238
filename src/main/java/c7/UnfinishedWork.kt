/*
 * Keeps only the entries whose state is not finished from the work listed under the
 * BackgroundDownloader tag.
 */
package c7

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Returns the scheduler's unfinished work for tag BackgroundDownloader. */
class UnfinishedWork(private val workManager: m5.t_2, completion: Continuation<*>?, kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        workManager.L("BackgroundDownloader").o.get().filter { !it.state.isFinished }
}
