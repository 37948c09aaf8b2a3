// Stand-in for the landscape engine: a weighted random choice.
package q5

import platform.Platform

/** Picks one of the items, each as likely as its weight. */
class Sequencer<T>(private val items: Array<Pair<Float, T>>) {
    constructor(first: Pair<Float, T>, vararg rest: Pair<Float, T>) : this(arrayOf(first, *rest))

    fun next(): T {
        var r = Platform.random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, item) in items) {
            r -= weight
            if (r < 0f) return item
        }
        return items.last().second
    }

    fun pick() = next()
    fun choose() = next()
    fun pickAction() = next()
    /** The picked item, or null when there are none. */
    fun pickValue(): T? = if (items.isEmpty()) null else next()
}
