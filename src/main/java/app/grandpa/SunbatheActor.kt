/*
 * Runs a grandpa who walks to a spot part way between two route nodes, lies down to sunbathe, and
 * then cycles through weighted idle clips until rain starts or animTime passes 120.
 * setupAnimations queues the approach, or places him on the spot at once when flag 1 is set. It
 * then plays the start clip and subscribes to "rain" events on the command queue. onRain sets
 * rainStarted. Each onReset call reads that flag and either queues one more idle clip or queues
 * the end clip, a rest and the return to idle. onAttach removes this listener from the command
 * queue.
 */
package app.grandpa

import app.scene.ActionEvents
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.SetOffset
import events.EventBus
import q5.Sequencer
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class SunbatheActor : UmbrellaGrandpa, EventBus.EventListener {
    /**
     * The other methods refer to clips by index: 0 start, 1 end, 2 and 3 idles, 4 idle on stomach,
     * 5 and 6 rotations. Reordering this array changes which clip each method picks.
     */
    private val animations: Array<String> = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")
    private var rainStarted: Boolean = false

    /**
     * This is computed once, from speedScale as it stands when the object is built. For example, a
     * speedScale of 1.5 gives 0.5.
     */
    private val clipDuration: Float = (0.75F / this.speedScale)

    /**
     * @param controller owner controller
     * @param actor      owner actor
     */
    constructor(controller: Controller, actor: SpineActor, flags: Int = 0) : super("grandpa_sunbathe", controller, actor, flags)

    override fun onReset() {
        // True when track 0 is playing the stomach idle or the first rotation.
        val onStomach = listOf(this.animations[4], this.animations[5]).contains(this.trackAnims[0])
        if (this.rainStarted || this.animTime > 120.0f) {
            if (onStomach) {
                // When he is on his stomach, rotation2 is queued before the end clip.
                this.addCommandOf(PlayAnimation::class, this.animations[6])
            }
            this.addCommandOf(PlayAnimation::class, this.animations[1])
            this.addCommandOf(DelayAction::class, 2)
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ActionStart::class)
            this.addCommandOf(IdleAction::class)
        }
        else {
            // pick the next idle animation by weight
            if (onStomach) {
                // The weights 3 and 1 favour index 0, which keeps him on his stomach, over
                // rotation2.
                val ss = Sequencer(Pair(3f, 0), Pair(1f, 1))
                if (ss.next() as Int == 0) {
                    this.addCommandOf(PlayAnimation::class, this.animations[4])
                }
                else {
                    this.addCommandOf(PlayAnimation::class, this.animations[6])
                }
            }
            else {
                // With weights 2, 2 and 1, the rotation to the stomach is the least likely pick.
                val s = Sequencer(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2))
                when (s.next() as Int) {
                    0 -> this.addCommandOf(PlayAnimation::class, this.animations[2])
                    1 -> this.addCommandOf(PlayAnimation::class, this.animations[3])
                    else -> this.addCommandOf(PlayAnimation::class, this.animations[5])
                }
            }
        }
    }


    override fun getAnimationDuration(track: Int, baseAnim: String): Float {
        if (baseAnim in this.animations) {
            // Every sunbathe clip reports this same fixed length, whatever the clip's own length
            // is.
            return this.clipDuration
        }
        return super.getAnimationDuration(track, baseAnim)
    }

    fun onRain(event: EventBus.Event) {
        if (event.name == "rain") {
            this.rainStarted = true
        }
    }

    override fun getRotationAnimation(walkAnim: String, face: Boolean): String? {
        if (walkAnim == this.animations[1]) {
            // After the end clip, a facing turn uses "rotation/0" and any other turn gets no
            // rotation clip.
            return if (face) "rotation/0" else null
        }
        return super.getRotationAnimation(walkAnim, face)
    }

    override fun onAttach() {
        super.onAttach()
        this.commandQueue.unsubscribe(this)
    }

    override fun setupAnimations() {
        // k is a random 0.4 to 0.6, the share of the run between two route nodes where he lies
        // down.
        var k: Float = (0.4f + this.collider.nextFloat() * 0.2f)
        val p: Vector2
        val routeIndex: Int
        // Case 2 uses a fixed offset from node 0. For example, k = 0.5 gives (25, 100).
        when (this.collider.randomIndex(3)) {
            1 -> {
                routeIndex = 1
                // Offset from node 1 toward node 3 scaled by k; route 1 is then entered by way of
                // node 3.
                p = (this.routeGraph.getNode(3).position - this.routeGraph.getNode(1).position).times(k)
            }
            0 -> {
                routeIndex = 0
                p = (this.routeGraph.getNode(2).position - this.routeGraph.getNode(0).position).times(k)
            }
            else -> {
                routeIndex = 0
                p = Vector2(50f * k, 100f)
            }
        }
        this.addCommandOf(ResetSkelAction::class)
        this.addCommandOf(NakedSkinAction::class)
        // Flag 1 skips the walk and puts the view straight at the route node plus the offset.
        if (hasFlag(1)) {
            val p1 = this.routeGraph.node(routeIndex).position + p
            this.view.setWorldX(p1.values[0])
            this.view.setWorldZ(p1.values[1])
            if (routeIndex == 0) {
                this.setFacing(2)
            }
        }
        else {
            // Without flag 1, he waits for a rest and a click before walking to the spot.
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ClickAction::class, 0)
            if (routeIndex == 1) {
                this.addCommandOf(MoveAction::class, 3, MoveAction.MoveType.MOVE)
            }
            // The offset is queued before the offset move along the route.
            this.addCommandOf(SetOffset::class, p)
            this.addCommandOf(MoveAction::class, routeIndex, MoveAction.MoveType.MOVE_OFFSET)
        }
        this.addCommandOf(PlayAnimation::class, this.animations[0])
        super.setupAnimations()
        // The subscription is made only after the sunbathe queue is set up, so rain can end the
        // session from then on.
        this.commandQueue.subscribe("rain", this);
    }

    override fun onEvent(e: Any?) {
        // Every event delivered here must be an EventBus.Event, or the cast throws.
        onRain(e as EventBus.Event)
    }

    override fun canPlayAnimation(baseAnim: String): Boolean {
        // The stomach idle and both rotations are always refused. All other clips are left to the
        // superclass.
        if (baseAnim in listOf(this.animations[4], this.animations[5], this.animations[6])) {
            return false
        }
        return super.canPlayAnimation(baseAnim)
    }

    companion object
}
