// Stand-in for a minified library internal that a DownloaderCoroutine case uses: runs a data store's
// migrations, in order, on its api.
package a

object a_2 {
    @Suppress("UNCHECKED_CAST")
    suspend fun b(migrations: List<*>, api: e1.i_2) {
        for (migration in migrations) {
            (migration as suspend (e1.i_2) -> Unit)(api)
        }
    }
}
