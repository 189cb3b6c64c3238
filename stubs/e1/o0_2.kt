// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a data store state that
// is not yet read.
package e1

class o0_2
