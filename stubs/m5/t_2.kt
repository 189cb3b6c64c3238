// Stand-in for the work scheduler library (WorkManager): runs enqueued work on background threads,
// holds work that needs an unmetered network until the connectivity service reports one, and sets
// isStopped on cancelled work. Only what the app calls.
package m5

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class t_2 private constructor(private val context: Context) {
    abstract class Work(val applicationContext: Context) {
        @Volatile
        var isStopped = false

        abstract suspend fun doWork()
    }

    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, CANCELLED;

        val isFinished: Boolean
            get() = this == SUCCEEDED || this == CANCELLED
    }

    class WorkInfo(val work: Work, val tags: Set<String>) {
        @Volatile
        var state = State.ENQUEUED
    }

    class Query(val o: Future<List<WorkInfo>>)

    private val infos = CopyOnWriteArrayList<WorkInfo>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The work infos, finished ones included, that carry the tag. */
    fun L(tag: String): Query = Query(CompletableFuture.completedFuture(infos.filter { tag in it.tags }))

    fun enqueue(work: Work, tags: Set<String>, requiresUnmetered: Boolean): WorkInfo {
        val info = WorkInfo(work, tags)
        infos.add(info)
        scope.launch {
            while (requiresUnmetered && !isUnmetered() && info.state == State.ENQUEUED) {
                delay(100)
            }
            synchronized(info) {
                if (info.state != State.ENQUEUED) return@launch
                info.state = State.RUNNING
            }
            try {
                work.doWork()
            } finally {
                synchronized(info) {
                    if (info.state == State.RUNNING) info.state = State.SUCCEEDED
                }
            }
        }
        return info
    }

    /** Cancels the unfinished work with the tag; returns the infos of the work that had not started. */
    fun cancelAllWorkByTag(tag: String): List<WorkInfo> = infos.filter { tag in it.tags }.mapNotNull { info ->
        synchronized(info) {
            if (info.state.isFinished) return@mapNotNull null
            val wasEnqueued = info.state == State.ENQUEUED
            info.state = State.CANCELLED
            info.work.isStopped = true
            if (wasEnqueued) info else null
        }
    }

    private fun isUnmetered(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    }

    companion object {
        @Volatile
        private var instance: t_2? = null

        /** The scheduler of the application that the context belongs to. */
        @JvmStatic
        fun i0(context: Context): t_2 = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.context === app } ?: t_2(app).also { instance = it }
        }
    }
}
