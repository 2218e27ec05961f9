/*
 * Holds the player's settings as one immutable value that is built from a JavaScript config map,
 * updated with command settings, and saved to and restored from app-private SharedPreferences as
 * JSON. fromReadableMap fills every field, falling back to the constructor defaults for absent
 * keys, and withCommands returns a changed copy rather than mutating. store and load share the
 * same preference file name and key, so a config stored by one is what the other reads back.
 * Unrecognised enum strings fall back to a default or to the current value instead of failing.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Unified player configuration, persisted in SharedPreferences.
 */
@Serializable
data class PlayerConfig(
    // Behavioral config
    val contentType: String = "music",
    val handleAudioBecomingNoisy: Boolean = true,
    val autoUpdateMetadataFromStream: Boolean = true,
    val liveResumeBehavior: LiveResumeBehavior = LiveResumeBehavior.POSITION,
    val audioMixing: String = "exclusive",

    // Android-specific
    val wakeMode: WakeMode = WakeMode.NONE,
    val skipSilenceEnabled: Boolean = false,
    val taskRemovedBehavior: TaskRemovedBehavior = TaskRemovedBehavior.CONTINUE,

    // Remote commands
    val availableCommands: List<PlayerCommand> = listOf(PlayerCommand.PLAY_PAUSE),

    // Command delegation
    val remoteControlHandling: RemoteControlHandling = RemoteControlHandling.NATIVE,
    val perCommandHandling: Map<String, RemoteControlHandling> = emptyMap(),

    // Seek intervals
    val forwardInterval: Long = 15,
    val backwardInterval: Long = 15,

    // Android notification channel (read from android.notification)
    val notificationChannelId: String? = null,
    val notificationChannelName: String? = null,
    val notificationSmallIcon: String? = null,

    // Cache and preloading
    val cacheMaxSizeBytes: Long? = null,
    val preloadWindow: Int = 0,

    // Cast
    val castReceiverAppId: String? = null,

    // Progress sync
    val progressSyncIntervalSeconds: Double = 0.0,
    val progressSyncHttpUrl: String? = null,
    val progressSyncHttpHeaders: Map<String, String>? = null,
) : Loadable {

    /**
     * Persist this config to SharedPreferences.
     */
    override fun store(context: Context) {
        // The file name here must stay identical to the one in load, or stored settings would
        // never be found.
        val editor = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).edit()
        editor.putString(PLAYER_CONFIG_KEY, Json.encodeToString(this))
        // apply() commits the edit in the background without blocking the caller, so a load issued
        // immediately afterwards in the same process still sees the new value through the
        // in-memory preferences.
        editor.apply()
    }

    /**
     * Load the stored config, or return defaults if none exists.
     */
    override fun load(context: Context): PlayerConfig {
        // The receiver's own field values play no part here; the result depends only on what is
        // stored, so any instance, including a default one, can be used to load.
        val prefs = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
        val json = prefs.getString(PLAYER_CONFIG_KEY, null)
        return if (json != null) {
            // Keys this class no longer declares are skipped; malformed text falls back to the
            // defaults. Fields left at their default value are not written by encodeToString, so
            // they come back from the constructor defaults here.
            try { storedJson.decodeFromString<PlayerConfig>(json) } catch (e: SerializationException) { PlayerConfig() }
        } else {
            PlayerConfig()
        }
    }

    companion object {
        /**
         * Shared by store and load so both address the same preference entry.
         */
        private const val PLAYER_CONFIG_KEY = "player_config"

        /**
         * Parse a PlayerConfig from a JS ReadableMap.
         */
        fun fromReadableMap(map: ReadableMap): PlayerConfig {
            // Android config
            val android = map.getMap("android")
            // Stays null when there is no android map, which leaves all three notification fields
            // null.
            val notification = android?.getMap("notification")

            // Cache config
            val cache = map.getMap("cache")

            // Each boolean is read only after hasKey succeeds, so a missing key yields the default
            // rather than a lookup on an absent entry. Unknown wakeMode and taskRemovedBehavior
            // strings fall to NONE and CONTINUE.
            return PlayerConfig(
                contentType = map.getString("contentType") ?: "music",
                handleAudioBecomingNoisy = if (map.hasKey("handleAudioBecomingNoisy")) map.getBoolean("handleAudioBecomingNoisy") else true,
                autoUpdateMetadataFromStream = if (map.hasKey("autoUpdateMetadataFromStream")) map.getBoolean("autoUpdateMetadataFromStream") else true,
                liveResumeBehavior = if (map.getString("liveResumeBehavior") == "live-edge") LiveResumeBehavior.LIVE_EDGE else LiveResumeBehavior.POSITION,
                audioMixing = map.getString("audioMixing") ?: "exclusive",
                wakeMode = when (android?.getString("wakeMode")) {
                    "none" -> WakeMode.NONE
                    "local" -> WakeMode.LOCAL
                    "network" -> WakeMode.NETWORK
                    else -> WakeMode.NONE
                },
                skipSilenceEnabled = if (android?.hasKey("skipSilenceEnabled") == true) android.getBoolean("skipSilenceEnabled") else false,
                taskRemovedBehavior = if (android?.getString("taskRemovedBehavior") == "stop") TaskRemovedBehavior.STOP else TaskRemovedBehavior.CONTINUE,
                notificationChannelId = notification?.getString("channelId"),
                notificationChannelName = notification?.getString("channelName"),
                notificationSmallIcon = notification?.getString("smallIcon"),
                cacheMaxSizeBytes = cache?.let { if (it.hasKey("maxSizeBytes")) it.getDouble("maxSizeBytes").toLong() else 500L * 1024 * 1024 },
                preloadWindow = cache?.let { (if (it.hasKey("preloading")) it.getMap("preloading") else null)?.let { p -> if (p.hasKey("window")) p.getInt("window") else 0 } } ?: 0,
                castReceiverAppId = if (android?.hasKey("cast") == true) android.getString("cast") else null,
                progressSyncIntervalSeconds = map.getMap("progressSync")?.let {
                    // Numbers arrive from JavaScript as doubles. cacheMaxSizeBytes is null when no
                    // cache map is given. With a cache map but no maxSizeBytes it becomes 500 ×
                    // 1024 × 1024 = 524288000. A value of 1.9 would be truncated to 1 by toLong.
                    if (it.hasKey("intervalSeconds")) it.getDouble("intervalSeconds") else 0.0
                } ?: 0.0,
                progressSyncHttpUrl = map.getMap("progressSync")?.getMap("http")?.getString("url"),
                progressSyncHttpHeaders = map.getMap("progressSync")?.getMap("http")?.getMap("headers")?.let { h ->
                    val result = mutableMapOf<String, String>()
                    // Copies the headers map key by key. Entries for which getString returns null
                    // are left out, so the result holds only non-null string values.
                    val iter = h.keySetIterator()
                    while (iter.hasNextKey()) {
                        val key = iter.nextKey()
                        h.getString(key)?.let { result[key] = it }
                    }
                    result
                },
            )
        }
    }

    /**
     * Return a new PlayerConfig with command settings merged in from the JS command config.
     */
    fun withCommands(commands: ReadableMap): PlayerConfig {
        // A missing or unrecognised handling string keeps the current mode instead of resetting it
        // to NATIVE.
        val handling = when (commands.getString("handling")) {
            "hybrid" -> RemoteControlHandling.HYBRID
            "native" -> RemoteControlHandling.NATIVE
            "js" -> RemoteControlHandling.JS
            else -> remoteControlHandling
        }
        // An absent capabilities array keeps the existing command list. Unknown names are dropped
        // by mapNotNull, so ["seek", "foo"] becomes [SEEK], and an empty array gives an empty
        // list.
        return copy(
            availableCommands = (if (commands.hasKey("capabilities")) commands.getArray("capabilities") else null)?.toArrayList()?.mapNotNull {
                when (it) {
                    "seek" -> PlayerCommand.SEEK
                    "playPause" -> PlayerCommand.PLAY_PAUSE
                    "next" -> PlayerCommand.NEXT
                    "previous" -> PlayerCommand.PREVIOUS
                    "stop" -> PlayerCommand.STOP
                    "skipForward" -> PlayerCommand.SKIP_FORWARD
                    "skipBackward" -> PlayerCommand.SKIP_BACKWARD
                    else -> null
                }
            } ?: availableCommands,
            remoteControlHandling = handling,
            perCommandHandling = if (handling == RemoteControlHandling.HYBRID && commands.hasKey("perCommandHandling")) {
                // Only reached in HYBRID mode with the key present. If getMap returns null, the
                // result is an empty map rather than the previous one.
                val pc = commands.getMap("perCommandHandling")
                val map = mutableMapOf<String, RemoteControlHandling>()
                pc?.let {
                    val iter = it.keySetIterator()
                    while (iter.hasNextKey()) {
                        val key = iter.nextKey()
                        // Any value other than "js", including a missing one, is treated as
                        // NATIVE.
                        map[key] = when (it.getString(key)) {
                            "native" -> RemoteControlHandling.NATIVE
                            "js" -> RemoteControlHandling.JS
                            else -> RemoteControlHandling.NATIVE
                        }
                    }
                }
                map
            } else {
                // When handling is not HYBRID or no perCommandHandling is sent, the earlier
                // per-command map is carried over unchanged, even when the mode switches away from
                // HYBRID.
                perCommandHandling
            },
            forwardInterval = if (commands.hasKey("forwardInterval")) commands.getDouble("forwardInterval").toLong() else forwardInterval,
            backwardInterval = if (commands.hasKey("backwardInterval")) commands.getDouble("backwardInterval").toLong() else backwardInterval,
        )
    }
}
