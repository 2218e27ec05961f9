package com.norrivo.trackplayer.models

import android.content.Context

/** A value kept in the TrackPlayerPrefs preferences, shared by the module and the service. */
interface Loadable {
    fun store(context: Context)

    fun load(context: Context): Loadable
}
