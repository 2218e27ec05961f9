/*
 * Runs playback for the track player as a Media3 library session. onCreate reads PlayerConfig once
 * and builds the pieces: HTTP data sources with per-URL headers, optionally behind the shared disk
 * cache, then an ExoPlayer, and a CastPlayer around it when Cast initialises. The session it
 * publishes shows that player wrapped in RemoteCommandPlayer. Custom commands act on the unwrapped
 * player and may reload the config, while outside controllers go through the wrapper. A
 * main-thread handler runs the sleep timer and progress-sync loops, and a thread pool runs
 * preloads and HTTP posts. onDestroy stops both and releases the cache.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.cast.CastPlayer
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.android.gms.cast.framework.CastContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.RemoteCommandEvent
import com.norrivo.trackplayer.models.RemoteControlHandling
import com.norrivo.trackplayer.models.TaskRemovedBehavior
import com.norrivo.trackplayer.models.WakeMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The Media3 library service that TrackPlayerModule's controller connects to. Its ExoPlayer is
 * built from the stored PlayerConfig; the module's transport calls arrive as trackplayer.* custom
 * commands and act on that player directly, while other controllers (notification, headset, car)
 * go through the remote-command rules of the config.
 */
@OptIn(UnstableApi::class)
class TrackPlayerPlaybackService : MediaLibraryService(), Player.Listener {
    /**
     * State held here outlives a single service instance until onDestroy clears it.
     */
    companion object {
        /** The disk cache of cacheMaxSizeBytes while the service runs; null without a cache. */
        @Volatile
        var sharedCache: SimpleCache? = null
            /**
             * Only this class assigns the cache; other code can read it.
             */
            private set

        /** Receives the remote commands that the config hands to JavaScript. */
        @Volatile
        var remoteCommandListener: ((RemoteCommandEvent) -> Unit)? = null

        /**
         * The root's children are the stored tree's categories, and each category's children are
         * its items.
         */
        private const val ROOT_ID = "/"

        /** The preference that TrackPlayerModule.getSleepTimer reads. */
        private const val SLEEP_TIMER_STATE = "sleep_timer_state"
        /**
         * Each name becomes the action "trackplayer.<name>", e.g. "seek_to" gives
         * "trackplayer.seek_to", which onCustomCommand dispatches on. Every controller is offered
         * all of them.
         */
        private val CUSTOM_COMMANDS = listOf(
            "play", "pause", "stop", "seek_to", "seek_by", "seek_to_next", "seek_to_previous",
            "seek_to_live_edge", "update_commands", "update_browse_tree", "update_progress_sync_headers",
            "sleep_after_time", "sleep_after_media_item", "cancel_sleep_timer", "preload", "cancel_preload",
        ).map { SessionCommand("trackplayer.$it", Bundle.EMPTY) }
        /**
         * Each configurable command maps to the Player commands it unlocks. NEXT and PREVIOUS
         * carry both the general and the media-item variant, so controllers using either one see
         * the command.
         */
        private val TRANSPORT_COMMANDS = mapOf(
            PlayerCommand.PLAY_PAUSE to intArrayOf(Player.COMMAND_PLAY_PAUSE),
            PlayerCommand.NEXT to intArrayOf(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM),
            PlayerCommand.PREVIOUS to intArrayOf(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM),
            PlayerCommand.SEEK to intArrayOf(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
            PlayerCommand.STOP to intArrayOf(Player.COMMAND_STOP),
            PlayerCommand.SKIP_FORWARD to intArrayOf(Player.COMMAND_SEEK_FORWARD),
            PlayerCommand.SKIP_BACKWARD to intArrayOf(Player.COMMAND_SEEK_BACK),
        )

        /** Empties the disk cache. */
        fun clearCache() {
            val cache = sharedCache ?: return
            // Each resource is removed by its key; the cache itself stays open for later writes.
            cache.keys.forEach { cache.removeResource(it) }
        }
    }

    /**
     * Both are assigned in onCreate; reading either before that throws.
     */
    private lateinit var config: PlayerConfig
    private lateinit var exoPlayer: ExoPlayer

    /** The local player, or while a Cast session is up the receiver, with the queue carried over. */
    private lateinit var player: Player
    private lateinit var session: MediaLibrarySession
    /**
     * Null when no cacheMaxSizeBytes is configured, in which case preload does nothing.
     */
    private var cacheFactory: CacheDataSource.Factory? = null
    /**
     * The route is recomputed on every read from the current device info, so it reads REMOTE_CAST
     * only while the Cast player is playing remotely.
     */
    private val route
        get() = if (player.deviceInfo.playbackType == DeviceInfo.PLAYBACK_TYPE_REMOTE) PlaybackRoute.REMOTE_CAST else PlaybackRoute.LOCAL
    private val handler = Handler(Looper.getMainLooper())
    private val background = Executors.newCachedThreadPool()
    /**
     * Keyed by URI so one writer caches a URI at a time. The map is touched both from the main
     * thread and from pool threads.
     */
    private val preloads = ConcurrentHashMap<String, CacheWriter>()
    /**
     * The same preferences file that TrackPlayerModule reads.
     */
    private val prefs by lazy { getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE) }
    /**
     * A posted tick exists only while a timed sleep timer runs.
     */
    private var sleepTick: Runnable? = null
    /**
     * The volume to restore when the timed timer ends or is cancelled.
     */
    private var sleepVolume: Float? = null
    /**
     * The queue index after which playback pauses, for the media-item kind of timer.
     */
    private var sleepAfterIndex: Int? = null

