/*
 * Runs grandpa (A) and grandma (B) through four steps each: frames 23 to 26 and bench actions 3 to
 * 6. Both sides place a Barrier after each of the first three steps, so the two scripts hold
 * matching Barrier counts, and both end in idle.
 */
package app.seltatia

import app.grandma.GrandmaBench
import app.grandpa.GrandpaBench
import app.scene.CharacterActor
import app.welrivex.actions.Barrier
import app.welrivex.actions.IdleTask

class SequentialThinkingPair(a:CharacterActor,b:CharacterActor, startMode: StartMode): ThinkingPair(a,b,startMode) {
    init {
        // A_FIRST makes enforceZOrder keep B's world Z at least 0.01 above A's.
        moveOrder= MoveOrder.A_FIRST
    }

    override fun thinkingA(s: CharacterActor) {
        require(s is GrandpaBench)
        s.addCommandOf(GrandpaBench.FrameAction::class, 23)
        s.pushCommand(Barrier::class)

        s.addCommandOf(GrandpaBench.FrameAction::class, 24)
        s.pushCommand(Barrier::class)

        s.addCommandOf(GrandpaBench.FrameAction::class, 25)
        s.pushCommand(Barrier::class)
        s.addCommandOf(GrandpaBench.FrameAction::class, 26)
        s.pushCommand(IdleTask::class)
    }

    override fun thinkingB(s: CharacterActor) {
        require(s is GrandmaBench)
        s.addCommandOf(GrandmaBench.BenchAction::class, 3)
        s.pushCommand(Barrier::class)

        s.addCommandOf(GrandmaBench.BenchAction::class, 4)
        s.pushCommand(Barrier::class)

        s.addCommandOf(GrandmaBench.BenchAction::class, 5)
        s.pushCommand(Barrier::class)

        s.addCommandOf(GrandmaBench.BenchAction::class, 6)
        s.pushCommand(IdleTask::class)
    }
}
