// Stand-in for the landscape engine: an event bus; listeners hear one event type or all of them.
package events

/**
 * Keeps listeners as pairs of an event type, or null for every type, and a listener; post calls
 * each matching one over a copy of the list. EventListeners are wrapped in a data class, so an
 * equal wrapper unsubscribes them. A catch-all listener added at construction records sticky
 * events' types for isActive until cancelEvent.
 */
open class EventBus {
    open class Event(val type: String, val target: Any?) {
        var value = 0
        /** A sticky event stays on the bus until removed. */
        var sticky = false

        constructor(type: String, target: Any?, value: Int, sticky: Boolean = false) : this(type, target) {
            this.value = value
            this.sticky = sticky
        }
        constructor(type: String, target: Any?, sticky: Boolean) : this(type, target, 0, sticky)
        constructor(type: String, target: Any?, isSticky: Boolean, value: Int = 0) : this(type, target, value, isSticky)

        @JvmName("typeOf")
        fun getType() = type
        val name get() = type
        val id get() = type
        val label get() = type
        @JvmName("labelOf")
        fun getLabel() = type
        val _type get() = type
        val code get() = value
        @JvmName("targetOf")
        fun getTarget() = target
        @get:JvmName("sourceOf")
        val source get() = target
        @JvmName("valueOf")
        fun getValue() = value
        @Suppress("UNCHECKED_CAST")
        fun <T> getSource() = target as T?
    }

    fun interface Listener<E> {
        fun onEvent(e: E)
    }

    /** A listener that takes the event untyped. */
    interface EventListener {
        fun onEvent(event: Any?)
    }

    private data class Untyped(val l: EventListener) : Listener<Event> {
        override fun onEvent(e: Event) = l.onEvent(e)
    }

    private val listeners = mutableListOf<Pair<String?, Listener<Event>>>()

    fun subscribe(type: String, l: Listener<Event>) { listeners.add(type to l) }
    fun subscribeAll(l: Listener<Event>) { listeners.add(null to l) }
    fun unsubscribe(l: Listener<Event>) { listeners.removeAll { it.second == l } }
    fun subscribe(type: String, l: EventListener) = subscribe(type, Untyped(l))
    fun unsubscribe(l: EventListener) = unsubscribe(Untyped(l))
    fun unsubscribe(type: String, l: Listener<Event>) { listeners.remove(type to l) }
    fun listen(type: String, l: EventListener) = subscribe(type, l)
    fun unlisten(type: String, l: EventListener) = unsubscribe(type, Untyped(l))
    fun unsubscribe(type: String, l: EventListener) = unlisten(type, l)
    fun dispatch(e: Event) = post(e)
    fun addListener(type: String, l: Listener<Event>) = subscribe(type, l)
    fun removeListener(l: Listener<Event>) = unsubscribe(l)
    fun addListener(type: String, l: EventListener) = subscribe(type, l)
    fun removeListener(l: EventListener) = unsubscribe(l)
    fun addEventListener(type: String, l: EventListener) = subscribe(type, l)
    fun removeEventListener(l: EventListener) = unsubscribe(l)
    fun register(type: String, l: EventListener) = subscribe(type, l)
    fun register(type: String, l: Listener<Event>) = subscribe(type, l)
    fun unregister(l: EventListener) = unsubscribe(l)

    /** The types of the sticky events posted and not cancelled yet. */
    private val active = HashSet<String>()

    init {
        subscribeAll { if (it.sticky) active.add(it.type) }
    }

    fun isActive(type: String) = type in active
    fun hasFlag(type: String) = isActive(type)
    fun cancelEvent(type: String) { active.remove(type) }
    fun removeEvent(type: String) = cancelEvent(type)

    fun post(e: Event) {
        for ((type, l) in listeners.toList()) {
            if (type == null || type == e.type) l.onEvent(e)
        }
    }

    companion object {
        fun post(bus: EventBus, e: Event) = bus.post(e)
    }
}
