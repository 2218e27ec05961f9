package com.norrivo.trackplayer

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import com.norrivo.trackplayer.models.PlayerConfig
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastButtonFactory

/**
 * Each button reads the receiver id from saved config when the view is created, so a later config
 * change only affects buttons created afterwards.
 */
class CastButtonManager(
    private val reactContext: ReactApplicationContext
) : SimpleViewManager<MediaRouteButton>() {

    override fun getName() = "TrackPlayerCastButton"

    override fun createViewInstance(context: ThemedReactContext): MediaRouteButton {
        // When no receiver app id is configured, a fixed default receiver id is used.
        val receiverId =
            PlayerConfig().load(reactContext).castReceiverAppId ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID

        return MediaRouteButton(context).apply {
            // Filter the picker to the configured receiver only.
            val selector = MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(receiverId))
                .build()
            setRouteSelector(selector)

            // Hook into the Cast framework's session handling.
            try {
                CastButtonFactory.setUpMediaRouteButton(reactContext, this)
            } catch (ignored: Exception) {
                // If Cast setup fails, the button still renders, it just
                // won't drive the session.
            }
        }
    }

    /**
     * Tint the remote indicator drawable to the consumer-provided color.
     * No-op when no color is set — the button stays in whatever look its
     * theme provides.
     */
    @ReactProp(name = "tintColor", customType = "Color")
    fun setTintColor(button: MediaRouteButton, color: Int?) {
        // A null color returns early and leaves any previously applied tinted drawable in place;
        // it does not restore the default indicator.
        if (color == null) return
        // If the drawable cannot be resolved, the button keeps its current indicator.
        tintedRemoteIndicator(button.context, color)?.let { button.setRemoteIndicatorDrawable(it) }
    }

    companion object {
        /**
         * Loads the MediaRouteButton's default `externalRouteEnabledDrawable`
         * from the `mediarouter` library's own theme rather than the app's
         * theme, and tints it. Returns a fresh mutable instance, or null if
         * resolution fails.
         */
        internal fun tintedRemoteIndicator(
            context: Context,
            color: Int,
        ): Drawable? {
            // Wrap the context in mediarouter's theme so resolveAttribute
            // lands on the library's defaults instead of the consumer's theme.
            val ctx = ContextThemeWrapper(context, androidx.mediarouter.R.style.Theme_MediaRouter)
            val typedValue = TypedValue()
            ctx.theme.resolveAttribute(androidx.mediarouter.R.attr.mediaRouteButtonStyle, typedValue, true)
            val styleRes = typedValue.resourceId
            // A resourceId of 0 means the attribute did not resolve to a style resource, so there
            // is nothing to read from.
            if (styleRes == 0) return null

            val attrs = ctx.obtainStyledAttributes(styleRes, androidx.mediarouter.R.styleable.MediaRouteButton)
            val drawable = attrs.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
            // Recycle only after the drawable has been read; the TypedArray must not be used once
            // recycled.
            attrs.recycle()

            // Mutate before tinting — drawables from `obtainStyledAttributes`
            // are not safe to mutate in place since they may be cached/shared.
            return drawable?.mutate()?.apply {
                DrawableCompat.setTint(this, color)
            }
        }
    }
}
