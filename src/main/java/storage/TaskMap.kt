package storage

import android.content.SharedPreferences
import backgrounddownloader.Task
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

const val keyTaskMap = "com.bbflight.background_downloader.taskMap.v2"

private val taskMapSerializer = MapSerializer(String.serializer(), Task.serializer())

/** The stored tasks by taskId; callers hold BackgroundDownloaderPlugin.prefsLock. */
fun getTaskMap(prefs: SharedPreferences): MutableMap<String, Task> =
    prefs.getString(keyTaskMap, null)?.let { Json.decodeFromString(taskMapSerializer, it).toMutableMap() }
        ?: mutableMapOf()

fun putTaskMap(prefs: SharedPreferences, taskMap: Map<String, Task>) {
    prefs.edit().putString(keyTaskMap, Json.encodeToString(taskMapSerializer, taskMap)).apply()
}
