// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a simple actor: n its
// scope, o its consumer, p its message channel, q_2 its pending count.
package a6

class c_2(val n: Any?, val o: Any?, val p: Any?, val q_2: Any?)
