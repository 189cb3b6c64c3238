// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a constraint controller
// and its tracker a: c the lock, d the listeners, e the state, a() reads it; c() starts tracking,
// which here has nothing to start.
package q5

class b_2(val a: Tracker) {
    open class Tracker(@Volatile var current: Any?) {
        val c = Any()
        val d = LinkedHashSet<a_2>()
        var e: Any? = null

        open fun a(): Any? = current

        open fun c() {
        }
    }
}
