// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the constraints
// tracker's log tag.
package w5

object g_2 {
    const val a = "WM-WorkConstraintsTracker"
}
