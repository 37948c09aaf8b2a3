/*
 * Controls a Spine-driven cow character. The constructor sets its walking physics, route graph and
 * custom action states. onInit places the cow according to startType, queues its opening commands
 * and registers it for the milking events. think then queues a random route walk, a pasture
 * stepping sequence, or a leave after long idling, and does nothing while milking or in far_graze
 * mode. Track 0 holds the body animation, and two step timers drive idle tail animations on track
 * 1 and the head grass animation on track 2. playAnimation starts or stops these timers as track 0
 * changes, while onUpdate and the step states advance them.
 */
package cow

import app.welrivex.actions.Action
import app.welrivex.actions.DelayTask
import app.welrivex.actions.DelayAction as GoToNode
import app.welrivex.actions.IdleAction
import app.welrivex.actions.LeaveAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.MoveAction.MoveType
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import app.welrivex.actions.Thinking
import app.scene.CharacterActor
import events.EventBus
import app.grandma.GrandmaMilkCow as ScriptGrandmaMilkCow
import rs.lib.mp.math.Vector2
import o3.o_2
import q5.Sequencer as WeightedRandom
import rs.core.p as log
import rs.lib.mp.spine.SpineTrackEntry
import core.Clock
import rs.lib.mp.math.MathUtil as Direction
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import kotlin.random.Random

/**
 * startType picks the entry: 0 from the right screen edge (or a fixed pasture spot in far_graze
 * mode), 1 from the left edge, 2 near route node 11; any other value throws in onInit.
 */
class CowActor(actor: Actor, private var startType: Int) : CharacterActor("cow", actor), EventBus.Listener<EventBus.Event> {
    companion object {
        /**
         * Delays for the track 1 timer are built as start plus the truncated part of 4 times a
         * random fraction, so they come out as whole values 8 to 11.
         */
        private val stepDelayRange = 8f..12f
    }

    /**
     * Set and cleared only by the milking events; while true, think queues nothing.
     */
    private var milking = false
    private var grazeMode: String? = null       // null | "far_graze"
    class StepTimer (var delay: Float, var startTime: Long)
    /**
     * Index 0 drives track 1 and index 1 drives track 2. A startTime of 0 marks a stopped timer.
     */
    private val stepTimers = arrayOf(
        StepTimer(0f, 0), StepTimer(0f, 0)
    )
    /**
     * Indexes 0 and 1 are the two step animations, 2 is the looping grass animation for track 2, 4
     * is played by WalkPastureStopState, and 5 to 8 are the tail idles picked for track 1.
     */
    private val animationNames = arrayOf(
        "pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass",
        "idle/head_moo", "idle/head_up", "idle/tail_1", "idle/tail_2", "idle/tail_3", "idle/tail_4"
    )

    init {
        setForceLimit(1f)
        setWalkSpeed(100f)
        setTurnRateFrom(1.333f)
        setTurnRateMid(1f)
        setTurnRateTo(1f)
        setTurnSpeedFactor(4f)
        /**
         * Node 25 is added to the landscape route nodes, which lets the milking pose 25 be reached
         * through the graph.
         */
        setRouteGraph(landscape.getWalkAnimSet().createRouteGraph(landscape.routeNodes + 25))

        /**
         * The first command argument becomes the turn direction, as in
         * addCommandOf(TurnState::class, 1) from think.
         */
        cmdFactory.add(TurnState::class) { TurnState(it[0] as Int) }
        cmdFactory.add(WalkStep1State::class) { WalkStep1State() }
        cmdFactory.add(WalkStep2State::class) { WalkStep2State() }
        cmdFactory.add(WalkPastureStopState::class) { WalkPastureStopState() }
        cmdFactory.add(SetSlowWalkState::class) { SetSlowWalkState() }
        cmdFactory.register(LeaveAction::class) { LeaveAction() }
    }

