package app.grandma

import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import events.EventBus
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandma milks the cow: she comes out to the bucket by node 25 and calls the cow over
 * ("cow_init_milk"), milks while it stands at the bucket, then sends it off ("cow_finish_milk") and
 * goes home.
 */
class GrandmaMilkCow(controller: SpeechScript, actor: SpineActor, flags: UInt) :
    GrandmaCowBase("grandma_milk_cow", controller, actor, flags.toInt()) {
    /**
     * Indexed by MilkAction's step: 0 start, 1 end, 2 idle.
     */
    private val animations = arrayOf("milk/start", "milk/end", "milk/idle")
    /**
     * Empty by default, so the cow walks to the bucket.
     */
    private var mode = ""

    /** The node that the cow is milked at. */
    val cowPose = 25

    init {
        cmdFactory.register(MilkAction::class) { MilkAction(it[0] as Int) }
    }

    /** "instant_milk": the cow stands at the bucket at once when called, with no walk. */
    fun setMode(mode: String) {
        this.mode = mode
    }

    /** Where the bucket stands from the milking node; grandma sits at it, the cow stands beside it. */
    fun getBucketOffset() = Vector2(-20f, 40f)

    override fun setupTasks() {
        addCommandOf(SkinDefaultState::class)
        // With flag 1 she is placed at the bucket at once; otherwise she comes out and walks there.
        if (hasFlag(1)) {
            // Node at (500, 800) puts her at (480, 840).
            actor.setWorldPositionXZ(routeGraph.getNode(cowPose).position.add(getBucketOffset()))
        } else {
            // She comes out, then the offset and route to node 25, in this order.
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 1)
            addCommandOf(SetOffset::class, getBucketOffset())
            addCommandOf(SetRouteNodes::class, cowPose, true)
        }
        // She faces right, to the cow, which stands right of the bucket.
        addCommandOf(TurnCommand::class, 1)
        // The start clip calls the cow once she is in place and turned.
        addCommandOf(MilkAction::class, 0)
        // The base's start tasks go after hers.
        super.setupTasks()
    }

    /**
     * The end takes animTime strictly above 180. It plays the end clip, waits, goes in and ends on
     * an IdleAction.
     */
    override fun addStateTasks() {
        // Past 180 of anim time she ends and goes home; before that she milks while the cow stands
        // at the bucket, and idles while it doesn't.
        if (animTime > 180) {
            addCommandOf(MilkAction::class, 1)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
        } else if (isCowAtBucket()) {
            addCommandOf(MilkAction::class, 2)
        } else {
            addCommandOf(IdleAction::class)
        }
    }

    private fun isCowAtBucket(): Boolean {
        // The first child named "cow"; none, or one that is not a GlActor, counts as away.
        val cow = container.children.firstOrNull { it.name == "cow" } as? GlActor ?: return false
        val bucket = routeGraph.getNode(cowPose).position.add(getBucketOffset())
        // Within 80 units in x-z. A cow 50 units from the bucket counts as there.
        return Vector2(cow.worldX, cow.worldZ).sub(bucket).length() < 80f
    }

    /** The step indexes animations: 0 start (calls the cow), 1 end (sends it off), 2 milking. */
    inner class MilkAction(private val step: Int) : Action() {
        override val label = "milk($step)"

        override fun begin() {
            playAnimation(0, animations[step], false)
            // Step 2 plays its clip and posts nothing.
            val type = when (step) {
                // The value is 1 with "instant_milk", otherwise 0.
                0 -> "cow_init_milk"
                1 -> "cow_finish_milk"
                else -> return
            }
            // Bit 0 of the value has the cow stand at the bucket at once.
            commandQueue.post(EventBus.Event(type, this@GrandmaMilkCow, if (mode == "instant_milk") 1 else 0))
        }

        override fun update2(deltaTime: Float) {
            advanceTrack(0, deltaTime)
        }
    }
}
