// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a value handed to a
// block.
package m4

class q(val value: Any?)