    inner class TurnState(private val turnDirection: Int) : Action() {
        private val _name = "turn"
        override val label: String get() = _name

        override fun update2(dt: Float) {

            // A zero target force with factor 4 is applied every frame while the turn plays.
            applyPlanarForce(Vector2(0f), 4f, dt)

            val track = getTracks()[0]
            // The facing is flipped only once track 0 is empty or its turn has finished; then
            // control goes back to thinking.
            if (track == null || track.isComplete()) {

                setFacing(Direction.reverse(getFacing()))
                setShowing()
                pushCommand(Thinking::class)

            }
        }

        override fun begin() {

            // Turning also makes the cow visible, since onInit hides it in every mode but
            // far_graze.
            glActor.setVisible(true)
            resetMoveState()

            playAnimationOnTrack(0, "$pose/turn", false)
        }
    }

    inner class WalkStep1State : Action() {
        private val _name = "walkStep1"
        override val label: String get() = _name

        override fun begin() {
            playAnimationOnTrack(0, animationNames[0], false)
            // resetStepTimer(2) backdates timer index 1 (track 2) by 1000 and zeroes its delay.
            // With an empty track 2 (duration 0), the next tick gives 1 - 0 > 0 and starts the
            // grass animation at once.
            resetStepTimer(2)
        }

        override fun update2(dt: Float) {

            resumeWalkAnim(0, dt)

            // Both step states tick the timers themselves, because onUpdate ticks them only during
            // DelayTask, MoveAction or IdleAction.
            updateStepTimers(2)

        }
    }

    inner class WalkStep2State : Action() {
        private val _name = "walkStep2"
        override val label: String get() = _name

        override fun begin() {
            playAnimationOnTrack(0, animationNames[1], false)
        }

        override fun update2(dt: Float) {

            resumeWalkAnim(0, dt)

            updateStepTimers(2)
        }
    }

    inner class WalkPastureStopState : Action() {
        private val _name = "walkPastureStop"
        override val label: String get() = _name

        override fun update2(dt: Float) {
            resumeWalkAnim(2, dt)
        }

        override fun begin() {
            playAnimationOnTrack(2, animationNames[4], false)
        }
    }

    inner class SetSlowWalkState: Action() {
        private val _name = "setSlowWalk"
        override val label: String get() = _name

        override fun begin() {
            // 0.6 is stored for later walk animations, and a walk/default already on track 0 is
            // retimed at once to anim speed times 0.6.
            walkAnimSpeed = 0.6f
            if (getTrackAnims()[0] == "walk/default") {
                getTracks()[0]?.setTimeScale(getAnimSpeed() * walkAnimSpeed)
            }
            // This state changes settings only and hands control straight back to thinking.
            switchToThinking()
        }

    }

    override fun initialize() = think()

    override fun think() {
        if (grazeMode == "far_graze") {
            return
        }
        if (milking) {
            return
        }
        // After more than 180 idle units the cow turns first if it faces 1, then goes to node 32
        // and leaves.
        if (getIdleTime() > 180f) {
            if (getFacing() == 1) {
                addCommandOf(TurnState::class, 1)
            }
            addCommandOf(GoToNode::class, 32)
            addCommandOf(LeaveAction::class)
            return
        }
        // weight 2: walk a random route, weight 1: step around on the pasture
        when (WeightedRandom(arrayOf(Pair(2f, 0), Pair(1f, 1))).next()) {
            0 -> {
                // The start is the nearest node of the village director's route nodes; the target
                // is redrawn from the landscape nodes until it differs from the start.
                val from = getRouteGraph().createSubgraph(villageDirector.routeNodes).nearestNode(getPosition())
                var to = from
                while (to == from) {
                    to = landscape.routeNodes.random()
                }
                setRoute(from, to)
            }
            1 -> {
                // Seven rounds, each of step 1, a delay drawn from 2000 to 9999 (nextInt excludes
                // the upper bound), step 2 and another such delay, followed by the pasture stop.
                for (i in 0 until 7) {
                    addCommandOf(WalkStep1State::class)
                    addCommandOf(DelayTask::class, getRandom().nextInt(2000, 10000))
                    addCommandOf(WalkStep2State::class)
                    addCommandOf(DelayTask::class, getRandom().nextInt(2000, 10000))
                }
                addCommandOf(WalkPastureStopState::class)
            }
        }
    }

    override fun getStraightAnimations(): Set<String> {
        return super.getStraightAnimations() + setOf(animationNames[0], animationNames[1])
    }

