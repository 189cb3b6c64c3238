/*
 * Dispatches one Flutter method-channel call to the downloader plugin, choosing by method name
 * either a direct plugin or configuration call or a private helper in this class, and every helper
 * is called inside withContext on the plugin's default scope. Whatever the chosen branch returns
 * goes back through result.success. A PluginError, including the one raised for an unknown method
 * name, becomes result.error with its code and message. Stored tasks and kept updates live in
 * shared preferences under DownloaderPlugin.prefsLock, while the holding queue has its own mutex,
 * so a lookup touching both takes the mutex first and the preferences lock inside it. Tasks cross
 * the channel as JSON strings, decoded and encoded with the Task serializer.
 */
package app.background.handler

import android.app.job.JobScheduler
import android.os.Build
import android.util.Log
import app.downloader.DownloaderCoroutine
import app.downloader.plugin.PluginError
import backgrounddownloader.BackgroundDownloaderPlugin as DownloaderPlugin
import backgrounddownloader.BatchTracker
import backgrounddownloader.RequireWiFiChange
import backgrounddownloader.ResumeData
import backgrounddownloader.Task as DownloadTask
import backgrounddownloader.TaskBatch
import backgrounddownloader.TaskWorker
import backgrounddownloader.WiFiMonitor
import com.bbflight.background_downloader.UIDTJobService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import storage.getTaskMap
import util.getSharedPreferences

/**
 * Each instance serves the single call and result it is built with, so handleMethodCall must
 * answer that result exactly once.
 */
