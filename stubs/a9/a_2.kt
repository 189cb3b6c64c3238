// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the callback run when
// an invalidation lookup finishes.
package a9

class a_2(private val action: Runnable) {
    fun b() = action.run()
}
