package app.dog

import app.welrivex.actions.DelayTask
import app.welrivex.actions.PlayAnimation
import kotlin.random.Random
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SeatBehavior(actor: Actor) : DogActor(actor) {

    override fun onIdle() {
        // The delay after each howl is 0 to 999 ms.
        addCommandOf(HowlCommand::class, 0)
        addCommandOf(DelayTask::class, Random.nextInt(1000))
    }

    override fun onEnter() {
        // Tracks are cleared first so the seated pose is not mixed with an earlier animation.
        clearAllTracks()
        addCommandOf(PlayAnimation::class, "idle/seat_default")
        super.onEnter()
    }
}
