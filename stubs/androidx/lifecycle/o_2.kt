// Stand-in for a minified lifecycle-library block that DownloaderCoroutine cases 5 and 6 run on IO:
// it returns the data it was given.
package androidx.lifecycle

import android.app.Activity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class o_2(private val activity: Activity, private val data: Any?, completion: Continuation<*>?, private val kind: Int) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = data
}
