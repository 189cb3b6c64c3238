// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the scope a data store
// starts in.
package e1

class p0_2(val name: String)
