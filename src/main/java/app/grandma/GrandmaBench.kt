/*
 * Runs grandma's bench scene as a queue of commands. setupTasks walks her to route node 34, or
 * places her there when flag 1 is set, then sits her down and subscribes her to bus events. On
 * each state pass, addStateTasks decides whether she keeps idling or stands up and leaves.
 * BenchAction plays one entry of the animations array on track 0, and its idle step asks the
 * partner for an interaction, capped by interactionCount. onEvent turns partner replies into a
 * random thinking pair, turns her head toward tractors and event sources, and on rain drops queued
 * idles so the leave branch runs.
 */
package app.grandma

import app.dog.InteractionBehavior
import app.grandpa.ArtistScene
import app.grandpa.HorseActor
import app.scene.ActionEvents
import app.scene.CharacterActor
import app.scene.CharacterId
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.SetOffset
import app.seltatia.SequentialThinkingPair
import app.seltatia.ThinkingPair
import app.seltatia.ToggleThinkingPair
import platform.Debug
import events.EventBus
import rs.lib.mp.math.Vector2
import rs.core.p
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.gl.actor.GlActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.grandma.SpeechScript as Controller

/**
 * benchVariant only matters in addStateTasks: when it is not 0 and there is neither rain nor
 * timeout, no further bench command is queued.
 */
class GrandmaBench(controller: Controller, actor: Actor, private val benchVariant: Int, variant: Int = 0) : GrandmaCowBase("grandma_bench", controller, actor, variant), EventBus.Listener<EventBus.Event> {
    private var isRaining = false
    /**
     * BenchAction steps index this array, so step 0 plays bench/start, 1 bench/end and 2
     * bench/idle; the whole list also selects the speed override in getSpeedFor.
     */
    private val animations = arrayOf("bench/start", "bench/end", "bench/idle", "bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4", "monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")
    /**
     * Counts accepted replies from the partner; idle steps post a new request only while this is
     * below 2, so requests stop after two replies.
     */
    private var interactionCount = 0

    init {
        isGravityEnabled = false
        targets.add(villageDirector.getPartner())
        getCmdFactory().register(BenchAction::class) { createBenchAction(it) }
    }

    private fun createBenchAction(args: Array<Any?>): Action {
        val step: Int = args[0] as Int
        return BenchAction(step)
    }

