// Stand-in for the document store's headless fragments that run callbacks when their activity stops.
package core

import android.app.Fragment
import fragments.HostedFragment
import support.ValueHolder

/** Platform fragment; runs its stop callbacks once when the activity stops. */
class OnStopFragment : Fragment() {
    val stopCallbacks = ValueHolder(ArrayList<Runnable>())

    override fun onStop() {
        super.onStop()
        runOnce(stopCallbacks)
    }
}

/** Support-library fragment doing the same. */
class OnStopSupportFragment : HostedFragment() {
    val stopCallbacks = ValueHolder(ArrayList<Runnable>())

    override fun onStop() = runOnce(stopCallbacks)
}

/** Takes the callbacks out under the holder's monitor and runs them outside it. */
@Suppress("UNCHECKED_CAST")
private fun runOnce(callbacks: ValueHolder) {
    val list = callbacks.content as ArrayList<Runnable>
    val taken = synchronized(callbacks) { ArrayList(list).also { list.clear() } }
    taken.forEach { it.run() }
}
