/*
 * Plain option sets for the player's settings and remote-control handling; none carries values or
 * behavior.
 */
package com.norrivo.trackplayer.models

enum class LiveResumeBehavior { POSITION, LIVE_EDGE }

enum class WakeMode { NONE, LOCAL, NETWORK }

enum class TaskRemovedBehavior { STOP, CONTINUE }

enum class PlayerCommand { PLAY_PAUSE, NEXT, PREVIOUS, SEEK, STOP, SKIP_FORWARD, SKIP_BACKWARD }

enum class RemoteControlHandling { NATIVE, JS, HYBRID }
