/*
 * Walks grandpa once around the house along fixed route nodes with inertia turned off. onActivate
 * queues a skeleton reset, the default skin and a turn, and places him on node 2. addBehaviors
 * then queues moves through nodes 9, 12, 14, 15, 10, 11, 13, 20 and 3, back to node 2, before
 * ActionStart.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.scene.CharacterActor
import app.welrivex.actions.MoveAction

class GrandpaWalkAroundHouseScene(controller: Controller, actor: Actor) : UmbrellaGrandpa("grandpa_walk_around_house", controller, actor, 0) {
    init {
        inertiaMode = CharacterActor.InertiaMode.NO_INERTIA
        isDebugLog = true
    }

    override fun addBehaviors() {
        val moveType = MoveAction.MoveType.MOVE
        addCommandOf(MoveAction::class, 9, moveType)
        addCommandOf(MoveAction::class, 12, moveType)
        addCommandOf(MoveAction::class, 14, moveType)
        addCommandOf(MoveAction::class, 15, moveType)
        addCommandOf(MoveAction::class, 10, moveType)
        addCommandOf(MoveAction::class, 11, moveType)
        addCommandOf(MoveAction::class, 13, moveType)
        addCommandOf(MoveAction::class, 20, moveType)
        addCommandOf(MoveAction::class, 3, moveType)
        addCommandOf(MoveAction::class, 2, moveType)
        // Back at the door after one loop, he goes in.
        addCommandOf(ActionStart::class)
    }

    override fun initActor() {
        super.initActor()
        // The umbrella clip starts as soon as the actor is set up.
        playUmbrellaAnimation()
    }

    override fun onActivate() {
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        addCommandOf(TurnCommand::class, 0)
        // Node 2 is also the last MoveAction target in addBehaviors, so the walk ends where it
        // starts.
        val nodePoint = routeGraph.getNodeAt(2).toVector()
        character.worldX = nodePoint.xy[0]
        character.worldZ = nodePoint.xy[1]

        super.onActivate()
    }

    companion object
}
