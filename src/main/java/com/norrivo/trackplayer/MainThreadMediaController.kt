package com.norrivo.trackplayer

import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaController
import java.util.concurrent.FutureTask

/**
 * Holds the module's MediaController and runs every access to it on the main thread, where a
 * MediaController must be used.
 */
class MainThreadMediaController {
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var controller: MediaController? = null

    fun set(mediaController: MediaController?) {
        controller = mediaController
    }

    fun get(): MediaController? = controller

    /** Runs the block on the main thread: at once when already there, otherwise posted. */
    fun run(block: (MediaController?) -> Unit) {
        if (Looper.myLooper() == handler.looper) block(controller) else handler.post { block(controller) }
    }

    /** Runs the block on the main thread and returns its value, blocking the caller until then. */
    fun <T> sync(block: (MediaController?) -> T): T {
        if (Looper.myLooper() == handler.looper) return block(controller)
        val task = FutureTask { block(controller) }
        handler.post(task)
        return task.get()
    }
}
