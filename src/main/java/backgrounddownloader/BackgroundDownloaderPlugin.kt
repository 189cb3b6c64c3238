/*
 * Connects the Flutter method channel to background download tasks. Each incoming call runs in its
 * own coroutine on defaultScope and is answered by TaskCallHandler, which reaches the companion
 * functions. Those functions store configuration in shared preferences, handle permissions and
 * files, and enqueue, start and cancel tasks. Per-task state lives in companion maps and sets
 * keyed by taskId, so handlers and workers share it whichever plugin instance is current. enqueue
 * stores the task and clears its pause and final marks. It then either sends the task to the
 * holding queue, which starts it later through startTask, or calls startTask at once.
 */
package backgrounddownloader

import android.Manifest
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.PersistableBundle
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.background.handler.TaskCallHandler
import app.downloader.DownloaderCoroutine
import app.platform.JobSchedulerHelper
import com.bbflight.background_downloader.UIDTJobService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import messaging.Messenger
import storage.getTaskMap
import storage.storeTask
import util.getSharedPreferences

/**
 * The download plugin: answers the method channel `com.bbflight.background_downloader` and posts
 * updates to the Dart side on its background channel.
 */
class BackgroundDownloaderPlugin(val applicationContext: Context, messenger: Messenger) {
    /**
     * The SupervisorJob keeps one failing coroutine, such as a method call that throws, from
     * cancelling the scope and the other calls and loops. detach cancels all of them together.
     */
    val defaultScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Null while no activity is attached. requestPermission then returns false,
     * shouldShowPermissionRationale returns false, and openFile starts its viewer from the
     * application context.
     */
    var activity: Activity? = null

    init {
        // The previous plugin is detached before this one takes its place, so its scope's loops
        // stop and its holding queue is cleared before new ones start.
        instance?.detach()
        instance = this
        backgroundChannel = MethodChannel(messenger, "com.bbflight.background_downloader.background")
        // Every call gets its own coroutine on Dispatchers.Default, so a call that suspends for a
        // long time, such as requestPermission waiting for the user, does not hold up the others.
        MethodChannel(messenger, "com.bbflight.background_downloader").setMethodCallHandler { call, result ->
            defaultScope.launch { TaskCallHandler(this@BackgroundDownloaderPlugin, call, result).handleMethodCall() }
        }
        val prefs = getSharedPreferences(applicationContext)
        // These three loops run on defaultScope until detach cancels it.
        defaultScope.launch(block = DownloaderCoroutine(2, null, 21) as suspend CoroutineScope.() -> Unit)
        defaultScope.launch(block = DownloaderCoroutine(2, null, 20) as suspend CoroutineScope.() -> Unit)
        defaultScope.launch(block = DownloaderCoroutine(this, prefs, null, 16) as suspend CoroutineScope.() -> Unit)
        WiFiMonitor.start()
    }

    /** Ends this plugin's loops, and its holding queue, when its engine goes. */
    fun detach() {
        // The scope is cancelled even when this plugin is no longer current. The shared static
        // state is cleared only when it is current, so a late detach of a stale plugin does not
        // wipe its successor's instance or queue.
        defaultScope.cancel()
        if (instance === this) {
            instance = null
            holdingQueue = null
        }
    }

