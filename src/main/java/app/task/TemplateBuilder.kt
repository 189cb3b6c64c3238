package app.task

import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row

/** Builds the car screen's templates from the maps the Dart side sends, and keeps the screen's root. */
class TemplateBuilder {
    @Volatile
    var root: ListTemplate? = null

    /** The map holds a title and items, each with a title and an optional image URL. A loading template holds no list. */
    suspend fun buildListTemplate(map: Map<Any?, Any?>, loading: Boolean): ListTemplate? {
        val template = ListTemplate.Builder().setTitle(map["title"] as String? ?: "")
        if (loading) {
            template.setLoading(true)
        } else {
            val rows = ItemList.Builder()
            for (item in map["items"] as List<*>? ?: emptyList<Any?>()) {
                val entry = item as Map<*, *>
                val row = Row.Builder().setTitle(entry["title"] as String? ?: "")
                (entry["image"] as String?)?.let { TaskContinuation(0, it).run() as CarIcon? }?.let { row.setImage(it) }
                rows.addItem(row.build())
            }
            template.setSingleList(rows.build())
        }
        return template.build().also { root = it }
    }
}
