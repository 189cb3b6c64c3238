package app.task

import androidx.car.app.model.CarIcon
import androidx.car.app.model.d1_2

/** Builds the car screen's templates from the maps the Dart side sends, and keeps the screen's root. */
class TemplateBuilder {
    @Volatile
    var root: d1_2? = null

    /** The map holds a title and items, each with a title and an optional image URL. */
    suspend fun buildListTemplate(map: Map<Any?, Any?>, loading: Boolean): d1_2? {
        val rows = (map["items"] as List<*>? ?: emptyList<Any?>()).map { item ->
            val entry = item as Map<*, *>
            val icon = (entry["image"] as String?)?.let { TaskContinuation(0, it).run() as CarIcon? }
            d1_2.Row(entry["title"] as String? ?: "", icon)
        }
        return d1_2(map["title"] as String? ?: "", rows, loading).also { root = it }
    }
}
