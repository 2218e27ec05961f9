/*
 * Drives the browse tree end to end: the module stores a tree, and a Media3 MediaBrowser connects
 * to the playback service, reads the root, a category and an item, hears of changes to a category
 * it subscribed to, and plays an item it names only by media id. The await helper polls the future
 * with waitFor until it is done, so get returns at once.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowseTreeTest : TrackPlayerTestBase() {
    /**
     * A sixty-second clip used as the audio of every item in the tree.
     */
    private val audio = wav(File(app.cacheDir, "audio.wav"), 60.0)

    private fun <T : Any> ListenableFuture<T>.await(): T {
        waitFor { isDone }
        return get()
    }

    @Test
    fun aMediaBrowserSeesTheTreeItsUpdatesAndPlaysItsItems() {
        start(JavaOnlyMap())
        val favourites = JavaOnlyMap.of("id", "favs", "title", "Favourites", "items", JavaOnlyArray.of(item("a", audio, "artist", "Ann")))
        module.setBrowseTree(JavaOnlyArray.of(favourites))
        val changes = mutableListOf<Pair<String, Int>>()
        val browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, TrackPlayerPlaybackService::class.java)))
            .setListener(object : MediaBrowser.Listener {
                override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {
                    // Records each change notice as parent id and item count, for the wait after
                    // the tree is replaced.
                    changes += parentId to itemCount
                }
            })
            .buildAsync().await()

        val root = browser.getLibraryRoot(null).await().value!!
        val categories = browser.getChildren(root.mediaId, 0, 10, null).await().value!!
        assertEquals(listOf("Favourites"), categories.map { it.mediaMetadata.title.toString() })
        // Categories come back as browsable nodes and items as playable ones; the flags are read
        // as non-null.
        assertTrue(categories.single().mediaMetadata.isBrowsable!!)
        val items = browser.getChildren("favs", 0, 10, null).await().value!!
        assertEquals("Ann", items.single().mediaMetadata.artist)
        assertTrue(items.single().mediaMetadata.isPlayable!!)
        assertEquals("a", browser.getItem("a").await().value!!.mediaId)

        // Only a subscribed browser is sent onChildrenChanged for favs, so the subscription has to
        // come before the update.
        browser.subscribe("favs", null).await()
        favourites.putArray("items", JavaOnlyArray.of(item("a", audio), item("b", audio)))
        module.setBrowseTree(JavaOnlyArray.of(favourites))
        // The replaced tree gives favs two items, which the listener should report.
        waitFor { ("favs" to 2) in changes }

        // This item carries only an id and no URI, so the url and title asserted below show the
        // service resolved "b" from the stored tree.
        browser.setMediaItem(MediaItem.Builder().setMediaId("b").build())
        browser.prepare()
        browser.play()
        waitFor { module.isPlaying() }
        assertEquals(audio.toURI().toString(), module.getActiveMediaItem()?.getString("url"))
        assertEquals("Title b", module.getActiveMediaItem()?.getString("title"))
        // An unknown parent id gives a failure code rather than an empty list.
        assertFalse(browser.getChildren("nothing", 0, 10, null).await().resultCode == LibraryResult.RESULT_SUCCESS)
        browser.release()
    }
}
