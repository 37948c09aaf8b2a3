/*
 * Drives a grandpa actor through a bench routine: he walks to a seat, sits, feeds chickens, then
 * loops through idle or feeding clips until rain arrives or animTime passes 120, when he gets up
 * and returns to idling. enqueueActions builds the opening command queue and only then subscribes
 * to "rain" events. subscribeEvents unsubscribes this listener right after the base call. onTick
 * appends either the get-up sequence or one ActionState whose index comes from moodCurve. The
 * inner states are created by class through actionRegistry and share the canFeed and rainStarted
 * fields with onTick and the event handler.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import events.EventBus
import rs.lib.mp.math.Vector2
import app.mood.Mood
import q5.Sequencer

/**
 * Grandpa Bench Chicken Feed Scene
 */
class GrandpaBenchChickenFeedScene(controller: Controller, actor: Actor, mood: Mood, flags: Int = 0) :
    UmbrellaGrandpa("grandpa_bench_chicken_feed", controller, actor, flags), EventBus.EventListener {
    /**
     * Order matters: index 0 is the sit clip used by SitState, GetUpState and the rotation and
     * transition overrides, and ActionState plays animNames[index], so its index must stay in
     * 0..3, with 3 the feeding clip.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken",
    )

    /**
     * Each ActionState.begin resets it, and the first feed clears it, so one feeding clip feeds
     * the chickens at most once.
     */
    private var canFeed = true

    /**
     * Every value it holds (1, 2, 3) is a valid animNames index for the ActionState that onTick
     * queues.
     */
    private val moodCurve = Sequencer(arrayOf(
        Pair(1f, 1),
        Pair(1f, 2),
        Pair(2f, 3),
    ))

    private val mood = mood

    /**
     * Computed once at construction, so a later change to baseSpeed does not reach the bench clip
     * durations.
     */
    private var inverseSpeed = 1f / baseSpeed
    private var rainStarted = false

    init {
        setGravityEnabled(false)
        // Factories for the states queued by class
        actionRegistry.register(ActionState::class) { ActionState(it[0] as Int) }
        actionRegistry.register(SitState::class) { SitState() }
        actionRegistry.register(GetUpState::class) { GetUpState() }
    }

    override fun onTick() {
        // Either trigger ends the routine: rain seen by onRainEvent, or animTime above 120 (2 *
        // 60).
        if (rainStarted || animTime > 2 * 60f) {
            addCommandOf(GetUpState::class)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ActionStart::class)
            addCommandOf(IdleAction::class)
        } else {
            // Otherwise one more bench clip is queued, with the index chosen by moodCurve.
            addCommandOf(ActionState::class, moodCurve.next())
        }
    }

    override fun getAnimationDuration(index: Int, name: String): Float {
        if(animNames.contains(name)) {
            // Every bench clip gets the same duration, 1 / baseSpeed; for example, a baseSpeed of
            // 2 gives 0.5.
            return inverseSpeed
        }
        return super.getAnimationDuration(index, name)
    }

    override fun getRotationAnimation(walkAnim: String, reverse: Boolean): String? {
        when (walkAnim) {
            // The sit clip turns through rotation/0 only when reversed. Going forward it returns
            // null without asking the base class.
            animNames[0] -> return if (reverse) "rotation/0" else null
        }
        return super.getRotationAnimation(walkAnim, reverse)
    }

    override fun subscribeEvents() {
        super.subscribeEvents()
        commandQueue.unsubscribe(this)
    }

    override fun onEvent(event: Any?) {
        // The cast assumes only EventBus.Event objects arrive here; anything else throws
        // ClassCastException.
        this.onRainEvent(event as EventBus.Event)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            // Once the flag is set, onTick queues the get-up sequence instead of another bench
            // clip.
            rainStarted = true
            addCommandOf(RainEffect::class)
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == next) {
            when(cur) {
                // Repeating the sit clip back to back uses a 0.1 delay instead of the base value.
                animNames[0] -> return 0.1f
            }
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun enqueueActions() {
        addCommandOf(UmbrellaGrandpa.ResetSkelAction::class)
        addCommandOf(UmbrellaGrandpa.DefaultSkinAction::class)
        addCommandOf(RestAction::class)
        addCommandOf(ActionEvents.ClickAction::class, 0)
        if (mood.needsStretch() && !hasUmbrella()) {
            addCommandOf(UmbrellaGrandpa.StretchAction::class)
        }
        // Seat X comes from the bench layout for this actor and 65 is the fixed second coordinate.
        // MoveAction with MOVE_OFFSET then walks to that offset.
        val offset = Vector2(villageDirector.benchLayout.getSeatX(glActor), 65f)
        addCommandOf(SetOffset::class, offset)
        addCommandOf(MoveAction::class, 34, MoveAction.MoveType.MOVE_OFFSET)
        addCommandOf(SitState::class)
        addCommandOf(ActionState::class, 3)
        super.enqueueActions()
        // Subscribing only after the queue is built lets rain stop the routine from this point on.
        commandQueue.subscribe("rain", this)
    }

    inner class SitState : Action() {
        private val name = "sit"

        override val label: String
            get() = name

        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }

        override fun begin() {
            playAnimationOnTrack(0, animNames[0], false)
        }
    }

    inner class GetUpState() : Action() {
        private val name = "getup"

        override val label: String
            get() = name

        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }

        override fun begin() {
            // Plays the same sit clip as SitState with three extra flag arguments, and those
            // arguments are the only difference between the two states.
            playAnimationOnTrack(0, animNames[0], false, false, true)
        }
    }

    inner class ActionState(private val index: Int) : Action() {
        private val name = "action($index)"

        override val label: String
            get() = name

        override fun update2(dt: Float) {
            var te = tracks[0]
            if (index == 3) {
                if (canFeed && te != null) {
                    // Feeds once the clip passes halfway: 1.2 into a 2.0 duration gives 0.6 > 0.5.
                    // The check runs before updateTrack, so it uses the previous frame's time.
                    if ((te.getTrackTime() / te.getTrackDuration()) > 0.5f) {
                        villageDirector.chickens.feed(34)
                        canFeed = false
                    }
                }
            }
            updateTrack(0, dt)
        }

        override fun begin() {
            canFeed = true
            // index selects the clip directly, so 3 plays the feeding clip.
            playAnimationOnTrack(0, animNames[index], false)
        }
    }

    companion object
}
