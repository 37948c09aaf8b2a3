// Stand-in for the landscape engine: an event bus; listeners hear one event type or all of them.
package events

open class EventBus {
    open class Event(val type: String, val target: Any?)

    fun interface Listener<E> {
        fun onEvent(e: E)
    }

    private val listeners = mutableListOf<Pair<String?, Listener<Event>>>()

    fun subscribe(type: String, l: Listener<Event>) { listeners.add(type to l) }
    fun subscribeAll(l: Listener<Event>) { listeners.add(null to l) }
    fun unsubscribe(l: Listener<Event>) { listeners.removeAll { it.second == l } }

    fun post(e: Event) {
        for ((type, l) in listeners.toList()) {
            if (type == null || type == e.type) l.onEvent(e)
        }
    }
}
