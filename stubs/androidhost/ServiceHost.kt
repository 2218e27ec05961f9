package androidhost

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in for what Android does when an app binds a service: Robolectric creates no service on
 * bindService, so this creates it and hands its binder to every binding of its component.
 */
object ServiceHost {
    fun <T : Service> bindable(app: Application, service: Class<T>, action: String): ServiceController<T> {
        val controller = Robolectric.buildService(service).create()
        val component = ComponentName(app, service)
        val binder = controller.get().onBind(Intent(action).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        return controller
    }

    /** Runs the main looper, while the other threads work, until the condition holds or time runs out. */
    fun runMainLooperUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return true
    }
}
