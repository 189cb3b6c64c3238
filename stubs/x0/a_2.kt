// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the collector that a
// flow's values are forwarded to; it keeps them in order.
package x0

import java.util.concurrent.CopyOnWriteArrayList

open class a_2 {
    val values = CopyOnWriteArrayList<Any?>()

    open suspend fun emit(value: Any?) {
        values.add(value)
    }
}
