// Stand-in for a minified library internal that a DownloaderCoroutine case uses: a flow operator, with
// its upstream flow q.
package q9

import kotlinx.coroutines.flow.Flow

class e_2(val q: Flow<Any?>)
