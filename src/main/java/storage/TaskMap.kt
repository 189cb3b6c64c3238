package storage

import android.content.SharedPreferences
import backgrounddownloader.BackgroundDownloaderPlugin
import backgrounddownloader.Task
import kotlin.concurrent.write
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

const val keyTaskMap = "com.bbflight.background_downloader.taskMap.v2"

private val taskMapSerializer = MapSerializer(String.serializer(), Task.serializer())

/** The stored tasks by taskId; callers hold BackgroundDownloaderPlugin.prefsLock. */
fun getTaskMap(prefs: SharedPreferences): MutableMap<String, Task> =
    prefs.getString(keyTaskMap, null)?.let { Json.decodeFromString(taskMapSerializer, it).toMutableMap() }
        ?: mutableMapOf()

/** Stores the task in the task map, under the plugin's prefs lock. */
fun storeTask(prefs: SharedPreferences, task: Task) = BackgroundDownloaderPlugin.prefsLock.write {
    val taskMap = getTaskMap(prefs).also { it[task.taskId] = task }
    prefs.edit().putString(keyTaskMap, Json.encodeToString(taskMapSerializer, taskMap)).apply()
}
