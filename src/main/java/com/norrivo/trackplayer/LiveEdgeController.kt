/*
 * Brings a live item, one flagged by an "isLive" extra, to its live edge. On Cast routes, or when
 * the local item is seekable, seekToLiveEdge seeks to the default position. Otherwise
 * refreshLocalSource swaps the current item for a fresh copy and marks that copy in
 * LiveRefreshTokens so the player builds a new source for it. It keeps a per-player snapshot and
 * listener in refreshStates until a listener callback calls finishRefresh. Every access to
 * refreshStates holds its lock, and each refresh has a generation number so callbacks from an
 * ended refresh cannot close a newer one.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import com.norrivo.trackplayer.models.LiveResumeBehavior
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Moves live streams to their live edge, either by seeking to the default
 * position or, for non-seekable local streams, by refreshing the current source.
 */
internal object LiveEdgeController {
  /**
   * Keyed by instance identity, so each player has at most one refresh in flight.
   */
  private val refreshStates = IdentityHashMap<Player, RefreshState>()
  private val nextGeneration = AtomicLong()

  fun isLive(player: Player): Boolean {
    return player.currentMediaItem?.mediaMetadata?.extras?.getBoolean("isLive", false) == true
  }

  fun seekToLiveEdge(player: Player, route: PlaybackRoute): Boolean {
    if (!isLive(player)) return false
    // Captured before seeking or preparing and written back at the end, so the call keeps the
    // earlier play/pause intent.
    val playWhenReady = player.playWhenReady
    if (route == PlaybackRoute.REMOTE_CAST || player.isCurrentMediaItemSeekable) {
      if (!player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) return false
      player.seekToDefaultPosition()
      // A local player in STATE_IDLE has nothing loaded, so seeking alone would not start loading
      // again.
      if (
        route == PlaybackRoute.LOCAL &&
          player.playbackState == Player.STATE_IDLE &&
          player.isCommandAvailable(Player.COMMAND_PREPARE)
      ) {
        player.prepare()
      }
    } else if (!refreshLocalSource(player)) {
      return false
    }
    player.playWhenReady = playWhenReady
    return true
  }

  /**
   * Replaces the current item with a fresh copy so a new source is created,
   * keeping a snapshot of the playlist until the refresh settles.
   */
  private fun refreshLocalSource(player: Player): Boolean {
    if (
      !player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS) ||
        !player.isCommandAvailable(Player.COMMAND_PREPARE) ||
        !player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION) ||
        player.mediaItemCount == 0
    ) {
      return false
    }
    synchronized(refreshStates) {
      // A refresh already running for this player counts as success, and no second copy is
      // inserted.
      if (refreshStates.containsKey(player)) return true

      val generation = nextGeneration.incrementAndGet()
      val items = List(player.mediaItemCount, player::getMediaItemAt)
      val currentIndex = player.currentMediaItemIndex.coerceIn(items.indices)
      // A new instance that compares equal to the original, so snapshotMatches still holds after
      // the swap, while identity-keyed token lookups tell the two apart.
      val refreshedItem = items[currentIndex].buildUpon().build()
      val listener =
        object : Player.Listener {
          override fun onPlaybackStateChanged(playbackState: Int) {
            // Any settled state ends the refresh, whether the new source reached READY or fell
            // back to IDLE or ENDED.
            when (playbackState) {
              Player.STATE_READY -> finishRefresh(player, generation)
              Player.STATE_IDLE, Player.STATE_ENDED -> finishRefresh(player, generation)
            }
          }

          override fun onPlayerError(error: PlaybackException) {
            finishRefresh(player, generation)
          }

          // Once the playlist or current index no longer matches the snapshot, the refresh no
          // longer applies and tracking stops.
          override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            if (!snapshotMatches(player, generation)) finishRefresh(player, generation)
          }

          override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (!snapshotMatches(player, generation)) finishRefresh(player, generation)
          }
        }
      refreshStates[player] =
        RefreshState(generation, currentIndex, items, refreshedItem, listener)
      player.addListener(listener)
      // Marked before the replace so the source factory can read the token when the player builds
      // a source for this exact item.
      LiveRefreshTokens.mark(refreshedItem, generation)
      try {
        player.replaceMediaItem(currentIndex, refreshedItem)
      } catch (e: RuntimeException) {
        LiveRefreshTokens.discard(refreshedItem)
        finishRefresh(player, generation)
        throw e
      }
    }
    player.seekToDefaultPosition()
    player.prepare()
    return true
  }

  internal fun snapshotMatches(player: Player, generation: Long): Boolean = synchronized(refreshStates) {
    val state = refreshStates[player] ?: return false
    state.generation == generation &&
      player.currentMediaItemIndex == state.currentIndex &&
      player.mediaItemCount == state.items.size &&
      state.items.indices.all { player.getMediaItemAt(it) == state.items[it] }
  }

  internal fun finishRefresh(player: Player, generation: Long) = synchronized(refreshStates) {
    val state = refreshStates[player] ?: return@synchronized
    // A callback from an older generation leaves the current refresh alone.
    if (state.generation != generation) return@synchronized
    refreshStates.remove(player)
    // Drops the token in case no source ever consumed it.
    LiveRefreshTokens.discard(state.markedItem)
    player.removeListener(state.listener)
  }

  fun play(player: Player, behavior: LiveResumeBehavior, route: PlaybackRoute) {
    // The seek result is ignored, and play() runs either way.
    if (behavior == LiveResumeBehavior.LIVE_EDGE) seekToLiveEdge(player, route)
    player.play()
  }

  private data class RefreshState(
    val generation: Long,
    val currentIndex: Int,
    val items: List<MediaItem>,
    val markedItem: MediaItem,
    val listener: Player.Listener,
  )
}
