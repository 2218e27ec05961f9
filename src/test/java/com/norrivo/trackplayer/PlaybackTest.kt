/*
 * Robolectric tests of TrackPlayerModule and its playback service, using generated WAV files and
 * local servers. They check setup from stored config, loading of stored JSON from other versions
 * or in broken form, queue edits, transport calls and player events reaching the player and
 * JavaScript, ICY stream titles replacing the item's title, live items resuming at the live edge
 * while skipping the cache, and destroy clearing the queue and headers. Most steps wait with
 * waitFor, because the player applies commands asynchronously.
 */
package com.norrivo.trackplayer

import android.content.Context
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : TrackPlayerTestBase() {
    private val dir = File(app.cacheDir, "audio").apply { mkdirs() }
    private val first = wav(File(dir, "first.wav"), 60.0)
    private val second = wav(File(dir, "second.wav"), 30.0, 880)

    @Test
    fun setupPlayerConnectsToAServiceBuiltFromTheStoredConfig() {
        start(JavaOnlyMap.of("cache", JavaOnlyMap.of("maxSizeBytes", 1_000_000.0)), item("a", first))
        // The cache setting in the config makes the service create the shared cache.
        assertNotNull(TrackPlayerPlaybackService.sharedCache)
        assertEquals("a", module.getActiveMediaItem()?.getString("id"))
    }

    @Test
    fun storedStateFromAnotherVersionOrCorruptedStillLoads() {
        val prefs = app.getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
        // removedField is unknown to PlayerConfig and is skipped on decode, so forwardInterval
        // still reads as 30.
        prefs.edit().putString("player_config", """{"forwardInterval":30,"removedField":1}""").commit()
        assertEquals(30L, PlayerConfig().load(app).forwardInterval)
        // Truncated JSON fails to decode, so both loads fall back to their default values.
        prefs.edit().putString("player_config", "{\"forwardInterval\":").putString("browse_tree", "[").commit()
        assertEquals(PlayerConfig(), PlayerConfig().load(app))
        assertEquals(BrowseTree(), BrowseTree().load(app))
    }

    @Test
    fun queueChangesReachThePlayerAndEmitQueueChanged() {
        start(JavaOnlyMap(), item("a", first), item("b", second))
        // Queue trace: a,b; add c gives a,b,c; insert d at 0 gives d,a,b,c; move 0 to 3 gives
        // a,b,c,d; remove 0 gives b,c,d; replace 0 gives e,c,d.
        module.addMediaItem(item("c", first))
        module.insertMediaItem(0.0, item("d", second))
        module.moveMediaItem(0.0, 3.0)
        module.removeMediaItem(0.0)
        module.replaceMediaItem(0.0, item("e", second))
        // Index 1 is c after the edits above, so c takes the new title and artist.
        module.updateMetadata(1.0, JavaOnlyMap.of("title", "New", "artist", "Someone"))
        waitFor { module.getQueue().getMap(1)?.getString("title") == "New" }
        val queue = module.getQueue()
        assertEquals(listOf("e", "c", "d"), (0 until queue.size()).map { queue.getMap(it)?.getString("id") })
        assertEquals("Someone", queue.getMap(1)?.getString("artist"))
        assertEquals(0.0, module.getActiveMediaItemIndex())
        // Six queue edits since start (add, insert, move, remove, replace, metadata update), one
        // queueChanged each.
        assertEquals(6, events("queueChanged").size)
        module.removeMediaItems(0.0, 2.0)
        module.clear()
        waitFor { module.getQueue().size() == 0 }
        // With an empty queue there is no active item, so the index is null.
        assertNull(module.getActiveMediaItemIndex())
    }

    @Test
    fun transportCallsDriveThePlayerAndGettersReportIt() {
        start(JavaOnlyMap(), item("a", first), item("b", second))
        // Robolectric plays audio far faster than its clock runs: repeating keeps the item current.
        module.setRepeatMode("one")
        module.play()
        waitFor { module.isPlaying() && module.getProgress().getDouble("position") > 0.5 }
        assertEquals("ready", module.getPlaybackState())
        module.pause()
        waitFor { !module.isPlaying() }
        module.seekTo(2.0)
        // seekTo takes seconds, and progress reports the position in seconds.
        waitFor { module.getProgress().getDouble("position") == 2.0 }
        module.seekBy(-1.5)
        // seekBy is relative: 2.0 minus 1.5 leaves 0.5.
        waitFor { module.getProgress().getDouble("position") == 0.5 }
        assertEquals(60.0, module.getProgress().getDouble("duration"), 0.01)
        module.skipToNext()
        waitFor { module.getActiveMediaItemIndex() == 1.0 }
        module.skipToPrevious()
        waitFor { module.getActiveMediaItemIndex() == 0.0 }
        module.skipToIndex(1.0)
        module.setPlaybackSpeed(1.5)
        // A volume of 1.4 is read back as 1.0 below, so volume is held at 1.
        module.setVolume(1.4)
        module.setRepeatMode("all")
        module.setShuffleEnabled(true)
        waitFor { module.isShuffleEnabled() }
        // Turning on shuffle keeps the current item at index 1, where skipToIndex put it.
        assertEquals(1.0, module.getActiveMediaItemIndex())
        assertEquals(1.5, module.getPlaybackSpeed(), 0.001)
        assertEquals(1.0, module.getVolume(), 0.001)
        assertEquals("all", module.getRepeatMode())
        module.stop()
        waitFor { module.getPlaybackState() == "idle" }
        // After stop the state is idle; retry prepares the player again until it is ready.
        module.retry()
        waitFor { module.getPlaybackState() == "ready" }
    }

    @Test
    fun playerEventsReachJavaScript() {
        // The first clip lasts one second so the transition comes soon; the second file is never
        // created, so moving to it raises the playback error.
        start(JavaOnlyMap(), item("a", wav(File(dir, "short.wav"), 1.0)), item("b", File(dir, "missing.wav")))
        module.play()
        waitFor { events("playbackError").isNotEmpty() }
        assertTrue(events("playbackStateChanged").any { it?.getString("state") == "ready" })
        assertTrue(events("isPlayingChanged").any { it?.getBoolean("isPlaying") == true })
        assertEquals("Title a", events("mediaMetadataChanged").first()?.getString("title"))
        assertEquals("b", events("mediaItemTransition").last()?.getMap("item")?.getString("id"))
        // The transition reports the index of the missing item, 1.
        assertEquals(1, events("mediaItemTransition").last()?.getInt("index"))
        // A missing file is reported under the source category, and only once.
        assertEquals("source", events("playbackError").single()?.getString("category"))
    }

    @Test
    fun streamMetadataUpdatesTheItem() {
        // An ICY stream: a block with the stream title after every 8000 bytes of audio. A plain
        // socket, since ICY players read the header name in lower case.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            server.accept().use { socket ->
                socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.count()
                val out = socket.getOutputStream()
                out.write("HTTP/1.1 200 OK\r\nicy-metaint: 8000\r\nConnection: close\r\n\r\n".toByteArray())
                // Each ICY metadata block is a length byte counted in 16-byte units followed by
                // the padded text, so the 2 written below means 32 bytes, hence the padding to 32.
                val title = "StreamTitle='Stream title';".toByteArray().copyOf(32)
                // runCatching drops the write error once the player disconnects or the socket is
                // closed.
                runCatching { second.readBytes().asList().chunked(8000).forEach { out.write(it.toByteArray() + 2 + title) } }
            }
        }
        start(JavaOnlyMap(), JavaOnlyMap.of("url", "http://127.0.0.1:${server.localPort}/live", "title", "Item title"))
        module.play()
        waitFor { events("mediaMetadataChanged").any { it?.getString("title") == "Stream title" } }
        // The stream's title replaces the item's own title in what the module reports.
        assertEquals("Stream title", module.getActiveMediaItem()?.getString("title"))
        server.close()
    }

    @Test
    fun liveItemsResumeAtTheLiveEdgeAndSkipTheCache() {
        // An empty cache map still turns caching on, which the live item has to bypass.
        val config = JavaOnlyMap.of("liveResumeBehavior", "live-edge", "cache", JavaOnlyMap())
        // Ten minutes, so that Robolectric's fast playback stays far from its end.
        start(config, item("live", wav(File(dir, "live.wav"), 600.0), "isLive", true), item("file", second))
        module.play()
        waitFor { module.isPlaying() }
        module.pause()
        module.seekTo(300.0)
        waitFor { module.getProgress().getDouble("position") == 300.0 }
        module.play()
        waitFor { module.isPlaying() }
        // Resuming the live item goes to the live edge rather than the paused 300 seconds; for
        // this file that edge is position 0, as seekToLiveEdge shows below.
        assertTrue(module.getProgress().getDouble("position") < 300.0)
        module.pause()
        module.seekTo(300.0)
        waitFor { module.getProgress().getDouble("position") == 300.0 }
        module.seekToLiveEdge()
        waitFor { module.getProgress().getDouble("position") == 0.0 }
        module.skipToNext()
        waitFor { module.getProgress().getDouble("cached") > 0 }
        val cache = TrackPlayerPlaybackService.sharedCache!!
        // Only the non-live second file has a cache entry; the live item was never cached.
        assertEquals(setOf(second.toURI().toString()), cache.keys)
    }

    @Test
    fun destroyReleasesTheControllerAndClearsTheHeaders() {
        start(JavaOnlyMap(), item("a", first, "headers", JavaOnlyMap.of("Authorization", "Bearer t")))
        // asMediaItem registered the item's headers under the file's URI.
        assertEquals(mapOf("Authorization" to "Bearer t"), MediaHeaders[first.toURI().toString()])
        module.destroy()
        // After destroy the queue is empty, the state is idle and the URL has no headers.
        assertEquals(0, module.getQueue().size())
        assertEquals("idle", module.getPlaybackState())
        assertTrue(MediaHeaders[first.toURI().toString()].isEmpty())
    }
}
