// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a constraint whose
// state changed.
package t5

data class p_2(val name: String)