    override fun onCreate() {
        super.onCreate()
        config = PlayerConfig().load(this)
        val maxSize = config.cacheMaxSizeBytes
        // A cache left by a running instance is reused, because a second SimpleCache over the same
        // folder cannot be opened.
        if (maxSize != null && sharedCache == null) {
            // No database provider: the cache keeps its index in a file, not in SQLite.
            sharedCache = SimpleCache(File(cacheDir, "trackplayer"), LeastRecentlyUsedCacheEvictor(maxSize), null, null, false, true)
        }
        // Headers are looked up by the full URL as each request opens, so headers registered after
        // an item was queued still apply.
        val http = ResolvingDataSource.Factory(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)) {
            it.withAdditionalHeaders(MediaHeaders[it.uri.toString()])
        }
        // DefaultDataSource serves file, asset and content URIs itself and hands http(s) to the
        // factory above.
        val upstream = DefaultDataSource.Factory(this, http)
        cacheFactory = sharedCache?.let { CacheDataSource.Factory().setCache(it).setUpstreamDataSourceFactory(upstream) }
        // The second factory never reads through the cache.
        val sources = LiveRefreshMediaSourceFactory(
            LivenessRoutingMediaSourceFactory(DefaultMediaSourceFactory(cacheFactory ?: upstream), DefaultMediaSourceFactory(upstream))
        )
        // Any other string, including null, maps to AUDIO_CONTENT_TYPE_UNKNOWN.
        val contentType = when (config.contentType) {
            "speech" -> C.AUDIO_CONTENT_TYPE_SPEECH
            "movie" -> C.AUDIO_CONTENT_TYPE_MOVIE
            "sonification" -> C.AUDIO_CONTENT_TYPE_SONIFICATION
            "music" -> C.AUDIO_CONTENT_TYPE_MUSIC
            else -> C.AUDIO_CONTENT_TYPE_UNKNOWN
        }
        // The second setAudioAttributes argument turns on audio-focus handling, so only
        // "exclusive" mixing makes the player take focus.
        exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(sources)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(contentType).build(),
                config.audioMixing == "exclusive",
            )
            .setHandleAudioBecomingNoisy(config.handleAudioBecomingNoisy)
            .setWakeMode(
                when (config.wakeMode) {
                    WakeMode.NONE -> C.WAKE_MODE_NONE
                    WakeMode.LOCAL -> C.WAKE_MODE_LOCAL
                    WakeMode.NETWORK -> C.WAKE_MODE_NETWORK
                }
            )
            .setSkipSilenceEnabled(config.skipSilenceEnabled)
            .build()
        // getSharedInstance throws when Cast cannot initialise, e.g. without Play services; its
        // result is discarded because the call only checks availability.
        player = try {
            CastContext.getSharedInstance(this)
            CastPlayer.Builder(this).setLocalPlayer(exoPlayer).build()
        } catch (e: Exception) {
            Log.w("TrackPlayer", "Cast is unavailable, playback stays local", e)
            exoPlayer
        }
        // The listener sits on the outer player, so transitions and metadata are seen on both
        // routes.
        player.addListener(this)
        // Controllers see the wrapper, while this class's own commands call player directly and so
        // skip the remote-control rules.
        session = MediaLibrarySession.Builder(this, RemoteCommandPlayer(player), LibraryCallback()).build()

        val channelId = config.notificationChannelId ?: DefaultMediaNotificationProvider.DEFAULT_CHANNEL_ID
        // A channel is only created when a name is configured; with only an id set, none is
        // created here.
        config.notificationChannelName?.let {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW).setName(it).build()
            )
        }
        val notifications = DefaultMediaNotificationProvider.Builder(this).setChannelId(channelId).build()
        // getIdentifier returns 0 for an unknown drawable name, so a missing icon keeps the
        // provider's default.
        config.notificationSmallIcon?.let { resources.getIdentifier(it, "drawable", packageName) }
            ?.takeIf { it != 0 }?.let { notifications.setSmallIcon(it) }
        setMediaNotificationProvider(notifications)
        // Posted once here; the loop reposts itself.
        handler.post(progressSync)
    }

    /**
     * Every controller is given the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // With STOP, playback and the service end together; any other behaviour defers to
        // MediaLibraryService.
        if (config.taskRemovedBehavior == TaskRemovedBehavior.STOP) {
            player.stop()
            stopSelf()
        } else {
            super.onTaskRemoved(rootIntent)
        }
    }

    override fun onDestroy() {
        // The sleep timer ends with the service.
        handler.removeCallbacksAndMessages(null)
        prefs.edit().remove(SLEEP_TIMER_STATE).apply()
        preloads.values.forEach { it.cancel() }
        // shutdownNow interrupts any running preload or progress post.
        background.shutdownNow()
        session.release()
        player.release()
        sharedCache?.release()
        // Clearing the field lets the next onCreate build a fresh cache.
        sharedCache = null
        super.onDestroy()
    }

    /** The transport commands that controllers get, from the config's availableCommands. */
    private fun playerCommands(): Player.Commands {
        // Start from every command, strip all transport groups, then add back the configured ones.
        // With availableCommands [PLAY_PAUSE, SEEK], the only transport commands left are
        // COMMAND_PLAY_PAUSE and COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, while non-transport commands
        // stay.
        val commands = Player.Commands.Builder().addAllCommands()
        TRANSPORT_COMMANDS.values.forEach { commands.removeAll(*it) }
        config.availableCommands.forEach { commands.addAll(*TRANSPORT_COMMANDS.getValue(it)) }
        return commands.build()
    }

    /**
     * The Media3 default session and library commands, plus every trackplayer.* command.
     */
    private fun sessionCommands() =
        MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().apply { CUSTOM_COMMANDS.forEach { add(it) } }.build()

    private fun onCustomCommand(action: String, args: Bundle): Boolean {
        // These act on the unwrapped player, so the module's own commands never go through the
        // remote-control rules. seek_by works in seconds, e.g. a position of 30000 ms and an
        // offsetSeconds of -10.5 give 19500 ms.
        when (action) {
            "trackplayer.play" -> LiveEdgeController.play(player, config.liveResumeBehavior, route)
            "trackplayer.pause" -> player.pause()
            "trackplayer.stop" -> player.stop()
            "trackplayer.seek_to" -> player.seekTo(args.getLong("positionMs"))
            "trackplayer.seek_by" -> player.seekTo(player.currentPosition + (args.getDouble("offsetSeconds") * 1000).toLong())
            "trackplayer.seek_to_next" -> player.seekToNext()
            "trackplayer.seek_to_previous" -> player.seekToPrevious()
            "trackplayer.seek_to_live_edge" -> LiveEdgeController.seekToLiveEdge(player, route)
            "trackplayer.update_commands" -> {
                config = PlayerConfig().load(this)
                // Connected controllers get the new command sets here; controllers that connect
                // later get them in onConnect.
                session.connectedControllers.forEach { session.setAvailableCommands(it, sessionCommands(), playerCommands()) }
            }
            "trackplayer.update_progress_sync_headers" -> config = PlayerConfig().load(this)
            "trackplayer.update_browse_tree" -> {
                val tree = BrowseTree().load(this)
                // Browsers are told the root's new child count and each category's, so they
                // refetch.
                session.notifyChildrenChanged(ROOT_ID, tree.categories.size, null)
                tree.categories.forEach { session.notifyChildrenChanged(it.id, it.items.size, null) }
            }
            "trackplayer.sleep_after_time" -> sleepAfterTime(args.getDouble("seconds"), args.getDouble("fadeOutSeconds"))
            "trackplayer.sleep_after_media_item" -> {
                // Clearing first ends any timed timer and restores its volume before the item
                // timer takes over.
                cancelSleepTimer()
                sleepAfterIndex = args.getInt("index")
                // pauseAtEndOfMediaItems belongs to ExoPlayer. It is armed now only if the target
                // item is already playing; otherwise onMediaItemTransition arms it on arrival.
                exoPlayer.pauseAtEndOfMediaItems = player.currentMediaItemIndex == sleepAfterIndex
                writeSleepState(JSONObject().put("type", "mediaItem").put("index", sleepAfterIndex))
            }
            "trackplayer.cancel_sleep_timer" -> cancelSleepTimer()
            "trackplayer.preload" -> args.getString("uri")?.let { preload(it) }
            "trackplayer.cancel_preload" -> args.getString("uri")?.let { preloads.remove(it)?.cancel() }
            else -> return false
        }
        // Unknown actions return false, which the callback reports as ERROR_NOT_SUPPORTED.
        return true
    }

    // MARK: - Sleep timer

    private fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        cancelSleepTimer()
        // elapsedRealtime does not jump when the wall clock is changed.
        val end = SystemClock.elapsedRealtime() + (seconds * 1000).toLong()
        val volume = player.volume
        sleepVolume = volume
        sleepTick = object : Runnable {
            override fun run() {
                val remainingMs = end - SystemClock.elapsedRealtime()
                if (remainingMs <= 0) {
                    player.pause()
                    cancelSleepTimer()
                    return
                }
                // Volume falls linearly over the last fadeOutSeconds: at volume 1.0, a 10 s fade
                // and 2500 ms left, it becomes 0.25.
                if (remainingMs < fadeOutSeconds * 1000) player.volume = volume * (remainingMs / (fadeOutSeconds * 1000)).toFloat()
                writeSleepState(JSONObject().put("type", "time").put("remainingSeconds", remainingMs / 1000.0).put("fadeOutSeconds", fadeOutSeconds))
                // Ticks come at most 250 ms apart and never later than the end, so the pause lands
                // on time.
                handler.postDelayed(this, minOf(250L, remainingMs))
            }
        }.also { it.run() }
    }

    private fun cancelSleepTimer() {
        // The timed timer stops here, and its saved volume is put back, but only if a timed timer
        // saved one.
        sleepTick?.let { handler.removeCallbacks(it) }
        sleepTick = null
        sleepVolume?.let { player.volume = it }
        sleepVolume = null
        sleepAfterIndex = null
        // Cleared on every cancel, so no pause-at-end remains armed from an item timer.
        exoPlayer.pauseAtEndOfMediaItems = false
        prefs.edit().remove(SLEEP_TIMER_STATE).apply()
    }

    /**
     * apply writes the state asynchronously.
     */
    private fun writeSleepState(state: JSONObject) = prefs.edit().putString(SLEEP_TIMER_STATE, state.toString()).apply()

    // MARK: - Preload

    /** Caches the URI in the background, through the same data source the player reads with. */
    private fun preload(uri: String) {
        val factory = cacheFactory ?: return
        val writer = CacheWriter(factory.createDataSource(), DataSpec(Uri.parse(uri)), null, null)
        // If a writer already exists for the URI, that writer keeps running and the new one is
        // dropped without being started.
        if (preloads.putIfAbsent(uri, writer) != null) return
        background.execute {
            try {
                writer.cache()
            } catch (e: Exception) {
                // Cancelled, or the source failed: what was cached so far stays.
            } finally {
                // The two-argument remove only deletes the entry if it still maps to this writer.
                preloads.remove(uri, writer)
            }
        }
    }

    // MARK: - Progress sync

    private val progressSync: Runnable = object : Runnable {
        override fun run() {
            // Returning here skips the reschedule below, so the loop stops for the rest of the
            // service's life.
            val url = config.progressSyncHttpUrl ?: return
            if (config.progressSyncIntervalSeconds <= 0) return
            val item = player.currentMediaItem
            // A post is only made while something is playing.
            if (player.isPlaying && item != null) {
                val body = JSONObject()
                    .put("id", item.mediaId)
                    .put("url", item.localConfiguration?.uri?.toString())
                    .put("position", player.currentPosition / 1000.0)
                    .put("duration", player.duration.coerceAtLeast(0) / 1000.0)
                    .put("isPlaying", true)
                    .toString()
                val headers = config.progressSyncHttpHeaders.orEmpty()
                // The network call runs on the pool, away from the main thread.
                background.execute { postProgress(url, headers, body) }
            }
            // The interval is read on each tick, so a reloaded config changes the spacing.
            handler.postDelayed(this, (config.progressSyncIntervalSeconds * 1000).toLong())
        }
    }

    private fun postProgress(url: String, headers: Map<String, String>, body: String) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode waits for the request to complete; the response itself is
            // ignored.
            connection.responseCode
            connection.disconnect()
        } catch (e: Exception) {
            // A failed post is dropped; the next tick posts again.
        }
    }

    // MARK: - Player.Listener

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // On each transition, pause-at-end is armed only when the new item is the sleep target.
        sleepAfterIndex?.let { exoPlayer.pauseAtEndOfMediaItems = player.currentMediaItemIndex == it }
        // Preloads the next preloadWindow items. For example, current 2, window 3 and 4 items
        // covers index 3 only and then breaks at 4.
        for (index in player.currentMediaItemIndex + 1..player.currentMediaItemIndex + config.preloadWindow) {
            if (index >= player.mediaItemCount) break
            val next = player.getMediaItemAt(index)
            // Items marked isLive in their extras are never preloaded.
            if (next.mediaMetadata.extras?.getBoolean("isLive", false) != true) next.localConfiguration?.let { preload(it.uri.toString()) }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // The pause at the end of the target item completes the media-item timer, so its state is
        // cleared.
        if (sleepAfterIndex != null && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) cancelSleepTimer()
    }

    /** Metadata that the stream carries (ICY, ID3) updates the current item's. */
    override fun onMetadata(metadata: Metadata) {
        if (!config.autoUpdateMetadataFromStream) return
        val item = player.currentMediaItem ?: return
        val updated = item.mediaMetadata.buildUpon().populate(MediaMetadata.Builder().populateFromMetadata(metadata).build()).build()
        // The item is only replaced when the merged metadata actually changed.
        if (updated != item.mediaMetadata) {
            player.replaceMediaItem(player.currentMediaItemIndex, item.buildUpon().setMediaMetadata(updated).build())
        }
    }

    /**
     * The player that the session shows to controllers. Transport from outside controllers acts
     * natively or goes to JavaScript, as remoteControlHandling and perCommandHandling say.
     */
    private inner class RemoteCommandPlayer(player: Player) : ForwardingPlayer(player) {
        override fun play() = remote("play", "playPause") { super.play() }
        override fun pause() = remote("pause", "playPause") { super.pause() }
        override fun stop() = remote("stop", "stop") { super.stop() }
        override fun seekTo(positionMs: Long) = remote("seek", "seek", positionMs) { super.seekTo(positionMs) }
        override fun seekToNext() = remote("next", "next") { super.seekToNext() }
        override fun seekToNextMediaItem() = remote("next", "next") { super.seekToNextMediaItem() }
        override fun seekToPrevious() = remote("previous", "previous") { super.seekToPrevious() }
        override fun seekToPreviousMediaItem() = remote("previous", "previous") { super.seekToPreviousMediaItem() }
        /**
         * super.seekTo skips this class's own seekTo override, so a skip is not routed a second
         * time as a seek, and the configured intervals apply.
         */
        override fun seekForward() = remote("skipForward", "skipForward") { super.seekTo(currentPosition + seekForwardIncrement) }
        /**
         * A backward skip is clamped at position 0.
         */
        override fun seekBack() = remote("skipBackward", "skipBackward") { super.seekTo(maxOf(0, currentPosition - seekBackIncrement)) }

        /** The intervals that setCommands stored last, in milliseconds. */
        override fun getSeekForwardIncrement() = config.forwardInterval * 1000
        /**
         * Intervals are stored in seconds, e.g. a backwardInterval of 15 gives 15000.
         */
        override fun getSeekBackIncrement() = config.backwardInterval * 1000

        /** With autoUpdateMetadataFromStream off, controllers see the item's own metadata only. */
        override fun getMediaMetadata(): MediaMetadata =
            if (config.autoUpdateMetadataFromStream) super.getMediaMetadata() else currentMediaItem?.mediaMetadata ?: MediaMetadata.EMPTY

        private fun remote(command: String, key: String, positionMs: Long? = null, action: () -> Unit) {
            // HYBRID looks up the command's key in perCommandHandling and falls back to NATIVE.
            val handling = config.remoteControlHandling.let {
                if (it == RemoteControlHandling.HYBRID) config.perCommandHandling[key] ?: RemoteControlHandling.NATIVE else it
            }
            // Non-native commands go to the listener with the position in seconds, e.g. 90500 ms
            // gives 90.5. Without a listener, the command is dropped.
            if (handling == RemoteControlHandling.NATIVE) action()
            else remoteCommandListener?.invoke(RemoteCommandEvent(command, positionMs?.let { it / 1000.0 }))
        }
    }

    // MARK: - Session callback

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        /**
         * Every controller is accepted with the same command sets.
         */
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands())
                .setAvailablePlayerCommands(playerCommands())
                .build()

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> = Futures.immediateFuture(
            SessionResult(if (onCustomCommand(customCommand.customAction, args)) SessionResult.RESULT_SUCCESS else SessionError.ERROR_NOT_SUPPORTED)
        )

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(browsable(ROOT_ID, null), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The tree is reloaded from storage on every request.
            val tree = BrowseTree().load(this@TrackPlayerPlaybackService)
            val children = if (parentId == ROOT_ID) {
                tree.categories.map { browsable(it.id, it.title) }
            } else {
                // An unknown parent id gives ERROR_BAD_VALUE.
                tree.categories.find { it.id == parentId }?.items?.map { it.asMediaItem(this@TrackPlayerPlaybackService) }
                    ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            }
            // Pages are zero-based: page 2 with pageSize 10 gives children 20 to 29.
            val pageItems = children.drop(page * pageSize).take(pageSize)
            return Futures.immediateFuture(LibraryResult.ofItemList(pageItems, params))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val item = findItem(mediaId)
            return Futures.immediateFuture(if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
        }

        /** A browsed item arrives with its id only: it gets its URL and metadata from the tree. */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mediaItems.map { if (it.localConfiguration != null) it else findItem(it.mediaId) ?: it }.toMutableList())

        /**
         * A browsable entry has no URI and cannot be played.
         */
        private fun browsable(id: String, title: String?) = MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).build())
            .build()

        /** A category or an item of the stored tree, by its id. */
        private fun findItem(mediaId: String): MediaItem? {
            val categories = BrowseTree().load(this@TrackPlayerPlaybackService).categories
            // Categories are checked first, so a category id hides an item with the same id.
            return categories.find { it.id == mediaId }?.let { browsable(it.id, it.title) }
                ?: categories.asSequence().flatMap { it.items }.map { it.asMediaItem(this@TrackPlayerPlaybackService) }.find { it.mediaId == mediaId }
        }
    }
}
