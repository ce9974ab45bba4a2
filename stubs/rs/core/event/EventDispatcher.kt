// Stand-in for the host engine: an event dispatcher that hands a value to its listeners.
package rs.core.event

class EventDispatcher {
    private val listeners = ArrayList<(Any?) -> Unit>()

    fun add(listener: (Any?) -> Unit) {
        listeners.add(listener)
    }

    fun dispatch(value: Any?) {
        for (l in ArrayList(listeners)) l(value)
    }
}