    /**
     * The old thinking pair is released and cleared first, so a pass never leaves a stale pair
     * linked. Rain or animTime above 180 queues step 1 and then the leave commands. Otherwise only
     * variant 0 queues another idle, e.g. animTime 120 without rain gives BenchAction(2).
     */
    override fun addStateTasks() {
        if (thinkingPair != null) {
            thinkingPair!!.releaseLinked()
        }
        thinkingPair = null
        if (isRaining || animTime > 180) {
            addCommandOf(BenchAction::class, 1)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
        } else if (benchVariant == 0) {
            addCommandOf(BenchAction::class, 2)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (Debug.enabled && isDebugLog()) {
            p("===${actor.name}.onEvent(${event.getType()})")
        }
        when (event.getType()) {
            "appear" -> {
                val ev = checkNotNull(event.getSource<ActorScript>())
                if (ev.actor.name == "tractor") {
                    setLookTarget(ActionEvents.ActorTarget.TARGET, ev.actor)
                }
            }

            "disappear" -> {
                val ev = checkNotNull(event.getSource<ActorScript>())
                // Gaze goes back to random only if she was still looking at this tractor, so a
                // newer target set meanwhile is kept.
                if (ev.actor.name == "tractor" && this.getLookTarget() == ev.actor) {
                    setLookTarget(ActionEvents.ActorTarget.RANDOM)
                }
            }

            "interaction_request" -> {
                val ev = checkNotNull(event.getSource<ActorScript>())
                val requester = ev.actor
                val script = checkNotNull(requester.script)
                // Replies with 1 either when the partner is a HorseActor currently running
                // ArtistScene, or when the source is an InteractionBehavior for GRANDMA; any other
                // request gets no reply.
                if (requester == villageDirector.getPartner() && script is HorseActor && script.getCurrentScript() is ArtistScene) {
                    commandQueue.post(EventBus.Event("interaction_response", this, 1))
                } else if (ev is InteractionBehavior && ev.getHuman() == CharacterId.GRANDMA) {
                    commandQueue.post(EventBus.Event("interaction_response", this, 1))
                }
            }

            "interaction_response" -> {
                val ev = checkNotNull(event.getSource<CharacterActor>())
                // Only a reply of 1 from the partner counts. collider.nextInt(2) then picks the
                // pair kind, 0 giving a sequential pair and 1 a toggle pair, both started in BOTH
                // mode.
                if (ev.actor == villageDirector.getPartner() && event.getValue() == 1) {
                    interactionCount++
                    thinkingPair = if (this.collider.nextInt(2) == 0) {
                        SequentialThinkingPair(ev, this, ThinkingPair.StartMode.BOTH)
                    } else {
                        ToggleThinkingPair(ev, this, ThinkingPair.StartMode.BOTH)
                    }
                }
            }

            "rain" -> {
                // The flag makes the next addStateTasks take the leave branch, and removing queued
                // idle steps keeps her from sitting through another idle first.
                isRaining = true
                removeCmdIf(::isFinalAction)
                addCommandOf(RainEffect::class)
            }

            "dog_bark" -> {
                // Whichever actor sent the event becomes the look target; it is not looked up by
                // name.
                targetGrandpa(checkNotNull(event.getSource<ActorScript>()?.actor))
            }

            "beware_road" -> {
                targetGrandpa(checkNotNull(event.getSource<ActorScript>()?.actor))
            }
        }
    }

    private fun isFinalAction(action: Action): Boolean {
        return action is BenchAction && action.step == 2
    }

    override fun getSpeedFor(trackIndex: Int, name: String): Float {
        // Listed animations play at the reciprocal of baseSpeed, e.g. baseSpeed 2 gives 0.5; all
        // others use the parent rule.
        return if (animations.contains(name)) {
            1.0f / baseSpeed
        } else {
            super.getSpeedFor(trackIndex, name)
        }
    }

    override fun getWalkReplacement(walkAnim: String, flag: Boolean): String? {
        // For bench/start and bench/end, "rotation/0" replaces the walk when flag is true, and
        // nothing replaces it when flag is false.
        return if (walkAnim == animations[0] || walkAnim == animations[1]) {
            if (flag) "rotation/0" else null
        } else {
            super.getWalkReplacement(walkAnim, flag)
        }
    }

    override fun onActorVisible(data: CharacterActor.ApproachData) {
        // Reached through the grandpa approach registered in setupTasks with distance 100; other
        // names are ignored.
        val actor = checkNotNull(data.getCachedActor())
        when (actor.name) {
                "grandpa" -> targetGrandpa(actor)
        }
    }

    // Turns towards the actor only while sitting down or idling on the bench.
    private fun targetGrandpa(actor: GlActor) {
        if (listOf(animations[0], animations[2]).contains(trackAnims[0])) {
            setLookTarget(ActionEvents.ActorTarget.TARGET, actor, 8000)
        }
    }

    /**
     * Undoes setupTasks' subscriptions and removes the sticky "grandma_bench" event it posted.
     */
    override fun release() {
        super.release()
        commandQueue.unsubscribe(this)
        commandQueue.removeEvent("grandma_bench")
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving bench/end blends in 0.25, whatever animation comes next.
        if (cur == animations[1]) {
            return 0.25f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun setupTasks() {
        addCommandOf(SkinDefaultState::class)
        val bias = villageDirector.getBias()
        val offsetX = bias.offsetFor(actor)
        val offset = Vector2(offsetX, 65f)
        // Flag 1 puts her straight at node 34 shifted by the offset, with x from the director's
        // bias and z 65. Otherwise the queued SetOffset and MoveAction walk her to the same point.
        if (this.hasFlag(1)) {
            val road = this.routeGraph.getNode(34)
            val t = road.getPosition()
            actor.setWorldPositionXZ(t.plus(offset))
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 1)
            addCommandOf(SetOffset::class, offset)
            addCommandOf(MoveAction::class, 34, MoveAction.MoveType.MOVE_OFFSET)
        }
        // Sitting down is queued in both cases, and before super.setupTasks, so it runs ahead of
        // whatever the parent adds.
        addCommandOf(BenchAction::class, 0)
        super.setupTasks()
        // These subscriptions come after the queue is built; release drops them all through one
        // unsubscribe.
        commandQueue.subscribe("rain", this)
        commandQueue.subscribe("appear", this)
        commandQueue.subscribe("disappear", this)
        commandQueue.subscribe("dog_bark", this)
        commandQueue.subscribe("beware_road", this)
        commandQueue.subscribe("interaction_request", this)
        commandQueue.subscribe("interaction_response", this)
        addApproach(CharacterActor.ApproachData("grandpa", dist = 100f))
        // Posted sticky under the scene's name; release removes it by that name.
        commandQueue.post(EventBus.Event("grandma_bench", this, isSticky = true))
    }

    inner class BenchAction(val step: Int) : Action() {
        override val label = "action"

        /**
         * Runs each frame while this action is current: the look updates first, then track 0
         * advances.
         */
        override fun update2(deltaTime: Float) {
            updateLook(deltaTime)
            advanceTrack(0, deltaTime)
        }

        override fun begin() {
            // The animation plays once, not looped. Step 2 posts the request with the variant as
            // its value, but only while fewer than two replies have come in.
            setTrackAnimation(0, animations[step], false)
            if (step == 2 && interactionCount < 2) {
                commandQueue.post(EventBus.Event("interaction_request", this@GrandmaBench, variant))
            }
        }

    }

    companion object
}
