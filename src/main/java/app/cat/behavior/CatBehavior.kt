package app.cat.behavior

import app.scene.CharacterActor
import app.welrivex.actions.Action
import app.welrivex.actions.IdleTask
import app.welrivex.actions.PlayAnimation
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The cat: shown where it is placed, it stands idle; its walks (CatWalkBehavior) queue their steps
 * in advanceRoute whenever the queue runs empty.
 */
open class CatBehavior(actor: SpineActor) : CharacterActor("cat", actor) {
    init {
        // All three turn rates are 1.
        turnRateFrom = 1f
        turnRateMid = 1f
        turnRateTo = 1f
        // The first argument must be an Int, or the cast throws.
        cmdFactory.register(NodeReach::class) { NodeReach(it[0] as Int) }
        cmdFactory.register(NodeCheck::class) { NodeCheck(it[0] as Int) }
    }

    /**
     * Runs each time the queue is empty, so an idle task is queued again after every one.
     */
    override fun initialize() = advanceRoute()

    /** Queues the next steps; the cat alone idles until told otherwise. */
    open fun advanceRoute() {
        // The plain cat only ever queues an idle task.
        addCommandOf(IdleTask::class)
    }

    /** Puts the cat on its way; called as it starts. */
    open fun placeOnRoute() {
        actor.setVisible(true)
    }

    /** Stops hearing the bus; called as it finishes. */
    open fun detachListeners() {}

    /**
     * A subclass that overrides placeOnRoute must show the cat itself.
     */
    override fun onStart() = placeOnRoute()

    /** Chooses the walk clip for the angle of the way ahead; below 20 degrees, the straight one. */
    open fun pickAnimation(angle: Float, isWalk: Boolean) =
        super.getWalkAnimationByAngle(angle, isWalk)

    /**
     * Walk clip choice goes through pickAnimation, the one place subclasses override.
     */
    override fun getWalkAnimationByAngle(angle: Float, isForward: Boolean) =
        pickAnimation(angle, isForward)

    /** Queues the walk to the node; 0 when no route leads there. */
    fun walkToNode(node: Int) = addRouteToNode(node)

    fun stopMovement() = removeCmd()

    fun resetMotion() = velocity.set(0f, 0f, 0f)

    fun setWorldZ(z: Float) = actor.setWorldZ(z)

    /** Speeds the walk up by the factor. */
    fun setWalkMultiplier(m: Float) {
        walkAnimSpeed = m
    }

    override fun doFinish() {
        // Listeners are removed before the base finishes.
        detachListeners()
        super.doFinish()
    }

    /** Turns the cat to a side before it jumps: 0 left, 1 right. */
    class NodeReach(val nodeIndex: Int) : Action() {
        override val label = "nodeReach($nodeIndex)"

        override fun begin() {
            // Index 0 gives direction 1 (left), and 1 gives 2 (right).
            stage.direction = nodeIndex + 1
            stage.updateDirection()
            // Ends at once; it plays no clip.
            switchToThinking()
        }
    }

    /** Plays the tree clip of the step: 0 climbs up, 1 sits, 2 climbs down, 6 claws the trunk. */
    class NodeCheck(val nodeIndex: Int) : PlayAnimation("tree/$nodeIndex")
}
