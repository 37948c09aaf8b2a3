/*
 * Scripts one artist and one grandma on a bench. thinkingA queues artist action 36, six rounds of
 * steps, a Barrier, action 22, move 9 and idle. thinkingB queues bench actions 7 and 8, a Barrier,
 * a 3000 delay, action 9 and idle.
 */
package app.seltatia

import app.grandma.GrandmaBench
import app.grandpa.ArtistScene
import app.scene.CharacterActor
import app.welrivex.actions.Barrier
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleTask
import app.welrivex.actions.MoveAction
import kotlin.random.Random

class BenchThinkingPair(a:CharacterActor, b:CharacterActor, startMode: StartMode):ThinkingPair(a,b,startMode){
    override fun thinkingA(s: CharacterActor) {
        require(s is ArtistScene)
        s.addCommandOf(ArtistScene.ArtistAction::class, 36)
        repeat(6){
            // One chance in three per round adds 29+it before 23+it; in round 2 that is 31 then
            // 25.
            if (Random.nextInt(3)==0){
                s.addCommandOf(ArtistScene.ArtistAction::class, 29+it)
            }
            s.addCommandOf(ArtistScene.ArtistAction::class, 23+it)
        }
        s.pushCommand(Barrier::class)
        s.addCommandOf(ArtistScene.ArtistAction::class, 22)

        s.addCommandOf(MoveAction::class, 9, MoveAction.MoveType.MOVE)
        s.pushCommand(IdleTask::class)
    }

    override fun thinkingB(s: CharacterActor) {
        require(s is GrandmaBench) { "grandma on bench expected" }
        s.addCommandOf(GrandmaBench.BenchAction::class, 7)
        s.addCommandOf(GrandmaBench.BenchAction::class, 8)
        s.pushCommand(Barrier::class)
        s.addCommandOf(DelayTask::class, 3000)
        s.addCommandOf(GrandmaBench.BenchAction::class, 9)

        s.pushCommand(IdleTask::class)
    }

}
