// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a data store's api, the
// data that migrations change.
package e1

class i_2 {
    val data = mutableListOf<Any?>()
}
