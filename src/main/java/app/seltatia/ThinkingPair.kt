/*
 * Wires two actors into a mutual pair. linkPair clears and cross-links their observer lists,
 * installs per-actor refill callbacks and subscribes both to spine events, and any such event on
 * either actor undoes the link through releaseLinked. Subclasses supply the commands each refill
 * queues, and enforceZOrder separates the actors' depth according to moveOrder.
 */
package app.seltatia

import app.scene.CharacterActor
import app.welrivex.actions.Thinking

/**
 * Links two actors so each observes the other and runs its own thinking callback; startMode picks
 * which ones begin thinking at once.
 */
abstract class ThinkingPair(private val a: CharacterActor, private val b: CharacterActor, private val startMode: StartMode) {
    var moveOrder: MoveOrder = MoveOrder.DEFAULT
    /**
     * The argument must be a CharacterActor or the cast throws; refill is handed the subclass's
     * thinking for that actor.
     */
    private val callA: (Any?) -> Unit = { s -> (s as CharacterActor).refill { thinkingA(s) } }
    private val callB: (Any?) -> Unit = { s -> (s as CharacterActor).refill { thinkingB(s) } }
    /**
     * Takes the event name but ignores it.
     */
    private val release: (String) -> Unit = { releaseLinked() }

    enum class StartMode {
        BOTH,
        A,
        B,
        NONE
    }

    fun releaseLinked() {
        a.spineEvents.remove(release)
        b.spineEvents.remove(release)
        // Each actor is unlinked, stopped and, if active, restarted in Thinking only when its
        // callback cancel reports true.
        if (a.cancelCallback(callA)) {
            a.observers.remove(b)
            a.stop()
            if (a.active) a.pushCommand(Thinking::class)
        }
        if (b.cancelCallback(callB)) {
            b.observers.remove(a)
            b.stop()
            if (b.active) b.pushCommand(Thinking::class)
        }
    }

    fun linkPair() {
        // Clearing first drops any observers the actors had before.
        a.observers.clear()
        b.observers.clear()
        a.observers.add(b)
        b.observers.add(a)
        a.setCallback(callA)
        b.setCallback(callB)
        a.spineEvents.subscribe(release)
        b.spineEvents.subscribe(release)
        when (startMode) {
            StartMode.BOTH -> {
                a.stop()
                b.stop()
                a.pushCommand(Thinking::class)
                b.pushCommand(Thinking::class)
            }

            StartMode.A -> {
                a.stop()
                a.pushCommand(Thinking::class)
            }

            StartMode.B -> {
                b.stop()
                b.pushCommand(Thinking::class)
            }

            // NONE links without stopping either actor or queuing Thinking.
            StartMode.NONE -> {
            }
        }
    }

    enum class MoveOrder {
        DEFAULT,
        A_FIRST,
        B_FIRST
    }

    abstract fun thinkingA(s: CharacterActor)
    abstract fun thinkingB(s: CharacterActor)

    // keeps the two actors at least 0.01 apart in depth, in the order given by moveOrder
    fun enforceZOrder() {
        when (moveOrder) {
            MoveOrder.A_FIRST -> {
                // This also fixes the wrong order. With a at 2 and b at 1 the difference is -1, so
                // both move around midpoint 1.5, giving a 1.495 and b 1.505.
                if ((b.display.getWorldZ() - a.display.getWorldZ() < 0.01f)) {

                    val middleZ = (a.display.getWorldZ() + b.display.getWorldZ()) / 2
                    a.display.setWorldZ(middleZ - 0.005f)
                    b.display.setWorldZ(middleZ + 0.005f)
                }
            }

            MoveOrder.B_FIRST -> {
                if ((a.display.getWorldZ() - b.display.getWorldZ() < 0.01f)) {

                    val middleZ = (a.display.getWorldZ() + b.display.getWorldZ()) / 2
                    a.display.setWorldZ(middleZ + 0.005f)
                    b.display.setWorldZ(middleZ - 0.005f)
                }

            }

            else -> {}
        }
    }

}
