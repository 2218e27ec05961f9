/*
 * Checks the shared media cache against a local HTTP server: the preloading window fills the next
 * item, explicit preloads fill the cache, a cancel stops a slow download part way, playback
 * reports cached seconds and clearCache empties the cache. Every path serves the same clip, sent
 * in one write except on /slow.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheTest : TrackPlayerTestBase() {
    /**
     * Every path serves these bytes, so a fully cached URL holds exactly audio.size bytes.
     */
    private val audio = wav(File(app.cacheDir, "audio.wav"), 2.0).readBytes()

    private val slowChunksSent = AtomicInteger()

    @Test
    fun preloadFillsTheCacheCancelStopsItTheWindowPreloadsAndClearCacheEmptiesIt() {
        val base = serve { exchange ->
            exchange.sendResponseHeaders(200, audio.size.toLong())
            // /slow sends its bytes over a few seconds, so that a cancel can stop it half way.
            val chunk = if (exchange.requestURI.path == "/slow") 1024 else audio.size
            audio.asList().chunked(chunk).forEach {
                exchange.responseBody.write(it.toByteArray())
                exchange.responseBody.flush()
                // Counts the slow chunks sent, so the test cancels only after a few have gone out.
                if (chunk < audio.size) Thread.sleep(100).also { slowChunksSent.incrementAndGet() }
            }
        }
        // A window of 1.0 should preload the next item b but leave c untouched, as the assertions
        // below expect.
        val config = JavaOnlyMap.of("cache", JavaOnlyMap.of("maxSizeBytes", 10e6, "preloading", JavaOnlyMap.of("window", 1.0)))
        start(config, JavaOnlyMap.of("url", "$base/a"), JavaOnlyMap.of("url", "$base/b"), JavaOnlyMap.of("url", "$base/c"))
        val cache = TrackPlayerPlaybackService.sharedCache!!
        // Asks how many bytes are cached for the URL key in the range from 0 to the clip's size.
        fun cachedBytes(path: String) = cache.getCachedBytes("$base/$path", 0, audio.size.toLong())

        waitFor { cachedBytes("b") == audio.size.toLong() }
        assertEquals(0, cachedBytes("c"))
        // The url as an object with a uri field, the other form fromReadableMap accepts.
        module.preload(JavaOnlyMap.of("url", JavaOnlyMap.of("uri", "$base/d")), 0.0)
        waitFor { cachedBytes("d") == audio.size.toLong() }
        module.preload(JavaOnlyMap.of("url", "$base/slow"), 0.0)
        waitFor { slowChunksSent.get() > 2 }
        module.cancelPreload(JavaOnlyMap.of("url", "$base/slow"))
        idle(4_000)
        assertTrue(cachedBytes("slow") < audio.size)

        module.play()
        // cached is given in seconds, so 2.0 means the whole two-second clip.
        waitFor { module.getProgress().getDouble("cached") == 2.0 }
        module.clearCache()
        waitFor { cache.keys.isEmpty() }
    }
}
