// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a channel flow; c(producer)
// runs its block on the producer.
package q9

import kotlinx.coroutines.channels.ProducerScope

class d_2(private val block: suspend ProducerScope<Any?>.() -> Unit) {
    suspend fun c(producer: ProducerScope<Any?>) = producer.block()
}
