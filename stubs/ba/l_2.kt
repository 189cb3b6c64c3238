// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the block that removes
// a listener from a controller's tracker.
package ba

class l_2(private val controller: Any?, kind: Int, private val listener: Any?) : () -> Unit {
    override fun invoke() {
        val tracker = (controller as q5.b_2).a
        synchronized(tracker.c) {
            tracker.d.remove(listener)
        }
    }
}
