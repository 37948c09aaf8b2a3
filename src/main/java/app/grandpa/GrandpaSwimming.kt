/*
 * Drives a grandpa character through a swimming outing, either as a human swimmer or as a duck
 * depending on isDuck. buildScenario places the actor and queues a walk or run to the water that
 * depends on mood, and scheduleBehaviors then queues the water loop: surfacing, swimming, diving
 * and idling for the swimmer, or swimming, sliding, sitting back, quacking and flipping for the
 * duck. The loop ends by coming ashore and walking home. Each inner state is an Action whose begin
 * starts animations and whose update2 ends it by returning control to thinking. The states share
 * targetX, speedX, modeAnimation and the two splash actors. A "rain" event from the command queue
 * replaces the queued plan with a shortened exit.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.MoveAction.MoveType
import app.welrivex.actions.PauseAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.SetOffset
import app.welrivex.actions.Thinking
import app.welrivex.actions.WaitAction
import app.mood.Mood
import core.Clock
import events.EventBus
import rs.lib.mp.math.Vector2
import kotlin.math.roundToInt
import kotlin.math.sign
import rs.lib.mp.spine.SpineObject
import sound.Sound

class GrandpaSwimming(
    controller: Controller,
    actor: Actor,
    private val isDuck: Boolean,
    private val mood: Mood,
    stage: Int = 0,
) : UmbrellaGrandpa("grandpa_swimming", controller, actor, stage),
    EventBus.Listener<EventBus.Event> {
    companion object {
        /**
         * All state types owned by this class; onRainEvent checks the current command against this
         * list to decide whether the character is in the water and must swim out first.
         */
        private val states = arrayOf(
            JumpState::class,
            SurfaceState::class,
            SwimState::class,
            DiveState::class,
            TryWaterState::class,
            ComeAshoreState::class,
            HomeRunOutState::class,
            DuckSetModeRunState::class,
            DuckSetModeWalkState::class,
            DuckComeAshoreState::class,
            DuckSwimState::class,
            DuckFlipState::class,
            DuckSlideState::class,
            DuckSitBackState::class,
            DuckQuackState::class,
            IdleSwimState::class,
        )
    }

    /**
     * Horizontal goal set by the swim, slide and sit-back states from node 18 plus their offset;
     * their update2 compares worldX against it.
     */
    private var targetX = 0f

    private lateinit var splashActor: Actor

    private lateinit var splashLoopActor: Actor

    /**
     * Assigned in buildScenario, so JumpState must not start before buildScenario has run.
     */
    private lateinit var splashSound: Sound

    /**
     * Only the sign and whether it is zero matter: it is targetX minus the start X, so a positive
     * value means the goal lies to the right.
     */
    private var speedX = 0f

    /**
     * Set only by the duck mode states; while it is null, getModeAnimationName falls back to the
     * parent and no case in getCurrentSpeedScale matches it.
     */
    private var modeAnimation: String? = null

    /**
     * Reciprocal of baseSpeed, returned as the duration of the swim loops in getAnimationDuration.
     */
    private var swimmingSpeedScale = 1f / baseSpeed

    /**
     * Each factory reads its first argument as an Int, so a queued command such as
     * addCommandOf(SwimState::class, 550) builds SwimState(550); a non-Int argument fails at the
     * cast.
     */
    init {
        addState(IdleSwimState::class) { IdleSwimState(it[0] as Int) }
        addState(JumpState::class) { JumpState() }
        addState(SurfaceState::class) { SurfaceState(it[0] as Int) }
        addState(SwimState::class) { SwimState(it[0] as Int) }
        addState(DiveState::class) { DiveState() }
        addState(TryWaterState::class) { TryWaterState() }
        addState(ComeAshoreState::class) { ComeAshoreState() }
        addState(HomeRunOutState::class) { HomeRunOutState() }
        addState(DuckSetModeRunState::class) { DuckSetModeRunState() }
        addState(DuckSetModeWalkState::class) { DuckSetModeWalkState() }
        addState(DuckSwimState::class) { DuckSwimState(it[0] as Int) }
        addState(DuckQuackState::class) { DuckQuackState() }
        addState(DuckComeAshoreState::class) { DuckComeAshoreState() }
        addState(DuckFlipState::class) { DuckFlipState(it[0] as Int) }
        addState(DuckSitBackState::class) { DuckSitBackState(it[0] as Int) }
        addState(DuckSlideState::class) { DuckSlideState(it[0] as Int) }
    }

    /**
     * The swim count is round(energy * 5) with a minimum of 1, so energy 0.5 gives 3 rounds and
     * energy 0 gives 1. The sit-back pause upper bound is 9000 * noise + 6000, so noise 0.5 gives
     * pauses of 4000 to 10499 ms.
     */
    override fun scheduleBehaviors() {
        addCommandOf(JumpState::class)
        val swims = (mood.energy * 5f).roundToInt().coerceAtLeast(1)
        val delay = (9000 * mood.noise).toInt() + 6000
        for (i in 0 until swims) {
            // A duck round swims out to node 18 + 350, slides or sits back at +750, optionally
            // quacks, then turns with DuckFlipState(0). Between rounds it swims back toward +450,
            // settles at +200 and turns the other way with DuckFlipState(1).
            if (isDuck) {
                addCommandOf(DuckSwimState::class, 350)
                if (random.nextBoolean()) {
                    addCommandOf(DuckSlideState::class, 750)
                } else {
                    addCommandOf(DuckSitBackState::class, 750)
                    addCommandOf(DelayTask::class, random.nextInt(4000, delay))
                }
                if (random.nextBoolean()) {
                    addCommandOf(DuckQuackState::class)
                }
                addCommand(DuckFlipState(0))
                // The last round skips the turn back and finishes near node 18 + 90, ready for
                // DuckComeAshoreState.
                if (i < swims - 1) {
                    addCommandOf(DuckSwimState::class, 450)
                    if (random.nextBoolean()) {
                        addCommandOf(DuckSlideState::class, 200)
                    } else {
                        addCommandOf(DuckSitBackState::class, 200)
                        addCommandOf(DelayTask::class, random.nextInt(4000, delay))
                    }
                    addCommand(DuckFlipState(1))
                } else {
                    addCommandOf(DuckSwimState::class, 350)
                    addCommandOf(DuckSlideState::class, 90)
                }
            } else {
                // The swimmer alternates two legs: it surfaces facing one way with SurfaceState(1)
                // and swims to offset 550, then surfaces with SurfaceState(0) and swims back to
                // offset 120, diving after each leg.
                addCommandOf(DelayTask::class, random.nextInt(3000, 5000))
                addCommandOf(SurfaceState::class, 1)
                addCommandOf(IdleSwimState::class, random.nextInt(1000, 5000))
                addCommandOf(SwimState::class, 550)
                addCommandOf(DiveState::class)
                addCommandOf(DelayTask::class, random.nextInt(3000, 5000))
                addCommandOf(SurfaceState::class, 0)
                addCommandOf(IdleSwimState::class, random.nextInt(1000, 5000))
                addCommandOf(SwimState::class, 120)
                addCommandOf(DiveState::class)
            }
        }
        // The duck is already on the surface, while the swimmer has to surface once more before
        // climbing out.
        if (isDuck) {
            addCommandOf(DuckComeAshoreState::class, 0)
        } else {
            addCommandOf(DelayTask::class, 500)
            addCommandOf(SurfaceState::class, 0)
            addCommandOf(ComeAshoreState::class, 0)
        }
        // This exit tail (walk to node 2, rest, action start, idle) is the same one onRainEvent
        // queues.
        addCommandOf(MoveAction::class, 2, MoveType.MOVE)
        addCommandOf(RestAction::class)
        addCommandOf(ActionEvents.ActionStart::class)
        addCommandOf(IdleAction::class)
    }

    override fun getModeAnimationName(
        reach: Float,
        isRunnable: Boolean,
    ): String = modeAnimation ?: super.getModeAnimationName(reach, isRunnable)

    /**
     * Only the four swim loops get the fixed swimmingSpeedScale; all other animations keep the
     * parent's duration.
     */
    override fun getAnimationDuration(
        track: Int,
        name: String,
    ): Float =
        when (name) {
            "swimming/swim",
            "duck/swimming",
            "duck/swimming_idle",
            "duck/swimming_idle2",
            -> swimmingSpeedScale

            else -> super.getAnimationDuration(track, name)
        }

    /**
     * The duck variant always uses stage 0, whatever the parent would pick.
     */
    override fun randomStage(): Int = if (isDuck) 0 else super.randomStage()

    /**
     * Both splash actors are created once here and later moved to the actor's position by the
     * states that use them; dispose releases them.
     */
    override fun initActor() {
        super.initActor()
        splashActor =
            createSpineActor(
                "water_pluh",
                "animation",
                0.78124994f
            )
        splashLoopActor =
            createSpineActor(
                "water_splash",
                "animation",
                0.23437499f
            )
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"
    }

    override fun getOpenHomeAnimation(stage: Int): Pair<String, String> =
        if (isDuck) Pair("duck/home_in", "open_home_in") else super.getOpenHomeAnimation(stage)

    override fun getCloseHomeAnimation(fromRun: Boolean): Pair<String, String> =
        if (isDuck) Pair("duck/home_out", "open_home_out") else super.getCloseHomeAnimation(fromRun)

    /**
     * Uses the animation playing on track 0 and returns 0 when nothing plays. A mode animation
     * containing "run", such as "duck/run", gives runSpeedValue; "duck/walk" gives walkSpeed *
     * walkAnimSpeed. The quack gets a fixed 0.1.
     */
    override fun getCurrentSpeedScale(): Float {
        val name = spineObject.state.getCurrent(0)?.animationName ?: return 0f
        return when (name) {
            modeAnimation -> if (name.contains("run")) {
                runSpeedValue
            } else {
                walkSpeed * walkAnimSpeed
            }

            "duck/krya_krya" -> 0.1f
            else -> super.getCurrentSpeedScale()
        }
    }

    /**
     * Removing the listener here stops rain events from reaching a disposed character.
     */
    override fun dispose() {
        super.dispose()
        commandQueue.removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    /**
     * The cases are tried top to bottom, so a move to "swimming/swim" always gets 0 whatever the
     * current animation. The 0.5 delay applies only from "swimming/swim" to "swimming/idle". Any
     * name containing "home_out", such as "duck/home_out", gets 0.
     */
    override fun getTransitionDelay(
        cur: String,
        next: String,
    ): Float =
        when {
            next == "swimming/float" -> 0f
            next == "swimming/swim_start" -> 0.2f
            next == "swimming/run" -> 0.3f
            next == "swimming/swim" -> 0f
            cur == "swimming/swim" && next == "swimming/idle" -> 0.5f
            next == "duck/swimming_idle2" -> 0.8f
            next.contains("home_out") -> 0f
            else -> super.getTransitionDelay(cur, next)
        }

    /**
     * The actor starts hidden 2 units in Z from node 2; a state that sets isVisible later shows
     * it.
     */
    override fun buildScenario() {
        var target = routeGraph.node(2).position()
        glActor.worldX = target.toArray()[0]
        glActor.worldZ = target.toArray()[1] + 2f
        glActor.isVisible = false
        splashSound = villageDirector.soundManager.getSound("village/village_splash.ogg")
        addCommandOf(ResetSkelAction::class)
        addCommandOf(NakedSkinAction::class)
        // With flag 1 the character starts already at node 18, 40 units in Z away and facing 2,
        // and every branch below skips its walk-in commands.
        if (hasFlag(1)) {
            target = routeGraph.node(18).position()
            glActor.worldX = target.toArray()[0]
            glActor.worldZ = target.toArray()[1] + 40
            facing = 2
        }
        // An excited swimmer runs out of the house under the rain effect and then pauses. An
        // excited duck runs to the water, while a calm duck walks. A calm swimmer walks to an X
        // offset of 50, may stretch first when sleepy and without an umbrella, and tests the
        // water.
        if (mood.isExcited()) {
            if (isDuck) {
                if (!hasFlag(1)) {
                    addCommandOf(RestAction::class)
                    addCommandOf(ActionEvents.ClickAction::class, 0)
                    addCommandOf(DuckSetModeRunState::class)
                    addCommandOf(SetOffset::class, 0, 40)
                    addCommandOf(MoveAction::class, 18, MoveType.MOVE_OFFSET)
                }
                addCommandOf(DuckSetModeWalkState::class)
            } else {
                if (!hasFlag(1)) {
                    addCommandOf(RestAction::class)
                    addCommandOf(HomeRunOutState::class)
                    addCommandOf(RainEffect::class)
                    addCommandOf(SetOffset::class, 0, 40)
                    addCommandOf(MoveAction::class, 18, MoveType.MOVE_OFFSET)
                }
                addCommandOf(PauseAction::class)
            }
        } else if (isDuck) {
            if (!hasFlag(1)) {
                addCommandOf(RestAction::class)
                addCommandOf(ActionEvents.ClickAction::class, 0)
                addCommandOf(DuckSetModeWalkState::class)
                addCommandOf(SetOffset::class, 0, 40)
                addCommandOf(MoveAction::class, 18, MoveType.MOVE_OFFSET)
            }
            addCommandOf(DuckSetModeWalkState::class)
        } else {
            if (!hasFlag(1)) {
                addCommandOf(RestAction::class)
                addCommandOf(ActionEvents.ClickAction::class, 0)
                if (mood.isSleepy() && !hasUmbrella()) {
                    addCommandOf(StretchAction::class)
                }
                addCommandOf(PauseAction::class)
                addCommandOf(SetOffset::class, 50, 40)
                addCommandOf(MoveAction::class, 18, MoveType.MOVE_OFFSET)
            }
            addCommandOf(TryWaterState::class)
        }
        // The listener is registered only after the scenario is built, so rain cannot interrupt
        // before the queue exists.
        super.buildScenario()
        commandQueue.addListener("rain", this)
    }

    /**
     * Leaves the queue alone when the character is already coming ashore. Otherwise it clears the
     * queue and rebuilds it: the interrupted state is first re-queued with argument 0 if it was a
     * jump or water test.
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            if (listOf(ComeAshoreState::class, DuckComeAshoreState::class).contains(currentCmdType))
                return // already on the way out of the water
            clearCommands()
            addCommandOf(PauseAction::class)
            if (listOf(JumpState::class, TryWaterState::class).contains(currentCmdType)) {
                addCommandOf(currentCmdType, 0)
            }
            // This branch covers being inside a delay or any water state other than the four
            // land-side states. The duck turns to face 1, swims to node 18 + 90 and climbs out.
            // The swimmer surfaces first if it was diving or waiting under water, or dives and
            // resurfaces if facing 2, and then swims to offset 140 before climbing out.
            if (listOf(DelayTask::class).contains(currentCmdType) ||
                (
                    states.contains(currentCmdType) &&
                        !listOf(
                            TryWaterState::class,
                            HomeRunOutState::class,
                            DuckSetModeRunState::class,
                            DuckSetModeWalkState::class,
                        )
                            .contains(currentCmdType)
                )
            ) {
                if (isDuck) {
                    addCommand(DuckFlipState(0))
                    addCommandOf(DuckSwimState::class, 90)
                    addCommandOf(DuckComeAshoreState::class)
                } else {
                    if (currentCmdType == DiveState::class || currentCmdType == DelayTask::class) {
                        addCommandOf(SurfaceState::class, 0)
                    } else if (facing == 2) {
                        addCommandOf(DiveState::class)
                        addCommandOf(SurfaceState::class, 0)
                    }
                    addCommandOf(SwimState::class, 140)
                    addCommandOf(IdleSwimState::class, 500)
                    addCommandOf(ComeAshoreState::class)
                }
            }
            // Every rain exit ends the same way as a normal scenario, and pushCommand(Thinking)
            // forces the new queue to be picked up at once.
            addCommandOf(MoveAction::class, 2, MoveType.MOVE)
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ActionStart::class)
            addCommandOf(IdleAction::class)
            pushCommand(Thinking::class)
        }
    }

    override fun onEvent(value: EventBus.Event) {
        onRainEvent(value)
    }

    private val splashSpineInstance: SpineObject
        get() = splashActor.spine

    private val splashLoopSpineInstance: SpineObject
        get() = splashLoopActor.spine

    /**
     * Climbs out of the water and then shakes off. The actor drifts left only while the climb
     * animation plays, and control returns once track 0 completes.
     */
    inner class ComeAshoreState : Action() {
        override val label: String
            get() = "comeAshore"

        override fun begin() {
            // Zeroes the X and Z components of velocity so that no swim momentum carries into the
            // climb.
            velocity.values()[0] = Vector2(0f).toArray()[0]
            velocity.values()[2] = Vector2(0f).toArray()[1]
            playAnimation(0, "swimming/get_out_of_water", false)
            playAnimation(0, "swimming/shake_after_water", false, true)
        }

        override fun update2(dt: Float) {
            if (spineObject.state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                // Leftward drift of 33 * 1.5624999 units per second, about 51.6, applied only
                // during the climb and not during the shake.
                glActor.worldX = glActor.worldX - dt * 33f * 1.5624999f
            }
            if (tracks[0]?.isComplete() == true) {
                switchToThinking()
            }
        }
    }

    /**
     * Plays the dive, then starts the splash's "animation2" 0.6 s later through the Spine queue at
     * the diver's position, one unit in Z from it.
     */
    inner class DiveState : Action() {
        override val label: String
            get() = "dive"

        override fun begin() {
            playAnimation(0, "swimming/dive", false)
            splashActor.worldX = glActor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = glActor.worldZ - 1f
            splashSpineInstance.state.clearTrack(0)
            splashSpineInstance.state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun update2(dt: Float) {
            // Keeps the looping swim splash transparent for as long as the dive runs.
            splashLoopSpineInstance.setAlpha(0f)
            // A missing track also ends the state, so the dive cannot hang when the animation
            // failed to start.
            if (tracks[0] == null || tracks[0]!!.isComplete()) {
                switchToThinking()
            }
        }
    }

    /**
     * Duck version of coming ashore: no shake follows, and it drifts left at a flat 33 units per
     * second while the climb plays.
     */
    inner class DuckComeAshoreState : Action() {
        override val label: String
            get() = "duckComeAshore"

        override fun begin() {
            velocity.values()[0] = Vector2(0f).toArray()[0]
            velocity.values()[2] = Vector2(0f).toArray()[1]
            playAnimation(0, "duck/get_out_of_water", false)
        }

        override fun update2(dt: Float) {
            if (spineObject.state.getCurrent(0)?.animationName == "duck/get_out_of_water") {
                glActor.worldX = glActor.worldX - 33 * dt
            }
            if (tracks[0]?.isComplete() == true) {
                switchToThinking()
            }
        }
    }

    /**
     * mode 0 turns the duck to facing 1 and mode 1 turns it to facing 2. If the duck already faces
     * that way, the state ends immediately.
     */
    inner class DuckFlipState(private val mode: Int) : Action() {
        override val label: String
            get() = "duckFlip"

        /**
         * Runs after the first rotation completes. It replays the rotation with no mixing and, on
         * that completion, finishes the flip.
         */
        fun onFlipRotationStart() {
            clearTracks()
            val track = playAnimation(0, "duck/rotation", false, false, true)
            track?.setMixDuration(0f)
            track?.runOnComplete { onFlipRotationEnd() }
        }

        private fun onFlipRotationEnd() {
            // finishFlip is posted to the landscape thread, so switchToThinking runs there and not
            // inside the animation completion callback.
            landscape.thread.post { finishFlip() }
        }

        private fun finishFlip() {
            switchToThinking()
        }

        override fun update2(dt: Float) {
            // Called each frame during the flip so the planar force update keeps running while the
            // duck turns.
            applyPlanarForce(Vector2(0f), 0.2f, dt)
        }

        override fun begin() {
            val mode = if (mode == 1) 2 else 1
            if (facing != mode) {
                facing = mode
                playAnimation(0, "duck/rotation", false)?.runOnComplete { onFlipRotationStart() }
            } else {
                switchToThinking()
            }
        }
    }

    /**
     * Plays the quack once. getCurrentSpeedScale gives this animation 0.1.
     */
    inner class DuckQuackState : Action() {
        override val label: String
            get() = "duckQuack"

        override fun update2(dt: Float) {
            // The current speed is saved and restored around the track update, so the 0.2 turn
            // factor applies only to this update.
            val speed = currentSpeed
            setTurnSpeedFactor(0.2f)
            updateTrack(0, dt)
            setTurnSpeedFactor(speed)
        }

        override fun begin() {
            playAnimation(0, "duck/krya_krya", false)
        }
    }

    /**
     * Makes the duck visible and switches the shared mode animation to "duck/run", which
     * getModeAnimationName and getCurrentSpeedScale then use for the following MoveAction.
     */
    inner class DuckSetModeRunState : Action() {
        override val label: String
            get() = "duckSetModeRun"

        override fun begin() {
            glActor.isVisible = true
            setRunMode()
            modeAnimation = "duck/run"
            switchToThinking()
        }
    }

    inner class DuckSetModeWalkState : Action() {
        override val label: String
            get() = "duckSetModeWalk"

        override fun begin() {
            glActor.isVisible = true
            setWalkMode()
            modeAnimation = "duck/walk"
            switchToThinking()
        }
    }

    /**
     * Targets node 18 plus the offset, but does not push toward it: update2 applies only a zero
     * force vector, and the state ends once the goal is reached or passed, or once horizontal
     * velocity falls below 0.1.
     */
    inner class DuckSitBackState(private val offset: Int) : Action() {
        override val label: String
            get() = "duckSitBack"

        override fun begin() {
            val target = routeGraph.node(18).position()
            targetX = target.toArray()[0] + offset
            speedX = targetX - glActor.worldX
            playAnimation(0, "duck/swimming_idle2", true)
        }

        override fun update2(dt: Float) {
            applyPlanarForce(Vector2(0f), 0.3f, dt)
            if (speedX > 0 && glActor.worldX >= targetX ||
                speedX < 0 && glActor.worldX <= targetX ||
                kotlin.math.abs(velocity.values()[0]) < 0.1f
            ) {
                // Ends through pushCommand(Thinking) rather than switchToThinking, the same exit
                // onRainEvent uses.
                pushCommand(Thinking::class)
            }
        }
    }

    /**
     * Same movement and exit rules as DuckSitBackState; only the looped idle animation differs.
     */
    inner class DuckSlideState(private val offset: Int) : Action() {
        override val label: String
            get() = "duckSlide"

        override fun begin() {
            val target = routeGraph.node(18).position()
            targetX = target.toArray()[0] + offset
            speedX = targetX - glActor.worldX
            playAnimation(0, "duck/swimming_idle", true)
        }

        override fun update2(dt: Float) {
            applyPlanarForce(Vector2(0f), 0.3f, dt)
            if (speedX > 0 && glActor.worldX >= targetX ||
                speedX < 0 && glActor.worldX <= targetX ||
                kotlin.math.abs(velocity.values()[0]) < 0.1f
            ) {
                pushCommand(Thinking::class)
            }
        }
    }

    /**
     * For example, with offset 350 and the duck at node 18's X, speedX is 350. The force pushes
     * right at walkAnimSpeed * 2.5 until worldX reaches node 18 + 350.
     */
    inner class DuckSwimState(private val offset: Int) : Action() {
        override val label: String
            get() = "duckSwim"

        override fun begin() {
            val target = routeGraph.node(18).position()
            targetX = target.toArray()[0] + offset
            speedX = targetX - glActor.worldX
            playAnimation(0, "duck/swimming", true)
        }

        override fun update2(dt: Float) {
            applyPlanarForce(Vector2(walkAnimSpeed * 2.5f * sign(speedX), 0f), 2f, dt)
            if (speedX > 0 && glActor.worldX >= targetX) {
                switchToThinking()
            } else if (speedX < 0 && glActor.worldX <= targetX) {
                switchToThinking()
            }
        }
    }

    /**
     * Starts the run out of the house: the actor is placed at node 2's X at Z 457, and the house
     * plays its matching door animation.
     */
    inner class HomeRunOutState : Action() {
        override val label: String
            get() = "homeRunOut"

        override fun begin() {
            facing = 2
            clearTracks()
            val target = routeGraph.node(2).position()
            glActor.worldX = target.toArray()[0]
            glActor.worldY = 0f
            glActor.worldZ = 457f
            glActor.isVisible = true
            playWithHouse("home_out/home_out_run", "open_home_out_run")
        }

        override fun update2(dt: Float) {
            val track = tracks[0]
            if (track == null) {
                switchToThinking()
            } else {
                // After one second on the track, Z steps to 455.
                if (track.getTrackTime() > 1) {
                    glActor.worldZ = 455f
                }
                // trackEnd is the track's total length, so the state hands over 0.6 s before the
                // run ends and the next move can blend in.
                val trackEnd = track.getTrackTime() + track.getTrackRemainingTime()
                if (track.isComplete() || track.getTrackTime() > trackEnd - 0.6f) {
                    switchToThinking()
                }
            }
        }
    }

    /**
     * Waits for the given milliseconds while the idle float loops; the wait itself is handled by
     * WaitAction.
     */
    inner class IdleSwimState(t: Int) : WaitAction(t) {
        override val label: String
            get() = "idleSwim"

        override fun begin() {
            playAnimation(0, "swimming/idle", true)
        }
    }

    /**
     * Picks the jump from whatever animation track 0 held before the jump. A run leads to
     * "jump_after_run" with an earlier splash, and anything else leads to "jump_water".
     */
    inner class JumpState : Action() {
        override val label: String
            get() = "jump"

        override fun begin() {
            val animPrefix = if (isDuck) "duck" else "swimming"
            val splashSide: Float
            val splashFps: Int
            val splashDelay: Long
            val anim = trackAnims[0]
            if (anim.contains("run")) {
                playAnimation(0, "$animPrefix/jump_after_run", false)
                splashSide = 250f
                splashFps = 35
                splashDelay = 850
            } else {
                playAnimation(0, "$animPrefix/jump_water", false)
                splashSide = 280f
                splashFps = 60
                splashDelay = 1800
            }
            // The duck's splash is scheduled at splashFps / 30 seconds, so 35 gives 1166 ms and 60
            // gives 2000 ms. It appears 250 or 280 units to the right. The swimmer instead only
            // schedules the splash sound after 850 or 1800 ms.
            if (isDuck) {
                splashActor.worldX = glActor.worldX + splashSide
                splashActor.worldY = 10f
                splashActor.worldZ = glActor.worldZ - 1f
                // frame count at 30 fps, converted to milliseconds
                checkNotNull(Clock.thread).schedule(
                    { playSplashAndSound() },
                    (splashFps / 30f * 1000L).toLong()
                )
            } else {
                playSoundDelayed(splashDelay, splashSound)
            }
        }

        private fun playSplashAndSound() {
            playSound(splashSound)
            splashActor.isVisible = true
            splashSpineInstance.state.clearTrack(0)
            splashSpineInstance.state.setAnimation(
                0,
                "animation",
                false
            )
        }

        override fun update2(dt: Float) {
            // A jumping duck is pushed forward at walking speed, while the swimmer gets a zero
            // force vector.
            if (isDuck) {
                applyPlanarForce(Vector2(walkSpeed * walkAnimSpeed, 0f), 2f, dt)
            } else {
                applyPlanarForce(Vector2(0f), 2f, dt)
            }
            // When the swimmer's jump ends, the actor is moved 164.06248 units right and the
            // splash fires where it landed.
            if (tracks[0] == null || tracks[0]!!.isComplete()) {
                if (!isDuck) {
                    glActor.worldX += 164.06248f
                    splashActor.worldX = glActor.worldX
                    splashActor.worldY = 10f
                    splashActor.worldZ = glActor.worldZ
                    splashActor.isVisible = true
                    splashSpineInstance.setAnimation(0, "animation", false, false)
                }
                switchToThinking()
            }
        }
    }

    /**
     * Offset 1 surfaces facing 2 and offset 0 surfaces facing 1, with a splash at the actor's
     * spot.
     */
    inner class SurfaceState(private val offset: Int) : Action() {

        override val label: String
            get() = "surface"

        override fun begin() {
            facing = if (offset == 1) 2 else 1
            clearTracks()
            playAnimation(0, "swimming/float", false)
            splashActor.worldX = glActor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = glActor.worldZ - 1f
            splashSpineInstance.state.setAnimation(
                0,
                "animation2",
                false
            )
        }

        /**
         * The loop splash stays hidden until the animation completes or is missing.
         */
        override fun update2(dt: Float) {
            splashLoopSpineInstance.setAlpha(0f)
            if (tracks[0] == null || tracks[0]!!.isComplete()) {
                switchToThinking()
            }
        }
    }

    /**
     * Targets node 18 plus offset * 1.5624999: offset 550 gives about 859 units right of the node.
     * The swim start animation is followed by the swim loop, and the loop splash shows at half
     * alpha.
     */
    inner class SwimState(private val offset: Int) : Action() {
        override val label: String
            get() = "swim"

        override fun begin() {
            val target = routeGraph.node(18).position()
            targetX = target.toArray()[0] + offset * 1.5624999f
            speedX = targetX - glActor.worldX
            playAnimation(0, "swimming/swim_start", true)
            playAnimation(0, "swimming/swim", true, true)
            splashLoopSpineInstance.setAnimation(
                0,
                "animation",
                true,
                false
            )
            splashLoopSpineInstance.setAlpha(0.5f)
            splashLoopActor.isVisible = true
        }

        override fun update2(dt: Float) {
            // Speed is 50 * 1.5624999 * walkAnimSpeed per second, about 78 at walkAnimSpeed 1, in
            // the direction of speedX. The splash trails about 55 units behind.
            glActor.worldX += sign(speedX) * dt * 50 * 1.5624999f * walkAnimSpeed
            splashLoopActor.worldX = glActor.worldX - sign(speedX) * 35 * 1.5624999f
            splashLoopActor.worldZ = glActor.worldZ
            // Arriving rightward hides the splash actor, while arriving leftward only zeroes its
            // alpha.
            if (speedX > 0 && glActor.worldX >= targetX) {
                switchToThinking()
                splashLoopActor.isVisible = false
            } else if (speedX < 0 && glActor.worldX <= targetX) {
                switchToThinking()
                splashLoopSpineInstance.setAlpha(0f)
            }
        }
    }

    /**
     * Randomly plays one of two water-testing animations and finishes when track 0 completes or is
     * missing, keeping the loop splash hidden meanwhile.
     */
    inner class TryWaterState : Action() {
        override val label: String
            get() = "try_water"

        override fun begin() {
            if (random.nextBoolean()) {
                playAnimation(0, "swimming/testing_water", false)
            } else {
                playAnimation(0, "swimming/testing_water2", false)
            }
        }

        override fun update2(dt: Float) {
            splashLoopSpineInstance.setAlpha(0f)
            if (tracks[0] == null || tracks[0]!!.isComplete()) {
                switchToThinking()
            }
        }
    }
}
