/*
 * Posts one CallbackMessage on the background channel with arguments in the order task JSON, arg,
 * arg2. The posting result is turned into true or false on the reply deferred. Whenever the post
 * does not succeed, keep writes status, progress or resume-data arguments into a JSON object in
 * prefs, keyed by taskId. Other methods are dropped in that case.
 */
package e1

import backgrounddownloader.BackgroundDownloaderPlugin
import backgrounddownloader.CallbackMessage
import backgrounddownloader.Task
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.write
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import util.getSharedPreferences

/**
 * Posts one message on the background channel and completes [reply] with whether it was taken.
 * When the post fails, or failing is forced, a status, progress or resume data update is kept in
 * prefs for popStatusUpdates, popProgressUpdates or popResumeData.
 */
class PostOnBackgroundChannel(
    private val message: Any?,
    private val reply: Any?,
    completion: Continuation<*>?,
    kind: Int,
    flag: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = message as CallbackMessage
        @Suppress("UNCHECKED_CAST")
        val reply = reply as CompletableDeferred<Any?>
        val args = listOf(Json.encodeToString(Task.serializer(), message.task), message.arg, message.arg2)
        val channel = BackgroundDownloaderPlugin.backgroundChannel
        // A missing channel and a forced failure are handled the same way as a refused post.
        if (channel == null || BackgroundDownloaderPlugin.forceFailPostOnBackgroundChannel) {
            keep(message, args)
            reply.complete(false)
            return
        }
        // reply completes only inside these callbacks, so a caller awaiting it waits until the
        // channel answers.
        channel.invokeMethod(message.method, args, object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply.complete(true)
            }

            // An error is handled exactly like notImplemented: the update is kept and the reply is
            // false.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = notImplemented()

            override fun notImplemented() {
                keep(message, args)
                reply.complete(false)
            }
        })
    }

    private fun keep(message: CallbackMessage, args: List<Any?>) {
        // Only these three methods are kept. Any other method returns here and nothing is stored.
        val key = when (message.method) {
            "statusUpdate" -> BackgroundDownloaderPlugin.keyStatusUpdateMap
            "progressUpdate" -> BackgroundDownloaderPlugin.keyProgressUpdateMap
            "resumeData" -> BackgroundDownloaderPlugin.keyResumeDataMap
            else -> return
        }
        // With no plugin instance there is no context, so nothing is kept.
        val prefs = getSharedPreferences(BackgroundDownloaderPlugin.instance?.applicationContext ?: return)
        BackgroundDownloaderPlugin.prefsLock.write {
            // Read, modify and write happen under the write lock, with one entry per task. A newer
            // update replaces an older one, so two progress posts that both fail leave only the
            // second.
            val kept = JSONObject(prefs.getString(key, "{}")!!)
            kept.put(message.task.taskId, JSONArray(args))
            prefs.edit().putString(key, kept.toString()).commit()
        }
    }
}
