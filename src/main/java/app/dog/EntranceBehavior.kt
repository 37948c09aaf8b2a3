/*
 * Drives a street dog through one of six scripted entrances and then a randomised roam along route
 * markers. onEnter resolves the start type, picking one at random when it is -1, and queues the
 * matching command chain; the inner start actions share scriptDuration and walkProgress, which
 * each begin resets and playTrack fills, to time scripted motion against the animation length.
 * onReset queues a multi-step roam through chooseNextStep, whose returned marker and direction
 * feed the next call. While attached, the dog listens for "beware_road" and sidesteps off the road
 * line, replacing its queued commands.
 */
package app.dog

import app.welrivex.actions.Action
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.ResetPose
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.StopAction
import app.welrivex.actions.Thinking
import events.EventBus
import rs.lib.mp.math.Vector3
import rs.lib.mp.math.Vector2
import rs.lib.mp.math.MathUtil
import rs.core.p
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import q5.Sequencer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * Dog that enters the street with one of several scripted starts and then
 * roams between route markers.
 */
class EntranceBehavior(actor: Actor, startType: Int) : DogActor(actor) {
    /**
     * Resolved in onEnter when -1, so getStartType reports the chosen type only after onEnter has
     * run.
     */
    private var startType: Int = startType

    /**
     * Sum of track durations queued by playTrack since the last reset in a start action's begin;
     * used as the divisor for velocity and progress.
     */
    private var scriptDuration = 0f
    /**
     * Time accumulated from update2 dt by Start2State and the Start3 actions, measured against
     * scriptDuration.
     */
    private var walkProgress = 0f
    /**
     * Set only by start type 4; from then on routeMarkers returns the alternate set, which onReset
     * and chooseNextStep also use.
     */
    private var mirrored = false

    fun getStartType(): Int = startType

    /**
     * Ground-plane targets walked toward by Start1State (left) and Start1RightState (right).
     */
    private val leftPoint = Vector2(-407.81247f, 410f)
    private val rightPoint = Vector2(312.49997f, 410f)

    /**
     * Lets addCommandOf build these inner actions by class; onEnter queues them, so this must run
     * first.
     */
    init {
        cmdFactory.register(Start1State::class) { Start1State() }
        cmdFactory.register(Start2State::class) { Start2State() }
        cmdFactory.register(Start3State::class) { Start3State() }
        cmdFactory.register(Start1RightState::class) { Start1RightState() }
        cmdFactory.register(Start3RightState::class) { Start3RightState() }
        cmdFactory.register(BenchLifeState::class) { BenchLifeState() }
    }

    /**
     * Queues the named animation on track 0 and adds its length to scriptDuration; a null track
     * adds 0. Start1State calls this 15 times, so scriptDuration becomes the summed length of all
     * 15 clips.
     */
    private fun playTrack(name: String) {
        val track = playAnimationOnTrack(0, name, false, true)
        val duration = track?.trackDuration ?: 0f
        scriptDuration += duration
    }

    /** Route markers in route order; the mirrored entrance uses its own set. */
    private fun routeMarkers(): Array<Int> =
        if (mirrored) arrayOf(15, 11, 29, 30, 31) else arrayOf(5, 0, 23, 1, 21)

