// Stands in for the Android device and for Flutter's Dart side, on Robolectric: it creates
// MainActivity as the app starts, delivers the Dart side's channel calls on the main thread, keeps
// the main looper running on real time, runs the services that the app starts and stops, and does
// what the device's parts would (permissions, system properties, network fixes, the gallery,
// finished downloads). It holds no logic of the app. DartConsole and the tests share it.
package host

import android.Manifest
import android.app.DownloadManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.WindowManager
import com.seltevex.talv.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.time.Duration
import java.util.Base64

class Host(private val print: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor

    /** What the app started: activities, and the calls that native code sent to the Dart side. */
    val startedActivities = mutableListOf<Intent>()
    val dartCalls = mutableListOf<MethodCall>()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    val pending = mutableListOf<Reply>()
    private var clock = System.nanoTime()
    private var secure = false
    private var startId = 0

    init {
        dart.dartSide = java.util.function.BiConsumer { channel, call ->
            dartCalls += call
            print("dart <- $channel ${call.method} ${json(call.arguments)}")
        }
        // A device's network location provider is on.
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** A call from the Dart side; its reply comes later, on the main thread. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply(channel, method, print)
        pending += reply
        dart.deliver(channel, MethodCall(method, arguments), reply)
        pump()
        return reply
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply =
        await(send(channel, method, arguments))

    fun await(reply: Reply, timeoutMs: Long = 10_000): Reply {
        pumpUntil(timeoutMs) { reply.done }
        return reply
    }

    private fun pumpUntil(timeoutMs: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(2)
            pump()
        }
    }

    /** Runs what is due on the main looper, with its clock following real time, and what follows. */
    fun pump() {
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            startedActivities += intent
            print("shown: ${describe(intent)}")
        }
        val nowSecure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        if (nowSecure != secure) {
            secure = nowSecure
            print(if (secure) "window: secure" else "window: not secure")
        }
        pending.removeAll { it.done }
    }

    /** Waits a bounded while for the replies still due, then the user leaves the app. */
    fun close(timeoutMs: Long = 15_000) {
        pumpUntil(timeoutMs) { pending.isEmpty() }
        controller.pause().stop().destroy()
        pump()
    }

    /** A host command: what the user or the device does. Answers what the host shows. */
    fun command(line: String): String {
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        val result = when (parts[0]) {
            ":grant" -> grant(parts[1])
            ":prop" -> {
                ShadowSystemProperties.override(parts[1], parts.getOrElse(2) { "" })
                "${parts[1]} = ${parts.getOrElse(2) { "" }}"
            }
            ":location" -> location(parts[1].toDouble(), parts[2].toDouble())
            ":gallery" -> gallery(File(parts[1]), parts[2])
            ":download" -> download(line.trim().substringAfter(' '))
            else -> "unknown host command ${parts[0]}"
        }
        pump()
        return result
    }

    private fun grant(permission: String): String {
        if (permission == Manifest.permission.REQUEST_INSTALL_PACKAGES) {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        } else {
            shadowOf(app).grantPermissions(permission)
        }
        return "granted $permission"
    }

    private fun location(latitude: Double, longitude: Double): String {
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        return "network fix $latitude $longitude"
    }

    /** Puts a copy of a local file into the user's gallery (MediaStore); answers its URI. */
    fun gallery(file: File, mimeType: String): String {
        val collection = if (mimeType.startsWith("video/")) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }
        val uri = app.contentResolver.insert(collection, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { output ->
            file.inputStream().use { it.copyTo(output) }
        }
        return uri.toString()
    }

    /**
     * Finishes the newest download as the system would: the file lands at the request's
     * destination (or the download fails), then DOWNLOAD_COMPLETE is sent with its id.
     */
    fun download(source: String): String {
        val downloadManager = app.getSystemService(DownloadManager::class.java)!!
        val id = downloadManager.query(DownloadManager.Query()).use { cursor ->
            var newest = -1L
            while (cursor.moveToNext()) {
                newest = maxOf(newest, cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)))
            }
            newest
        }
        if (id < 0) return "no download"
        val request = shadowOf(shadowOf(downloadManager).getRequest(id))
        if (source == "failed") {
            request.setStatus(DownloadManager.STATUS_FAILED)
        } else {
            val target = File(request.destination.path!!)
            File(source).copyTo(target, overwrite = true)
            request.setTotalSize(target.length())
            request.setBytesSoFar(target.length())
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        }
        app.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id),
        )
        return "download $id ${if (source == "failed") "failed" else "complete"}"
    }

    /** A reply to one call of the Dart side. */
    class Reply(
        private val channel: String,
        private val method: String,
        private val print: (String) -> Unit,
    ) : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var notImplemented = false

        override fun success(result: Any?) = finish { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            finish {
                code = errorCode
                message = errorMessage
            }

        override fun notImplemented() = finish { notImplemented = true }

        private fun finish(set: () -> Unit) {
            check(!done) { "$channel $method replied twice" }
            set()
            done = true
            print(toString())
        }

        override fun toString(): String = "$channel $method -> " + when {
            !done -> "(no reply)"
            notImplemented -> "notImplemented"
            code != null -> "error $code $message"
            else -> "success ${json(value)}"
        }
    }

    companion object {
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is ByteArray -> json(Base64.getEncoder().encodeToString(value))
            is String -> JSONObject.quote(value).replace("\\/", "/")
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") {
                JSONObject.quote(it.key.toString()) + ":" + json(it.value)
            }
            is List<*> -> value.joinToString(",", "[", "]") { json(it) }
            else -> value.toString()
        }

        /** A JSON object of arguments as the Dart side's codec hands them over. */
        fun arguments(text: String): Map<String, Any?> = unwrap(JSONObject(text)) as Map<String, Any?>

        private fun unwrap(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
            else -> value
        }

        fun describe(intent: Intent): String = buildString {
            append(intent.action)
            intent.data?.let { append(" data=$it") }
            intent.type?.let { append(" type=$it") }
            intent.`package`?.let { append(" package=$it") }
            intent.component?.let { append(" component=${it.className}") }
            intent.extras?.let { extras ->
                extras.keySet().sorted().forEach {
                    @Suppress("DEPRECATION")
                    append(" $it=${extras.get(it)}")
                }
            }
        }
    }
}
