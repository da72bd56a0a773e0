// Stand-in for the support fragment library: an activity hosting tagged fragments added by transactions.
package fragments

import android.app.Activity

/** A fragment kept by a [FragmentRegistry]; told when its host stops. */
open class HostedFragment {
    var tag: String? = null
    var removing = false

    open fun onStop() {}
}

/** A host's fragments; committed transactions wait until executed. */
class FragmentRegistry {
    private val added = ArrayList<HostedFragment>()
    internal val pending = ArrayList<FragmentOps>()

    fun findByTag(tag: String) = added.lastOrNull { it.tag == tag }

    /** Runs the waiting transactions; false when there were none. */
    fun execPending(allowStateLoss: Boolean): Boolean {
        if (pending.isEmpty()) return false
        pending.forEach { added.addAll(it.adds) }
        pending.clear()
        return true
    }

    /** Drops fragments that are being removed. */
    fun flushState() {
        added.removeAll { it.removing }
    }

    fun dispatchStop() = added.toList().forEach { it.onStop() }
}

/** One transaction: fragments to add, queued on [registry] by [commit]. */
class FragmentOps(private val registry: FragmentRegistry) {
    internal val adds = ArrayList<HostedFragment>()

    fun add(containerId: Int, fragment: HostedFragment, tag: String): FragmentOps {
        fragment.tag = tag
        adds.add(fragment)
        return this
    }

    /**
     * allowStateLoss is ignored here, while the real commit() throws after the host has saved its
     * state unless state loss is allowed.
     */
    fun commit(allowStateLoss: Boolean) = registry.pending.add(this)
}

/** An activity whose fragments hear of its stop. */
open class HostActivity : Activity() {
    private val registry = FragmentRegistry()

    fun fragmentRegistry() = registry

    override fun onStop() {
        super.onStop()
        registry.dispatchStop()
    }
}
