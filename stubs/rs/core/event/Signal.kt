// Stand-in for the host engine: a signal that calls its listeners on dispatch.
package rs.core.event

class Signal {
    private val listeners = ArrayList<(Any?) -> Unit>()

    fun add(listener: (Any?) -> Unit) {
        listeners.add(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    fun dispatch(value: Any? = null) {
        for (l in ArrayList(listeners)) l(value)
    }
}
