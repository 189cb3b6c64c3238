// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a controller's listener
// that sends each state to the producer.
package q5

import kotlinx.coroutines.channels.ProducerScope

class a_2(val controller: b_2, private val producer: ProducerScope<Any?>) {
    fun a(state: Any?) {
        producer.trySend(state)
    }
}
