/*
 * Answers JavaScript's questions about the device's audio library by reading MediaStore through
 * the content resolver and settling a promise with maps and arrays. Each public method picks a
 * table description, a selection and its arguments, then hands query a function that turns the
 * cursor into a result. query closes the cursor and turns any exception into a rejection. List
 * methods go through page, which slices the cursor by offset, while the album and artist lookups
 * return every row. Track queries only return rows whose IS_MUSIC is non-zero.
 */
package com.galvinix

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore.Audio
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/** The device's audio library from MediaStore, as JavaScript maps and arrays. */
class MusicLibraryModule(private val context: ReactApplicationContext) : NativeMusicLibrarySpec(context) {
    /** A MediaStore table: its URI, sort order and the JavaScript key of each column read. */
    private class Kind(val uri: Uri, val sort: String, vararg val keys: Pair<String, String>) {
        /**
         * Columns follow the order of keys, so row can read cursor column i for key i.
         */
        val columns = keys.map { it.second }.toTypedArray()

        /** The cursor's row as a map: ids as strings, other numbers as doubles. */
        fun row(c: Cursor): WritableMap = Arguments.createMap().apply {
            keys.forEachIndexed { i, (key, _) ->
                when {
                    c.isNull(i) -> putNull(key)
                    // Ids stay strings so they can be passed back into the String-taking lookups,
                    // e.g. _ID 42 becomes "42". Other numeric columns such as duration become
                    // doubles, e.g. 3500 becomes 3500.0.
                    key == "id" || key.endsWith("Id") || c.getType(i) == Cursor.FIELD_TYPE_STRING -> putString(key, c.getString(i))
                    else -> putDouble(key, c.getDouble(i))
                }
            }
        }
    }

    override fun getArtistsAsync(options: ReadableMap?, promise: Promise) =
        query(promise, ARTISTS) { page(it, ARTISTS, options) }

    override fun getAlbumsAsync(options: ReadableMap?, promise: Promise) =
        query(promise, ALBUMS) { page(it, ALBUMS, options) }

    override fun getTracksAsync(options: ReadableMap?, promise: Promise) =
        query(promise, TRACKS, MUSIC) { page(it, TRACKS, options) }

    override fun getTrackMetadataAsync(trackId: String, promise: Promise) =
        query(promise, TRACKS, "$MUSIC AND ${Audio.Media._ID} = ?", trackId) {
            // An empty cursor throws NoSuchElementException, which query turns into ERR_NOT_FOUND.
            if (it.moveToFirst()) TRACKS.row(it) else throw NoSuchElementException("No track $trackId")
        }

    override fun getTracksByAlbumAsync(albumId: String, promise: Promise) =
        query(promise, TRACKS, "$MUSIC AND ${Audio.Media.ALBUM_ID} = ?", albumId) { rows(it, TRACKS) }

    override fun getAlbumsByArtistAsync(artistId: String, promise: Promise) {
        // A non-numeric id falls back to -1 instead of throwing, so the query still runs.
        val uri = Audio.Artists.Albums.getContentUri("external", artistId.toLongOrNull() ?: -1)
        // The named uri argument is needed because where and args are left at their defaults.
        query(promise, ALBUMS, uri = uri) { rows(it, ALBUMS) }
    }

    override fun getTracksByArtistAsync(artistId: String, options: ReadableMap?, promise: Promise) =
        query(promise, TRACKS, "$MUSIC AND ${Audio.Media.ARTIST_ID} = ?", artistId) { page(it, TRACKS, options) }

    /** Queries [kind] and resolves with what [answer] makes of the cursor, or rejects. */
    private fun query(
        promise: Promise, kind: Kind, where: String? = null, vararg args: String, uri: Uri = kind.uri,
        answer: (Cursor) -> Any,
    ) {
        try {
            // A null cursor from the resolver becomes an IllegalStateException through error and
            // is rejected as ERR_QUERY.
            val cursor = context.contentResolver.query(uri, kind.columns, where, args, kind.sort)
                ?: error("No answer from MediaStore for $uri")
            // use closes the cursor after answer returns, and also when it throws.
            promise.resolve(cursor.use(answer))
        } catch (e: Exception) {
            promise.reject(if (e is NoSuchElementException) "ERR_NOT_FOUND" else "ERR_QUERY", e.message, e)
        }
    }

    /** Up to [count] rows from position [start], as maps. */
    private fun rows(c: Cursor, kind: Kind, start: Int = 0, count: Int = Int.MAX_VALUE) =
        Arguments.createArray().apply { while (size() < count && c.moveToPosition(start + size())) pushMap(kind.row(c)) }

    /** The page that options' `first` and `after` (an offset the previous page ended at) ask for. */
    private fun page(c: Cursor, kind: Kind, options: ReadableMap?): WritableMap {
        val o = options?.toHashMap().orEmpty()
        // after arrives as a string offset; a non-numeric one throws NumberFormatException, which
        // becomes ERR_QUERY. first arrives as a JavaScript number.
        val start = (o["after"] as String?)?.toInt() ?: 0
        val items = rows(c, kind, start, (o["first"] as Number?)?.toInt() ?: Int.MAX_VALUE)
        val end = start + items.size()
        return Arguments.createMap().apply {
            putArray("items", items)
            // For example, 12 rows with first 5 and after "5" give rows 5 to 9, end 10,
            // hasNextPage true and endCursor "10". An empty page gives a null endCursor.
            putBoolean("hasNextPage", end < c.count)
            putString("endCursor", if (items.size() > 0) end.toString() else null)
        }
    }

    private companion object {
        const val MUSIC = "${Audio.Media.IS_MUSIC} != 0"
        /**
         * Sorting by title and then _ID gives a fixed row order, so an offset taken from endCursor
         * points at the same row on the next call.
         */
        val TRACKS = Kind(
            Audio.Media.EXTERNAL_CONTENT_URI, "${Audio.Media.TITLE}, ${Audio.Media._ID}",
            "id" to Audio.Media._ID, "title" to Audio.Media.TITLE, "artist" to Audio.Media.ARTIST,
            "album" to Audio.Media.ALBUM, "albumId" to Audio.Media.ALBUM_ID, "artistId" to Audio.Media.ARTIST_ID,
            "duration" to Audio.Media.DURATION, "url" to Audio.Media.DATA,
        )
        val ALBUMS = Kind(
            Audio.Albums.EXTERNAL_CONTENT_URI, "${Audio.Albums.ALBUM}, ${Audio.Albums._ID}",
            "id" to Audio.Albums._ID, "title" to Audio.Albums.ALBUM, "artist" to Audio.Albums.ARTIST,
            "numberOfSongs" to Audio.Albums.NUMBER_OF_SONGS,
        )
        val ARTISTS = Kind(
            Audio.Artists.EXTERNAL_CONTENT_URI, "${Audio.Artists.ARTIST}, ${Audio.Artists._ID}",
            "id" to Audio.Artists._ID, "name" to Audio.Artists.ARTIST,
            "numberOfAlbums" to Audio.Artists.NUMBER_OF_ALBUMS, "numberOfTracks" to Audio.Artists.NUMBER_OF_TRACKS,
        )
    }
}
