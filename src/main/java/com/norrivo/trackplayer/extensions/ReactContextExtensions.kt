package com.norrivo.trackplayer.extensions

import com.facebook.react.bridge.ReactApplicationContext
import com.norrivo.trackplayer.models.TrackPlayerEvent

/** Sends the event to JavaScript as a device event: its name, with its fields as the payload. */
fun ReactApplicationContext.emitEvent(event: TrackPlayerEvent) {
    emitDeviceEvent(event.name, event.toWritableMap())
}
