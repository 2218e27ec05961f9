package reactnative

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for React Native's JavaScript side: the device events that the modules emit are kept
 * in [events], in order, and handed to [onEvent].
 */
class JsReactContext(
    context: Context,
    private val onEvent: (String, Any?) -> Unit = { _, _ -> },
) : BridgeReactContext(context) {
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(ReactContext.RCTDeviceEventEmitter { name, data ->
            events += name to data
            onEvent(name, data)
        })
}
