package com.norrivo.trackplayer.models

import android.content.Context
import kotlinx.serialization.json.Json

/** A value kept in the TrackPlayerPrefs preferences, shared by the module and the service. */
interface Loadable {
    fun store(context: Context)

    fun load(context: Context): Loadable
}

/** Reads stored values, skipping keys that another version of the app wrote. */
internal val storedJson = Json { ignoreUnknownKeys = true }
