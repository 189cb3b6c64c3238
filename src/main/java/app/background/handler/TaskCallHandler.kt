package app.background.handler

import android.os.Build
import android.util.Log
import app.downloader.plugin.DownloadTask
import app.downloader.plugin.DownloaderPlugin
import app.downloader.plugin.PluginError
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.read
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import storage.getTaskMap
import util.getSharedPreferences

class TaskCallHandler(
    private val plugin: DownloaderPlugin,
    private val call: MethodCall,
    private val result: MethodChannel.Result
) {

    /**
     * Dispatches one channel call by method name and answers it once: success with the response,
     * or error for a PluginError. Any other exception is not caught here, so no reply is sent.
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
                    // The argument must be a Boolean. Anything else throws ClassCastException,
                    // which bypasses the PluginError handler.
                    DownloaderPlugin.forceFailPostOnBackgroundChannel = argument as Boolean
                    null
                }
                "taskForId" -> withContext(plugin.defaultScope.coroutineContext) { taskForId(plugin, call) }
                "cancelTasksWithIds" -> withContext(plugin.defaultScope.coroutineContext) { cancelTasksWithIds(call, plugin) }
                "pause" -> {
                    // This only records the id, so it returns true whether or not a task with that
                    // id exists.
                    DownloaderPlugin.pausedIds.add(argument as String)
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
                    // Flutter receives a null success once the holding queue is configured.
                    DownloaderPlugin.configHoldingQueue(plugin, call)
                    null
                }
                "chunkStatusUpdate" -> withContext(plugin.defaultScope.coroutineContext) { chunkStatusUpdate(call) }
                "chunkProgressUpdate" -> withContext(plugin.defaultScope.coroutineContext) { chunkProgressUpdate(call) }
                else -> {
                    // Unknown names become a regular channel error with code "notImplemented", not
                    // a notImplemented result.
                    throw PluginError("notImplemented", "Method $method not implemented")
                }
            }
            // A null response is still a success, for example when taskForId finds nothing.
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
        // The argument must be a String taskId.
        val taskId = call.arguments as String
        Log.v("BackgroundDownloader", "Returning task for taskId $taskId")
        // The queue mutex is held across both lookups. Without a holding queue there is no lock
        // and only the stored tasks are searched.
        DownloaderPlugin.holdingQueue?.mutex?.lock()
        // The queue is searched first because its tasks may not be in the stored task map.
        val task = DownloaderPlugin.holdingQueue?.queue
            ?.filter { it.task.taskId == taskId }
            ?.map { it.task }
            ?.firstOrNull()
            ?: DownloaderPlugin.prefsLock.read {
                val prefs = getSharedPreferences(plugin.applicationContext)
                getTaskMap(prefs)[taskId]
            }
        // Unlock only after the stored-task fallback, so both lookups run under one hold of the
        // mutex.
        DownloaderPlugin.holdingQueue?.mutex?.unlock()
        // Returns null when neither the queue nor the stored tasks contain the taskId.
        return if (task != null) Json.encodeToString(DownloadTask.serializer(), task) else null
    }
}