    /**
     * Queues a complete roam plan unless a fetch is active. chooseNextStep queues commands as a
     * side effect, so the loop alone builds n legs, starting from marker index 1 heading in
     * direction 2 (toward higher indices). A final exit leg and IdleAction follow.
     */
    override fun onReset() {
        if (isFetchActive) return
        if (moveMode == "run") addCommandOf(ResetPose::class)
        var finalMarker = 1
        var finalDir = 2
        // Upper bound is exclusive, so the roam has 5 to 9 legs.
        var n = collider.nextInt(5, 10)
        for (i in 0 until n) {
            val r = chooseNextStep(finalMarker, finalDir, collider)
            finalMarker = r.first
            finalDir = r.second
        }
        // Mirrored exit: turn first if last heading was 1, then leave via marker 32.
        if (mirrored) {
            if (finalDir == 1) addCommandOf(TurnCommand::class, 1)
            addCommandOf(StopAction::class)
            addCommandOf(MoveAction::class, 32, MoveAction.MoveType.MOVE)
        } else {
            addCommandOf(StopAction::class)
            if (finalDir == 2) {
                // Index 4 is the last of five markers; if not already there, walk to it (21)
                // before exiting to 22.
                if (finalMarker < 4) addCommandOf(MoveAction::class, routeMarkers()[4], MoveAction.MoveType.MOVE)
                addCommandOf(MoveAction::class, 22, MoveAction.MoveType.MOVE)
            }
            else {
                // Heading 1: walk back to the first route marker (5) unless already at index 0,
                // then exit to 24.
                if (finalMarker > 0) addCommandOf(MoveAction::class, routeMarkers()[0], MoveAction.MoveType.MOVE)
                addCommandOf(MoveAction::class, 24, MoveAction.MoveType.MOVE)
            }
        }
        addCommandOf(IdleAction::class)
    }

