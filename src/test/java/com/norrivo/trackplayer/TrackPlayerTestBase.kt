/*
 * Robolectric base that builds the module and its playback service the way the package and Android
 * would, then gives tests helpers to wait, serve HTTP, read emitted events and make items and WAV
 * files. start must run first. It stores the config, creates and registers the service, creates
 * the module, sets it up and loads the queue. module and serviceController are shared with the
 * subclasses, and stopService tears them and any HTTP servers down after each test. waitFor and
 * idle run the main looper against real time, so work on other threads can progress meanwhile.
 */
package com.norrivo.trackplayer

import android.app.Application
import androidhost.ServiceHost
import androidx.media3.session.MediaSessionService
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.models.PlayerConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import reactnative.JsReactContext

/** Starts TrackPlayerModule as TrackPlayerPackage creates it, with its service bound as Android binds it. */
@RunWith(RobolectricTestRunner::class)
abstract class TrackPlayerTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Collects every event the module emits; events() filters them by name.
     */
    protected val js = JsReactContext(app)
    protected lateinit var module: TrackPlayerModule
    protected lateinit var serviceController: ServiceController<TrackPlayerPlaybackService>

    /** setupPlayer with the config, then the items; returns once the queue shows them. */
    protected fun start(config: ReadableMap, vararg items: ReadableMap): TrackPlayerModule {
        // The service reads the config that setupPlayer stores when Android creates it on binding.
        PlayerConfig.fromReadableMap(config).store(app)
        // The service and its binder exist before the module is created, so the module's binding
        // finds them.
        serviceController = ServiceHost.bindable(app, TrackPlayerPlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        // single() fails unless the package creates exactly one module.
        module = TrackPlayerPackage().createNativeModules(js).single() as TrackPlayerModule
        module.setupPlayer(config)
        // Queue calls wait until the module's controller has connected to a session.
        waitFor { serviceController.get().sessions.any { it.connectedControllers.isNotEmpty() } }
        module.setMediaItems(JavaOnlyArray.from(items.toList()), 0.0)
        waitFor { module.getQueue().size() == items.size }
        return module
    }

    private val servers = mutableListOf<HttpServer>()

    /** An HTTP server on 127.0.0.1 that answers every request with the handler; returns its base URL. */
    protected fun serve(handler: (HttpExchange) -> Unit): String {
        // Port 0 lets the system pick a free port, read back for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // runCatching keeps a failing handler from escaping, and close always runs so the client
        // is not left waiting.
        server.createContext("/") { exchange -> runCatching { handler(exchange) }.also { exchange.close() } }
        // A cached pool handles concurrent requests in parallel.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopService() {
        servers.forEach { it.stop(0) }
        // The guards cover tests that failed before start assigned these fields.
        if (::module.isInitialized) module.destroy()
        if (::serviceController.isInitialized) serviceController.destroy()
    }

    /**
     * Fails with "timed out" unless the condition holds within the timeout, 10 s by default.
     */
    protected fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        assertTrue("timed out", ServiceHost.runMainLooperUntil(timeoutMs, condition))

    /** Runs the main looper for about this long in real time. */
    protected fun idle(realMs: Long) {
        // The condition never holds, so the looper runs for the full time.
        ServiceHost.runMainLooperUntil(realMs) { false }
    }

    /**
     * Each payload is cast to a nullable ReadableMap, so events without data give null.
     */
    protected fun events(name: String) = js.events.filter { it.first == name }.map { it.second as ReadableMap? }

    /**
     * extra is spread into the map as further key and value pairs after the id, url and title.
     */
    protected fun item(id: String, file: File, vararg extra: Any?) =
        JavaOnlyMap.of("id", id, "url", file.toURI().toString(), "title", "Title $id", *extra)

    companion object {
        /** A mono 16-bit PCM WAV file of a sine tone. */
        fun wav(file: File, seconds: Double, hz: Int = 440): File {
            val rate = 8000
            val samples = (seconds * rate).toInt()
            val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            // WAV is little-endian. The fmt chunk is 16 bytes: PCM format 1, one channel, the
            // rate, a byte rate of rate*2, a block align of 2 and 16 bits.
            data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            // An amplitude of 8000 stays well inside the 16-bit range.
            for (i in 0 until samples) data.putShort((Math.sin(2 * Math.PI * hz * i / rate) * 8000).toInt().toShort())
            file.writeBytes(data.array())
            return file
        }
    }
}
