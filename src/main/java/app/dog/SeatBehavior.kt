/*
 * Seats the dog 200 units to the left of route node 34 with the seated animation, visible from the
 * start. Each idle then howls and waits 0 to 999 ms.
 */
package app.dog

import app.welrivex.actions.DelayTask
import app.welrivex.actions.PlayAnimation
import kotlin.random.Random
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SeatBehavior(actor: Actor) : DogActor(actor) {

    override fun onIdle() {
        addCommandOf(HowlCommand::class, 0)
        addCommandOf(DelayTask::class, Random.nextInt(1000))
    }

    override fun onEnter() {
        clearAllTracks()
        // The dog sits by the bench, where its entrance 5 runs to, in sight.
        actor.worldPositionXZ = path.getNode(34).position.add(Vector2(-200f, 0f))
        actor.visible = true
        addCommandOf(PlayAnimation::class, "idle/seat_default")
        super.onEnter()
    }
}
