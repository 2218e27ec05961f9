/*
 * Bridges React Native calls to a Media3 MediaController that is connected to
 * TrackPlayerPlaybackService, and turns that controller's player callbacks into events sent to
 * JavaScript. setupPlayer must run first. It stores the config and connects asynchronously, and
 * only once the connection completes does controller hold a MediaController. Before that, and
 * after destroy, controller-backed actions do nothing and the synchronous getters return their
 * fallback values. Many commands go to the service as named custom session commands with their
 * arguments in a Bundle, while queue edits and some settings call Player methods on the controller
 * directly. Config, browse tree and headers are written to storage before the service is told to
 * reload them.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken

import com.norrivo.trackplayer.extensions.emitEvent
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.IsPlayingChangedEvent
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.MediaMetadataChangedEvent
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.PlaybackStateChangedEvent
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Acts as the native module and also as the Player.Listener registered on the connected
 * controller, so the same instance both sends commands and receives the resulting callbacks.
 */
class TrackPlayerModule(
    private val context: ReactApplicationContext
) : NativeTrackPlayerSpec(context), Player.Listener {

    companion object {
        /**
         * Returned by getName, so this is the name the module is registered under on the
         * JavaScript side.
         */
        const val NAME = "TrackPlayer"
        /**
         * Shared-preferences file that getSleepTimer reads the stored sleep-timer JSON from.
         */
        const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
    }

    override fun getName(): String = NAME

    /**
     * Holds the connected MediaController. It is empty until the connection in setupPlayer
     * completes and is set back to null by destroy, which is why every use below goes through a
     * nullable `it`.
     */
    private val controller = MainThreadMediaController()
    /**
     * Last metadata event actually emitted; onMediaMetadataChanged compares against it to drop
     * repeats, and onMediaItemTransition clears it.
     */
    private var lastMediaMetadata: MediaMetadataChangedEvent? = null

    @ReactMethod
    override fun setupPlayer(map: ReadableMap) {
        // The config is parsed and stored before connecting, so it is already persisted by the
        // time the session connection is built.
        val playerConfig = PlayerConfig.fromReadableMap(map)
        playerConfig.store(context)
        // Assigns a listener on the service class so that remote commands handled there are
        // forwarded to JavaScript through this context.
        TrackPlayerPlaybackService.remoteCommandListener = { context.emitEvent(it) }

        controller.run {
            // The token targets TrackPlayerPlaybackService by component name, so building the
            // controller binds to that service.
            val sessionToken =
                SessionToken(context, ComponentName(context, TrackPlayerPlaybackService::class.java))

            val controllerFuture: ListenableFuture<MediaController> =
                MediaController.Builder(context, sessionToken).buildAsync()

            // Runs on whichever thread completes the future, because of directExecutor. The module
            // registers itself as listener before publishing the controller, then asks the service
            // to rebuild its browse tree from what is stored.
            controllerFuture.addListener({
                val mediaController = controllerFuture.get()
                mediaController.addListener(this@TrackPlayerModule)

                controller.set(mediaController)

                // Send custom command to update browse tree
                mediaController.sendCustomCommand(
                    SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY),
                    Bundle.EMPTY
                )
            }, MoreExecutors.directExecutor())
        }
    }

    // MARK: - Playback Controls

    @ReactMethod
    override fun play() {
        // Playback commands like this one send the custom action name with empty extras; they are
        // silently dropped when no controller is connected yet.
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.play", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun seekToLiveEdge() {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.seek_to_live_edge", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun pause() {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.pause", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun stop() {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.stop", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun seekTo(position: Double) {
        controller.run {
            val bundle = Bundle().apply {
                // Converts seconds from JavaScript to whole milliseconds, truncating. For example,
                // 12.5 becomes 12500 and 1.2345 becomes 1234.
                putLong("positionMs", (position * 1000).toLong())
            }
            it?.sendCustomCommand(
                SessionCommand("trackplayer.seek_to", Bundle.EMPTY),
                bundle
            )
        }
    }

    @ReactMethod
    override fun seekBy(offset: Double) {
        controller.run {
            val bundle = Bundle().apply {
                // Unlike seekTo, the offset is sent as seconds in a double, unconverted; a
                // negative value is passed through as is.
                putDouble("offsetSeconds", offset)
            }
            it?.sendCustomCommand(
                SessionCommand("trackplayer.seek_by", Bundle.EMPTY),
                bundle
            )
        }
    }

    @ReactMethod
    override fun skipToNext() {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun skipToPrevious() {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun skipToIndex(index: Double) {
        controller.run {
            if (it == null) return@run
            // Fractional indices truncate, so 2.9 becomes 2. With 3 items only 0 to 2 pass the
            // check, and out-of-range indices are ignored rather than thrown.
            val idx = index.toInt()
            if (idx >= 0 && idx < it.mediaItemCount) {
                // Seeks directly on the controller, without a custom command, and starts the
                // target item at position 0.
                it.seekTo(idx, 0L)
            }
        }
    }

    @ReactMethod
    override fun retry() {
        // Re-prepares the current player, which is how a player left idle by an error is brought
        // back to loading.
        controller.run { it?.prepare() }
    }

    @ReactMethod
    override fun clearCache() {
        // The cache is cleared on a fresh single-thread executor, off the calling thread. Each
        // call creates its own executor and shuts it down, so its thread ends after the clear.
        Executors.newSingleThreadExecutor().apply { execute { TrackPlayerPlaybackService.clearCache() }; shutdown() }
    }

    @ReactMethod
    override fun setPlaybackSpeed(speed: Double) {
        // Applied directly on the controller; the Double is narrowed to Float, with no range check
        // here.
        controller.run { it?.setPlaybackSpeed(speed.toFloat()) }
    }

    @ReactMethod
    override fun setVolume(volume: Double) {
        // Volume is clamped to the 0 to 1 range. For example, 1.4 becomes 1.0 and -0.2 becomes
        // 0.0.
        controller.run { it?.volume = (volume.toFloat().coerceIn(0f, 1f)) }
    }

    // MARK: - Queue Management

    @ReactMethod
    override fun setMediaItem(map: ReadableMap) {
        // The map is converted to a TrackPlayerMediaItem before the controller block, so parsing
        // happens even when no controller is connected.
        val trackPlayerMediaItem = TrackPlayerMediaItem.fromReadableMap(map)
        controller.run {
            it?.setMediaItem(trackPlayerMediaItem.asMediaItem(context))
            // Preparing straight after replacing the queue starts loading the new item without a
            // separate call from JavaScript.
            it?.prepare()
        }
        // The queue-changed event is sent outside the controller block, so it does not depend on a
        // controller being present.
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun setMediaItems(data: ReadableArray, startIndex: Double) {
        // Null entries are skipped during conversion, so startIndex refers to positions in the
        // filtered list.
        val mediaItems = readableArrayToMediaItems(data)
        controller.run {
            // startIndex is truncated to Int, and every queue replacement starts at position 0.
            it?.setMediaItems(mediaItems, startIndex.toInt(), 0L)
            it?.prepare()
        }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItem(map: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        controller.run { it?.addMediaItem(mediaItem) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItems(data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)
        controller.run {
            it?.addMediaItems(mediaItems)
        }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        // Inserts before the given position; the index is truncated to Int, with no range check in
        // this method.
        controller.run { it?.addMediaItem(index.toInt(), mediaItem) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItems(index: Double, data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)
        controller.run {
            it?.addMediaItems(index.toInt(), mediaItems)
        }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItem(index: Double) {
        controller.run { it?.removeMediaItem(index.toInt()) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItems(fromIndex: Double, toIndex: Double) {
        controller.run {
            // toIndex is exclusive in Player.removeMediaItems, so (1, 3) removes the items at 1
            // and 2.
            it?.removeMediaItems(fromIndex.toInt(), toIndex.toInt())
        }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun clear() {
        controller.run { it?.clearMediaItems() }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun replaceMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        // Replaces only the item at the index, leaving the rest of the queue and its order
        // unchanged.
        controller.run { it?.replaceMediaItem(index.toInt(), mediaItem) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun moveMediaItem(fromIndex: Double, toIndex: Double) {
        controller.run {
            // Moves one item so that it ends up at toIndex in the resulting queue, shifting the
            // items in between by one.
            it?.moveMediaItem(fromIndex.toInt(), toIndex.toInt())
        }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun updateMetadata(index: Double, metadata: ReadableMap) {
        controller.run { mc ->
            if (mc == null) return@run
            val idx = index.toInt()
            // An index outside the current queue is ignored without an error or event.
            if (idx < 0 || idx >= mc.mediaItemCount) return@run

            val existingItem = mc.getMediaItemAt(idx)
            val existingMetadata = existingItem.mediaMetadata
            // Starts from a copy of the existing metadata, so any field not named in the map keeps
            // its current value.
            val metaBuilder = MediaMetadata.Builder()
                .populate(existingMetadata)

            // A key that is present but null clears that field, because getString returns null and
            // the setter stores it.
            if (metadata.hasKey("title")) metaBuilder.setTitle(metadata.getString("title"))
            if (metadata.hasKey("artist")) metaBuilder.setArtist(metadata.getString("artist"))
            if (metadata.hasKey("albumTitle")) metaBuilder.setAlbumTitle(metadata.getString("albumTitle"))
            // artworkUrl is parsed as a Uri; a present null value clears the artwork URI.
            if (metadata.hasKey("artworkUrl")) metaBuilder.setArtworkUri(
                metadata.getString("artworkUrl")?.let { Uri.parse(it) }
            )

            val newMetadata = metaBuilder.build()
            val newItem = existingItem.buildUpon()
                .setMediaMetadata(newMetadata)
                .build()

            // The item is swapped in place with the same configuration and new metadata; unlike
            // the queue calls above, no QueueChangedEvent is emitted here.
            mc.replaceMediaItem(idx, newItem)
        }
    }

    // MARK: - State Accessors

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackState(): String {
        // sync returns the block's value to the blocking JS call; a missing controller gives null,
        // which falls through to "idle".
        return controller.sync {
            when (it?.playbackState) {
                Player.STATE_READY -> "ready"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_ENDED -> "ended"
                else -> "idle" // STATE_IDLE belongs in here too.
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isPlaying(): Boolean {
        // With no controller connected, this reports not playing.
        return controller.sync { it?.isPlaying ?: false }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getProgress(): WritableMap {
        return controller.sync {
            val map = Arguments.createMap()
            // Without a controller every field is reported as 0.0, so callers always receive all
            // four keys.
            if (it == null) {
                map.putDouble("position", 0.0)
                map.putDouble("duration", 0.0)
                map.putDouble("buffered", 0.0)
                map.putDouble("cached", 0.0)
            } else {
                val duration = it.duration
                // All positions are converted from milliseconds to seconds as doubles, for example
                // 90500 ms becomes 90.5.
                map.putDouble("position", it.currentPosition / 1000.0)
                map.putDouble("duration", duration / 1000.0)
                map.putDouble("buffered", it.bufferedPosition / 1000.0)

                // Cached = the share of this URI's bytes in the shared disk
                // cache, expressed in seconds of the track's duration.
                val cache = TrackPlayerPlaybackService.sharedCache
                // The current item's URI string is used as the cache key when querying the shared
                // cache.
                val mediaUri = it.currentMediaItem?.localConfiguration?.uri?.toString()
                // A positive duration is required because cached seconds are scaled by it.
                if (cache != null && mediaUri != null && duration > 0) {
                    val contentMetadata = cache.getContentMetadata(mediaUri)
                    // The content length recorded in the cache metadata can be unset or
                    // non-positive when the length is unknown, which the next check treats as
                    // nothing cached.
                    val totalBytes = ContentMetadata.getContentLength(contentMetadata)

                    if (totalBytes > 0) {
                        val cachedBytes = cache.getCachedBytes(mediaUri, 0, totalBytes)
                        // Worked example: with 1,000,000 of 4,000,000 bytes cached and a duration
                        // of 200000 ms, the fraction is 0.25, giving 50 seconds cached.
                        val fraction = cachedBytes.toDouble() / totalBytes
                        map.putDouble("cached", fraction * (duration / 1000.0))
                    } else {
                        map.putDouble("cached", 0.0)
                    }
                } else {
                    map.putDouble("cached", 0.0)
                }
            }
            map
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackSpeed(): Double {
        // Falls back to normal speed, 1.0, when no controller is connected.
        return controller.sync { it?.playbackParameters?.speed?.toDouble() ?: 1.0 }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getVolume(): Double {
        // Falls back to full volume, 1.0, when no controller is connected.
        return controller.sync { it?.volume?.toDouble() ?: 1.0 }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItem(): WritableMap? {
        return controller.sync {
            // Returns null when there is no controller or no current item; otherwise the item is
            // rebuilt from the Media3 item into the JS shape.
            it?.currentMediaItem?.let { mediaItem ->
                TrackPlayerMediaItem.fromMediaItem(mediaItem).toWritableMap()
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItemIndex(): Double? {
        return controller.sync {
            // An empty queue reports null instead of an index, so callers can tell an empty queue
            // apart from index 0.
            if (it == null || it.mediaItemCount == 0) null
            else it.currentMediaItemIndex.toDouble()
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getQueue(): WritableArray {
        return controller.sync {
            val array = Arguments.createArray()
            it?.let { player ->
                for (i in 0 until player.mediaItemCount) {
                    val mediaItem = player.getMediaItemAt(i)
                    array.pushMap(TrackPlayerMediaItem.fromMediaItem(mediaItem).toWritableMap())
                }
            }
            array
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getRepeatMode(): String {
        return controller.sync {
            when (it?.repeatMode) {
                Player.REPEAT_MODE_OFF -> "off"
                Player.REPEAT_MODE_ONE -> "one"
                Player.REPEAT_MODE_ALL -> "all"
                else -> "off"
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isShuffleEnabled(): Boolean {
        // With no controller connected, this reports shuffle as disabled.
        return controller.sync { it?.shuffleModeEnabled ?: false }
    }

    // MARK: - Configuration

    @ReactMethod
    override fun setCommands(commands: ReadableMap) {
        // Load current config, update commands, store back
        val currentConfig = PlayerConfig().load(context)
        // Follows a load, modify, store sequence, so commands are merged into the saved config
        // rather than replacing the other settings.
        val updatedConfig = currentConfig.withCommands(commands)
        updatedConfig.store(context)

        // Notify service to update commands
        controller.run {
            // Sent after storing, so the service reads the updated config when it handles this
            // command.
            it?.sendCustomCommand(
                SessionCommand("trackplayer.update_commands", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    @ReactMethod
    override fun setRepeatMode(mode: String) {
        controller.run {
            // Any string other than "one" or "all" turns repeat off.
            val repeatMode = when (mode) {
                "one" -> Player.REPEAT_MODE_ONE
                "all" -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
            it?.setRepeatMode(repeatMode)
        }
    }

    @ReactMethod
    override fun setShuffleEnabled(enabled: Boolean) {
        // Applied directly on the controller rather than through a custom command.
        controller.run { it?.setShuffleModeEnabled(enabled) }
    }

    @ReactMethod
    override fun setBrowseTree(categories: ReadableArray) {
        // The browse tree is parsed and stored even when no controller is connected; setupPlayer
        // sends the same update command once it connects.
        val browseTree = BrowseTree.fromReadableArray(categories)
        browseTree.store(context)

        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    // MARK: - Progress Sync

    @ReactMethod
    override fun updateProgressSyncHeaders(headers: ReadableMap) {
        val currentConfig = PlayerConfig().load(context)

        // Convert headers to Map<String, String>
        val headersMap = mutableMapOf<String, String>()
        // Walks every key; entries whose value is null are skipped.
        headers.keySetIterator().let { iterator ->
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                val value = headers.getString(key)
                if (value != null) headersMap[key] = value
            }
        }

        // Create updated config with new headers
        val updatedConfig = currentConfig.copy(progressSyncHttpHeaders = headersMap)
        // The whole header map is replaced rather than merged, so headers left out of this call
        // are dropped from the stored config.
        updatedConfig.store(context)

        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    // MARK: - Sleep Timer

    @ReactMethod
    override fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        controller.run {
            val bundle = Bundle().apply {
                // Both durations are passed in seconds, unconverted.
                putDouble("seconds", seconds)
                putDouble("fadeOutSeconds", fadeOutSeconds)
            }
            it?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY),
                bundle
            )
        }
    }

    @ReactMethod
    override fun sleepAfterMediaItemAtIndex(index: Double) {
        controller.run {
            val bundle = Bundle().apply {
                // The index is truncated to Int before being sent, and it is not range-checked
                // here.
                putInt("index", index.toInt())
            }
            it?.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY),
                bundle
            )
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getSleepTimer(): WritableMap? {
        // Reads shared preferences directly instead of asking the controller, so this works even
        // without a connected session.
        val prefs = context.getSharedPreferences(PLAYER_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        // No stored state means no active timer, and null is returned.
        val json = prefs.getString("sleep_timer_state", null) ?: return null

        return try {
            val obj = JSONObject(json)
            val type = obj.getString("type")
            val map = Arguments.createMap()
            map.putString("type", type)

            // A "time" timer carries remaining and fade-out seconds; any other type is read as an
            // index-based timer.
            if (type == "time") {
                map.putDouble("remainingSeconds", obj.getDouble("remainingSeconds"))
                map.putDouble("fadeOutSeconds", obj.getDouble("fadeOutSeconds"))
            } else {
                map.putInt("index", obj.getInt("index"))
            }

            map
        } catch (e: Exception) {
            // A malformed JSON string or a missing field makes the whole result null, not a
            // partial map.
            null
        }
    }

    @ReactMethod
    override fun cancelSleepTimer() {
        controller.run {
            it?.sendCustomCommand(
                SessionCommand("trackplayer.cancel_sleep_timer", Bundle.EMPTY),
                Bundle.EMPTY
            )
        }
    }

    // MARK: - Preload

    @ReactMethod
    override fun preload(item: ReadableMap, duration: Double) {
        // Items without a usable URL are ignored.
        val url = extractUrl(item) ?: return
        // duration is currently unused; only the URI is sent to the service.
        controller.run {
            val bundle = Bundle().apply { putString("uri", url) }
            it?.sendCustomCommand(
                SessionCommand("trackplayer.preload", Bundle.EMPTY),
                bundle
            )
        }
    }

    @ReactMethod
    override fun cancelPreload(item: ReadableMap) {
        // The URL is resolved exactly as in preload, so the service receives the same key to
        // cancel.
        val url = extractUrl(item) ?: return
        controller.run {
            val bundle = Bundle().apply { putString("uri", url) }
            it?.sendCustomCommand(
                SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY),
                bundle
            )
        }
    }

    /**
     * Pulls the preloadable URL out of a TrackPlayerMediaItem-shaped map: the `url`
     * field may be a plain string or a `{ uri }` object.
     */
    private fun extractUrl(item: ReadableMap): String? {
        if (!item.hasKey("url")) return null
        val urlValue = item.getDynamic("url")
        val raw = when (urlValue.type) {
            ReadableType.String -> urlValue.asString()
            ReadableType.Map -> item.getMap("url")?.getString("uri")
            else -> null
        } ?: return null
        // Asset references are resolved here so the service receives a plain URL.
        return TrackPlayerMediaItem.resolveAssetUrl(context, raw)
    }

    // MARK: - Destroy

    @ReactMethod
    override fun destroy() {
        // The listener is removed before release so this module stops receiving callbacks, and
        // clearing the field turns later controller-backed calls into no-ops until setupPlayer
        // runs again.
        controller.run {
            it?.removeListener(this@TrackPlayerModule)
            it?.release()
            controller.set(null)
        }
        // MediaHeaders is cleared even when no controller was connected.
        MediaHeaders.clear()
    }

    // MARK: - Event Emitter

    override fun addListener(eventType: String?) = Unit

    /**
     * Both listener hooks are no-ops; events are emitted without counting JavaScript subscribers.
     */
    override fun removeListeners(count: Double) = Unit

    // MARK: - Player.Listener Event Overrides.

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        context.emitEvent(IsPlayingChangedEvent(isPlaying))
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Clearing the last metadata lets the new item's metadata be emitted even if it matches
        // the previous item's metadata.
        lastMediaMetadata = null
        // Transitions are not reported when no controller is stored, because the index is read
        // from the controller rather than from the callback.
        val mediaController = controller.get() ?: return
        val currentItemMap = mediaItem?.let {
            TrackPlayerMediaItem.fromMediaItem(it).toWritableMap()
        }
        context.emitEvent(MediaItemTransitionEvent(
            index = mediaController.currentMediaItemIndex,
            item = currentItemMap
        ))
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors are reduced to a category string plus the message, with a fixed text when the
        // exception has no message.
        context.emitEvent(PlaybackErrorEvent(
            category = classifyError(error),
            message = error.message ?: "Unknown playback error"
        ))
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Uses the same state strings as getPlaybackState, so events and polling agree.
        val stateString = when (playbackState) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }
        context.emitEvent(PlaybackStateChangedEvent(stateString))
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Skip empty and repeated metadata events
        val metadataEvent = MediaMetadataChangedEvent(
            title = mediaMetadata.title?.toString(),
            artist = mediaMetadata.artist?.toString(),
            albumTitle = mediaMetadata.albumTitle?.toString(),
            artworkUri = mediaMetadata.artworkUri?.toString(),
            genre = mediaMetadata.genre?.toString()
        )
        // An event is empty only when all five fields are null; a single field being set is enough
        // to emit it.
        val isEmpty = metadataEvent.title == null
            && metadataEvent.artist == null
            && metadataEvent.albumTitle == null
            && metadataEvent.artworkUri == null
            && metadataEvent.genre == null
        // Repeats are found by comparing with the last emitted event using the event type's
        // equals.
        if (isEmpty || metadataEvent == lastMediaMetadata) return

        lastMediaMetadata = metadataEvent
        context.emitEvent(metadataEvent)
    }

    private fun classifyError(error: PlaybackException): String {
        // PlaybackException.ERROR_CODE_* values — map to our canonical categories
        return when (error.errorCode) {
            // Timeouts, connection failures, unspecified IO and falling behind a live window are
            // grouped as "network".
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "network"
            // HTTP, file, permission, parsing and DRM failures are grouped as "source".
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED,
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION,
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR,
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED,
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "source"
            // Decoder and audio-track failures are grouped as "renderer"; any code not listed
            // becomes "unknown".
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "renderer"
            else -> "unknown"
        }
    }

    private fun readableArrayToMediaItems(array: ReadableArray): List<MediaItem> {
        val items = mutableListOf<MediaItem>()
        for (i in 0 until array.size()) {
            // Null entries are skipped. For example, [a, null, b] produces [a, b], which shifts
            // the indices of the later items.
            val map = array.getMap(i) ?: continue
            val mediaItem = TrackPlayerMediaItem.fromReadableMap(map)
            // Each entry is parsed into a TrackPlayerMediaItem and converted with the context.
            items.add(mediaItem.asMediaItem(context))
        }
        // The list keeps the surviving input order and is empty for an empty array.
        return items
    }
}
