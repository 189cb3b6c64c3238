/*
 * Runs one of two deferred steps chosen by kind. Kind 0 answers a method-channel call: it builds a
 * list template from a map when the requested name is FAAListTemplate and reports success,
 * otherwise it reports an unsupported-type error. Any other kind walks items as a list and returns
 * the stored result.
 */
package app.task

import androidx.car.app.model.ListTemplate
import io.flutter.plugin.common.MethodChannel

class TemplateContinuation(
    private val kind: Int,
    private var input: String?,
    private var source: TemplateBuilder?,
    private var result: Any?,
    private val items: Any?,
    private val extra: Any?
) {
    suspend fun run(): Any? {
        return when (kind) {
            0 -> runTemplate()
            else -> runList()
        }
    }

    private suspend fun runTemplate() {
        val sink = items as MethodChannel.Result
        val name = input as String
        // Only FAAListTemplate is built, and a null from buildListTemplate is reported with the
        // same error as an unknown name.
        val template: ListTemplate? = if (name != "FAAListTemplate") {
            null
        } else {
            val parser = source as TemplateBuilder
            @Suppress("UNCHECKED_CAST")
            val map = extra as Map<Any?, Any?>
            parser.buildListTemplate(map, false)
        }
        if (template == null) {
            sink.error(
                "Unsupported template type",
                "Template type: $name is not supported",
                null,
            )
        } else {
            sink.success(true)
        }
    }

    private fun runList(): Any? {
        for (item in items as List<*>) {
            // No element can be handled: non-null ones have the wrong type and null ones fail
            if (item != null) throw ClassCastException()
            throw NullPointerException()
        }
        // Reached only when items is an empty list.
        return result
    }
}
