// Stand-in for the host engine: an event dispatcher, whose listeners are the host's own parts (none
// listens here).
package rs.core.event

class EventDispatcher {
    fun dispatch(value: Any?) {
    }
}
