/*
 * Robolectric tests of MusicLibraryModule as its package builds it, querying a MediaStore content
 * provider that each test seeds with five audio rows. Promise results are caught by a dynamic
 * proxy, and rows flattens a returned array or page into one comma-separated string, so each query
 * is checked in one assertion. The expected ids and counts follow from the insertion order and
 * from the single non-music row being left out of every answer.
 */
package com.galvinix

import android.content.ContentValues
import android.provider.MediaStore.Audio.Media
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import mediastore.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MusicLibraryModule as MusicLibraryPackage creates it, over the stand-in MediaStore. */
@RunWith(RobolectricTestRunner::class)
class MusicLibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * single() also asserts that the package creates exactly one native module.
     */
    private val module = MusicLibraryPackage().createNativeModules(BridgeReactContext(app)).single() as MusicLibraryModule

    /** Calls [method] with a recording Promise; gives the value resolved, or the rejection's code. */
    private fun call(method: (Promise) -> Unit): Any? {
        var settled: Any? = null
        // The proxy treats every Promise method alike and keeps its first argument, so resolve
        // yields the value and reject yields the code. It returns right after the call, so only a
        // settle made before the method returns is seen.
        method(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, _, args -> settled = args[0]; null } as Promise)
        return settled
    }

    /** The [keys] of each map resolved (or of each item of a page), rows joined by commas. */
    private fun rows(result: Any?, vararg keys: String) =
        ((result as? ReadableMap)?.getArray("items") ?: result as ReadableArray).toArrayList()
            .joinToString { row -> keys.joinToString(" ") { "${(row as ReadableMap).toHashMap()[it]}" } }

    /** Ana: Alpha and Bravo on First, Charlie on Second, Ring (not music) on Tones; Ben: Delta on Third. */
    private fun seed() {
        // Registers the provider under the media authority; rejectsWithACode relies on this not
        // having run before its first query.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Inserted in this order, the rows get ids 1 to 5, so Delta is 4 and Ring is 5; the artist
        // and album ids asserted below follow the same order.
        for (track in listOf("Alpha Ana First", "Bravo Ana First", "Charlie Ana Second", "Delta Ben Third", "Ring Ana Tones")) {
            val (title, artist, album) = track.split(" ")
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.TITLE, title); put(Media.ARTIST, artist); put(Media.ALBUM, album)
                // IS_MUSIC is false only for Ring, which every query below is expected to omit.
                put(Media.DURATION, 1000); put(Media.DATA, "/$title.mp3"); put(Media.IS_MUSIC, title != "Ring")
            })
        }
    }

    @Test
    fun answersEachQuery() {
        seed()
        // Ana counts two albums and three tracks because the Tones album and Ring are left out;
        // counts come back as doubles.
        assertEquals("Ana 2.0 3.0, Ben 1.0 1.0", rows(call { module.getArtistsAsync(null, it) }, "name", "numberOfAlbums", "numberOfTracks"))
        assertEquals("First Ana 2.0, Second Ana 1.0, Third Ben 1.0", rows(call { module.getAlbumsAsync(null, it) }, "title", "artist", "numberOfSongs"))
        assertEquals("Alpha, Bravo, Charlie, Delta", rows(call { module.getTracksAsync(null, it) }, "title"))
        // Album 1 is First, the first album inserted.
        assertEquals("Alpha, Bravo", rows(call { module.getTracksByAlbumAsync("1", it) }, "title"))
        assertEquals("1 First, 2 Second", rows(call { module.getAlbumsByArtistAsync("1", it) }, "id", "title"))
        assertEquals("Alpha, Bravo, Charlie", rows(call { module.getTracksByArtistAsync("1", null, it) }, "title"))
        val delta = JavaOnlyMap.of("id", "4", "title", "Delta", "artist", "Ben", "album", "Third", "albumId", "3",
            "artistId", "2", "duration", 1000.0, "url", "/Delta.mp3")
        // The whole map must match, so an extra key or a different number type fails; duration is
        // expected as a double.
        assertEquals(delta, call { module.getTrackMetadataAsync("4", it) })
    }

    @Test
    fun pagesWithFirstAndAfter() {
        seed()
        val page = call { module.getTracksAsync(JavaOnlyMap.of("first", 2), it) } as ReadableMap
        assertEquals(listOf("Alpha, Bravo", true), listOf(rows(page, "title"), page.getBoolean("hasNextPage")))
        val rest = call { module.getTracksAsync(JavaOnlyMap.of("after", page.getString("endCursor")), it) } as ReadableMap
        assertEquals(listOf("Charlie, Delta", false), listOf(rows(rest, "title"), rest.getBoolean("hasNextPage")))
    }

    @Test
    fun rejectsWithACode() {
        // Before seed registers the provider, the query fails and rejects with ERR_QUERY.
        assertEquals("ERR_QUERY", call { module.getAlbumsAsync(null, it) }) // no MediaStore provider yet
        seed()
        assertEquals("ERR_NOT_FOUND", call { module.getTrackMetadataAsync("99", it) })
        // Id 5 exists but is Ring, so a non-music row is reported as not found, like the absent id
        // 99.
        assertEquals("ERR_NOT_FOUND", call { module.getTrackMetadataAsync("5", it) })
    }
}
