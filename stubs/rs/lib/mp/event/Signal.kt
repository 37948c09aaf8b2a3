// Stand-in for the landscape engine: a list of handlers called with one value.
package rs.lib.mp.event

class Signal<T> {
    private val handlers = mutableListOf<(T) -> Unit>()

    fun add(f: (T) -> Unit) { handlers.add(f) }
    fun addListener(f: (T) -> Unit) = add(f)
    fun subscribe(f: (T) -> Unit) = add(f)
    fun remove(f: (T) -> Unit) { handlers.remove(f) }
    fun removeAll() = handlers.clear()
    fun clear() = handlers.clear()
    operator fun invoke(value: T) = handlers.toList().forEach { it(value) }

    /** Adds a handler that is removed after its first call. */
    fun once(f: (T) -> Unit) {
        lateinit var h: (T) -> Unit
        h = { remove(h); f(it) }
        add(h)
    }
}
