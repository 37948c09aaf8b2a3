/*
 * Pairs a dog (A) with a grandparent (B), both starting at once; the human id, not B's type, picks
 * the actions. B's first call queues a Barrier plus grandpa frame 27 or grandma bench 13. Its
 * second call queues idle and sets finished, after which A's next call idles too.
 */
package app.seltatia

import app.dog.DogActor
import app.grandma.GrandmaBench
import app.grandpa.GrandpaBench
import app.scene.CharacterActor
import app.scene.CharacterId
import app.welrivex.actions.Barrier
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleTask

class GrandparentPair(a:CharacterActor,b:CharacterActor,private val human:CharacterId): ThinkingPair(a,b,
    StartMode.BOTH) {
    private var remaining = 1
    private var finished = false

    override fun thinkingA(s: CharacterActor) {
        require(s is DogActor)
        if (finished) {
            s.pushCommand(IdleTask::class)
            return
        }

        s.pushCommand(Barrier::class)
        s.addCommandOf(DogActor.AllowHeadCommand::class, true)
        // Each call before finished queues this whole sequence again; any id other than GRANDPA
        // gets 17.
        s.addCommandOf(DogActor.ActionCommand::class, if (human == CharacterId.GRANDPA) 16 else 17)
        s.addCommandOf(DogActor.ActionCommand::class, 18)
        s.addCommandOf(DelayTask::class, 1000)

    }

    override fun thinkingB(s: CharacterActor) {
        if (remaining == 0) {
            s.pushCommand(IdleTask::class)
            finished = true
            return
        }

        remaining -= 1
        s.pushCommand(Barrier::class)

        if (human == CharacterId.GRANDPA) {
            s.addCommandOf(GrandpaBench.FrameAction::class, 27)

        } else if (human == CharacterId.GRANDMA) {
            s.addCommandOf(GrandmaBench.BenchAction::class, 13)
        }
    }

}
