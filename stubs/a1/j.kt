// Stand-in for a minified library internal that a DownloaderCoroutine case uses: an actor's pending
// message count, o.
package a1

import java.util.concurrent.atomic.AtomicInteger

class j(val o: AtomicInteger)
