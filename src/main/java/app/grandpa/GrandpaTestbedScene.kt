/*
 * Places the grandpa at route node 23, then queues a walk to node 29 with an x offset of -50.
 * Debug logging is on and flag 1 is always passed.
 */
package app.grandpa

import app.grandpa.UmbrellaGrandpa as BaseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.welrivex.actions.MoveAction
import app.welrivex.actions.SetOffset
import app.mood.Mood

class GrandpaTestbedScene(
    controller: Controller,
    actor: Actor,
    mood: Mood,
    i: Int = 0
) :
    BaseActor("grandpa_testbed", controller, actor, 1) {
    private var stage3 = 1

    init {
        setDebugLog(true)
    }

    /**
     * Does nothing, so no further commands are queued after a reset.
     */
    override fun onReset() {}
    /**
     * Always 2.
     */
    override fun randomStage(): Int = 2

    override fun setup() {
        addCommandOf(ResetSkelAction::class)
        val p = routeGraph.getNode(23).getPosition()
        view.worldX = p.getValues()[0]
        view.worldZ = p.getValues()[1]
        addCommandOf(SetOffset::class, -50, 0)
        addCommandOf(MoveAction::class, 29, MoveAction.MoveType.MOVE_OFFSET)
        super.setup()
    }

    companion object
}
