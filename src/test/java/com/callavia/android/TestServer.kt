package com.callavia.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.callavia.android.db.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The stub server (stubs/server) for the tests: one process on a free 127.0.0.1 port with its own
 * state folder and the tests' subscriber switch open, started on first use and stopped with the
 * JVM. [use] points the app at it.
 */
object TestServer {
    val port: Int by lazy { start() }
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    private val state: File by lazy { Files.createTempDirectory("stub-state").toFile() }

    /** What the server has logged so far. */
    val log: String get() = File(state, "server.log").readText()

    private fun start(): Int {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Dstub.state=$state", "-Dstub.tests=true",
            "stubs/server/StubServer.java", port.toString(), "stubs/server/data"
        ).redirectErrorStream(true).redirectOutput(File(state, "server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port
            Thread.sleep(100)
        }
        error("stub server did not start: " + File(state, "server.log").readText())
    }

    /** Points the app's admin base-URL setting at the server. */
    fun use() {
        Prefs.setAdminBaseUrl(baseUrl)
    }

    /** A form POST of the test's own, e.g. `test/subscriber`. */
    fun post(path: String, params: Map<String, String>): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(params.entries.joinToString("&") {
                it.key + "=" + URLEncoder.encode(it.value, "UTF-8")
            }.toByteArray())
        }
        return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
            .bufferedReader().readText()
    }
}

/** Runs the main looper (and the app's background work) until [done] holds or [timeoutMs] passes. */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** The next activity the app started, created and resumed as the system would (null when none). */
fun nextActivity(timeoutMs: Long = 10000): Activity? {
    val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    var next: Intent? = null
    waitUntil(timeoutMs) { app.nextStartedActivity?.also { next = it } != null }
    val intent = next ?: return null
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The texts of the visible views under [view]. */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
