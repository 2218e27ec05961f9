/*
 * Wraps each created source together with the token that LiveRefreshTokens holds for that exact
 * item instance. Consuming the token removes it from the map, so the token is bound to one source
 * only.
 */
package com.norrivo.trackplayer

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.ForwardingMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource

/**
 * Binds a one-shot live-refresh token to the exact MediaItem instance used by
 * ExoPlayer's injected source.
 */
@OptIn(UnstableApi::class)
class LiveRefreshMediaSourceFactory(
  delegate: MediaSource.Factory,
) : ForwardingMediaSourceFactory(delegate) {
  override fun createMediaSource(mediaItem: MediaItem): MediaSource {
    val source = super.createMediaSource(mediaItem)
    return TokenAwareMediaSource(source, LiveRefreshTokens.consume(mediaItem))
  }

  private class TokenAwareMediaSource(
    mediaSource: MediaSource,
    private val token: Long?,
  ) : WrappingMediaSource(mediaSource) {
    /**
     * When the offered item carries a token that differs from the one this source was built with,
     * the in-place update is refused. The player then has to build a new source for the refreshed
     * live item.
     */
    override fun canUpdateMediaItem(mediaItem: MediaItem): Boolean {
      val requestedToken = LiveRefreshTokens.peek(mediaItem)
      return (requestedToken == null || requestedToken == token) && super.canUpdateMediaItem(mediaItem)
    }
  }
}
