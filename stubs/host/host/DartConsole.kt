// Stands in for Flutter's Dart side, played from the console, and for the device: the start of the
// app. Robolectric creates MainActivity through Host; each line of standard input is one call,
// `<channel> <method> [<JSON object of arguments>]`, or a host command that starts with ':'.
// Replies, the screens the app opens and the calls it sends to the Dart side are printed as they
// come. At the end of input the replies still due are awaited a bounded while, then the activity
// is paused and destroyed.
package host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

object DartConsole {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Robolectric runs the session as a test, so that it has its Android environment. */
    @RunWith(RobolectricTestRunner::class)
    class Session {
        @Test
        fun run() {
            // Standard input is read inside the sandbox, on a thread of its own, so the main
            // looper keeps running while the console waits.
            val lines = LinkedBlockingQueue<String>()
            Thread {
                System.`in`.bufferedReader().forEachLine { lines.put(it) }
                lines.put(END)
            }.apply { isDaemon = true }.start()

            val host = Host { println(it) }
            println("started ${host.activity.javaClass.name}")
            while (true) {
                val line = lines.poll(5, TimeUnit.MILLISECONDS)
                if (line == null) {
                    host.pump()
                    continue
                }
                if (line === END) break
                val text = line.trim()
                if (text.isEmpty() || text.startsWith("#")) continue
                try {
                    if (text.startsWith(":")) {
                        println(host.command(text))
                    } else {
                        val parts = text.split(Regex("\\s+"), limit = 3)
                        val arguments = parts.getOrNull(2)?.let { Host.arguments(it) }
                        host.send(parts[0], parts.getOrElse(1) { "" }, arguments)
                    }
                } catch (error: Exception) {
                    println("cannot run `$text`: $error")
                }
            }
            host.close()
            println("activity paused and destroyed")
        }
    }

    private val END = String(charArrayOf('\u0000'))
}
