// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a data store, started
// in a scope by b(store, scope).
package e1

class d0_2 {
    @Volatile
    var scope: p0_2? = null

    companion object {
        suspend fun b(store: d0_2, scope: p0_2) {
            store.scope = scope
        }
    }
}
