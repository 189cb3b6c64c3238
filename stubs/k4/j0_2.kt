// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a database's
// invalidation tracker; b(tracker) takes the tables changed since the last call.
package k4

open class j0_2 {
    private val changed = LinkedHashSet<String>()

    @Synchronized
    fun markChanged(table: String) {
        changed.add(table)
    }

    @Synchronized
    open fun takeChanged(): Set<String> = changed.toSet().also { changed.clear() }

    companion object {
        suspend fun b(tracker: j0_2): Set<String> = tracker.takeChanged()
    }
}
