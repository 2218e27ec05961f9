/*
 * Checks what a MediaController outside the module sees and can do through the playback session.
 * setCommands decides which commands such a controller may send and whether each one acts on the
 * player or reaches JavaScript as a remoteCommand event. Player options come from the config that
 * start stores. outsideController connects to TrackPlayerPlaybackService by its component name
 * through the binder that ServiceHost registered. Each controller is released at the end of its
 * test.
 */
package com.norrivo.trackplayer

import android.app.NotificationManager
import android.content.ComponentName
import android.media.AudioManager
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RemoteCommandsTest : TrackPlayerTestBase() {
    private val audio = wav(File(app.cacheDir, "audio.wav"), 60.0)

    /** A controller other than the module's own, as the notification, a headset or a car uses. */
    private fun outsideController(): MediaController {
        // The controller connects while the main looper runs, so waitFor pumps it until the future
        // is done and get() returns without blocking.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, TrackPlayerPlaybackService::class.java))).buildAsync()
        waitFor { future.isDone }
        return future.get()
    }

    @Test
    fun availableCommandsAndHandlingDecideWhatOutsideControllersDo() {
        start(JavaOnlyMap(), item("a", audio), item("b", audio))
        // Only playPause and next are offered, and with "native" handling the player acts on them
        // itself.
        module.setCommands(JavaOnlyMap.of("capabilities", JavaOnlyArray.of("playPause", "next"), "handling", "native"))
        val remote = outsideController()
        // Command availability reaches the remote controller asynchronously, so the checks wait
        // for it first.
        waitFor { remote.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) }
        assertTrue(remote.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
        assertFalse(remote.isCommandAvailable(Player.COMMAND_STOP))
        assertFalse(remote.isCommandAvailable(Player.COMMAND_SEEK_BACK))
        module.setRepeatMode("one")
        remote.play()
        waitFor { module.isPlaying() }
        // With native handling, play requests audio focus, which the shadow AudioManager records.
        assertNotNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest)
        module.pause()
        waitFor { !module.isPlaying() }

        // With "js" handling, play only emits a remoteCommand event, and the player stays paused.
        module.setCommands(JavaOnlyMap.of("handling", "js"))
        remote.play()
        waitFor { events("remoteCommand").isNotEmpty() }
        assertEquals("play", events("remoteCommand").last()?.getString("command"))
        assertFalse(module.isPlaying())

        // "hybrid" handles commands natively except those listed as "js". So seekToNext emits an
        // event and leaves the item index at 0, while play starts playback.
        module.setCommands(JavaOnlyMap.of("handling", "hybrid", "perCommandHandling", JavaOnlyMap.of("next", "js")))
        remote.seekToNext()
        waitFor { events("remoteCommand").size == 2 }
        assertEquals("next", events("remoteCommand").last()?.getString("command"))
        remote.play()
        waitFor { module.isPlaying() }
        assertEquals(0.0, module.getActiveMediaItemIndex())
        remote.release()
    }

    @Test
    fun playerOptionsComeFromTheStoredConfig() {
        // Speech content maps to C.AUDIO_CONTENT_TYPE_SPEECH. "mix" makes playback request no
        // audio focus. "stop" makes the service stop itself when the task is removed. The
        // notification channel takes the given id and name.
        val config = JavaOnlyMap.of(
            "contentType", "speech",
            "audioMixing", "mix",
            "android", JavaOnlyMap.of(
                "taskRemovedBehavior", "stop",
                "notification", JavaOnlyMap.of("channelId", "playback", "channelName", "Playback"),
            ),
        )
        start(config, item("a", audio))
        // A backward interval of 2 s means seekBack from 5.0 lands on 3.0.
        module.setCommands(JavaOnlyMap.of("capabilities", JavaOnlyArray.of("skipBackward"), "backwardInterval", 2.0))
        val remote = outsideController()
        assertEquals(C.AUDIO_CONTENT_TYPE_SPEECH, remote.audioAttributes.contentType)
        // Pausing keeps the position at exactly 5.0 so the equality checks hold.
        module.pause()
        module.seekTo(5.0)
        waitFor { module.getProgress().getDouble("position") == 5.0 && remote.isCommandAvailable(Player.COMMAND_SEEK_BACK) }
        remote.seekBack()
        waitFor { module.getProgress().getDouble("position") == 3.0 }
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("playback")
        assertEquals("Playback", channel.name)
        module.play()
        waitFor { module.isPlaying() }
        assertNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest)
        // Removing the task should pause playback and make the service stop itself.
        serviceController.get().onTaskRemoved(null)
        waitFor { !module.isPlaying() }
        assertTrue(shadowOf(serviceController.get()).isStoppedBySelf)
        remote.release()
    }
}