    /**
     * Returns 0 when track 0 is empty or unnamed. During a step animation the speed is half the
     * walk speed for the first 80% of the track and 0 after that: with the walk speed of 100 set
     * in init, that is 50 up to progress 0.8. Any other animation falls back to the base speed.
     */
    override fun getCurrentSpeed(): Float {

        var speed = 0f
        val trackEntry = getScheme().state.getCurrent(0)
        if (trackEntry != null) {
            val animAtTrack0 = trackEntry.getAnimationName()
            if (animAtTrack0 != null) {
                val progress = trackEntry.getTrackTime() / trackEntry.getTrackDuration()
                if (setOf(animationNames[0], animationNames[1]).contains(animAtTrack0)) {
                    if (progress < 0.8f) {
                        speed = getWalkSpeed() * 0.5f
                    }
                } else {
                    speed =  super.getCurrentSpeed()
                }
            }
        }
        return speed

    }

    override fun onEvent(event: EventBus.Event) {

        if (isDebugLog()) log("===${glActor.getName()}.onEvent(${event.type})")
        when (event.type) {
            "cow_init_milk" -> {
                // Bit 1 of the event value selects an instant placement at the bucket, skipping
                // the walk in.
                val startFlags = event.value.toUInt()
                val milkingRef: ScriptGrandmaMilkCow = event.source as ScriptGrandmaMilkCow
                milking = true
                // Queued commands are dropped so the milking sequence replaces whatever the cow
                // was doing.
                clearCommands()
                if ((startFlags and 1u) != 0u) {
                    // The cow snaps to the pose node position plus the bucket offset, clears all
                    // tracks, faces 2 and idles.
                    glActor.setWorldPositionXZ(landscape.getWalkAnimSet().getNode(milkingRef.cowPose).getPosition().add(milkingRef.getBucketOffset()))
                    clearAllTracks()
                    setFacing(2)
                    setShowing()
                    addCommandOf(IdleAction::class, true)
                    pushCommand(Thinking::class)
                } else {
                    // The x offset is +60 for poses 25 and 42 and -60 for all others, then the
                    // bucket offset is added. For pose 25 with a bucket x of 10, the offset is 70.
                    val xOffset = if (milkingRef.cowPose == 25 || milkingRef.cowPose == 42) 60f else -60f
                    addCommandOf(SetOffset::class, xOffset+milkingRef.getBucketOffset().values[0], milkingRef.getBucketOffset().values[1])
                    if (milkingRef.cowPose == 25) {
                        // For pose 25 the cow starts 190 left of node 11 and 100 off it in z, then
                        // moves with the offset to the pose. Other poses are reached by routing.
                        glActor.setWorldPositionXZ(getRouteGraph().getNode(11).getPosition().add(Vector2(-190f, -100f)))
                        setFacing(2)
                        setShowing()
                        addCommandOf(MoveAction::class, milkingRef.cowPose, MoveType.MOVE_OFFSET)
                        addCommandOf(IdleAction::class, true)
                        pushCommand(Thinking::class)
                    } else {
                        addCommandOf(SetRouteNodes::class, milkingRef.cowPose, true)
                        addCommandOf(IdleAction::class, true)
                    }
                }
            }

            "cow_finish_milk" -> {
                milking = false
                clearCommands()
                // After the delay the cow walks to node 31 and resumes thinking; milking is
                // already false, so think runs normally again.
                addCommandOf(DelayTask::class, 1500)
                addCommandOf(MoveAction::class, 31, MoveType.MOVE)
                pushCommand(Thinking::class)
            }
        }

    }

    fun setGrazeMode(mode: String?) {
        grazeMode = mode
    }

    override fun onStart() {

        super.onStart()

        // Action 1 stops tracks 1 and 2 and clears both timers, so the cow starts with no idle
        // layers.
        updateStepTimers(1)

    }

