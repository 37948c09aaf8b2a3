/*
 * Places the dog at route node 1 on entry, after super.onEnter, and makes it visible. Each idle
 * then queues the dig animation and a pause of 0 to 999 ms.
 */
package app.dog

import app.welrivex.actions.DelayTask
import app.welrivex.actions.PlayAnimation
import kotlin.random.Random
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class DiggingBehavior(actor: Actor) : DogActor(actor) {
    /** The seasonal track's form; the number is not used. */
    constructor(actor: Actor, @Suppress("UNUSED_PARAMETER") variant: Int) : this(actor)

    override fun onIdle() {
        addCommandOf(PlayAnimation::class, "idle/digs", true)
        addCommandOf(DelayTask::class, Random.nextInt(1000))
    }

    override fun onEnter() {
        super.onEnter()

        val n = routeGraph.getNode(1)
        val vector = n.position
        actor.worldX = vector.array[0]
        actor.worldZ = vector.array[1]
        actor.visible = true
    }
}
