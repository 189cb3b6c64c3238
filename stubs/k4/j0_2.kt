// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a database's
// invalidation tracker; b(tracker) gives the tables changed since the last call. No database stands
// behind this stand-in, so no table has changed.
package k4

class j0_2 {
    companion object {
        suspend fun b(tracker: j0_2): Set<String> = emptySet()
    }
}