    /**
     * Queues the commands for one roam step from [currentMarker] going
     * [currentDir]. Returns (new marker index, new direction).
     */
    private fun chooseNextStep(currentMarker: Int, currentDir: Int, rng: Random): Pair<Int, Int> {
        // Rejection sampling over indices 0..4. Heading 2 and not at the end picks a strictly
        // higher index; heading 1 and not at the start picks a strictly lower one; otherwise any
        // other index. Each loop has at least one valid value, so it ends. Example: index 3
        // heading 2 can only yield 4; index 4 heading 2 falls to the last branch, so any result is
        // lower and the heading flips to 1.
        var newMarker: Int
        val direction: Int
        if (currentDir == 2 && currentMarker < routeMarkers().size - 1) {
            newMarker = currentMarker
            while (newMarker <= currentMarker) newMarker = rng.nextInt(routeMarkers().size)
        } else if (currentDir == 1 && currentMarker > 0) {
            newMarker = currentMarker
            while (newMarker >= currentMarker) newMarker = rng.nextInt(routeMarkers().size)
        } else {
            newMarker = currentMarker
            while (newMarker == currentMarker) newMarker = rng.nextInt(routeMarkers().size)
        }
        // Heading is derived from the move itself, so the returned pair always matches the leg
        // just queued.
        direction = if (newMarker > currentMarker) 2 else 1
        if (direction != currentDir) {
            // On a reversal, wait for tail and head animations before the turn command so the turn
            // does not start mid-animation.
            addCommandOf(WaitTailCommand::class)
            addCommandOf(WaitHeadCommand::class)
            addCommandOf(TurnCommand::class, (MathUtil.direction(direction) + 1) / 2)
        }
        // Picks an activity code 0..8 for this stop; code 0 has no branch below, so only the move
        // is queued.
        val activity = Sequencer(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1.5f, 8)
            )
        ).pick()

        // Delays are drawn from 10000..30000 inclusive using Kotlin's default Random, not rng, so
        // they vary even when rng is reproducible.
        val timeRange = IntRange(10000, 30000)
        when (activity) {
            1 -> {
                addCommandOf(WaitHeadCommand::class)
                addCommandOf(PlayAnimation::class, "idle/seat_start")
                addCommandOf(DelayTask::class, Random.nextInt(timeRange))
                addCommandOf(ScratchCommand::class)
                addCommandOf(DelayTask::class, Random.nextInt(timeRange))
            }
            2 -> {
                addCommandOf(WaitHeadCommand::class)
                addCommandOf(PlayAnimation::class, "idle/seat_start")
                addCommandOf(DelayTask::class, Random.nextInt(timeRange))
                addCommandOf(PlayAnimation::class, "idle/lie_down")
                addCommandOf(DelayTask::class, Random.nextInt(timeRange))
            }
            3 -> {
                addCommandOf(WaitHeadCommand::class)
                // Three dig variants; variant 2 plays both clips in turn.
                val digVariant = rng.nextInt(3)
                if (digVariant == 0) {
                    addCommandOf(PlayAnimation::class, "idle/digs_active", true)
                } else if (digVariant == 1) {
                    addCommandOf(PlayAnimation::class, "idle/digs", true)
                } else if (digVariant == 2) {
                    addCommandOf(PlayAnimation::class, "idle/digs_active", true)
                    addCommandOf(PlayAnimation::class, "idle/digs", true)
                }
            }
            4 -> {
                addCommandOf(WaitHeadCommand::class)
                addCommandOf(PlayAnimation::class, "idle/seat_start")
                addCommandOf(DelayTask::class, Random.nextInt(timeRange))
                addCommandOf(HowlCommand::class, 0)
                addCommandOf(DelayTask::class, Random.nextInt(timeRange))
            }
            5 -> {
                addCommandOf(WaitHeadCommand::class)
                addCommandOf(BarkCommand::class)
            }
            6 -> {
                addCommandOf(WaitHeadCommand::class)
                addCommandOf(PlayAnimation::class, "idle/sniffing", true)
            }
            7 -> {
                addCommandOf(WaitHeadCommand::class)
                addCommandOf(PlayAnimation::class, "idle/shakes_off", true)
            }
            8 -> {
                addCommandOf(WaitHeadCommand::class)
                addCommandOf(PlayAnimation::class, "idle/seat_start")
                addCommandOf(DelayTask::class, Random.nextInt(timeRange))
            }
        }
        // Every leg ends with a plain move to the chosen marker's id from routeMarkers.
        addCommandOf(MoveAction::class, routeMarkers()[newMarker], MoveAction.MoveType.MOVE)
        return Pair(newMarker, direction)
    }

    /**
     * super handles the event first; the road reaction below is skipped during a fetch.
     */
    override fun onEvent(event: EventBus.Event) {
        if (isDebug) {
            p("===" + spineActor.name + ".onEvent(" + event.id + ")")
        }
        // Asserts the caller is on the controller's thread before any state is touched.
        landscape.context.threadController.checkThread()
        super.onEvent(event)
        if (event.id == "beware_road") {
            if (isFetchActive) return
            // dz is the actor's ground-plane depth relative to the nearest point on the road path;
            // offset is 20 on the same side. Example: dz = -5 gives offset -20, target z = worldZ
            // - 15, ending 20 below the road line.
            val roadPoint = routeGraph.getPath(street.roadPathId).closestPoint(groundPoint)
            val dz = groundPoint.values[1] - roadPoint.values[1]
            val offset = if (dz < 0f) -20 else 20
            // Already farther than the offset from the road line.
            if (abs(dz) > abs(offset)) return
            setTargetZ(spineActor.worldZ + (offset - dz))
            setZSpeed(2f)
            // Without a node within 250 ahead, only the z shift applies and the current commands
            // stay queued.
            val node = street.findNode(groundPoint, heading, 250f)
            if (node < 0) return
            // Replaces the queue: stop, keep the side offset while moving to the node, reset pose,
            // then re-plan via Thinking.
            clearCommands()
            addCommandOf(StopAction::class)
            addCommandOf(SetOffset::class, 0, offset)
            addCommandOf(MoveAction::class, node, MoveAction.MoveType.MOVE_OFFSET)
            addCommandOf(ResetPose::class)
            pushCommand(Thinking::class)
        }
    }

    /**
     * Subscribed only while attached, so onEvent sees "beware_road" only then; onDetach undoes
     * this.
     */
    override fun onAttach() {
        super.onAttach()
        signals.subscribe("beware_road", this)
    }

    override fun onDetach() {
        super.onDetach()
        signals.unsubscribe("beware_road", this)
    }

    override fun onEnter() {
        // Throws IllegalStateException unless the actor's scale is within 1e-6 of the expected
        // value.
        check(abs(spineActor.scale - 0.09374999f) < 1e-6f)
        if (startType == -1) {
            // A random start 0..4 happens only when none of the three signals is active; otherwise
            // the bench start 5 is forced.
            startType = if (!signals.isActive("music_play") && !signals.isActive("grandpa_bench") && !signals.isActive("grandma_bench")) collider.nextInt(5) else 5
        }
        when (startType) {
            // Start1State walks in, Start2State waits out the passive clip, Start3State curves to
            // marker 0.
            0 -> {
                addCommandOf(Start1State::class)
                addCommandOf(Start2State::class)
                addCommandOf(Start3State::class)
            }
            1 -> {
                addCommandOf(Start1RightState::class)
                addCommandOf(Start2State::class)
                addCommandOf(Start3RightState::class)
                // Right-side variant; once at marker 5 the dog turns to face direction 1.
                addCommandOf(MoveAction::class, 5, MoveAction.MoveType.MOVE)
                addCommandOf(TurnCommand::class, 1)
            }
            2 -> {
                // Places the dog at the camera's screen x, 100 units further right but never left
                // of marker 0, at marker 24's depth, already running.
                val cameraOrigin = Vector2(landscape.camera.position.x, 0f)
                val marker0 = routeGraph.getMarker(0).position
                spineActor.worldZ = routeGraph.getMarker(24).position.values[1]
                spineActor.screenX = container.globalToLocal(cameraOrigin, cameraOrigin).values[0]
                spineActor.worldX += 100f
                spineActor.worldX = max(spineActor.worldX, marker0.values[0])
                setFacing(1)
                resetMoveState()
                setMoveMode("run")
                setMoveSpeed(runSpeedValue)
                addCommandOf(MoveAction::class, 5, MoveAction.MoveType.MOVE)
                addCommandOf(TurnCommand::class, 1)
            }
            3 -> {
                // Enters from the local x of the global origin, 100 units left but never right of
                // marker 1; runs to the last route marker, turns, then runs back to the first.
                val origin = Vector2(0f, 0f)
                val pt = routeGraph.getMarker(1).position
                spineActor.worldZ = routeGraph.getMarker(24).position.values[1]
                spineActor.screenX = container.globalToLocal(origin, origin).values[0]
                spineActor.worldX -= 100f
                spineActor.worldX = min(spineActor.worldX, pt.values[0])
                setFacing(2)
                resetMoveState()
                setMoveMode("run")
                setMoveSpeed(runSpeedValue)
                addCommandOf(MoveAction::class, routeMarkers().last(), MoveAction.MoveType.MOVE)
                addCommandOf(TurnCommand::class, 0)
                addCommandOf(MoveAction::class, routeMarkers().first(), MoveAction.MoveType.MOVE)
                addCommandOf(TurnCommand::class, 1)
            }
            4 -> {
                // Set before any routeMarkers call below, so indices 1, 4 and 0 resolve to markers
                // 11, 31 and 15.
                mirrored = true
                val cameraOrigin = Vector2(landscape.camera.position.x, 0f)
                val pt = routeGraph.getMarker(routeMarkers()[1]).position
                spineActor.worldZ = routeGraph.getMarker(routeMarkers()[4]).position.values[1]
                spineActor.screenX = container.globalToLocal(cameraOrigin, cameraOrigin).values[0]
                spineActor.worldX += 100f
                spineActor.worldX = max(spineActor.worldX, pt.values[0])
                setFacing(1)
                resetMoveState()
                setMoveMode("run")
                setMoveSpeed(runSpeedValue)
                addCommandOf(MoveAction::class, routeMarkers()[0], MoveAction.MoveType.MOVE)
                addCommandOf(TurnCommand::class, 1)
            }
            5 -> {
                // Bench start: head movement disabled, run in toward marker 34, offset into place,
                // then hand over to BenchLifeState.
                addCommandOf(AllowHeadCommand::class, false)
                addCommandOf(RunFromOffscreenCommand::class, 34)
                addMoveOffsetExactCmd(34, -200f, 0f)
                addCommandOf(ResetPose::class)
                addCommandOf(BenchLifeState::class)
            }
            else -> throw IllegalArgumentException("Unknown start type $startType")
        }
        // Commands are queued before super.onEnter runs.
        super.onEnter()
    }

    // === EntranceBehavior.Start1State ===

    inner class Start1State : Action() {
        private val stateName = "start1"
        override val label: String get() = stateName

        /**
         * Places the dog at marker 10 running in direction 2, queues the 15-clip script, and sets
         * velocity from the image-space gap to leftPoint. Example: a gap of (300, 0) with
         * scriptDuration / walkAnimSpeed = 10 gives velocity x = 30, z = 0.
         */
        override fun begin() {
            val start = routeGraph.getMarker(10).position
            spineActor.worldX = start.values[0]
            spineActor.worldZ = start.values[1]
            setFacing(2)
            resetMoveState()
            setMoveMode("run")
            setMoveSpeed(runSpeedValue)
            spineActor.visible = true

            scriptDuration = 0f
            walkProgress = 0f

            playTrack("entrance_script/start_run")
            for (index in 0 until 4) playTrack("entrance_script/run")
            playTrack("entrance_script/end_run")
            for (index in 0 until 8) playTrack("entrance_script/walking")
            playTrack("entrance_script/turn_walking_start")

            headOffset = toImageSpace2(routeGraph.getMarker(10).position)

            val target = toImageSpace2(leftPoint)
            // Velocity is set so the image-space head offset reaches the left point in
            // scriptDuration / walkAnimSpeed time units.
            val step = (target - headOffset) / (scriptDuration / walkAnimSpeed)
            // Image-space x and y go into velocity x and z.
            velocity.values[0] = step.values[0]
            velocity.values[2] = step.values[1]
        }

        /**
         * Moves speed * dt along the unit vector toward leftPoint each frame; finishes when track
         * 0 is complete or gone, since a null track makes the check true.
         */
        override fun update2(dt: Float) {
            val dir = leftPoint - groundPoint
            dir.setLength(1f)
            val move = dir * (dt * speed)
            spineActor.worldX += move.values[0]
            spineActor.worldZ += move.values[1]
            if (tracks[0]?.isComplete != false) {
                pushCommand(Thinking::class)
            }
        }
    }


    // === EntranceBehavior.Start1RightState ===

    inner class Start1RightState : Action() {
        private val stateName = "start1R"
        override val label: String get() = stateName

        /**
         * Mirror of Start1State starting 62.5 left of marker 11 facing 1, with five run clips
         * instead of four (16 clips).
         */
        override fun begin() {
            val start = routeGraph.getMarker(11).position - Vector2(62.499996f, 0f)
            spineActor.worldX = start.values[0]
            spineActor.worldZ = start.values[1]
            setFacing(1)
            resetMoveState()
            setMoveMode("run")
            setMoveSpeed(runSpeedValue)
            spineActor.visible = true

            scriptDuration = 0f
            walkProgress = 0f

            playTrack("entrance_script/start_run")
            for (index in 0 until 5) playTrack("entrance_script/run")
            playTrack("entrance_script/end_run")
            for (index in 0 until 8) playTrack("entrance_script/walking")
            playTrack("entrance_script/turn_walking_start")

            headOffset = toImageSpace2(start)

            val target = toImageSpace2(rightPoint)
            val step = (target - headOffset) / (scriptDuration / walkAnimSpeed)
            velocity.values[0] = step.values[0]
            velocity.values[2] = step.values[1]
        }

        /**
         * Same movement and completion rule as Start1State, aimed at rightPoint.
         */
        override fun update2(dt: Float) {
            val dir = rightPoint - groundPoint
            dir.setLength(1f)
            val move = dir * (dt * speed)
            spineActor.worldX += move.values[0]
            spineActor.worldZ += move.values[1]
            if (tracks[0]?.isComplete != false) {
                pushCommand(Thinking::class)
            }
        }
    }

    // === EntranceBehavior.Start2State ===

    inner class Start2State : Action() {
        private val stateName = "start2"
        override val label: String get() = stateName

        /**
         * Times a single clip; no movement is applied here.
         */
        override fun begin() {
            scriptDuration = 0f
            walkProgress = 0f

            playTrack("entrance_script/turn_walking_passive_movement")
        }

        override fun update2(dt: Float) {
            walkProgress += dt
            // Normalised progress clamped to 0..1. Example: scriptDuration 3 and walkAnimSpeed 1.5
            // reach 1 after 2 time units. With a zero duration and dt > 0 the quotient is positive
            // infinity, which clamps to 1, so the action ends on its first update.
            val progress = min(max(walkProgress * walkAnimSpeed / scriptDuration, 0f), 1f)
            if (progress >= 1f) {
                pushCommand(Thinking::class)
            }
        }
    }

    /**
     * Curves the dog from its current spot to marker 0 over the two queued clips, then hands back
     * to Thinking facing 2 with x velocity 140.
     */
    inner class Start3State : Action() {
        private val stateName = "start3"
        override val label: String get() = stateName

        override fun begin() {
            scriptDuration = 0f
            walkProgress = 0f

            headOffset = toImageSpace2(Vector2(spineActor.worldX, spineActor.worldZ))

            playTrack("entrance_script/turn_walking_end")
            playTrack("entrance_script/turn_start_run_profile")
        }

        override fun update2(dt: Float) {
            walkProgress += dt
            val progress = min(max(walkProgress * walkAnimSpeed / scriptDuration, 0f), 1f)
            val target = toImageSpace2(routeGraph.getMarker(0).position)
            // x eases with progress^1.9 and y with progress^2, so the path bends rather than
            // running straight; at progress 0.5, x has covered about 0.27 and y 0.25 of the gap.
            val x = headOffset.values[0] + (target.values[0] - headOffset.values[0]) * progress.pow(1.9f)
            val y = headOffset.values[1] + (target.values[1] - headOffset.values[1]) * (progress * progress)
            val position = Vector2(x, y)
            val worldPoint = imageToWorld(position)
            // imageToWorld returns a 3-vector; its x and z components are the ground position.
            val xy = Vector2(worldPoint.values[0], worldPoint.values[2])
            spineActor.worldX = xy.values[0]
            spineActor.worldZ = xy.values[1]
            if (progress >= 1f) {
                pushCommand(Thinking::class)
                setFacing(2)
                velocity = Vector3(140f, 0f, 0f)
            }
        }
    }

    /**
     * Same curve as Start3State, aimed at marker 23, ending facing 1 with x velocity -140.
     */
    inner class Start3RightState : Action() {
        private val stateName = "start3R"
        override val label: String get() = stateName

        override fun begin() {
            scriptDuration = 0f
            walkProgress = 0f

            headOffset = toImageSpace2(Vector2(spineActor.worldX, spineActor.worldZ))

            playTrack("entrance_script/turn_walking_end")
            playTrack("entrance_script/turn_start_run_profile")
        }

        override fun update2(dt: Float) {
            walkProgress += dt
            val progress = min(max(walkProgress * walkAnimSpeed / scriptDuration, 0f), 1f)
            val target = toImageSpace2(routeGraph.getMarker(23).position)
            val x = headOffset.values[0] + (target.values[0] - headOffset.values[0]) * progress.pow(1.9f)
            val y = headOffset.values[1] + (target.values[1] - headOffset.values[1]) * (progress * progress)
            val position = Vector2(x, y)
            val worldPoint = imageToWorld(position)
            val xy = Vector2(worldPoint.values[0], worldPoint.values[2])
            spineActor.worldX = xy.values[0]
            spineActor.worldZ = xy.values[1]
            if (progress >= 1f) {
                pushCommand(Thinking::class)
                setFacing(1)
                velocity = Vector3(-140f, 0f, 0f)
            }
        }
    }

    /** Runs the bench script; unless it was cancelled, the dog then leaves and comes back. */
    inner class BenchLifeState : Action() {
        private val stateName = "benchLife"
        override val label: String get() = stateName

        override fun begin() {
            // Runs benchScript without blocking the queue; the callback decides what follows.
            val benchAction = RestAction(benchScript)
            benchAction.setBlocking(false)
            benchAction.setCallback { script ->
                if (!script.cancelled) {
                    addCommandOf(RunToOffscreenCommand::class)
                    addCommandOf(RunFromOffscreenCommand::class, 21)
                    pushCommand(Thinking::class)
                }
            }
            applyScript(benchAction)
        }
    }
}
