/*
 * Starts the dog from outside the view and walks it in. On entry it takes its depth from route
 * node 24 and its screen x 40 units left of the container's local origin, then faces direction 2.
 * It then queues a delay, a rain effect and a move to node 22. super.onEnter runs after these
 * commands are queued, and inertia is turned off after it. onIdle adds nothing, so no more
 * commands are queued after the move.
 */
package app.dog

import app.scene.CharacterActor
import app.welrivex.actions.DelayTask
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RainEffect
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class MoveToBehavior(
    actor: Actor,
    private val delay: Int
) : DogActor(actor) {

    override fun onIdle() {
    }

    override fun onEnter() {
        clearAllTracks()

        val origin = Vector2(0f, 0f)
        var start = routeGraph.getNode(24).position
        actor.worldZ = start.array[1]
        var local = container.globalToLocal(origin, origin)
        spineActor.screenX = local.array[0] - 40f
        setFacing(2)
        stopWalking()
        addCommandOf(DelayTask::class, delay)
        addCommandOf(RainEffect::class)
        addCommandOf(MoveAction::class, 22, MoveAction.MoveType.MOVE)
        super.onEnter()
        setInertiaMode(CharacterActor.InertiaMode.NO_INERTIA)
        actor.visible = true
    }
}
