package com.norrivo.trackplayer

/** Where playback runs: on this device's player, or on a Cast receiver. */
enum class PlaybackRoute {
    LOCAL,
    REMOTE_CAST,
}
