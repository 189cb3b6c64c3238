package app.downloader

import kotlinx.coroutines.flow.FlowCollector

/** Kind 0 hands each value of a flow to its target collector. */
class ForwardingCollector(private val target: Any?, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        (target as x0.a_2).emit(value)
    }
}
