// Stand-in for a minified library internal that a DownloaderCoroutine case uses: the work scheduler's
// logger; e() is the logger, a(tag, message) logs at debug level.
package l5

import android.util.Log

class v_2 private constructor() {
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val logger = v_2()

        fun e(): v_2 = logger
    }
}
