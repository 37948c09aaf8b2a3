/*
 * Runs a grandpa mushroom-gathering routine by queuing commands. onStart fixes targetPosition at
 * route point 36 and attaches the basket. Grandpa is either placed there directly (flag 1) or
 * queued to rest, optionally stretch, and wait. Each onReset call, until rain or an animation time
 * over 120, queues a randomly chosen clip and then either a turn or a short walk with the walk
 * animation slowed to 0.6. Afterwards a wind-down sequence restores walk speed 1.0 and goes idle.
 * Rain sets a flag and queues a rain effect at once.
 */
package app.grandpa

import app.scene.ActionEvents
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.RainEffect
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import events.EventBus
import kotlin.Pair as ActionResult
import app.mood.Mood
import o3.ArrayUtil
import q5.Sequencer
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class GrandpaMushroomsScene(
    controller: Controller,
    actor: Actor,
    private val mood: Mood,
    flags: Int = 0
) : UmbrellaGrandpa("grandpa_mushrooms", controller, actor, flags), EventBus.EventListener {
    private var rained = false
    private val animations = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var targetPosition = Vector2(0.0f, 0.0f)
    /**
     * This is set only at construction and is not recomputed elsewhere in this class.
     */
    private var clipDuration: Float = 1.0f / getSpeedScale()
    /**
     * The value 36 serves as the route point index, the MoveAction argument and the DelayAction
     * argument.
     */
    private val frameCount = 36

    override fun onReset() {
        if (!this.rained && !(getAnimTime() > 120.0f)) {
            // The Sequencer is given values 0, 1 and 2 with equal weights of 1.0. A 0 queues no
            // clip, a 1 queues it_seemed and a 2 queues the pluck clip.
            val intValue = (Sequencer(arrayOf(ActionResult(1.0f, 0), ActionResult(1.0f, 1), ActionResult(1.0f, 2))).choose() as Number).toInt()
            if (intValue != 1) {
                if (intValue == 2) {
                    this.addCommandOf(PlayAnimation::class, this.animations[1])
                }
            } else {
                this.addCommandOf(PlayAnimation::class, this.animations[0])
            }
            // dx is the target x minus the current x.
            val dx = this.targetPosition.values()[0] - getCurrentPos().values()[0]
            val turn = if (this.body.getDirection() == 1) 1 else 0
            // Facing left (1) more than 700 units past the target, or facing right and past it
            // the other way, he turns round (turn 1 faces right, turn 0 left). Otherwise he walks
            // on 50 units to the side he faces, so he gathers between the target and 700 left of it.
            if (((dx > 700.0f) && (turn != 0)) || ((dx < 0.0f) && (turn == 0))) {
                this.addCommandOf(ActionEvents.TurnCommand::class, turn)
            } else {
                // The offset x is -dx + step. For example, dx 200 with turn 0 gives -200 + 50 =
                // -150.
                val step = if (turn != 0) -50 else 50
                this.addCommandOf(SetOffset::class, -dx + step, 0.0f)
                this.addCommandOf(MoveAction::class, this.frameCount, MoveAction.MoveType.MOVE_OFFSET)
                setWalkAnimSpeed(0.6f)
            }
        } else {
            this.addCommandOf(DelayAction::class, 2)
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ActionStart::class)
            this.addCommandOf(IdleAction::class)
            setWalkAnimSpeed(1.0f)
        }
    }

    /**
     * Both gathering clips take their duration from clipDuration. All other clips defer to the
     * superclass.
     */
    override fun getAnimationDuration(trackIndex: Int, name: String): Float {
        return if (ArrayUtil.contains(this.animations, name)) {
            this.clipDuration
        } else {
            super.getAnimationDuration(trackIndex, name)
        }
    }

    override fun initActor() {
        super.initActor()
        initSkin("basket", "animation", 1.0f)
    }

    /**
     * The rain effect is queued at the moment the event arrives. The flag then sends the next
     * onReset into the wind-down branch.
     */
    fun onRain(event: EventBus.Event) {
        if (event.getLabel() == "rain") {
            this.rained = true
            this.addCommandOf(RainEffect::class)
        }
    }

    /**
     * The gathering clips turn with "rotation/0" when z is true, and return null otherwise.
     */
    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        return if (walkAnim == this.animations[0] || walkAnim == this.animations[1]) {
            if (z) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.getRotationAnimation(walkAnim, z)
        }
    }

    /**
     * This removes the basket attached in onStart and stops rain events from reaching this scene.
     */
    override fun reset() {
        super.reset()
        this.detachActor("basket")
        this.commandQueue.unsubscribe(this)
    }

    override fun onStart() {
        this.targetPosition = getRouteGraph().getPoint(this.frameCount).getPosition()
        this.addCommandOf(UmbrellaGrandpa.ResetSkelAction::class)
        this.addCommandOf(UmbrellaGrandpa.DefaultSkinAction::class)
        if (hasFlag(1)) {
            this.body.setWorldX(this.targetPosition.values()[0])
            this.body.setWorldZ(this.targetPosition.values()[1])
        } else {
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ClickAction::class, 0)
            if (this.mood.isRainy() && !isStretched()) {
                this.addCommandOf(UmbrellaGrandpa.StretchAction::class)
            }
            this.addCommandOf(DelayAction::class, frameCount)
        }
        // The basket is attached in both branches, after the start commands are queued.
        this.attachActor(1, 1, "basket", null, 0.0f, 1.0f, Vector2(0.0f, -45.0f))
        super.onStart()
        this.commandQueue.subscribe("rain", this)
    }

    /**
     * The cast is unconditional, so an event that is not an EventBus.Event throws a
     * ClassCastException.
     */
    override fun onEvent(event: Any?) {
        onRain(event as EventBus.Event)
    }

    companion object
}
