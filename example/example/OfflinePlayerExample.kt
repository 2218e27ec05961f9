/*
 * Drives the app's native modules under Robolectric as JavaScript would, with no JavaScript
 * runtime behind them. It reads the package list out of MainApplication's ReactNativeHost by
 * reflection, creates the modules of every package but the first, binds the playback service, then
 * plays the given files through TrackPlayerModule. After each call it runs the main looper until
 * the player reports the expected state. It then inserts one MediaStore row per file and queries
 * the rows through MusicLibraryModule. Durations read during playback go into those rows, so the
 * player steps must come first.
 */
package example

import android.content.ContentValues
import androidhost.ServiceHost
import android.provider.MediaStore.Audio.Media
import androidx.media3.session.MediaSessionService
import com.almevel.offlineplayer.MainApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.galvinix.MusicLibraryModule
import com.norrivo.trackplayer.TrackPlayerModule
import com.norrivo.trackplayer.TrackPlayerPlaybackService
import java.io.File
import java.lang.reflect.Proxy
import mediastore.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reactnative.JsReactContext

/**
 * Plays React Native's part for the app's native modules: takes the packages from
 * MainApplication's host, creates their modules and view managers, and calls them as JavaScript
 * would on the audio files named in -Dexample.files, printing every result and event.
 */
@RunWith(RobolectricTestRunner::class)
class OfflinePlayerExample {
    /**
     * The Robolectric application stands in for the Android context that every module, the service
     * and the content resolver are built on.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsReactContext(app) { name, data -> println("event $name $data") }

    @Test
    fun run() {
        // A missing or empty property gives no files: split returns one blank entry, which the
        // filter drops. Relative paths resolve against the working directory.
        val files = System.getProperty("example.files").orEmpty().split(",").filter { it.isNotBlank() }.map { File(it).absoluteFile }
        // Constructing MainApplication directly does not run onCreate, so SoLoader is never
        // initialised; only the host's package list is read from it.
        val host = MainApplication().reactNativeHost
        // getPackages is protected on ReactNativeHost, hence the reflective call with
        // isAccessible. drop(1) relies on MainReactPackage coming first, as MainApplication lists
        // it.
        @Suppress("UNCHECKED_CAST")
        val packages = (ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
            .invoke(host) as List<ReactPackage>).drop(1) // React Native's own MainReactPackage needs its native runtime.
        // Modules are created once, against the JsReactContext. View managers are created below
        // only so their names can be printed.
        val modules = packages.flatMap { it.createNativeModules(js) }
        println("modules ${modules.map { it.name }}, view managers ${packages.flatMap { it.createViewManagers(js) }.map { it.name }}")

        // single() throws unless exactly one TrackPlayerModule is among the modules.
        val player = modules.filterIsInstance<TrackPlayerModule>().single()
        // The service is registered before setupPlayer, because the controller that setupPlayer
        // creates connects to it under the Media3 session service action.
        val service = ServiceHost.bindable(app, TrackPlayerPlaybackService::class.java, MediaSessionService.SERVICE_INTERFACE)
        player.setupPlayer(JavaOnlyMap())
        // The controller connection completes on the main looper, so the looper is run until some
        // session has a connected controller.
        ServiceHost.runMainLooperUntil { service.get().sessions.any { it.connectedControllers.isNotEmpty() } }
        // Items get ids by position (track0, track1, …), a file: URI as url and the file name
        // without extension as title.
        player.setMediaItems(
            JavaOnlyArray.from(files.mapIndexed { i, file -> JavaOnlyMap.of("id", "track$i", "url", file.toURI().toString(), "title", file.nameWithoutExtension) }),
            0.0,
        )
        println("setupPlayer, setMediaItems")
        // Read before playing: without real audio output the first item may end within a second.
        ServiceHost.runMainLooperUntil { player.getPlaybackState() == "ready" }
        // Durations are keyed by queue index. Index 0 is read here, while the item is ready but
        // not yet playing.
        val durations = mutableMapOf(0 to player.getProgress().getDouble("duration"))
        player.play()
        // Playing past one second lets the seekTo(0.5) below show up as the position dropping
        // under 1.0.
        ServiceHost.runMainLooperUntil { player.getProgress().getDouble("position") > 1.0 }
        println("play, getProgress ${player.getProgress()}")
        player.seekTo(0.5)
        ServiceHost.runMainLooperUntil { player.getProgress().getDouble("position") < 1.0 }
        println("seekTo(0.5), getProgress ${player.getProgress()}")
        player.skipToNext()
        // The position must pass 0.5 on item 1, so its duration is read only after that item has
        // loaded.
        ServiceHost.runMainLooperUntil { player.getActiveMediaItemIndex() == 1.0 && player.getProgress().getDouble("position") > 0.5 }
        val nextProgress = player.getProgress()
        println("skipToNext, getActiveMediaItemIndex ${player.getActiveMediaItemIndex()}, getProgress $nextProgress")
        // Item 1's duration goes into the map, so both library rows can carry a duration.
        durations[1] = nextProgress.getDouble("duration")
        println("getQueue ${player.getQueue()}")
        println("getPlaybackState ${player.getPlaybackState()}")
        player.pause()
        ServiceHost.runMainLooperUntil { !player.isPlaying() }
        println("pause, isPlaying ${player.isPlaying()}")
        // The module is torn down before the service it was connected to.
        player.destroy()
        service.destroy()
        println("destroy")

        // The device's music library: a row for each file in the stand-in MediaStore.
        val library = modules.filterIsInstance<MusicLibraryModule>().single()
        // MediaStoreProvider is registered under the authority "media", the authority of
        // MediaStore URIs, so the inserts and queries below reach it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        files.forEachIndexed { i, file ->
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.TITLE, file.nameWithoutExtension)
                put(Media.ARTIST, "<unknown>")
                put(Media.ALBUM, file.parentFile?.name)
                // Seconds become milliseconds, e.g. 3.5 gives 3500. Files beyond the second have
                // no recorded duration, so their rows get no DURATION value.
                durations[i]?.let { put(Media.DURATION, (it * 1000).toLong()) }
                put(Media.DATA, file.path)
            })
        }
        // Both calls settle through printing proxies, so their resolve or reject calls show up
        // with their arguments.
        library.getTracksAsync(JavaOnlyMap(), printing("getTracksAsync"))
        library.getTrackMetadataAsync("1", printing("getTrackMetadataAsync(1)"))
    }

    /** A promise that prints how it settles. */
    private fun printing(call: String) = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        println("$call ${method.name} ${args.orEmpty().toList()}")
    } as Promise
}
