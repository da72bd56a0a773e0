// Stand-in for the activity library's back dispatch: ComponentHost, BackDispatcher, BackDispatchObserver.
package uihost

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** A component with its own lifecycle. */
open class ComponentHost : LifecycleOwner {
    val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
}

/** Dispatches back presses for the [host] it is attached to. */
class BackDispatcher {
    var host: ComponentHost? = null
}

/** Attaches [dispatcher] to [host] when the host is created, and detaches it when destroyed. */
class BackDispatchObserver(private val dispatcher: BackDispatcher, private val host: ComponentHost) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) dispatcher.host = host
        if (event == Lifecycle.Event.ON_DESTROY) dispatcher.host = null
    }
}
