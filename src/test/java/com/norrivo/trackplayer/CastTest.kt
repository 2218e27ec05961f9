/*
 * Checks that the configured Cast receiver id reaches both the cast button's route selector and
 * CastOptionsProvider, and that the button takes a tint. The logged message shows Cast is
 * unavailable here, and playback must still start locally.
 */
package com.norrivo.trackplayer

import android.graphics.Color
import android.view.ContextThemeWrapper
import androidx.mediarouter.app.MediaRouteButton
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.cast.CastMediaControlIntent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class CastTest : TrackPlayerTestBase() {
    @Test
    fun theButtonAndOptionsProviderUseTheConfiguredReceiverAndPlaybackStaysLocalWithoutCast() {
        start(JavaOnlyMap.of("android", JavaOnlyMap.of("cast", "ABCD1234")), item("a", wav(File(app.cacheDir, "a.wav"), 3.0)))
        val manager = TrackPlayerPackage().createViewManagers(js).single() as CastButtonManager
        val themed = ThemedReactContext(js, ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat))
        // React Native's view registry calls the protected factory method.
        val button = CastButtonManager::class.java.getDeclaredMethod("createViewInstance", ThemedReactContext::class.java)
            .apply { isAccessible = true }.invoke(manager, themed) as MediaRouteButton
        // The route selector must hold the Cast category built from the configured receiver id.
        assertTrue(CastMediaControlIntent.categoryForCast("ABCD1234") in button.routeSelector.controlCategories)
        manager.setTintColor(button, Color.RED)
        // Only checks that a tinted remote indicator is produced for red.
        assertNotNull(CastButtonManager.tintedRemoteIndicator(button.context, Color.RED))

        assertEquals("ABCD1234", CastOptionsProvider().getCastOptions(app).receiverApplicationId)
        assertTrue(ShadowLog.getLogsForTag("TrackPlayer").any { it.msg.contains("Cast is unavailable") })
        module.play()
        // Playing locally must still work while Cast is unavailable.
        waitFor { module.isPlaying() }
    }
}
