/*
 * Checks that the module posts playback progress as JSON to the configured HTTP endpoint, with the
 * configured headers, while playing, and that it posts nothing when the interval is zero. A local
 * server from serve records each request's X-Token header and parsed body in posts. config builds
 * the progressSync map that start stores and passes to setupPlayer. waitFor and idle drive the
 * main looper while the server's threads receive the requests.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressSyncTest : TrackPlayerTestBase() {
    private val audio = wav(File(app.cacheDir, "audio.wav"), 60.0)
    /**
     * The server handles requests on its own pool threads while the test reads on the main thread,
     * so a thread-safe copy-on-write list holds them.
     */
    private val posts = CopyOnWriteArrayList<Pair<String?, JSONObject>>()
    private val url = serve { exchange ->
        posts += exchange.requestHeaders.getFirst("X-Token") to JSONObject(exchange.requestBody.readBytes().decodeToString())
        // 204 with a length of -1 sends the response with no body.
        exchange.sendResponseHeaders(204, -1)
    }

    private fun config(intervalSeconds: Double) = JavaOnlyMap.of(
        "progressSync", JavaOnlyMap.of("intervalSeconds", intervalSeconds, "http", JavaOnlyMap.of("url", url, "headers", JavaOnlyMap.of("X-Token", "one"))),
    )

    @Test
    fun whilePlayingProgressIsPostedWithTheStoredHeaders() {
        start(config(1.0), item("a", audio))
        // The player is still paused, so three seconds pass without any post even though the
        // interval is one second.
        idle(3_000)
        assertTrue(posts.isEmpty())
        // Repeat one keeps the item playing, so playback does not end before a post arrives.
        module.setRepeatMode("one")
        module.play()
        waitFor { posts.isNotEmpty() }
        val (token, body) = posts.first()
        assertEquals("one", token)
        assertEquals("a", body.getString("id"))
        assertEquals(audio.toURI().toString(), body.getString("url"))
        assertEquals(60.0, body.getDouble("duration"), 0.01)
        assertTrue(body.getBoolean("isPlaying"))
        // Only the headers change; the test then waits until a later post carries the new token.
        module.updateProgressSyncHeaders(JavaOnlyMap.of("X-Token", "two"))
        waitFor { posts.last().first == "two" }
    }

    @Test
    fun noIntervalPostsNothing() {
        start(config(0.0), item("a", audio))
        module.play()
        // With a zero interval, the test waits until over a second has played and then idles 1.5 s
        // more, leaving time for any post to arrive before checking that none did.
        waitFor { module.getProgress().getDouble("position") > 1.0 }
        idle(1_500)
        assertTrue(posts.isEmpty())
    }
}
