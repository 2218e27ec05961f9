/*
 * Declares the contract of a React Native module that JavaScript reaches under the name
 * MusicLibrary, and a concrete subclass supplies every query. Each method is asynchronous and
 * reports its outcome through the Promise passed as its last argument, so the JavaScript call gets
 * a promise back rather than a direct value.
 */
package com.galvinix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeMusicLibrarySpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Returned by getName, so JavaScript must look the module up by exactly this string.
   */
  public static final String NAME = "MusicLibrary";

  public NativeMusicLibrarySpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getArtistsAsync(ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void getAlbumsAsync(ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void getTracksAsync(ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void getTrackMetadataAsync(String trackId, Promise promise);

  @ReactMethod
  public abstract void getTracksByAlbumAsync(String albumId, Promise promise);

  @ReactMethod
  public abstract void getAlbumsByArtistAsync(String artistId, Promise promise);

  @ReactMethod
  public abstract void getTracksByArtistAsync(String artistId, ReadableMap options, Promise promise);
}
