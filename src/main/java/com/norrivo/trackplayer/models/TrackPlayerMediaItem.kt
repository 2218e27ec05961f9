/*
 * Converts a queue item between three forms: the React Native maps that JavaScript sends and
 * receives, the serializable data class, and Media3's MediaItem. asMediaItem goes toward Media3
 * and records the item's headers in the shared MediaHeaders map under the resolved URL.
 * fromMediaItem comes back and reads those headers by the URL string it finds on the item, so
 * headers survive the round trip only when the two strings match. Bare names are resolved to
 * raw-resource URIs first.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import kotlinx.serialization.Serializable

/**
 * A queue item as JavaScript sends and receives it. `url` is a plain URL, a file path or the name
 * of a raw resource; `headers` are sent with the HTTP requests for it.
 */
@Serializable
data class TrackPlayerMediaItem(
    val id: String? = null,
    val url: String,
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
    val genre: String? = null,
    val isLive: Boolean = false,
    val headers: Map<String, String>? = null,
) {
    /** The Media3 item; it also registers the item's headers for its URL. */
    fun asMediaItem(context: Context): MediaItem {
        // The resolved URI, not the raw url, keys the headers and serves as the media URI, so a
        // raw resource name becomes an android.resource URI everywhere below.
        val uri = resolveAssetUrl(context, url)
        // Headers are only added here; an item without headers leaves any earlier entry for the
        // same URI in place.
        headers?.let { MediaHeaders[uri] = it }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(albumTitle)
            .setArtworkUri(artworkUrl?.let { Uri.parse(it) })
            .setGenre(genre)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setExtras(Bundle().apply { putBoolean("isLive", isLive) })
            .build()
        // Without an id the URI becomes the media id, so two id-less items with the same URL share
        // one id.
        return MediaItem.Builder().setMediaId(id ?: uri).setUri(uri).setMediaMetadata(metadata).build()
    }

    fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putString("id", id)
        putString("url", url)
        putString("title", title)
        putString("artist", artist)
        putString("albumTitle", albumTitle)
        putString("artworkUrl", artworkUrl)
        putString("genre", genre)
        putBoolean("isLive", isLive)
        // The headers key is written only when headers are set, so an absent key means no headers.
        headers?.let { putMap("headers", Arguments.createMap().apply { it.forEach { (key, value) -> putString(key, value) } }) }
    }

    companion object {
        fun fromReadableMap(map: ReadableMap): TrackPlayerMediaItem {
            // url comes either as a string or as an object whose uri field holds it; a null result
            // becomes an empty url below.
            val url = if (map.getType("url") == ReadableType.Map) map.getMap("url")?.getString("uri") else map.getString("url")
            return TrackPlayerMediaItem(
                id = map.getString("id"),
                url = url ?: "",
                title = map.getString("title"),
                artist = map.getString("artist"),
                albumTitle = map.getString("albumTitle"),
                artworkUrl = map.getString("artworkUrl"),
                genre = map.getString("genre"),
                isLive = map.hasKey("isLive") && map.getBoolean("isLive"),
                headers = map.getMap("headers")?.toHashMap()?.mapValues { it.value.toString() },
            )
        }

        fun fromMediaItem(mediaItem: MediaItem): TrackPlayerMediaItem {
            val metadata = mediaItem.mediaMetadata
            // The item's local URI is preferred, the request metadata's URI is the fallback, and
            // an empty string is used when neither is set.
            val url = (mediaItem.localConfiguration?.uri ?: mediaItem.requestMetadata.mediaUri)?.toString() ?: ""
            return TrackPlayerMediaItem(
                id = mediaItem.mediaId,
                url = url,
                title = metadata.title?.toString(),
                artist = metadata.artist?.toString(),
                albumTitle = metadata.albumTitle?.toString(),
                artworkUrl = metadata.artworkUri?.toString(),
                genre = metadata.genre?.toString(),
                isLive = metadata.extras?.getBoolean("isLive", false) == true,
                headers = MediaHeaders[url].ifEmpty { null },
            )
        }

        /** A URL or path is kept; a bare name is looked up among the app's raw resources. */
        fun resolveAssetUrl(context: Context, raw: String): String {
            // A path such as /a.mp3, or any string with a URI scheme, is returned as it is.
            if (raw.startsWith("/") || Uri.parse(raw).scheme != null) return raw
            val id = context.resources.getIdentifier(raw, "raw", context.packageName)
            return if (id == 0) raw else "android.resource://${context.packageName}/$id"
        }
    }
}
