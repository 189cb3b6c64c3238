// Stand-in for a minified library internal that a DownloaderCoroutine case uses: data handed to a
// lifecycle block.
package b7

class k_2(val value: Any?)
