/*
 * Runs a grandpa lawn-mowing routine by queuing commands through the inherited addCommandOf and
 * command queue. onStart queues a walk to a random point between route points 0 and 2, with the
 * mower shown. Each onReset call then queues the next batch: another mowing stroke, a turn at the
 * end of a line, an optional sweat clip, or the finishing sequence once rain has been seen or the
 * animation time passes 180. Three inner actions are registered with cmdFactory so they can be
 * queued by class. Rain events arrive through the "rain" subscription made at the end of onStart
 * and only set a flag.
 */
package app.grandpa

import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.StartIdle
import app.welrivex.actions.Thinking
import rs.lib.mp.math.MathUtil
import events.EventBus
import app.mood.Mood
import o3.ArrayUtil
import o3.CollectionUtil
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowScene(
    controller: Controller,
    actor: Actor,
    private val mood: Mood,
    flags: Int = 0
) : UmbrellaGrandpa("grandpa_mow", controller, actor, flags), EventBus.EventListener {
    /**
     * Set only by onRain. Once true, MowAction ends its stroke and onReset takes the finishing
     * branch. Nothing in this class sets it back to false, and reset() leaves it untouched.
     */
    private var rained = false
    /**
     * Mirrors the last value passed to updateMowerVisibility.
     */
    private var mowerShown = false
    /**
     * Indices used below: 0 is the mowing loop, 1 the start, 2 the finish, 3 the rotation while
     * mowing, 4 sweat and 5 the detour clip. Every entry takes its duration from clipDuration.
     */
    private val animations = arrayOf("mow/mow", "mow/mow_start2", "mow/mow_finish2", "mow/rotation", "mow/mow_sweat", "mini_scene/forgot_something")
    /**
     * Recorded when each MowAction begins. The stroke length is measured along x from this point.
     */
    private var targetPosition = Vector2(0.0f, 0.0f)
    /**
     * Recorded by BeginLineAction. onReset compares the current x against it to decide whether the
     * line is long enough to turn.
     */
    private var basePosition = Vector2(0.0f, 0.0f)
    /**
     * Recomputed each onUpdate as 1 / getSpeedScale(). For example, a speed scale of 2 gives 0.5.
     */
    private var clipDuration: Float = 1.0f

    /**
     * A marker action with no update. It records where the new line starts and hands on at once by
     * pushing Thinking.
     */
    inner class BeginLineAction : Action() {
        override val label: String = "beginLine"
        override fun begin() {
            basePosition = this@GrandpaMowScene.getCurrentPos()
            this@GrandpaMowScene.pushCommand(Thinking::class)
        }
    }

    /**
     * Toggles the mower actor and then hands on at once by pushing Thinking.
     */
    inner class ShowMowerAction(private val visible: Boolean) : Action() {
        override val label: String = "showMower"
        override fun begin() {
            this@GrandpaMowScene.updateMowerVisibility(visible)
            this@GrandpaMowScene.pushCommand(Thinking::class)
        }
    }

    /**
     * Each update pushes grandpa along x in his facing direction. It finishes when rain has been
     * seen, the animation time exceeds 180, or he has moved threshold units in x from where the
     * action began. For example, with threshold 150 and a start at x=400, it finishes at x ≥ 550
     * or x ≤ 250.
     */
    inner class MowAction(private val threshold: Int) : Action() {
        override val label: String = "mows($threshold)"
        override fun update2(delta: Float) {
            val sign = MathUtil.sign(this@GrandpaMowScene.getFacing())
            val speed = this@GrandpaMowScene.getCurrentSpeed()
            // While getCurrentSpeed() is positive, the turn speed is used as friction. Between
            // pushes of the mowing clip the speed is 0 and a fixed 6.0 is used.
            val friction = if (speed > 0.0f) this@GrandpaMowScene.getTurnSpeed() else 6.0f
            this@GrandpaMowScene.applyPlanarForce(Vector2(speed * sign, 0.0f), friction, delta)
            val distance = abs(this@GrandpaMowScene.body.getWorldX() - this@GrandpaMowScene.targetPosition.values()[0])
            if (this@GrandpaMowScene.rained || this@GrandpaMowScene.getAnimTime() > 180.0f || distance >= threshold.toFloat()) {
                this@GrandpaMowScene.pushCommand(Thinking::class)
            }
        }

        /**
         * Resetting targetPosition here means each stroke is measured from its own start. The
         * mowing clip loops on track 0.
         */
        override fun begin() {
            targetPosition = this@GrandpaMowScene.getCurrentPos()
            this@GrandpaMowScene.playTrack(0, animations[0], true)
        }
    }

    /**
     * Each addCommandOf call's arguments are cast without checks. ShowMowerAction needs a Boolean
     * first and MowAction an Int first, or a ClassCastException is thrown.
     */
    init {
        this.cmdFactory.register(BeginLineAction::class) { _ -> BeginLineAction() }
        this.cmdFactory.register(ShowMowerAction::class) { args -> ShowMowerAction(args[0] as Boolean) }
        this.cmdFactory.register(MowAction::class) { args -> MowAction(args[0] as Int) }
    }

    /**
     * Queued from onStart one time in five. It is a side trip that plays the forgot_something clip
     * between a click, a turn, rest and a DelayTask of 1000. The stretch is added only when the
     * mood is rainy and grandpa is not already stretched, the same guard onStart uses.
     */
    private fun planDetour() {
        this.addCommandOf(ActionEvents.ClickAction::class, 0)
        if (this.mood.isRainy() && !isStretched()) {
            this.addCommandOf(UmbrellaGrandpa.StretchAction::class)
        }
        this.addCommandOf(StartIdle::class)
        this.addCommandOf(PlayAnimation::class, this.animations[5])
        this.addCommandOf(ActionEvents.TurnCommand::class, 0)
        this.addCommandOf(RestAction::class)
        this.addCommandOf(ActionEvents.ActionStart::class)
        this.addCommandOf(DelayTask::class, 1000)
    }

    /**
     * The mower is attached under the name "mower" with its offset (-7, 90) rotated by -162
     * degrees and a rotation of -162. Hiding it detaches by that same name.
     */
    private fun updateMowerVisibility(visible: Boolean) {
        this.mowerShown = visible
        if (visible) {
            attachActor(
                0,
                0,
                "mower",
                null,
                0.0f,
                -1.0f,
                Vector2(-7.0f, 90.0f).rotate(-162.0f),
                Vector2(0.0f),
                0.0f,
                -162.0f
            )
        } else {
            this.detachActor("mower")
        }
    }

    /**
     * alreadyMowing is true when track 0 is currently playing the mowing loop. sweatChance =
     * sqrt(1 - mood level). For example, a level of 0.75 gives 0.5, so sweat is chosen when the
     * collider value is below 0.5.
     */
    override fun onReset() {
        val alreadyMowing = CollectionUtil.of(this.animations[0]).contains(getTrackAnims()[0])
        if (!this.rained && !(getAnimTime() > 180.0f)) {
            val sweatChance = sqrt(1.0f - this.mood.getLevel())
            val sweat = if (getCollider().getValue() < sweatChance) 1 else 0
            if (alreadyMowing) {
                // dx is the distance along this line from its start. For example, base x 100 and
                // current x 260 give dx 160, which is over 125, so he turns with 0 and begins a
                // new 150 stroke. Within ±125 the line continues.
                val dx = this.body.getWorldX() - this.basePosition.values()[0]
                when {
                    dx > 0.0f && abs(dx) > 125.0f -> {
                        if (sweat != 0) {
                            this.addCommandOf(PlayAnimation::class, this.animations[4])
                        }
                        this.addCommandOf(ActionEvents.TurnCommand::class, 0)
                        this.addCommandOf(BeginLineAction::class)
                        this.addCommandOf(MowAction::class, 150)
                    }
                    dx < 0.0f && abs(dx) > 125.0f -> {
                        if (sweat != 0) {
                            this.addCommandOf(PlayAnimation::class, this.animations[4])
                        }
                        this.addCommandOf(ActionEvents.TurnCommand::class, 1)
                        this.addCommandOf(BeginLineAction::class)
                        this.addCommandOf(MowAction::class, 150)
                    }
                    // With sweat, the usual 150-unit stroke is split into two 75-unit strokes
                    // around the sweat clip.
                    sweat != 0 -> {
                        this.addCommandOf(MowAction::class, 75)
                        this.addCommandOf(PlayAnimation::class, this.animations[4])
                        this.addCommandOf(MowAction::class, 75)
                    }
                    else -> this.addCommandOf(MowAction::class, 150)
                }
            } else {
                // This is the first reset after the approach. The mower actor is hidden while the
                // start clip plays, a line base is recorded, and the first stroke is queued.
                this.addCommandOf(ShowMowerAction::class, false)
                this.addCommandOf(PlayAnimation::class, this.animations[1])
                this.addCommandOf(BeginLineAction::class)
                if (sweat != 0) {
                    this.addCommandOf(MowAction::class, 75)
                    this.addCommandOf(PlayAnimation::class, this.animations[4])
                    this.addCommandOf(MowAction::class, 75)
                } else {
                    this.addCommandOf(MowAction::class, 150)
                }
            }
        } else {
            // This is the finishing branch, taken after rain or once the animation time exceeds
            // 180. It shows the mower actor again, rests and goes idle.
            this.addCommandOf(PlayAnimation::class, this.animations[2])
            this.addCommandOf(ShowMowerAction::class, true)
            this.addCommandOf(DelayAction::class, 2)
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ActionStart::class)
            this.addCommandOf(IdleAction::class)
        }
    }

    /**
     * Only the finish clip gets custom transitions. From it, any next animation other than the two
     * diagonal walks returns null rather than deferring to the superclass.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        return if (cur == this.animations[2]) {
            if (next == "walk/diagonal_walk_45") {
                arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                arrayOf("rotation_walk/0_to_back45")
            } else {
                null
            }
        } else {
            super.getTransitionAnimations(cur, next)
        }
    }

    /**
     * Returning clipDuration for this scene's own clips makes their length follow the current
     * speed scale.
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
        initSkin("mower", "animation", 1.0f)
    }

    /**
     * The mowing and sweat clips turn with the mower rotation clip. The finish and
     * forgot_something clips use "rotation/0". For these clips, z false yields null instead of the
     * superclass result.
     */
    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        var s: String? = null
        if (walkAnim == this.animations[0] || walkAnim == this.animations[4]) {
            if (z) {
                s = this.animations[3]
            }
        } else if (walkAnim == this.animations[2] || walkAnim == this.animations[5]) {
            if (z) {
                s = "rotation/0"
            }
        } else {
            s = super.getRotationAnimation(walkAnim, z)
        }
        return s
    }

    /**
     * On the mowing loop, grandpa moves only while loop progress (track time / duration, mod 1)
     * lies between about 0.596 and 0.851, and then at 40% of walk speed. For example, track time
     * 1.7 with duration 1 gives progress 0.7, so a walk speed of 100 gives 40. Outside that window
     * the speed is 0, and with no current entry or no name it is also 0.
     */
    override fun getCurrentSpeed(): Float {
        val current = getSpineObject().getState().getCurrent(0)
        var f1 = 0.0f
        if (current != null) {
            val animationName = current.getAnimationName()
            if (animationName != null) {
                val animTime = (current.getTrackTime() / current.getTrackDuration()) % 1.0f
                return if (animationName == this.animations[0]) {
                    if (0.59574467f <= animTime && animTime <= 0.85106385f) {
                        getWalkSpeed() * 0.4f
                    } else {
                        0.0f
                    }
                } else {
                    super.getCurrentSpeed()
                }
            }
        }
        return f1
    }

    override fun reset() {
        super.reset()
        // Unsubscribing here stops rain events from queuing actions after the scene has
        // ended.
        this.commandQueue.unsubscribe(this)
        updateMowerVisibility(false)
    }

    /**
     * Leaving the finish clip waits 0.1. Entering the start clip waits 0.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        return if (CollectionUtil.of(this.animations[2]).contains(cur)) {
            0.1f
        } else if (CollectionUtil.of(this.animations[1]).contains(next)) {
            0.0f
        } else {
            super.getTransitionDelay(cur, next)
        }
    }

    override fun onStart() {
        // This is the start offset: a factor of 0.4–0.6 applied to the run from route point 0 to
        // 2.
        val startFactor = 0.4f + getCollider().getValue() * 0.2f
        // d is the vector from route point 0 to route point 2 scaled by startFactor. For example,
        // a run of (200, 50) with factor 0.5 gives (100, 25).
        val d = getRouteGraph().getPoint(2).getPosition().minus(getRouteGraph().getPoint(0).getPosition()).scale(startFactor)
        this.addCommandOf(UmbrellaGrandpa.ResetSkelAction::class)
        this.addCommandOf(UmbrellaGrandpa.DefaultSkinAction::class)
        // With flag 1, grandpa is placed at once at the start point, facing 2, with no walk
        // queued.
        if (hasFlag(1)) {
            val pos = getRouteGraph().getPoint(0).getPosition().plus(d)
            this.body.setWorldX(pos.values()[0])
            this.body.setWorldZ(pos.values()[1])
            setFacing(2)
        } else {
            // nextInt(5) == 0 adds the detour before the mowing approach.
            if (this.getCollider().nextInt(5) == 0) {
                planDetour()
            }
            this.addCommandOf(ShowMowerAction::class, true)
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ClickAction::class, 0)
            if (this.mood.isRainy() && !isStretched()) {
                this.addCommandOf(UmbrellaGrandpa.StretchAction::class)
            }
            // d is copied so the queued offset does not share the vector computed above.
            this.addCommandOf(SetOffset::class, d.copy())
            this.addCommandOf(MoveAction::class, 0, MoveAction.MoveType.MOVE_OFFSET)
            this.addCommandOf(ActionEvents.TurnCommand::class, 1)
        }
        // The scene-specific commands are queued before super.onStart runs. Rain events are
        // subscribed only after that.
        super.onStart()
        this.commandQueue.subscribe("rain", this)
    }

    override fun onUpdate(l: Long) {
        // This is refreshed before super.onUpdate, so durations queried during this update use the
        // current speed scale.
        this.clipDuration = 1.0f / getSpeedScale()
        super.onUpdate(l)
    }

    fun onRain(event: EventBus.Event) {
        if (event.getLabel() == "rain") {
            this.rained = true
        }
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
