/*
 * Runs one download task and reports how it goes. A worker holds the task and hands it to a
 * TaskRunner. The runner registers the worker in runningWorkers for the length of the run, posts
 * running and transfers the file, either as a parallel download or as a single stream written to a
 * temp file that is moved into place at the end. Every status passes through processStatusUpdate,
 * which stores the task, queues messages for the Dart side and schedules retries. The companion
 * builds the notifications, using a per-task text from notificationTexts when one is set.
 */
package backgrounddownloader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import app.downloader.DownloaderCoroutine
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Proxy
import java.net.URL
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.read
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import storage.getTaskMap
import storage.storeTask
import util.getSharedPreferences

/** One task's run under the work scheduler. */
class TaskWorker(applicationContext: Context, task: Task, val requiresWiFi: Boolean = false) : m5.t_2.Work(applicationContext) {
    @Volatile
    var task: Task = task

    /**
     * The status returned by run is not passed back here; outcomes reach the Dart side through the
     * updates posted during the run.
     */
    override suspend fun doWork() {
        TaskRunner(this).run()
    }

    companion object {
        /**
         * One channel serves every task notification; notificationFor creates it on first use.
         */
        private const val channelId = "background_downloader"

        /** Notification texts set by updateNotification, by taskId: shown in place of the status. */
        val notificationTexts = ConcurrentHashMap<String, String>()

        /**
         * A text stored in notificationTexts for the task wins over the text passed in. For
         * example, with "Fetching" stored, updateStatus(running) still shows "Fetching". The title
         * falls back to the filename when displayName is empty.
         */
        fun notificationFor(context: Context, task: Task, text: String): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // The channel is created only when it is missing, so repeated calls reuse it at low
            // importance.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(NotificationChannel(channelId, "Downloads", NotificationManager.IMPORTANCE_LOW))
            }
            return Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(task.displayName.ifEmpty { task.filename })
                .setContentText(notificationTexts[task.taskId] ?: text)
                .build()
        }

        /**
         * The notification id is taskId.hashCode(), the same id UIDTJobService gives its
         * foreground notification, so each status replaces that notification instead of adding a
         * second one.
         */
        fun showNotification(context: Context, task: Task, text: String) {
            context.getSystemService(NotificationManager::class.java)!!
                .notify(task.taskId.hashCode(), notificationFor(context, task, text))
        }

        /** Shows the status in the task's notification. */
        fun updateStatus(worker: TaskWorker, task: Task, status: TaskStatus) {
            showNotification(worker.applicationContext, task, status.name)
        }
    }
}

/** Runs a task outside the work scheduler, as the user-initiated job service does. */
class TaskHelper {
    companion object {
        /**
         * Wraps the task in a fresh TaskWorker with requiresWiFi left false and returns the status
         * the run ends with.
         */
        suspend fun handleTask(context: Context, task: Task): TaskStatus = TaskRunner(TaskWorker(context, task)).run()

        /** The stored copy of the task, or the task itself when none is stored. */
        fun refreshTask(context: Context, task: Task): Task = BackgroundDownloaderPlugin.prefsLock.read {
            // Reads under the plugin's prefs lock, as getTaskMap requires; an id with no stored
            // entry returns the task that was passed in.
            getTaskMap(getSharedPreferences(context))[task.taskId] ?: task
        }
    }
}

/** Does the HTTP transfer of a worker's task and reports its status and progress. */
class TaskRunner(val worker: TaskWorker) {
    /**
     * Settings are read from these prefs on each use, so a changed proxy, timeout or space setting
     * applies from the next connection or download.
     */
    val prefs: SharedPreferences = getSharedPreferences(worker.applicationContext)
    /**
     * The response fields below are set by download only as far as it gets. A 404, for example,
     * sets the code, headers, body and exception but leaves mimeType and charSet null.
     */
    var taskException: TaskException? = null
    var responseBody: String? = null
    var responseHeaders: Map<String, String>? = null
    var responseStatusCode: Int? = null
    var mimeType: String? = null
    var charSet: String? = null
    private val context: Context get() = worker.applicationContext
    /**
     * Throttle state for reportProgress. A time of 0 means nothing has been reported yet, so the
     * first report has a speed of -1.
     */
    private var lastProgressTime = 0L
    private var lastProgressBytes = 0L

