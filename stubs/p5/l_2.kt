// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the network constraint
// controller's log tag.
package p5

object l_2 {
    const val a = "WM-NetworkConstraint"
}
