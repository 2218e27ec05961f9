/*
 * Events the module sends to JavaScript, each a subclass that fixes its event name and turns its
 * own fields into a React Native map. Each toWritableMap builds a new map on every call, so every
 * emit gets its own payload.
 */
package com.norrivo.trackplayer.models

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/** An event for JavaScript: its name and its payload. */
abstract class TrackPlayerEvent(val name: String) {
    abstract fun toWritableMap(): WritableMap
}

data class IsPlayingChangedEvent(val isPlaying: Boolean) : TrackPlayerEvent("isPlayingChanged") {
    override fun toWritableMap(): WritableMap = Arguments.createMap().apply { putBoolean("isPlaying", isPlaying) }
}

/**
 * When item is null, putMap writes the item key with a null value, so JavaScript still finds the
 * key.
 */
data class MediaItemTransitionEvent(val index: Int, val item: WritableMap?) : TrackPlayerEvent("mediaItemTransition") {
    override fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putInt("index", index)
        putMap("item", item)
    }
}

data class MediaMetadataChangedEvent(
    val title: String?,
    val artist: String?,
    val albumTitle: String?,
    val artworkUri: String?,
    val genre: String?,
) : TrackPlayerEvent("mediaMetadataChanged") {
    /**
     * Null fields are still written, as null values, so every payload carries all five keys.
     */
    override fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putString("title", title)
        putString("artist", artist)
        putString("albumTitle", albumTitle)
        putString("artworkUri", artworkUri)
        putString("genre", genre)
    }
}

data class PlaybackErrorEvent(val category: String, val message: String) : TrackPlayerEvent("playbackError") {
    override fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putString("category", category)
        putString("message", message)
    }
}

data class PlaybackStateChangedEvent(val state: String) : TrackPlayerEvent("playbackStateChanged") {
    override fun toWritableMap(): WritableMap = Arguments.createMap().apply { putString("state", state) }
}

/**
 * An empty payload: the event's name alone reports that the queue changed.
 */
class QueueChangedEvent : TrackPlayerEvent("queueChanged") {
    override fun toWritableMap(): WritableMap = Arguments.createMap()
}

/** A command from a controller outside the module that the config hands to JavaScript. */
data class RemoteCommandEvent(val command: String, val position: Double?) : TrackPlayerEvent("remoteCommand") {
    override fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putString("command", command)
        // Unlike the other events' null fields, a null position is left out, so the key is absent
        // rather than null.
        position?.let { putDouble("position", it) }
    }
}