    suspend fun run(): TaskStatus {
        val task = worker.task
        // Registered before any work, so onStopJob and RequireWiFiChange can find the worker, and
        // ReEnqueue waits until the finally block removes it.
        BackgroundDownloaderPlugin.runningWorkers[task.taskId] = worker
        try {
            coroutineScope(DownloaderCoroutine(this, task, null, 22) as suspend CoroutineScope.() -> Any?)
            processStatusUpdate(task, TaskStatus.running, prefs, null, null, null, null, null, null, context)
            // A parallel task delegates to ParallelDownload. Any other task streams on the IO
            // dispatcher.
            val ended = if (task.isParallel) ParallelDownload(worker, this).run() else withContext(Dispatchers.IO) { download(task) }
            // A run stopped to be enqueued again, by a change of the WiFi requirement, ends enqueued
            val rescheduled = WiFiMonitor.tasksToReEnqueue.remove(task.taskId)
            // Only a canceled run is turned into enqueued. A run that completed or failed before
            // the stop took effect keeps its own status.
            val status = if (rescheduled && ended == TaskStatus.canceled) TaskStatus.enqueued else ended
            val statusRef = Ref.ObjectRef<TaskStatus>().also { it.element = status }
            coroutineScope(DownloaderCoroutine(this, statusRef, null, 23) as suspend CoroutineScope.() -> Any?)
            return status
        } finally {
            // The two-argument remove drops the entry only while it still maps to this worker, so
            // a newer worker registered under the same taskId stays.
            BackgroundDownloaderPlugin.runningWorkers.remove(task.taskId, worker)
        }
    }

