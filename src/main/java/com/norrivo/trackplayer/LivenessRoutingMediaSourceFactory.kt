/*
 * Picks a factory for each item from its "isLive" extra. True goes to uncachedFactory, while a
 * missing or false extra goes to cachedFactory. DRM and load-error settings are forwarded to both
 * factories.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Routes live media to the uncached factory and all other media to the
 * cached factory.
 */
internal class LivenessRoutingMediaSourceFactory(
    private val cachedFactory: MediaSource.Factory,
    private val uncachedFactory: MediaSource.Factory,
) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val isLive = mediaItem.mediaMetadata.extras?.getBoolean("isLive", false) == true
        val factory = if (isLive) uncachedFactory else cachedFactory
        return factory.createMediaSource(mediaItem)
    }

    /**
     * Reports only the cached factory's types, so a type that only the uncached factory handles is
     * not advertised.
     */
    override fun getSupportedTypes(): IntArray = cachedFactory.supportedTypes

    override fun setDrmSessionManagerProvider(
        drmSessionManagerProvider: DrmSessionManagerProvider,
    ): MediaSource.Factory {
        cachedFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        uncachedFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        // Returns the router rather than a delegate, so chained setters keep configuring both
        // factories.
        return this
    }

    override fun setLoadErrorHandlingPolicy(
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    ): MediaSource.Factory {
        cachedFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        uncachedFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }
}