    /** Replies to a pending requestPermission call with whether the permission was granted. */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // remove means each request code is answered at most once, and a result for an unknown
        // code is ignored. An empty grantResults gives null from firstOrNull, which counts as not
        // granted.
        permissionRequests.remove(requestCode)?.complete(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * State here is process-wide and shared by every plugin instance. The functions take the
     * plugin only to reach its context and activity.
     */
    companion object {
        /**
         * These are shared-preferences keys. The config functions below write them, and startTask
         * reads keyConfigForegroundFileSize.
         */
        const val keyCallbackDispatcher = "com.bbflight.background_downloader.callbackDispatcherHandle"
        const val keyConfigForegroundFileSize = "com.bbflight.background_downloader.config_foreground_file_size"
        const val keyConfigProxyAddress = "com.bbflight.background_downloader.config_proxy_address"
        const val keyConfigProxyPort = "com.bbflight.background_downloader.config_proxy_port"
        const val keyConfigRequestTimeout = "com.bbflight.background_downloader.config_request_timeout"
        const val keyConfigCheckAvailableSpace = "com.bbflight.background_downloader.config_check_available_space"
        const val keyConfigSkipExistingFiles = "com.bbflight.background_downloader.config_skip_existing_files"
        const val keyConfigUseCacheDir = "com.bbflight.background_downloader.config_use_cache_dir"
        const val keyConfigUseExternalStorage = "com.bbflight.background_downloader.config_use_external_storage"
        const val keyConfigTempFilePath = "com.bbflight.background_downloader.config_temp_file_path"
        const val keyConfigBypassTLS = "com.bbflight.background_downloader.config_bypass_tls"
        const val keyRequireWiFi = "com.bbflight.background_downloader.require_wifi"
        const val keyStatusUpdateMap = "com.bbflight.background_downloader.statusUpdateMap"
        const val keyProgressUpdateMap = "com.bbflight.background_downloader.progressUpdateMap"
        const val keyResumeDataMap = "com.bbflight.background_downloader.resumeDataMap"
        const val tag = "BackgroundDownloader"

        /**
         * Volatile so every thread sees the latest plugin. It is null between a detach and the
         * next plugin.
         */
        @Volatile
        var instance: BackgroundDownloaderPlugin? = null

        @Volatile
        var backgroundChannel: MethodChannel? = null

        @Volatile
        var forceFailPostOnBackgroundChannel = false
        /**
         * Holds the taskIds asked to pause. pauseAll adds to it; enqueue removes from it, so a
         * re-enqueued task does not inherit an old request.
         */
        val pauseRequests: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * cancelTasks holds its read lock while reading the stored task map.
         */
        val prefsLock = ReentrantReadWriteLock()

        /**
         * When null there are no concurrency limits, and enqueue starts every task directly.
         */
        @Volatile
        var holdingQueue: HoldingQueue? = null
        /**
         * Keyed by the parent taskId. ParallelDownload.run adds its entry and removes it when it
         * ends.
         */
        val parallelDownloads = ConcurrentHashMap<String, ParallelDownload>()
        val taskProgress = ConcurrentHashMap<String, Double>()
        val taskProgressTimes = ConcurrentHashMap<String, Long>()
        val taskNetworkSpeeds = ConcurrentHashMap<String, Double>()
        val taskRemainingBytes = ConcurrentHashMap<String, Long>()

        /** Resume data handed in with enqueue, taken by the task's run when it starts. */
        val pendingResumeData = ConcurrentHashMap<String, ResumeData>()

        /** The tasks whose last status was final, until they are enqueued again. */
        val tasksInFinalState: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** The workers now running, by taskId. */
        val runningWorkers = ConcurrentHashMap<String, TaskWorker>()
        /**
         * Each entry is a pending requestPermission reply, keyed by its request code.
         */
        private val permissionRequests = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()

        private fun prefs(plugin: BackgroundDownloaderPlugin) = getSharedPreferences(plugin.applicationContext)

        /**
         * A null argument is stored as -1, which startTask reads as "not configured". Fractions
         * are truncated, so 2.7 becomes 2. A non-number argument throws.
         */
        private fun storeInt(plugin: BackgroundDownloaderPlugin, key: String, value: Any?) =
            prefs(plugin).edit().putInt(key, (value as Number?)?.toInt() ?: -1).apply()

        fun configForegroundFileSize(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            storeInt(plugin, keyConfigForegroundFileSize, call.arguments)
            return null
        }

        fun configProxyAddress(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            // Passing null to putString removes the key.
            prefs(plugin).edit().putString(keyConfigProxyAddress, call.arguments as String?).apply()
            return null
        }

        fun configProxyPort(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            storeInt(plugin, keyConfigProxyPort, call.arguments)
            return null
        }

        /** The request timeout in seconds. */
        fun configRequestTimeout(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            storeInt(plugin, keyConfigRequestTimeout, call.arguments)
            return null
        }

        /** The free space, in MB, that a download must leave. */
        fun configCheckAvailableSpace(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            storeInt(plugin, keyConfigCheckAvailableSpace, call.arguments)
            return null
        }

        /** Existing files of at least this size, in bytes, are not downloaded again. */
        fun configSkipExistingFiles(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            storeInt(plugin, keyConfigSkipExistingFiles, call.arguments)
            return null
        }

        fun configUseCacheDir(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            // Only a Boolean true argument stores true; null or anything else stores false.
            prefs(plugin).edit().putBoolean(keyConfigUseCacheDir, call.arguments == true).apply()
            return null
        }

        fun configUseExternalStorage(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            prefs(plugin).edit().putBoolean(keyConfigUseExternalStorage, call.arguments == true).apply()
            return null
        }

        fun configTempFilePath(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            prefs(plugin).edit().putString(keyConfigTempFilePath, call.arguments as String?).apply()
            return null
        }

        fun configBypassTLSCertificateValidation(plugin: BackgroundDownloaderPlugin): Any? {
            // The call's arguments are ignored, and true is always stored.
            prefs(plugin).edit().putBoolean(keyConfigBypassTLS, true).apply()
            return null
        }

        fun registerCallbackDispatcher(plugin: BackgroundDownloaderPlugin, call: MethodCall): Any? {
            // A null or non-number argument throws.
            prefs(plugin).edit().putLong(keyCallbackDispatcher, (call.arguments as Number).toLong()).apply()
            return null
        }

        /** Asks every running task that allows pause to pause. */
        fun pauseAll(plugin: BackgroundDownloaderPlugin, call: MethodCall): Boolean {
            // Chunk tasks carry a parentTaskId, so only top-level tasks are marked. Pausing is
            // only recorded in pauseRequests; nothing here stops a worker.
            runningWorkers.values.filter { it.task.allowPause && it.task.parentTaskId == null }
                .forEach { pauseRequests.add(it.task.taskId) }
            return true
        }

        /** Ends the task wherever it is, as cancelTasks does. */
        suspend fun killTaskWithId(plugin: BackgroundDownloaderPlugin, call: MethodCall): Boolean {
            // The argument is a single taskId.
            cancelTasks(plugin.applicationContext, listOf(call.arguments as String))
            return true
        }

        /** Arguments: max concurrent tasks, per host, per group. */
        fun configHoldingQueue(plugin: BackgroundDownloaderPlugin, call: MethodCall) {
            // Needs at least three numbers. A new queue replaces the old one, and tasks held by
            // the old queue are not moved across.
            val limits = (call.arguments as List<*>).map { (it as Number).toInt() }
            holdingQueue = HoldingQueue(plugin, limits[0], limits[1], limits[2])
        }

        /** Arguments: task JSON and a Content-Disposition header. */
        fun testSuggestedFilename(plugin: BackgroundDownloaderPlugin, call: MethodCall): String {
            val args = call.arguments as List<*>
            val task = Json.decodeFromString(Task.serializer(), args[0] as String)
            // Falls back to the task's own filename when the header suggests none.
            return suggestedFilename(args[1] as String?) ?: task.filename
        }

        /**
         * The filename that a Content-Disposition header suggests, `filename*=` before `filename=`. In the
         * percent-encoded `filename*` a `+` is itself; one in an unknown charset is passed over.
         */
        fun suggestedFilename(contentDisposition: String?): String? {
            // Null, empty or whitespace-only headers suggest nothing.
            if (contentDisposition.isNullOrBlank()) return null
            // Group 1 is the charset and group 2 the encoded name; the language tag between the
            // quotes is skipped. For filename*=UTF-8''na%C3%AFve+1.txt, group 1 is "UTF-8" and
            // group 2 is "na%C3%AFve+1.txt".
            Regex("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", RegexOption.IGNORE_CASE).find(contentDisposition)?.let {
                // URLDecoder would turn a + into a space, so it is escaped first. The example
                // therefore decodes to "naïve+1.txt".
                val encoded = it.groupValues[2].trim().replace("+", "%2B")
                // An empty charset defaults to UTF-8. An unknown charset makes decode throw, which
                // gives null here, and the plain filename= parameter is tried next.
                val decoded = runCatching { URLDecoder.decode(encoded, it.groupValues[1].ifEmpty { "UTF-8" }) }.getOrNull()
                if (decoded != null) return decoded
            }
            // The pattern needs an = right after "filename", so it skips filename*=. For
            // filename="a b.txt", group 2 is "a b.txt". For filename=report.pdf; size=3, group 2
            // is empty and group 1 is "report.pdf".
            return Regex("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", RegexOption.IGNORE_CASE).find(contentDisposition)?.let {
                // An unquoted value made only of spaces trims to empty, and takeIf then returns
                // null.
                it.groupValues[2].ifEmpty { it.groupValues[1].trim() }
            }?.takeIf { it.isNotEmpty() }
        }

        /** The public directory of a shared storage kind: downloads, images, video, audio, files. */
        private fun sharedDirectory(kind: Int, subdirectory: String?): File {
            // Kind 0 and any unknown kind map to the Downloads directory.
            val type = when (kind) {
                1 -> Environment.DIRECTORY_PICTURES
                2 -> Environment.DIRECTORY_MOVIES
                3 -> Environment.DIRECTORY_MUSIC
                4 -> Environment.DIRECTORY_DOCUMENTS
                else -> Environment.DIRECTORY_DOWNLOADS
            }
            // A null subdirectory means the public directory itself.
            return File(Environment.getExternalStoragePublicDirectory(type), subdirectory ?: "")
        }

        /** Arguments: file path, shared storage kind, subdirectory. Null when the file is not there. */
        fun pathInSharedStorage(plugin: BackgroundDownloaderPlugin, call: MethodCall): String? {
            val args = call.arguments as List<*>
            // Only the file name is kept from the given path. This is where moveToSharedStorage
            // would have put a file of that name.
            val file = File(sharedDirectory((args[1] as Number).toInt(), args[2] as String?), File(args[0] as String).name)
            return if (file.exists()) file.absolutePath else null
        }

        /** Moves the file into shared storage; its new path, or null when the file is missing. */
        fun moveToSharedStorage(filePath: String, kind: Int, subdirectory: String?): String? {
            val source = File(filePath)
            if (!source.exists()) return null
            val directory = sharedDirectory(kind, subdirectory)
            directory.mkdirs()
            val destination = File(directory, source.name)
            // renameTo can fail, for example across different storage volumes. The file is then
            // copied, replacing any file of the same name, and the source is deleted.
            if (!source.renameTo(destination)) {
                source.copyTo(destination, overwrite = true)
                source.delete()
            }
            return destination.absolutePath
        }

        /** The Android permission for each permission kind of the Dart side. */
        private fun permissionFor(kind: Int): String = when (kind) {
            // An unknown kind throws PluginError, which the call handler sends back as an error
            // reply.
            0 -> Manifest.permission.POST_NOTIFICATIONS
            1 -> Manifest.permission.READ_EXTERNAL_STORAGE
            2 -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            else -> throw app.downloader.plugin.PluginError("permission", "Unknown permission kind $kind")
        }

        /** Notifications need no permission below API 33. */
        private fun needsNoPermission(kind: Int): Boolean = kind == 0 && Build.VERSION.SDK_INT < 33

        /** 0 undetermined, 1 denied, 2 granted. */
        fun permissionStatus(plugin: BackgroundDownloaderPlugin, call: MethodCall): Int {
            val kind = (call.arguments as Number).toInt()
            // On API 32 a kind-0 (notifications) query returns 2 without checking anything.
            val granted = needsNoPermission(kind) ||
                plugin.applicationContext.checkSelfPermission(permissionFor(kind)) == PackageManager.PERMISSION_GRANTED
            return if (granted) 2 else 1
        }

        /**
         * False when no activity is attached.
         */
        fun shouldShowPermissionRationale(plugin: BackgroundDownloaderPlugin, call: MethodCall): Boolean =
            plugin.activity?.shouldShowRequestPermissionRationale(permissionFor((call.arguments as Number).toInt())) == true

        /** Asks the activity for the permission, on the main thread; replies with whether it was granted. */
        suspend fun requestPermission(plugin: BackgroundDownloaderPlugin, call: MethodCall): Boolean {
            val kind = (call.arguments as Number).toInt()
            if (needsNoPermission(kind)) return true
            val activity = plugin.activity ?: return false
            // Each kind gets its own code, so kind 1 uses 374. This is how
            // onRequestPermissionsResult finds the matching reply.
            val requestCode = 373 + kind
            val reply = CompletableDeferred<Boolean>()
            permissionRequests[requestCode] = reply
            // The request is made on the main thread, and the reply is awaited back on the calling
            // dispatcher. If no result ever arrives, the call stays suspended until defaultScope
            // is cancelled.
            withContext(Dispatchers.Main) { activity.requestPermissions(arrayOf(permissionFor(kind)), requestCode) }
            return reply.await()
        }

        /** Arguments: file path and optional MIME type; the viewer gets a content:// Uri. False when the file is missing. */
        fun openFile(plugin: BackgroundDownloaderPlugin, call: MethodCall): Boolean {
            val args = call.arguments as List<*>
            val file = File(args[0] as String)
            if (!file.exists()) return false
            val mimeType = args.getOrNull(1) as String?
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
            return try {
                val context = plugin.applicationContext
                // The authority must match a FileProvider that the app declares. A file outside
                // that provider's paths makes this throw, and the catch returns false. The catch
                // also covers the case where no app can view the file.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                // NEW_TASK is needed when the viewer is started from the application context. The
                // read grant lets the viewer open the content Uri.
                val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                (plugin.activity ?: context).startActivity(intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        /** Stores the task and hands it to the holding queue, or starts it. */
        suspend fun enqueue(context: Context, task: Task, resumeData: ResumeData?) {
            // The task is stored before it is held or started, so cancelTasks can find it in the
            // task map and report it canceled while it is still waiting.
            storeTask(getSharedPreferences(context), task)
            pauseRequests.remove(task.taskId)
            tasksInFinalState.remove(task.taskId)
            // Only non-null resume data is stored; otherwise any earlier entry for this taskId is
            // left as it is.
            if (resumeData != null) pendingResumeData[task.taskId] = resumeData
            val queue = holdingQueue
            // Chunk tasks of a parallel download carry a parentTaskId, so they bypass the holding
            // queue and its limits. Sending to the unlimited channel does not suspend.
            if (queue != null && task.parentTaskId == null) queue.taskChannel.send(task) else startTask(context, task)
        }

        /**
         * Runs the task under the work scheduler, or as a user-initiated job when the foreground
         * file size is configured (0 or more) and the platform has such jobs (API 34).
         */
        fun startTask(context: Context, task: Task) {
            val needsWiFi = needsWiFi(context, task)
            // An unset foreground file size is stored as -1, which takes the else branch. With 0
            // or more on API 34 or later, the task goes to JobScheduler as a user-initiated job,
            // with the task's JSON in the job's extras.
            if (Build.VERSION.SDK_INT >= 34 && getSharedPreferences(context).getInt(keyConfigForegroundFileSize, -1) >= 0) {
                val extras = PersistableBundle().apply { putString(UIDTJobService.keyTask, Json.encodeToString(Task.serializer(), task)) }
                // The job id is the taskId's hashCode. cancelTasks uses the same hash to find and
                // cancel the job.
                val builder = JobInfo.Builder(task.taskId.hashCode(), ComponentName(context, UIDTJobService::class.java))
                    .setExtras(extras)
                    .setRequiredNetworkType(if (needsWiFi) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
                JobSchedulerHelper.markUserInitiated(builder)
                context.getSystemService(JobScheduler::class.java)!!.schedule(builder.build())
            } else {
                // The "taskId=" tag is what cancelTasks uses to cancel this work.
                m5.t_2.i0(context).enqueue(TaskWorker(context, task, needsWiFi), setOf(tag, "taskId=${task.taskId}", "group=${task.group}"), needsWiFi)
            }
        }

        /** Cancels the tasks; one that had not started yet is reported canceled at once. */
        suspend fun cancelTasks(context: Context, taskIds: List<String>) {
            val scheduler = m5.t_2.i0(context)
            val jobScheduler = context.getSystemService(JobScheduler::class.java)!!
            // Held tasks are dropped from the queue before the loop, and any slots they free are
            // refilled in the same step.
            val heldIds = holdingQueue?.remove(taskIds).orEmpty()
            for (taskId in taskIds) {
                val held = taskId in heldIds
                // A non-empty result from cancelAllWorkByTag counts as "not started".
                val notStarted = scheduler.cancelAllWorkByTag("taskId=$taskId").isNotEmpty()
                // A running worker is only flagged as stopped; this function posts no status for
                // it.
                runningWorkers[taskId]?.isStopped = true
                // A pending job is looked for only when no worker is running for the task.
                val jobPending = runningWorkers[taskId] == null && jobScheduler.getPendingJob(taskId.hashCode()) != null
                if (jobPending) jobScheduler.cancel(taskId.hashCode())
                val stored = prefsLock.read { getTaskMap(getSharedPreferences(context))[taskId] }
                // Canceled is posted only for tasks that never ran: held, not started, or with a
                // pending job. A task missing from the stored map is skipped.
                if (stored != null && (held || notStarted || jobPending)) {
                    TaskRunner.processStatusUpdate(stored, TaskStatus.canceled, getSharedPreferences(context), null, null, null, null, null, null, context)
                }
            }
        }
    }
}
