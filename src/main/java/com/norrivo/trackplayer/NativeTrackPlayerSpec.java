/*
 * Declares the contract of a React Native module that JavaScript reaches under the name
 * TrackPlayer, and leaves every operation to a concrete subclass. Commands that change the queue,
 * playback or sleep timer return nothing and run asynchronously. The getters marked as blocking
 * synchronous methods instead hand their value straight back to the calling JavaScript thread.
 * Numbers arrive as double, the way JavaScript numbers cross the bridge, so the implementation
 * must convert indices, counts and positions to integers itself.
 */
package com.norrivo.trackplayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeTrackPlayerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Returned by getName, and JavaScript finds the module by exactly this string.
   */
  public static final String NAME = "TrackPlayer";

  public NativeTrackPlayerSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * addListener and removeListeners are the pair that React Native's event emitter calls when
   * JavaScript subscribes and unsubscribes; removeListeners receives, as a double, how many
   * subscriptions were dropped.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void clear();

  @ReactMethod
  public abstract void destroy();

  @ReactMethod
  public abstract void setupPlayer(ReadableMap data);

  /**
   * The index arrives as a double, so an implementation must turn it into an integer queue
   * position before using it.
   */
  @ReactMethod
  public abstract void updateMetadata(double index, ReadableMap data);

  @ReactMethod
  public abstract void updateProgressSyncHeaders(ReadableMap headers);

  @ReactMethod
  public abstract void setBrowseTree(ReadableArray tree);

  @ReactMethod
  public abstract void setMediaItems(ReadableArray tracks, double index);

  @ReactMethod
  public abstract void setMediaItem(ReadableMap track);

  @ReactMethod
  public abstract void addMediaItem(ReadableMap track);

  @ReactMethod
  public abstract void addMediaItems(ReadableArray tracks);

  @ReactMethod
  public abstract void insertMediaItem(double index, ReadableMap track);

  @ReactMethod
  public abstract void insertMediaItems(double index, ReadableArray tracks);

  @ReactMethod
  public abstract void removeMediaItems(double start, double end);

  @ReactMethod
  public abstract void removeMediaItem(double index);

  @ReactMethod
  public abstract void replaceMediaItem(double index, ReadableMap track);

  @ReactMethod
  public abstract void moveMediaItem(double currentIndex, double newIndex);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable public abstract WritableMap getActiveMediaItem();

  /**
   * Returns the boxed Double rather than a primitive double so that null can be returned, which a
   * primitive could not carry.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable public abstract Double getActiveMediaItemIndex();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getQueue();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getProgress();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable public abstract WritableMap getSleepTimer();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getPlaybackSpeed();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getVolume();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getPlaybackState();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getRepeatMode();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isPlaying();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isShuffleEnabled();

  /**
   * This method and every one after it return void without a Promise, so JavaScript gets no result
   * or error back from them.
   */
  @ReactMethod
  public abstract void setCommands(ReadableMap commands);

  @ReactMethod
  public abstract void setPlaybackSpeed(double speed);

  @ReactMethod
  public abstract void setVolume(double level);

  @ReactMethod
  public abstract void setRepeatMode(String mode);

  @ReactMethod
  public abstract void setShuffleEnabled(boolean enabled);

  @ReactMethod
  public abstract void stop();

  @ReactMethod
  public abstract void play();

  @ReactMethod
  public abstract void pause();

  @ReactMethod
  public abstract void skipToIndex(double trackIndex);

  @ReactMethod
  public abstract void skipToNext();

  @ReactMethod
  public abstract void skipToPrevious();

  @ReactMethod
  public abstract void seekToLiveEdge();

  @ReactMethod
  public abstract void seekTo(double seconds);

  @ReactMethod
  public abstract void seekBy(double offset);

  @ReactMethod
  public abstract void retry();

  @ReactMethod
  public abstract void preload(ReadableMap track, double precacheUntil);

  @ReactMethod
  public abstract void cancelPreload(ReadableMap track);

  @ReactMethod
  public abstract void clearCache();

  @ReactMethod
  public abstract void sleepAfterTime(double sleepSeconds, double fadeSeconds);

  @ReactMethod
  public abstract void sleepAfterMediaItemAtIndex(double index);

  @ReactMethod
  public abstract void cancelSleepTimer();
}