    /** A connection through the configured proxy, with the configured timeout and TLS bypass. */
    fun openConnection(url: String): HttpURLConnection {
        // A proxy is used only when both an address and a positive port are stored. The default
        // port of -1 means a direct connection.
        val proxyAddress = prefs.getString(BackgroundDownloaderPlugin.keyConfigProxyAddress, null)
        val proxyPort = prefs.getInt(BackgroundDownloaderPlugin.keyConfigProxyPort, -1)
        val proxy = if (proxyAddress != null && proxyPort > 0) {
            Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyAddress, proxyPort))
        } else {
            Proxy.NO_PROXY
        }
        // A URL with a scheme other than http or https opens a connection that fails this cast,
        // and the resulting MalformedURLException is reported by exceptionFor as a url error.
        val connection = URL(url).openConnection(proxy) as? HttpURLConnection
            ?: throw MalformedURLException("Not an http or https URL: $url")
        // The timeout is stored in seconds and applies to both connecting and reading. For
        // example, 30 becomes 30000 ms. A value of 0 or less keeps the platform defaults.
        val timeout = prefs.getInt(BackgroundDownloaderPlugin.keyConfigRequestTimeout, -1)
        if (timeout > 0) {
            connection.connectTimeout = timeout * 1000
            connection.readTimeout = timeout * 1000
        }
        if (connection is HttpsURLConnection && prefs.getBoolean(BackgroundDownloaderPlugin.keyConfigBypassTLS, false)) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            connection.sslSocketFactory = SSLContext.getInstance("TLS")
                .apply { init(null, arrayOf<TrustManager>(trustAll), null) }.socketFactory
            connection.setHostnameVerifier { _, _ -> true }
        }
        return connection
    }

    private suspend fun download(task: Task): TaskStatus {
        val file = File(task.filePath(context, null))
        // The default of -1 disables this check, and 0 skips any existing file. With a setting of
        // 1000, an existing 2048-byte file returns complete without any request.
        val skipSize = prefs.getInt(BackgroundDownloaderPlugin.keyConfigSkipExistingFiles, -1)
        if (skipSize >= 0 && file.exists() && file.length() >= skipSize) {
            return TaskStatus.complete
        }
        // Resume data is consumed here, so a failed attempt cannot reuse it.
        val resumeData = BackgroundDownloaderPlugin.pendingResumeData.remove(task.taskId)
        val tempDirectory = prefs.getString(BackgroundDownloaderPlugin.keyConfigTempFilePath, null)?.let(::File) ?: context.cacheDir
        // A fresh temp name includes System.nanoTime(), so two runs of the same task never share a
        // file.
        val tempFile = resumeData?.let { File(it.tempFilePath) } ?: File(tempDirectory, "bd_${task.taskId}_${System.nanoTime()}")
        val startByte = resumeData?.requiredStartByte ?: 0L
        // When resuming, the temp file must be exactly requiredStartByte long. Otherwise appending
        // would misplace the bytes, so the task fails before any request is made.
        if (resumeData != null && tempFile.length() != startByte) {
            taskException = TaskException(ExceptionType.resume, "Temp file does not match the resume data")
            return TaskStatus.failed
        }
        try {
            val connection = openConnection(task.url)
            task.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // For example, startByte 5000 sends "bytes=5000-".
            if (startByte > 0) connection.setRequestProperty("Range", "bytes=$startByte-")
            val code = connection.responseCode
            responseStatusCode = code
            // The null key, which holds the status line, is dropped. A header with several values
            // is joined with ", ".
            responseHeaders = connection.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString() }
            if (code !in 200..299) {
                responseBody = connection.errorStream?.use { it.readBytes().decodeToString() }
                taskException = TaskException(ExceptionType.httpResponse, "HTTP status code $code", code)
                // Only 404 is reported as notFound. Every other non-2xx code is reported as
                // failed.
                return if (code == 404) TaskStatus.notFound else TaskStatus.failed
            }
            // A server that ignores Range answers 200 with the whole body, and appending that to
            // the partial temp file would corrupt it.
            if (startByte > 0 && code != 206) {
                taskException = TaskException(ExceptionType.resume, "Server did not resume the download", code)
                return TaskStatus.failed
            }
            // For example, "text/html; charset=UTF-8" gives a mimeType of "text/html" and a
            // charSet of "UTF-8".
            connection.contentType?.split(";")?.let { parts ->
                mimeType = parts[0].trim()
                charSet = parts.drop(1).map { it.trim() }.firstOrNull { it.startsWith("charset=") }?.substringAfter("=")
            }
            // This is -1 when the length is unknown. On a resumed request it counts only the bytes
            // still to come.
            val contentLength = connection.contentLengthLong
            val minimumFreeMB = prefs.getInt(BackgroundDownloaderPlugin.keyConfigCheckAvailableSpace, -1)
            // The directory is created first, so usableSpace is measured on a directory that
            // exists.
            file.parentFile?.mkdirs()
            // For example, with a setting of 100 MB, 150 MB usable and 60 MB to download, 150 - 60
            // = 90 is below 100, so the task fails.
            if (minimumFreeMB > 0 && contentLength > 0 &&
                (file.parentFile?.usableSpace ?: 0L) - contentLength < minimumFreeMB * 1024L * 1024L
            ) {
                taskException = TaskException(ExceptionType.fileSystem, "Insufficient space to store the file")
                return TaskStatus.failed
            }
            // When resuming at 5000 with 3000 bytes left, total is 8000 and bytes starts at 5000,
            // so progress starts at 0.625.
            val total = if (contentLength >= 0) contentLength + startByte else -1L
            var bytes = startByte
            val output = try {
                // Opened in append mode only when resuming.
                FileOutputStream(tempFile, startByte > 0)
            } catch (e: IOException) {
                connection.disconnect()
                taskException = TaskException(ExceptionType.fileSystem, "Cannot write the temp file: $e")
                return TaskStatus.failed
            }
            connection.inputStream.use { input ->
                output.use {
                    val buffer = ByteArray(8192)
                    while (true) {
                        // Pause is honoured only for tasks that allow it, and remove consumes the
                        // request. The flush makes the temp file length equal the reported byte
                        // count, which the length check on resume requires. The temp file is kept
                        // for that resume.
                        if (task.allowPause && BackgroundDownloaderPlugin.pauseRequests.remove(task.taskId)) {
                            output.flush()
                            MessageQueues.messages.send(CallbackMessage(task, "resumeData", tempFile.absolutePath, bytes))
                            BackgroundDownloaderPlugin.pendingResumeData.remove(task.taskId)
                            return TaskStatus.paused
                        }
                        // A stopped worker discards its partial file. run turns this canceled
                        // status into enqueued if the task is marked for re-enqueue.
                        if (worker.isStopped) {
                            tempFile.delete()
                            return TaskStatus.canceled
                        }
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        bytes += count
                        reportProgress(task, bytes, total)
                    }
                }
            }
            // If renameTo fails, for example across file systems, the file is copied instead and
            // the temp file is deleted.
            if (file.exists()) file.delete()
            if (!tempFile.renameTo(file)) {
                tempFile.copyTo(file, overwrite = true)
                tempFile.delete()
            }
            return TaskStatus.complete
        } catch (e: Exception) {
            // Every failure discards the temp file. exceptionFor rethrows a CancellationException,
            // so cancellation leaves here as an exception rather than a failed status.
            tempFile.delete()
            taskException = exceptionFor(e)
            return TaskStatus.failed
        }
    }

    /** Records progress in the plugin's maps and posts it at most every half second. */
    suspend fun reportProgress(task: Task, bytes: Long, total: Long) {
        val now = System.currentTimeMillis()
        // An unknown (-1) or zero total never reports. Otherwise at most one report goes out per
        // 500 ms.
        if (total <= 0 || now - lastProgressTime < 500) return
        val progress = bytes.toDouble() / total
        // Bytes per millisecond divided by 1000 gives megabytes per second. For example, 2,000,000
        // bytes in 1000 ms gives 2.0.
        val speed = if (lastProgressTime > 0) (bytes - lastProgressBytes) / 1000.0 / (now - lastProgressTime) else -1.0
        lastProgressTime = now
        lastProgressBytes = bytes
        BackgroundDownloaderPlugin.taskProgress[task.taskId] = progress
        BackgroundDownloaderPlugin.taskProgressTimes[task.taskId] = now
        BackgroundDownloaderPlugin.taskNetworkSpeeds[task.taskId] = speed
        BackgroundDownloaderPlugin.taskRemainingBytes[task.taskId] = total - bytes
        postProgress(task, progress, total)
    }

    companion object {
        /** What a failed transfer reports: url for a URL error, connection for other I/O, general for the rest. */
        fun exceptionFor(e: Exception): TaskException = when (e) {
            is CancellationException -> throw e
            is MalformedURLException -> TaskException(ExceptionType.url, "Invalid URL: $e")
            is IOException -> TaskException(ExceptionType.connection, "Connection error: $e")
            else -> TaskException(ExceptionType.general, "Error: $e")
        }

        /** The progress that the Dart side gets for a final or waiting status. */
        private fun progressFor(status: TaskStatus): Double? = when (status) {
            // Negative values encode the status rather than a fraction. For example, paused posts
            // -5.0, and complete always ends at 1.0.
            TaskStatus.complete -> 1.0
            TaskStatus.failed -> -1.0
            TaskStatus.canceled -> -2.0
            TaskStatus.notFound -> -3.0
            TaskStatus.waitingToRetry -> -4.0
            TaskStatus.paused -> -5.0
            else -> null
        }

        suspend fun postProgress(task: Task, progress: Double, expectedFileSize: Long) {
            // A chunk's progress goes to its parent's parallel download and is dropped when that
            // parent is no longer listed. Top-level tasks post progress only if they ask for
            // updates.
            if (task.parentTaskId != null) {
                BackgroundDownloaderPlugin.parallelDownloads[task.parentTaskId]?.updateChunkProgress(task.taskId, progress)
            } else if (task.providesProgressUpdates) {
                MessageQueues.lastUpdateTime = System.currentTimeMillis()
                MessageQueues.messages.send(CallbackMessage(task, "progressUpdate", progress, expectedFileSize))
            }
        }

        /**
         * Stores the task, queues a statusUpdate for the Dart side and, on a final status, hands
         * the id on for cleanup. A failed task with retries left is enqueued again instead.
         */
        suspend fun processStatusUpdate(
            task: Task, status: TaskStatus, prefs: SharedPreferences, taskException: TaskException?,
            responseBody: String?, responseHeaders: Map<String, String>?, responseStatusCode: Int?,
            mimeType: String?, charSet: String?, context: Context
        ) {
            // The failed status itself is neither stored nor sent. Instead, waitingToRetry goes
            // out through the normal path, which stores the task and posts progress -4.0, and the
            // retry is enqueued after a delay that grows with each use. For example, with retries
            // 3, the delay is 1 s while 3 remain and 3 s while 1 remains.
            if (status == TaskStatus.failed && task.retriesRemaining > 0) {
                val retry = task.copy(retriesRemaining = task.retriesRemaining - 1)
                processStatusUpdate(retry, TaskStatus.waitingToRetry, prefs, null, null, null, null, null, null, context)
                (BackgroundDownloaderPlugin.instance?.defaultScope ?: GlobalScope).launch {
                    delay(1000L * (task.retries - task.retriesRemaining + 1))
                    BackgroundDownloaderPlugin.enqueue(context, retry, null)
                }
                return
            }
            // The task is stored before anything is sent, so the stored copy matches every update
            // that follows.
            storeTask(prefs, task)
            val exceptionJson = taskException?.let { Json.encodeToString(TaskException.serializer(), it) }
            // Chunk statuses go only to the parent through DownloaderCoroutine kind 15. They get
            // no status message, no progress and no final-state bookkeeping here.
            if (task.parentTaskId != null) {
                val update = MethodCall("chunkStatusUpdate", listOf(task.parentTaskId, task.taskId, status.ordinal, exceptionJson, responseBody))
                coroutineScope(DownloaderCoroutine(update, null, 15) as suspend CoroutineScope.() -> Any?)
                return
            }
            if (task.providesStatusUpdates) {
                // The details list is sent only with a final status, in the order exception, body,
                // code, mimeType, charSet, headers.
                val details = if (status.isFinalState) {
                    listOf(exceptionJson, responseBody, responseStatusCode, mimeType, charSet, responseHeaders)
                } else {
                    null
                }
                MessageQueues.lastUpdateTime = System.currentTimeMillis()
                MessageQueues.messages.send(CallbackMessage(task, "statusUpdate", status.ordinal, details))
            }
            progressFor(status)?.let { postProgress(task, it, -1L) }
            // A final status marks the task as finished, queues its id on finishedTaskIds and
            // informs BatchTracker.
            if (status.isFinalState) {
                BackgroundDownloaderPlugin.tasksInFinalState.add(task.taskId)
                MessageQueues.finishedTaskIds.send(task.taskId)
                BatchTracker.taskFinished(task)
            }
        }
    }
}
