/*
 * Runs grandma's coffee scene. As on the bench, she is walked to or placed at route node 34, then
 * CoffeeAction steps play coffee/start, coffee/idle and coffee/end on track 0. Rain or an animTime
 * over 180 sends her into the leave sequence. A separate cup skeleton is loaded and looped in
 * onBeforeRun, and setCupShown attaches or detaches it as "cup": the idle step hides it and the
 * end step shows it again. release disposes the cup and removes the sticky event posted in
 * setupTasks.
 */
package app.grandma

import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.SetOffset
import events.EventBus
import rs.lib.mp.math.Vector2
import rs.lib.mp.gl.actor.ActorScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.grandma.SpeechScript as Controller

class GrandmaCoffee(controller: Controller, actor: Actor, index: Int = 0) : GrandmaCowBase("grandma_coffee", controller, actor, index), EventBus.Listener<EventBus.Event> {
    private var raining = false
    private val coffeeAnimations = arrayOf("coffee/start", "coffee/end", "coffee/idle")
    /**
     * Assigned only in onBeforeRun, so release must not run before that or this access throws.
     */
    private lateinit var cupActor: Actor
    /**
     * Mirrors whether the "cup" attachment is present, letting setCupShown ignore repeated calls.
     */
    private var cupShown = false

    init {
        this.setWalkAnimSpeed(0.65f)
        isGravityEnabled = false
        targets.add(villageDirector.getPartner())
        getCmdFactory().register(CoffeeAction::class) { createCoffeeAction(it) }
    }

    private fun createCoffeeAction(args: Array<Any?>): Action {
        val step: Int = args[0] as Int
        return CoffeeAction(step)
    }

    override fun addStateTasks() {
        // Example: animTime 200 without rain queues the end step and then the leave commands; at
        // 100 another idle step is queued, so she keeps drinking until one condition holds.
        if (raining || animTime > 180) {
            addCommandOf(CoffeeAction::class, 1)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
        } else {
            addCommandOf(CoffeeAction::class, 2)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        val type = event.getType()
        when (type) {
            "disappear" -> {
                val ev = checkNotNull(event.getSource<ActorScript>())
                if (ev.actor.name == "tractor" && getLookTarget() == ev.actor) {
                    setLookTarget(ActionEvents.ActorTarget.RANDOM)
                }
            }

            "rain" -> {
                raining = true
                // Unlike the bench, every queued CoffeeAction is removed, including a pending end
                // step, so that step will not show the cup again.
                removeCmdIf { isCoffeeAction(it) }
                addCommandOf(RainEffect::class)
            }
        }
    }

    private fun isCoffeeAction(action: Action): Boolean {
        return action is CoffeeAction
    }

    override fun onBeforeRun() {
        super.onBeforeRun()
        // Once the skeleton is loaded, the callback sets the cup's own "animation" looping on
        // track 0.
        cupActor = loadSkeleton("cup", "animation", 1f, { a: Actor -> this.playCupLoop(a) })
    }

    private fun playCupLoop(a: Actor) {
        a.getSpineObject().setAnimation(0, "animation", true)
    }
    override fun getWalkReplacement(walkAnim: String, flag: Boolean): String? {
        return if (walkAnim == coffeeAnimations[1]) {
            if (flag) "rotation/0" else null
        } else {
            super.getWalkReplacement(walkAnim, flag)
        }
    }

    override fun release() {
        super.release()
        // The cup is disposed before its attachment is removed.
        cupActor.dispose()
        removeAttachment("cup")
        commandQueue.unsubscribe(this)
        // Removes the same event name the bench scene uses, matching the sticky post in
        // setupTasks.
        commandQueue.removeEvent("grandma_bench")
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == coffeeAnimations[1]) {
            return 0.25f
        }
        // coffee/start cuts in with no blend, while coffee/end blends out in 0.25.
        if (cur == coffeeAnimations[0]) {
            return 0.0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun getSpeedFor(trackIndex: Int, name: String): Float {
        return if (coffeeAnimations.contains(name)) {
            1.0f / baseSpeed
        } else {
            super.getSpeedFor(trackIndex, name)
        }
    }

    private fun setCupShown(shown: Boolean) {
        if (shown == cupShown) return
        cupShown = shown
        // The attachment changes only when the requested state differs from cupShown.
        if (shown)
            this.addAttachment(0, 0, "cup", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0.0f)
        else removeAttachment("cup")
    }

    override fun setupTasks() {
        addCommandOf(SkinDefaultState::class)
        commandQueue.post(EventBus.Event("grandma_bench", this, isSticky = true))
        val bias = villageDirector.getBias()
        val offsetX = bias.offsetFor(actor)
        val offset = Vector2(offsetX, 65f)
        // Flag 1 places her directly and queues no start step, so she begins with whatever
        // addStateTasks queues; otherwise the walk ends with coffee/start.
        if (this.hasFlag(1)) {
            val road = this.routeGraph.getNode(34)
            val t = road.getPosition()
            actor.setWorldPositionXZ(t.plus(offset))
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 1)
            addCommandOf(SetOffset::class, offset)
            addCommandOf(MoveAction::class, 34, MoveAction.MoveType.MOVE_OFFSET)
            addCommandOf(CoffeeAction::class, 0)
        }
        // The cup is shown from setup on, before super.setupTasks runs.
        setCupShown(true)
        super.setupTasks()
        commandQueue.subscribe("rain", this)
        commandQueue.subscribe("disappear", this)
    }

    inner class CoffeeAction(private val step: Int) : Action() {
        override val label = "action"

        override fun update2(deltaTime: Float) {
            updateLook(deltaTime)
            advanceTrack(0, deltaTime)
        }


        override fun begin() {
            // Idle hides the cup and end shows it, while start leaves it as setupTasks set it; the
            // step's animation then plays once.
            if (step == 2) {
                setCupShown(false)
            } else if (step == 1) {
                setCupShown(true)
            }
            setTrackAnimation(0, coffeeAnimations[step], false)
        }
    }

    companion object
}
