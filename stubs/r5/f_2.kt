// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the constraint
// tracker's log tag.
package r5

object f_2 {
    const val a = "WM-ConstraintTracker"
}