    override fun onInit() {

        // The cow stays hidden here; only the far_graze branch below and TurnState.begin make it
        // visible.
        glActor.setVisible(false)

        setMoveSpeed(getWalkSpeed())

        when(startType) {
            0 -> {
                if (grazeMode != "far_graze") {
                    // The right edge of the view is converted into container coordinates to give
                    // the screen x of the start.
                    val dragPos = Vector2(landscapeView.width, 0f)

                    val leftEdgeZ = getRouteGraph().getNode(o_2.V(landscape.routeNodes)).getPosition().values[1]
                    glActor.setWorldZ(leftEdgeZ)

                    glActor.setScreenX(container.globalToLocal(dragPos, dragPos).values[0])

                    // keep the last node before the first one at or beyond the start x (world space)
                    var node = 39
                    for (n in landscape.routeNodes) {
                        if (getRouteGraph().getNode(n).getPosition().values[0] >= glActor.getWorldX()) {
                            break
                        } else {
                            node = n
                        }
                    }
                    // The 100 shift is applied after the node search, so the search uses the
                    // unshifted edge x.
                    glActor.setWorldX(glActor.getWorldX() + 100f)
                    setFacing(1)
                    setShowing()

                    addCommandOf(MoveAction::class, node, MoveType.MOVE)
                    addCommandOf(SetSlowWalkState::class)
                } else {
                    val leftEdgeZ = getRouteGraph().getNode(o_2.V(landscape.routeNodes)).getPosition().values[1]
                    glActor.setWorldZ(leftEdgeZ)
                    // In far_graze the cow is placed at x 700 and makes five rounds (0..4
                    // inclusive) of step 1, a 5000 delay, step 2 and a 5000 delay.
                    glActor.setWorldX(700f)
                    setFacing(1)
                    setShowing()
                    addCommandOf(SetSlowWalkState::class)
                    for (i in 0..4) {
                        addCommandOf(WalkStep1State::class)
                        addCommandOf(DelayTask::class, 5000)
                        addCommandOf(WalkStep2State::class)
                        addCommandOf(DelayTask::class, 5000)
                    }
                }

            }

            1 -> {
                val rightEdgeZ = getRouteGraph().getNode(o_2.V(landscape.routeNodes)).getPosition().values[1]
                glActor.setWorldZ(rightEdgeZ)
                glActor.setScreenX(container.globalToLocal(Vector2(0f, 0f)).values[0])

                // walking the nodes backwards, keep the last node before the first one at or below the start x (world space)
                var node = 31
                for (n in landscape.routeNodes.reversed()) {
                    if (getRouteGraph().getNode(n).getPosition().values[0] <= glActor.getWorldX()) {
                        break
                    } else {
                        node = n
                    }
                }
                // As on the right edge, the shift of 100 (here to the left) comes after the node
                // search.
                glActor.setWorldX(glActor.getWorldX() - 100f)
                setFacing(2)
                setShowing()

                addCommandOf(MoveAction::class, node, MoveType.MOVE)
                addCommandOf(SetSlowWalkState::class)

            }

            2 -> {
                glActor.setWorldPositionXZ(getRouteGraph().getNode(11).getPosition())
                // The cow starts 150 left of node 11, faces 2 and routes to node 42.
                glActor.setWorldX(glActor.getWorldX() - 150f)
                setFacing(2)
                setShowing()
                addCommandOf(SetRouteNodes::class, 42, true)
            }
            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }

        super.onInit()

        setShowing()

        // The handlers are registered after super.onInit, so both milking events reach onEvent
        // from then on.
        commandQueue.register("cow_init_milk", this)
        commandQueue.register("cow_finish_milk", this)

        if (grazeMode == "far_graze") {
            glActor.setVisible(true)
        }

    }

