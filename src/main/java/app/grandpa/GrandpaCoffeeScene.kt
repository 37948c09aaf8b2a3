/*
 * Scripts a grandpa who reaches route node 34, sits on a bench and plays coffee clips while a cup
 * is shown. setup() queues the commands: reset skeleton, default skin, then either a direct
 * placement at node 34 (flag 1) or a walk there with an offset, then sit and clip index 3. It then
 * shows the cup, subscribes to "rain" and posts a sticky "grandpa_bench" event. onReset() queues
 * either one more random coffee clip or the get-up sequence. A rain event sets raining, so the
 * next reset always chooses getting up. release() undoes the cup skeleton, the attachment, the
 * subscription and the event.
 */
package app.grandpa

import app.grandpa.UmbrellaGrandpa as BaseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import events.EventBus
import math.Easing
import rs.lib.mp.math.Vector2
import app.mood.Mood
import rs.lib.mp.spine.SpineObject

class GrandpaCoffeeScene(controller: Controller, actor: Actor, mood: Mood, flags: Int = 0) :
    BaseActor("grandpa_coffee", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    /**
     * getAnimationDuration returns this value as the duration of every clip listed in animNames.
     */
    private var inverseSpeed: Float = 1 / baseSpeed
    /**
     * Index 0 is the sit clip, used by SitAction, GetUpAction and the rotation and transition
     * rules. Indexes 1 to 3 are the coffee clips that IndexedAction plays.
     */
    private val animNames: Array<String> =
        arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")
    private val mood: Mood
    private var raining = false
    private var coffeeCup: Actor? = null
    /**
     * Records whether the cup attachment is on, so applyCupShown can skip repeat calls.
     */
    private var cupShown = false

    companion object {}

    init {
        setGravityEnabled(false)
        setWalkAnimSpeed(0.65f)
        this.mood = mood
        // Lets addCommandOf build these inner actions. For IndexedAction, the first argument is
        // cast to Int and used as its animNames index.
        cmdFactory.register(
            IndexedAction::class,
            newInstance = { args ->
                IndexedAction(args[0] as Int)
            }
        )
        cmdFactory.register(
            SitAction::class, newInstance = {
                SitAction()
            }
        )
        cmdFactory.register(
            GetUpAction::class, newInstance = {
                GetUpAction()
            }
        )
    }

    private val coffeeObject: SpineObject?
        get() = coffeeCup?.getSpineObject()

    private fun applyCupShown(v: Boolean) {
        // Because of this early return, repeated calls never attach or detach the cup twice in a
        // row.
        if (v == cupShown) return
        cupShown = v
        if (cupShown) {
            attachObject(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            detachObject("cup_of_coffee")
        }
    }

    override fun onReset() {
        val animationTime = animTime
        // The get-up branch runs when it is raining or animTime is past 180. It queues get-up, a
        // delay of 2, rest, start and idle. Otherwise one coffee clip is queued, with its index
        // drawn by collider.nextIntBetween(1, 4).
        if (raining || animationTime > 180f) {
            addCommandOf(GetUpAction::class)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
        } else {
            addCommandOf(IndexedAction::class, collider.nextIntBetween(1, 4))
        }
    }

    override fun getAnimationDuration(track: Int, name: String): Float {
        if (animNames.contains(name)) {
            return inverseSpeed
        }
        return super.getAnimationDuration(track, name)
    }

    /**
     * After the cup skeleton loads, it gets a default mix of 0.5. Track 0 loops "idle". Track 1
     * loops "idle_walk" at alpha 0, and updateCupAlpha later raises that alpha with speed.
     */
    override fun initActor() {
        super.initActor()
        coffeeCup = loadSkeleton(
            "cup_of_coffee",
            "idle",
            1f,
            onLoaded = {
                coffeeObject?.setDefaultMix(0.5f)
                coffeeObject?.setAnimation(0, "idle", true)
                coffeeObject?.setAnimation(1, "idle_walk", true)?.alpha = 0f
            })
    }

    /**
     * For the sit clip, "rotation/0" is used only for a normalized angle. Otherwise null means no
     * rotation clip.
     */
    override fun getRotationAnimation(walkAnim: String, normalizedAngle: Boolean): String? {
        if (walkAnim == animNames[0]) {
            if (normalizedAngle) {
                return "rotation/0"
            }
            return null
        }
        return super.getRotationAnimation(walkAnim, normalizedAngle)
    }

    /**
     * Hides the cup, then plays animNames[index] once on track 0. Each update advances track 0 by
     * delta.
     */
    inner class IndexedAction(private val index: Int) : Action() {

        override fun update2(delta: Float) {
            advanceTrack(0, delta)
        }

        override val label = "action($index)"

        override fun begin() {
            applyCupShown(false)
            playAnimationOnTrack(0, animNames[index], false)
        }
    }

    inner class SitAction : Action() {

        override fun update2(delta: Float) {
            advanceTrack(0, delta)
        }

        override val label = "sit"

        override fun begin() {
            playAnimationOnTrack(0, animNames[0], false)
        }
    }

    /**
     * Shows the cup again, then plays the sit clip with two extra boolean arguments.
     */
    inner class GetUpAction : Action() {

        override fun update2(delta: Float) {
            advanceTrack(0, delta)
        }

        override val label = "getup"

        override fun begin() {
            applyCupShown(true)
            playAnimationOnTrack(0, animNames[0], false, false, true)
        }

    }

    /**
     * Track 1's weight follows speed: velocity length divided by 1.5, passed through
     * Easing.joinTo0To1. For example, a speed of 1.5 gives an input of 1.
     */
    override fun updateCupAlpha(delta: Long) {
        super.updateCupAlpha(delta)
        coffeeObject?.state?.getCurrent(1)?.alpha =
            Easing.joinTo0To1((velocity.length() / 1.5f))
    }

    /**
     * The cup skeleton is disposed and detached before the rain subscription and the sticky bench
     * event are dropped. The base release runs last.
     */
    override fun release() {
        coffeeCup?.dispose()
        detachObject("cup_of_coffee")
        commandQueue.unsubscribe(this)
        commandQueue.removeEvent("grandpa_bench")
        super.release()
    }

    /**
     * A repeated sit clip waits 0.1. A switch into the sit clip or "coffee/idle_sniff" starts with
     * no delay.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == next && cur == animNames[0]) return 0.1f
        val list = listOf(animNames[0], animNames[3])
        if (list.contains(next)) return 0f
        return super.getTransitionDelay(cur, next)
    }

    override fun setup() {
        addCommandOf(ResetSkelAction::class)

        addCommandOf(DefaultSkinAction::class)

        // The x offset comes from the slot assigned to this view, and z is fixed at 65.
        val offset = Vector2(villageDirector.getSlots().getOffset(view), 65f)
        if (hasFlag(1)) {
            val nodePos = routeGraph.getNode(34).getPosition()
            view.setWorldPositionXZ(nodePos.add(offset))
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 0)
            // Stretching is added only in a good mood while not busy.
            if (mood.isGood() && !isBusy()) {
                addCommandOf(StretchAction::class)
            }
            addCommandOf(SetOffset::class, offset)
            addCommandOf(MoveAction::class, 34, MoveAction.MoveType.MOVE_OFFSET)
        }

        addCommandOf(SitAction::class)

        addCommandOf(IndexedAction::class, 3)

        // This runs immediately, not as a queued command, so the cup shows from the start.
        applyCupShown(true)

        super.setup()
        // The subscription and the sticky bench event are made only after the base setup has run.
        commandQueue.subscribe("rain", this)
        commandQueue.post(EventBus.Event("grandpa_bench", this, sticky = true))
    }

    override fun onEvent(event: EventBus.Event) {
        when (event.getType()) {
            "rain" -> {
                raining = true
                // Pending coffee clips are dropped so that the rain effect runs next.
                removeCmdIf({ value -> value is IndexedAction })
                addCommandOf(RainEffect::class, this)
            }
        }
    }
}
