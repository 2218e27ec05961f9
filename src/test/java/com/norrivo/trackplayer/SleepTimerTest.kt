/*
 * Checks the sleep timer. A time timer with a fade lowers the volume while still playing, then
 * pauses, restores the volume to 1.0 and clears the timer. An item timer pauses at the end of that
 * item instead of moving on. A cancel or a newer timer replaces the pending one. The short 2 s
 * file lets an item end quickly, and the 120 s one outlasts every timer.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepTimerTest : TrackPlayerTestBase() {
    private val first = wav(File(app.cacheDir, "first.wav"), 2.0)
    private val long = wav(File(app.cacheDir, "long.wav"), 120.0)

    @Test
    fun sleepAfterTimeFadesOutPausesAndRestoresTheVolume() {
        start(JavaOnlyMap(), item("a", long))
        module.setRepeatMode("one")
        module.play()
        waitFor { module.isPlaying() }
        // With 2 s to sleep and a 1 s fade, the volume falls below 0.9 during the last second
        // while the player still plays.
        module.sleepAfterTime(2.0, 1.0)
        waitFor { module.getSleepTimer() != null }
        assertEquals("time", module.getSleepTimer()?.getString("type"))
        assertEquals(1.0, module.getSleepTimer()!!.getDouble("fadeOutSeconds"), 0.0)
        waitFor { module.getVolume() < 0.9 }
        assertTrue(module.isPlaying())
        waitFor { !module.isPlaying() }
        // The volume goes back to full after the pause, so the next play is not silent.
        waitFor { module.getVolume() == 1.0 }
        assertNull(module.getSleepTimer())
    }

    @Test
    fun sleepAfterMediaItemPausesAtTheEndOfThatItem() {
        start(JavaOnlyMap(), item("a", first), item("b", first))
        // Both items last 2 s, so playback should stop at about 2.0 in item 0 rather than advance
        // to "b".
        module.sleepAfterMediaItemAtIndex(0.0)
        waitFor { module.getSleepTimer() != null }
        assertEquals(0, module.getSleepTimer()?.getInt("index"))
        module.play()
        waitFor { module.getProgress().getDouble("position") > 1.0 }
        waitFor { !module.isPlaying() }
        assertEquals(0.0, module.getActiveMediaItemIndex())
        assertEquals(2.0, module.getProgress().getDouble("position"), 0.1)
        assertNull(module.getSleepTimer())
    }

    @Test
    fun cancelStopsTheTimerAndANewTimerReplacesTheOld() {
        start(JavaOnlyMap(), item("a", long))
        module.setRepeatMode("one")
        module.play()
        // The item timer is set first and the time timer second. Seeing type "time" shows the
        // second replaced the first.
        module.sleepAfterMediaItemAtIndex(0.0)
        module.sleepAfterTime(1.0, 0.0)
        waitFor { module.getSleepTimer()?.getString("type") == "time" }
        module.cancelSleepTimer()
        waitFor { module.getSleepTimer() == null }
        // 1.5 s is longer than the cancelled 1 s timer, so still playing afterwards shows the
        // cancel took effect.
        idle(1_500)
        assertTrue(module.isPlaying())
    }
}