    override fun onUpdate(dt: Long) {

        super.onUpdate(dt)

        // dt is converted to seconds by multiplying by 0.001.
        val dtS = dt * 0.001f

        if (getCurrentCmd() is DelayTask) {
            // While a delay runs, a zero target force with factor 6 is applied and the timers keep
            // ticking, so the idle layers keep playing during pauses.
            applyPlanarForce(Vector2(0f), 6f, dtS)
            updateStepTimers(2)
        }

        if (currentCmdType == MoveAction::class || currentCmd is IdleAction) {
            updateStepTimers(2)
        }

    }

    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, queued: Boolean, reverse: Boolean, delay: Float):SpineTrackEntry? {

        val oldAnim = getTracks()[0]
        var trackEntry = super.playAnimation(trackIndex, name, loop, queued, reverse, delay)

        if (trackIndex == 0) {
            // The timers react only when the entry on track 0 actually changes. Step, walk and
            // stay animations start any stopped timers; anything else stops both layers and clears
            // them.
            if (oldAnim != getTracks()[0]) {
                val stepsAnim = setOf("walk/default", "walk/stay", animationNames[0], animationNames[1])
                if (stepsAnim.contains(getTrackAnims()[0])) {
                    updateStepTimers(0)
                } else {
                    updateStepTimers(1)
                }

            }
        }

        return trackEntry

    }

    /**
     * The first match wins, so walk/default to walk/turn gives 0.2, not the 0.35 of the later
     * walk/turn case.
     */
    override fun getMixDuration(cur: String, next: String): Float {

        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        } else if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        } else if (cur == animationNames[2] || next == animationNames[2]) {
            return 0.8f
        } else if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        } else if (next == animationNames[0]) {
            return 0.2f
        } else if (next == "walk/turn") {
            return 0.35f
        } else {
            return super.getMixDuration(cur, next)
        }

    }

    private fun resetStepTimer(i: Int) {

        // Uses a 1-based index: i = 2 resets stepTimers[1].
        stepTimers[i-1].startTime = Clock.now() - 1000
        stepTimers[i-1].delay = 0f

    }

    /**
     * 0: start the step timers that are not running
     * 1: stop the animations on tracks 1 and 2 and clear the step timers
     * 2: play the next animation on a track whose delay has passed
     */
    private fun updateStepTimers(action: Int) {

        when (action) {
            0 -> {

                if (stepTimers[0].startTime == 0L) {

                    stepTimers[0].startTime = Clock.now()
                    // Timer 0 gets a whole delay from 8 to 11 and timer 1 gets a delay from 1 up
                    // to 3. Running timers are left alone.
                    stepTimers[0].delay = stepDelayRange.start + ((stepDelayRange.endInclusive - stepDelayRange.start) * getRandom().nextFloat()).toInt()

                }

                if (stepTimers[1].startTime == 0L) {

                    stepTimers[1].startTime = Clock.now()
                    stepTimers[1].delay = Random.nextFloat() * 2f + 1f
                }

            }

            1 -> {
                for (i in 0..1) {

                    stopAnimation(i+1, 0.2f)
                    stepTimers[i].startTime = 0

                }
            }

            2 -> {

                val currentTime = Clock.now()

                for (i in 0..1) {

                    val trackNo = i+1        // animations on tracks 1, 2
                    // a running timer has a start time
                    if (stepTimers[i].startTime != 0L) {

                        val track = getTracks()[trackNo]
                        val trackDuration = if (track == null) 0f else track.getAnimationEnd()-track.getAnimationStart()

                        // A timer fires only when the elapsed seconds exceed the current track's
                        // duration plus the delay. For a duration of 2 and a delay of 9, it fires
                        // after more than 11 seconds.
                        if ((currentTime-stepTimers[i].startTime)*0.001f-trackDuration<=stepTimers[i].delay) continue

                        when (trackNo) {

                            1-> {

                                val anim = listOf(
                                    animationNames[5], animationNames[6], animationNames[7],
                                    animationNames[8], "walk/stay").random()
                                // Track 1 plays one of the four tail idles or walk/stay once, then
                                // waits another 8 to 11.
                                playAnimationOnTrack(trackNo, anim, false)

                                stepTimers[i].delay = stepDelayRange.start + ((stepDelayRange.endInclusive - stepDelayRange.start) * getRandom().nextFloat()).toInt()

                            }

                            2 -> {

                                val animName = getTrackAnims()[0]
                                val animStep1 = animationNames[0]
                                val animStep2 = animationNames[1]
                                val animStay = "walk/stay"

                                // The grass animation loops on track 2 only while track 0 shows a
                                // step or stay animation. Otherwise only the delay is redrawn,
                                // from 2 up to 4.
                                if (animName == animStep1 || animName == animStep2 || animName == animStay) {

                                    val head = animationNames[2]
                                    playAnimationOnTrack(trackNo, head, true, false)

                                }

                                stepTimers[i].delay = Random.nextFloat() * 2f + 2f

                            }

                            else -> continue
                        }

                        // Both branches restart the timer from now, so the delay counts from the
                        // moment of this play.
                        stepTimers[i].startTime = Clock.now()

                    }

                }

            }

        }


    }


}
