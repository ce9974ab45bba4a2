package app.event

import app.landscape.VillageActor

/**
 * The one event bus of the village. Listeners subscribe to an event name; a dispatched event
 * reaches every listener of its name. A persistent event also stays active under its name until
 * it is cancelled, so that parts which start later can ask whether it is on.
 */
open class EventBus {

    /** The base event: a name and the object that sent it. */
    open class Event(type: String, target: Any?, cancelable: Boolean = false) :
        GameEvent(type, target)

    /**
     * An event of the village: its name, the sending actor, an int value and the persistent flag.
     */
    open class GameEvent(
        private val type: String,
        val target: Any?,
        private val value: Int = 0,
        val persistent: Boolean = false
    ) {
        /**
         * The UInt is reinterpreted by toInt, so values above Int.MAX_VALUE come out negative.
         */
        constructor(type: String, target: Any?, value: UInt) : this(type, target, value.toInt())

        val sender: VillageActor? get() = target as? VillageActor

        fun getType(): String = type

        fun getValue(): Int = value

        override fun toString(): String = "GameEvent($type, $value)"
    }

    interface EventListener<T> {
        fun onEvent(event: T)
    }

    interface Listener : EventListener<Any?>

    private val listeners = LinkedHashMap<String, MutableList<EventListener<*>>>()
    private val active = LinkedHashMap<String, GameEvent>()

    fun subscribe(type: String, listener: EventListener<*>) {
        val list = listeners.getOrPut(type) { ArrayList() }
        /**
         * A second subscribe of the same listener is ignored, so it gets each event of a name
         * once.
         */
        if (!list.contains(listener)) {
            list.add(listener)
        }
    }

    fun unsubscribe(type: String, listener: EventListener<*>) {
        listeners[type]?.remove(listener)
    }

    /** Removes the listener from every event name. */
    fun unsubscribe(listener: EventListener<*>) {
        for (list in listeners.values) {
            list.remove(listener)
        }
    }

    /** Sends the event to the listeners of its name; a persistent event stays active. */
    @Suppress("UNCHECKED_CAST")
    fun dispatch(event: GameEvent) {
        // Recorded before the listener lookup, so a persistent event with no listeners is still
        // active. A later one of the same name replaces it.
        if (event.persistent) {
            active[event.getType()] = event
        }
        val list = listeners[event.getType()] ?: return
        // Iterates a copy so listeners may subscribe or unsubscribe while it runs. A listener
        // removed by an earlier one is skipped, and one added during the loop misses this event.
        for (listener in ArrayList(list)) {
            if (!list.contains(listener)) {
                continue
            }
            (listener as EventListener<Any?>).onEvent(event)
        }
    }

    /** True while a persistent event of this name was dispatched and not cancelled. */
    fun isActive(type: String): Boolean = active.containsKey(type)

    /** Ends the persistent event of this name. */
    fun cancel(type: String) {
        active.remove(type)
    }

    fun clear() {
        listeners.clear()
        active.clear()
    }
}
