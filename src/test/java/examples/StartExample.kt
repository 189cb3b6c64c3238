/*
 * Starts MainActivity with Dart and prints the replies to a known method, an unknown one (printed
 * as "notImplemented") and an enqueue, then prints each call that came back on the background
 * channel. Last, it listens for "flutter/settings" on the Dart end and sends settings from the
 * activity's settings channel, which prints the message.
 */
package examples

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Dart
import support.Server

/** Starts MainActivity under Robolectric and plays the Dart side: `mvn -B test -Dtest=StartExample`. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * use closes the server when the test body returns or throws.
     */
    @Test
    fun start() = Server().use { server ->
        server.files["/hello.txt"] = "Hello from 127.0.0.1\n".toByteArray()
        val dart = Dart()
        println("platformVersion -> ${dart.call("platformVersion")}")
        println("unknownMethod -> ${dart.call("unknownMethod")}")
        println("enqueue -> ${dart.call("enqueue", Dart.task("hello", server.url("/hello.txt")))}")
        dart.awaitStatus("hello", "complete")
        dart.received.forEach { println("background channel: ${it.method} ${it.arguments}") }
        dart.activity.messenger.dart.setMessageHandler("flutter/settings") { message, reply ->
            println("flutter/settings <- ${String(message)}")
            reply.reply(null)
        }
        // The null reply callback means the reply from the handler above is dropped.
        dart.activity.settingsChannel.channel.send(mapOf("textScaleFactor" to 1.0, "platformBrightness" to "light"), null)
    }
}
