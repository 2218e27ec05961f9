/*
 * Maps MediaItem instances by identity to refresh generations. mark adds an entry, peek reads one,
 * and consume and discard remove one, all under one lock. Equal copies of an item never share a
 * token.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import java.util.IdentityHashMap

/** One-shot transport hints that are never copied into MediaItem metadata or state. */
internal object LiveRefreshTokens {
  private val tokens = IdentityHashMap<MediaItem, Long>()

  fun mark(mediaItem: MediaItem, generation: Long) = synchronized(tokens) {
    tokens[mediaItem] = generation
  }

  fun peek(mediaItem: MediaItem): Long? = synchronized(tokens) { tokens[mediaItem] }

  fun consume(mediaItem: MediaItem): Long? = synchronized(tokens) { tokens.remove(mediaItem) }

  fun discard(mediaItem: MediaItem) {
    synchronized(tokens) { tokens.remove(mediaItem) }
  }
}
