// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a data store's current
// data, b.
package e1

class c_2(val b: Any?)
