// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the constraints-not-met
// state, with its reason.
package p5

data class b_2(val reason: Int)