class TaskCallHandler(
    private val plugin: DownloaderPlugin,
    private val call: MethodCall,
    private val result: MethodChannel.Result
) {

    /**
     * Only PluginError is turned into result.error; any other exception, such as a failed cast or
     * JSON decode in a helper, leaves this method without answering the result.
     */
    suspend fun handleMethodCall() {
        try {
            val method = call.method
            val argument = call.arguments

            // Calls wrapped in withContext run on the plugin's default scope
            val response: Any? = when (method) {
                "configForegroundFileSize" -> DownloaderPlugin.configForegroundFileSize(plugin, call)
                "configBypassTLSCertificateValidation" -> DownloaderPlugin.configBypassTLSCertificateValidation(plugin)
                "registerCallbackDispatcher" -> DownloaderPlugin.registerCallbackDispatcher(plugin, call)
                "reset" -> withContext(plugin.defaultScope.coroutineContext) { resetDownloads(call, plugin) }
                "allTasks" -> withContext(plugin.defaultScope.coroutineContext) { allTasks(call, plugin) }
                "forceFailPostOnBackgroundChannel" -> {
                    // The argument must be a Boolean; any other type throws ClassCastException,
                    // which is not caught here.
                    DownloaderPlugin.forceFailPostOnBackgroundChannel = argument as Boolean
                    null
                }
                "taskForId" -> withContext(plugin.defaultScope.coroutineContext) { taskForId(plugin, call) }
                "cancelTasksWithIds" -> withContext(plugin.defaultScope.coroutineContext) { cancelTasksWithIds(call, plugin) }
                "pause" -> {
                    // Only records the task id and answers true at once, whether or not a task
                    // with that id exists.
                    DownloaderPlugin.pauseRequests.add(argument as String)
                    true
                }
                "pauseAll" -> DownloaderPlugin.pauseAll(plugin, call)
                "popResumeData" -> withContext(plugin.defaultScope.coroutineContext) { popResumeData(plugin) }
                "popProgressUpdates" -> withContext(plugin.defaultScope.coroutineContext) { popProgressUpdates(plugin) }
                "popStatusUpdates" -> withContext(plugin.defaultScope.coroutineContext) { popStatusUpdates(plugin) }
                "platformVersion" -> Build.VERSION.SDK_INT.toString()
                "enqueue" -> withContext(plugin.defaultScope.coroutineContext) { enqueueTask(call, plugin) }
                "enqueueAll" -> withContext(plugin.defaultScope.coroutineContext) { enqueueAllTasks(call, plugin) }
                "configProxyAddress" -> DownloaderPlugin.configProxyAddress(plugin, call)
                "configProxyPort" -> DownloaderPlugin.configProxyPort(plugin, call)
                "configCheckAvailableSpace" -> DownloaderPlugin.configCheckAvailableSpace(plugin, call)
                "configSkipExistingFiles" -> DownloaderPlugin.configSkipExistingFiles(plugin, call)
                "configUseCacheDir" -> DownloaderPlugin.configUseCacheDir(plugin, call)
                "configUseExternalStorage" -> DownloaderPlugin.configUseExternalStorage(plugin, call)
                "configTempFilePath" -> DownloaderPlugin.configTempFilePath(plugin, call)
                "testSuggestedFilename" -> DownloaderPlugin.testSuggestedFilename(plugin, call)
                "pathInSharedStorage" -> DownloaderPlugin.pathInSharedStorage(plugin, call)
                "moveToSharedStorage" -> withContext(plugin.defaultScope.coroutineContext) { moveToSharedStorage(call, plugin) }
                "permissionStatus" -> DownloaderPlugin.permissionStatus(plugin, call)
                "shouldShowPermissionRationale" -> DownloaderPlugin.shouldShowPermissionRationale(plugin, call)
                "requestPermission" -> DownloaderPlugin.requestPermission(plugin, call)
                "openFile" -> DownloaderPlugin.openFile(plugin, call)
                "updateNotification" -> withContext(plugin.defaultScope.coroutineContext) { updateNotification(call, plugin) }
                "requireWiFi" -> withContext(plugin.defaultScope.coroutineContext) { requireWiFi(call, plugin) }
                "getRequireWiFiSetting" -> withContext(plugin.defaultScope.coroutineContext) { requireWiFiSetting(plugin) }
                "getTaskTimeout" -> 540000L // 9 minutes, in milliseconds
                "killTaskWithId" -> DownloaderPlugin.killTaskWithId(plugin, call)
                "configRequestTimeout" -> DownloaderPlugin.configRequestTimeout(plugin, call)
                "configHoldingQueue" -> {
                    // The Dart side always receives null here, whatever configHoldingQueue
                    // returns.
                    DownloaderPlugin.configHoldingQueue(plugin, call)
                    null
                }
                "chunkStatusUpdate" -> withContext(plugin.defaultScope.coroutineContext) { chunkStatusUpdate(call) }
                "chunkProgressUpdate" -> withContext(plugin.defaultScope.coroutineContext) { chunkProgressUpdate(call) }
                else -> {
                    // Thrown inside the try so the catch below reports it to Dart with the code
                    // "notImplemented".
                    throw PluginError("notImplemented", "Method $method not implemented")
                }
            }
            // Branches that yield null, such as forceFailPostOnBackgroundChannel, still answer
            // success with a null value.
            result.success(response)
        } catch (e: PluginError) {
            result.error(e.code, e.message, null)
        }
    }

    /**
     * Returns the JSON-encoded task with the taskId given as argument, looking first in the
     * holding queue and then in the stored tasks, or null if not found
     */
    private suspend fun taskForId(plugin: DownloaderPlugin, call: MethodCall): String? {
        val taskId = call.arguments as String
        Log.v("BackgroundDownloader", "Returning task for taskId $taskId")
        // With no holding queue, nothing is locked and the lookup goes straight to the stored
        // tasks.
        DownloaderPlugin.holdingQueue?.mutex?.lock()
        val task = try {
            // If several held entries share the id, the first one in queue order wins; the stored
            // map is consulted only when none matches.
            DownloaderPlugin.holdingQueue?.queue
                ?.filter { it.task.taskId == taskId }
                ?.map { it.task }
                ?.firstOrNull()
                ?: DownloaderPlugin.prefsLock.read {
                    val prefs = getSharedPreferences(plugin.applicationContext)
                    getTaskMap(prefs)[taskId]
                }
        } finally {
            // Unlock only after the stored-task fallback, so both lookups run under one hold of
            // the mutex; a failed lookup releases it too.
            DownloaderPlugin.holdingQueue?.mutex?.unlock()
        }
        // Null when the id is in neither place, so Dart gets a null result rather than an error.
        return if (task != null) Json.encodeToString(DownloadTask.serializer(), task) else null
    }

    /**
     * Cancels the tasks of the group in the argument wherever they are: held in the holding queue,
     * waiting or running under the work scheduler, or pending as a user-initiated job. Returns
     * how many there were.
     */
    private suspend fun resetDownloads(call: MethodCall, plugin: DownloaderPlugin): Int {
        val group = call.arguments as String
        val context = plugin.applicationContext
        // Ids come from the tags of listed entries whose state is not finished, keeping the text
        // after the "taskId=" prefix; entries without such a tag are dropped.
        val scheduled = m5.t_2.i0(context).L("group=$group").o.get()
            .filter { !it.state.isFinished }
            .mapNotNull { info -> info.tags.firstOrNull { it.startsWith("taskId=") }?.removePrefix("taskId=") }
        // Copies the held tasks while the mutex is held, so the filtering below works on a
        // snapshot.
        val held = DownloaderPlugin.holdingQueue?.let { queue -> queue.mutex.withLock { queue.queue.map { it.task } } }
        // Each pending job carries its task as JSON in its extras; jobs without that extra are
        // skipped.
        val jobs = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs
            .mapNotNull { it.extras.getString(UIDTJobService.keyTask) }
            .map { Json.decodeFromString(DownloadTask.serializer(), it) }
        // Tasks from the holding queue, pending jobs and running workers are pooled and then
        // filtered to the group below.
        val others = held.orEmpty() + jobs + DownloaderPlugin.runningWorkers.values.map { it.task }
        // distinct removes a task found in more than one place, so the count is of unique ids:
        // scheduled ["a","b"] plus group tasks ["b","c"] cancels ["a","b","c"] and returns 3.
        val taskIds = (scheduled + others.filter { it.group == group }.map { it.taskId }).distinct()
        DownloaderPlugin.cancelTasks(context, taskIds)
        return taskIds.size
    }

    /** The group's stored tasks that are not in a final state, as a JSON list. */
    private suspend fun allTasks(call: MethodCall, plugin: DownloaderPlugin): String {
        val group = call.arguments as String
        // Reads under the shared read lock, so it can run alongside other readers but not during a
        // pop that holds the write lock.
        val tasks = DownloaderPlugin.prefsLock.read {
            getTaskMap(getSharedPreferences(plugin.applicationContext)).values
                .filter { it.group == group && it.taskId !in DownloaderPlugin.tasksInFinalState }
        }
        return Json.encodeToString(ListSerializer(DownloadTask.serializer()), tasks)
    }

    /**
     * Cancels the tasks whose ids are in the argument, wherever they are. Returns true, whether
     * or not a task with that id exists.
     */
    private suspend fun cancelTasksWithIds(call: MethodCall, plugin: DownloaderPlugin): Boolean {
        // Every element must be a String; the list is cast element by element, so a wrong type
        // throws before any task is cancelled.
        DownloaderPlugin.cancelTasks(plugin.applicationContext, (call.arguments as List<*>).map { it as String })
        return true
    }

    /** Returns the updates kept under the key as a JSON map by taskId, and clears them. */
    private fun popKept(plugin: DownloaderPlugin, key: String): String = DownloaderPlugin.prefsLock.write {
        val prefs = getSharedPreferences(plugin.applicationContext)
        // With nothing kept, the caller gets an empty JSON object "{}" rather than null.
        val kept = prefs.getString(key, null) ?: "{}"
        // commit writes synchronously, so the key is gone before the lock is released.
        prefs.edit().remove(key).commit()
        kept
    }

    /**
     * Each of the three pops drains its own preferences key and leaves the other two untouched.
     */
    private suspend fun popResumeData(plugin: DownloaderPlugin) = popKept(plugin, DownloaderPlugin.keyResumeDataMap)

    private suspend fun popProgressUpdates(plugin: DownloaderPlugin) = popKept(plugin, DownloaderPlugin.keyProgressUpdateMap)

    private suspend fun popStatusUpdates(plugin: DownloaderPlugin) = popKept(plugin, DownloaderPlugin.keyStatusUpdateMap)

    /** The argument is the task's JSON, or a list of it with the resume data's temp file and start byte. */
    private suspend fun enqueueTask(call: MethodCall, plugin: DownloaderPlugin): Boolean {
        // A bare task JSON is wrapped into a one-element list so both argument forms share the
        // parsing below.
        val args = call.arguments as? List<*> ?: listOf(call.arguments)
        val task = Json.decodeFromString(DownloadTask.serializer(), args[0] as String)
        // With a one-element list getOrNull gives null and no resume data is built; with ["{…}",
        // "/tmp/part", 1024] the resume data gets that path and start byte 1024L, the Number cast
        // accepting either Int or Long from the channel.
        val resumeData = (args.getOrNull(1) as String?)?.let {
            ResumeData(task, it, (args[2] as Number).toLong())
        }
        Log.v("BackgroundDownloader", "Enqueueing task ${task.taskId}")
        DownloaderPlugin.enqueue(plugin.applicationContext, task, resumeData)
        return true
    }

    /** The argument is a list of task JSONs, enqueued as one batch. */
    private suspend fun enqueueAllTasks(call: MethodCall, plugin: DownloaderPlugin): Boolean {
        val tasks = (call.arguments as List<*>).map { Json.decodeFromString(DownloadTask.serializer(), it as String) }
        // The batch is registered under a fresh random key before any of its tasks is enqueued; an
        // empty list still registers an empty batch.
        BatchTracker.batches[UUID.randomUUID().toString()] = TaskBatch(tasks)
        // Tasks are enqueued one by one in list order, none with resume data.
        tasks.forEach { DownloaderPlugin.enqueue(plugin.applicationContext, it, null) }
        return true
    }

    /** Arguments: file path, shared storage kind, subdirectory. */
    private suspend fun moveToSharedStorage(call: MethodCall, plugin: DownloaderPlugin): String? {
        val args = call.arguments as List<*>
        // The subdirectory may be null; the storage kind is taken from any Number as an Int.
        return DownloaderPlugin.moveToSharedStorage(args[0] as String, (args[1] as Number).toInt(), args[2] as String?)
    }

    /** Arguments: task JSON and the notification's text. */
    private suspend fun updateNotification(call: MethodCall, plugin: DownloaderPlugin): Boolean {
        val args = call.arguments as List<*>
        val task = Json.decodeFromString(DownloadTask.serializer(), args[0] as String)
        // The text is stored per task id before the notification is shown, so later lookups by id
        // find the same text that was just displayed.
        TaskWorker.notificationTexts[task.taskId] = args[1] as String
        TaskWorker.showNotification(plugin.applicationContext, task, args[1] as String)
        return true
    }

    /**
     * Arguments: the requirement (0 per task, 1 all tasks, 2 none) and whether running tasks are
     * rescheduled.
     */
    private suspend fun requireWiFi(call: MethodCall, plugin: DownloaderPlugin): Boolean {
        val args = call.arguments as List<*>
        // The first argument is any Number narrowed to Int; the second must be a Boolean.
        val change = RequireWiFiChange(plugin.applicationContext, (args[0] as Number).toInt(), args[1] as Boolean)
        // send suspends until the channel accepts the change; true is returned once it is queued,
        // not once it has been applied.
        WiFiMonitor.requireWiFiChanges.send(change)
        return true
    }

    /**
     * Read without prefsLock, and 0 is returned when the setting was never stored.
     */
    private suspend fun requireWiFiSetting(plugin: DownloaderPlugin): Int =
        getSharedPreferences(plugin.applicationContext).getInt(DownloaderPlugin.keyRequireWiFi, 0)

    /** Runs case 15 on the call's arguments. */
    private suspend fun chunkStatusUpdate(call: MethodCall): Any? =
        coroutineScope(DownloaderCoroutine(call, null, 15) as suspend CoroutineScope.() -> Any?)

    /** Arguments: parent task id, chunk task id, progress. */
    private suspend fun chunkProgressUpdate(call: MethodCall): Any? {
        val args = call.arguments as List<*>
        // The first argument keys the parallel download; when none is registered under it the
        // update is ignored and null is still returned.
        val parallel = DownloaderPlugin.parallelDownloads[args[0] as String]
        // The progress arrives as any Number and is passed on as a Double.
        parallel?.updateChunkProgress(args[1] as String, (args[2] as Number).toDouble())
        return null
    }
}
