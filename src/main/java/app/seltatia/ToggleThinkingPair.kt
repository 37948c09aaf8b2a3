/*
 * Alternates grandpa (A) and grandma (B) once. B's first call queues bench 10 then repeated 11s;
 * its second queues 12 and idle and sets cycleComplete. Until then every A call queues frame 8,
 * and afterwards frame 7 and idle.
 */
package app.seltatia

import app.grandma.GrandmaBench
import app.grandpa.GrandpaBench
import app.scene.CharacterActor
import app.welrivex.actions.IdleTask
import kotlin.random.Random

class ToggleThinkingPair(a:CharacterActor,b:CharacterActor, startMode:StartMode): ThinkingPair(a,b,startMode){
    private var initialSeen:Boolean=false
    private var cycleComplete:Boolean=false

    init {
        // B_FIRST keeps A's world Z at least 0.01 above B's.
        moveOrder= MoveOrder.B_FIRST
    }
    override fun thinkingA(s: CharacterActor) {
        require (s is GrandpaBench)
        if (cycleComplete) {
            s.addCommandOf(GrandpaBench.FrameAction::class, 7)
            s.pushCommand(IdleTask::class)
            return
        }

        s.addCommandOf(GrandpaBench.FrameAction::class, 8)

    }

    override fun thinkingB(s: CharacterActor) {
        require (s is GrandmaBench)
        if (initialSeen) {
            s.addCommandOf(GrandmaBench.BenchAction::class, 12)
            s.pushCommand(IdleTask::class)
            cycleComplete=true
            return
        }



        s.addCommandOf(GrandmaBench.BenchAction::class, 10)

        val n=Random.nextInt(5,7)
        // nextInt(5,7) gives 5 or 6 and the range is inclusive, so 6 or 7 copies of 11 are queued.
        for (step in 0..n){
            s.addCommandOf(GrandmaBench.BenchAction::class, 11)
        }
        initialSeen=true
    }

}
