/*
 * Drives a horse character in a village scene, choosing its route graph, entry point and first
 * commands from the start type and then queuing a fresh activity each time the base class resets
 * it. Commands are queued through the command factory registered in init: route moves, timed
 * delays, single step clips, kicks and turns. Start types 2 to 5 also create a cart or sleigh,
 * attach the owner's skeleton to it and mark the owner's controller busy. On each update the
 * vehicle is moved along with the horse, and onStop releases and disposes of it. Two StepTimers
 * play tail and head clips on tracks 1 and 2 over the base animation on track 0, and the
 * playAnimation override starts or stops them whenever track 0 changes.
 */
package horse

import app.grandpa.Controller
import app.scene.CharacterActor
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PauseAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.SetOffset
import app.welrivex.actions.StartIdle
import app.welrivex.actions.StopIdle
import app.welrivex.actions.Thinking
import core.Clock
import platform.Debug
import rs.lib.mp.math.MathUtil
import q5.RandomUtil
import q5.Sequencer
import rs.lib.mp.math.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * Start types 0 and 1 enter along a road route from the left or right edge, 2 to 5 pull a cart (2,
 * 3) or a sleigh (4, 5), and 6 and 7 walk the pasture; onStart throws for any other value.
 */
class HorseActor(actor: Actor, private var startType: Int) : CharacterActor("horse", actor, 0, null) {
    private var vehicleActor: Actor? = null
    /**
     * Selects the pasture stop list and makes onReset send the horse off by node 32 instead of
     * node 22.
     */
    private val isLongWalk = startType in listOf(6, 7)
    /**
     * Index 0 times the tail clips on track 1 and index 1 the head clips on track 2; a timestamp
     * of 0 marks a timer as stopped, and updateIdleAnimation(2) skips it.
     */
    private var stepTimers = arrayOf(StepTimer(0f, 0), StepTimer(0f, 0))
    /**
     * Route-graph node ids used as random destinations in onReset and as entry targets in onStart;
     * the two lists have at least five entries, which the distinct-destination loop in onReset
     * relies on.
     */
    private val stopIndices = if (isLongWalk) arrayOf(15, 29, 30, 31, 37, 38, 39) else arrayOf(5, 0, 23, 1, 21)
    /**
     * Indices 0 and 1 are the two step clips, 2 is grazing, 3 is kicks and 4 is mane waving; the
     * other methods refer to the clips by these indices.
     */
    private val animationNames = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass", "idle/kicks", "idle/waving_mane")
    /**
     * Only compared with "far_walk" in start type 6, so it has to be set before onStart runs.
     */
    private var walkType: String? = null

    init {
        forceLimit = 1f
        walkSpeed = 220f
        runSpeed = 800f
        turnRateFrom = 1f
        turnRateMid = 1f
        turnRateTo = 1f
        turnSpeedFactor = 4f
        // Each class passed to addCommandOf in this file is registered here; the kicks factory
        // reads its first argument as the Int kick count.
        cmdFactory.register(TurnBehavior::class) { TurnBehavior() }
        cmdFactory.register(WalkStep1Behavior::class) { WalkStep1Behavior() }
        cmdFactory.register(WalkStep2Behavior::class) { WalkStep2Behavior() }
        cmdFactory.register(WalkPastureStopBehavior::class) { WalkPastureStopBehavior() }
        cmdFactory.register(KicksBehavior::class) { args -> KicksBehavior(args[0] as Int) }
        cmdFactory.register(WavingBehavior::class) { WavingBehavior() }
        cmdFactory.register(RainEffect::class) { RainEffect() }
    }

    /**
     * Queues 7 rounds of step 1, delay, step 2, delay, and then a head-up stop, which makes 29
     * commands in all; each delay draws a new value from collider between 2000 and 10000.
     */
    private fun queueWalkSequence() {
        repeat(7) {
            addCommandOf(WalkStep1Behavior::class)
            addCommandOf(DelayTask::class, collider.nextInt(2000, 10000))
            addCommandOf(WalkStep2Behavior::class)
            addCommandOf(DelayTask::class, collider.nextInt(2000, 10000))
        }
        addCommandOf(WalkPastureStopBehavior::class)
    }

    /**
     * Resolved from villageDirector on every access, not cached.
     */
    private val ownerActor: Actor
        get() = villageDirector.grandpaActor

    /**
     * For these types onReset does nothing and the head timer is rescheduled without playing
     * anything.
     */
    private fun isOnVehicle(): Boolean = startType in 2..5

    /**
     * trackNo is 1-based. Back-dating the timestamp by a second and zeroing the delay makes the
     * timer fire on the next check once elapsed time exceeds that track's clip duration, and it
     * also re-arms a stopped timer.
     */
    private fun restartStepTimer(trackNo: Int) {
        stepTimers[trackNo - 1].apply {
            timestamp = Clock.now() - 1000
            delay = 0f
        }
    }

    // 0 starts the idle timers, 1 stops the idle tracks, 2 plays the idle animations whose delay has passed
    private fun updateIdleAnimation(action: Int) {
        // Only timers that are stopped get armed, so repeated switches between walking clips on
        // track 0 do not push back an overlay that is already pending.
        if (action == 0) {
            if (stepTimers[0].timestamp == 0L) {
                stepTimers[0].apply {
                    timestamp = Clock.now()
                    // The float span is truncated by toInt, so the tail delay is a whole number of
                    // seconds from 8 up; with nextFloat 0.5 it is 8 + (4 * 0.5).toInt() = 10.
                    delay = stepDelayRange.start + ((stepDelayRange.endInclusive - stepDelayRange.start) * collider.nextFloat()).toInt()
                }
            }

            if (stepTimers[1].timestamp == 0L) {
                stepTimers[1].apply {
                    timestamp = Clock.now()
                    // The first head clip comes 1 to 3 seconds after arming.
                    delay = 1f + 2f * Random.nextFloat()
                }
            }
        } else if (action == 1) {
            // Fades both overlay tracks out over 0.2 and marks their timers stopped until action 0
            // arms them again.
            for (i in stepTimers.indices) {
                val tno = i + 1
                stopAnimation(tno, 0.2f)
                stepTimers[i].timestamp = 0
            }
        } else if (action == 2) {
            val t = Clock.now()
            for (i in stepTimers.indices) {
                val tno = i + 1
                val timer = stepTimers[i]
                if (timer.timestamp == 0L) continue

                val track = tracks[tno]
                // The delay counts from the end of the last clip: the timer fires when elapsed
                // seconds minus the clip's length exceed the delay. For example, a timestamp of
                // 10000, now 22500, length 1.5 and delay 10 gives 12.5 - 1.5 = 11 > 10, so it
                // fires.
                val duration = track?.run { animationEnd - animationStart } ?: 0f
                if ((t - timer.timestamp) * 0.001f - duration > timer.delay) {
                    if (tno == 1) {
                        // A new Sequencer over the five tail clips is built on every firing, and
                        // its next() result is the clip that gets played.
                        val seq = Sequencer(
                            arrayOf(
                                Pair(3f, "idle/tail"),
                                Pair(1f, "idle/tail_1"),
                                Pair(1f, "idle/tail_2"),
                                Pair(1f, "idle/tail_3"),
                                Pair(3f, "idle/tail_4")
                            )
                        )
                        playAnimationOnTrack(tno, seq.next(), false, false)
                        // The next tail clip is scheduled with the same 8-to-12 rule used when
                        // arming.
                        timer.delay = stepDelayRange.start + ((stepDelayRange.endInclusive - stepDelayRange.start) * collider.nextFloat()).toInt()
                    } else if (tno == 2) {
                        // On a vehicle nothing is played, but the delay and timestamp below still
                        // advance.
                        if (!isOnVehicle()) {
                            // The clip on track 0 picks the head overlay: running allows only mane
                            // waving, a step clip gets looped grazing, and anything else picks
                            // mane waving or neighing at random.
                            val curAnim = trackAnims[0]
                            if (curAnim == "run/default") {
                                val anims = listOf(animationNames[4])
                                playAnimationOnTrack(tno, anims.random(Random), false, false)
                            } else if (curAnim in arrayOf(animationNames[0], animationNames[1])) {
                                // grazing
                                playAnimationOnTrack(tno, animationNames[2], true, false)
                            } else {
                                val anims = listOf(animationNames[4], "idle/head_neighs")
                                playAnimationOnTrack(tno, anims.random(Random), false, false)
                            }
                        }
                        // Later head clips come every 2 to 4 seconds, counted after the previous
                        // clip ends.
                        timer.delay = 2f + 2f * Random.nextFloat()
                    }

                    // Restarts the interval from now, so the next firing waits for the new delay
                    // plus the new clip's length.
                    timer.timestamp = Clock.now()
                }
            }
        }
    }

    override fun initialize() = onReset()

    /**
     * Picks the horse's next activity. Once animTime passes 120 it instead turns to face away if
     * facing is 1, queues the exit commands and returns, so no new random activity is chosen.
     */
    override fun onReset() {
        if (isOnVehicle()) return

        if (animTime > 120f) {
            if (facing == 1) addCommandOf(TurnBehavior::class)
            addCommandOf(RainEffect::class)
            // Long-walk start types leave by the pasture's far end (node 32), the others by the road's.
            val exitNode = if (isLongWalk) 32 else 22
            addCommandOf(DelayAction::class, exitNode)
            addCommandOf(IdleAction::class)
            return
        }


        // Picks code 0, 1 or 2, each paired with the number shown (2, 1, 1).
        val seq = Sequencer(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2)
            )
        )
        val code = seq.next()
        when (code) {
            0 -> {
                // The start is the stop node closest to the horse, and random stops are drawn
                // until one differs from it, so the horse always travels to another stop.
                val start = routeGraph.findClosestNode(currentPos, stopIndices.toList())
                var dst = start
                while (dst == start) dst = stopIndices.random(Random)
                addRouteToNodeDirect(start, dst)
                addCommandOf(StartIdle::class)
            }
            1 -> queueWalkSequence()
            // KicksBehavior plays the kick clip once and then queues this count again, so a count
            // of 3 gives four kicks.
            2 -> addCommandOf(KicksBehavior::class, collider.nextInt(1..3))
        }
    }

    override fun getStraightAnimations(): Set<String> {
        // Adds both step clips, kicks and mane waving to the base class's set of straight
        // animations.
        return super.getStraightAnimations() + setOf(animationNames[0], animationNames[1], animationNames[3], animationNames[4])
    }

    override fun subscribeEvents() = onBeforeRun()

    override fun onBeforeRun() {
        super.onBeforeRun()

        // Types 2 and 3 get a cart with a random skin and types 4 and 5 get a sleigh; other types
        // create no vehicle, and vehicleActor stays null.
        when (startType) {
            in 2..3 -> {
                vehicleActor = createActor("cart", "cart", "default", glActor.scale) {
                    it.visible = true
                    villageDirector.layer.addActor(it)
                    it.spine.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random(Random))
                    it.spine.setAnimation(0, "default", true, false)
                    container.addChild(it)

                    (ownerActor.script as Controller).run {
                        busy = true
                        scheduleIdle()
                        playAnimation("sleigh/idle")
                    }

                    // Puts the owner's spine skeleton into the vehicle's "Grandpa" slot, with its
                    // scale taken from the owner's scale divided by the cart's.
                    it.spine.attachSkeletonToSlot(
                        "Grandpa",
                        "Grandpa",
                        0f,
                        -ownerActor.scale / it.scale,
                        180f,
                        0f,
                        0f,
                        -150f,
                        -500f,
                        0f,
                        true,
                        ownerActor.spine
                    )
                }
            }

            in 4..5 -> {
                vehicleActor = createActor("sleigh", "sleigh", "default", glActor.scale) {
                    it.visible = true
                    villageDirector.layer.addActor(it)
                    it.spine.setAnimation(0, "default", true, false)
                    container.addChild(it)
                    vehicleActor = it

                    (ownerActor.script as Controller).run {
                        busy = true
                        scheduleIdle()
                        playAnimation("sleigh/idle")
                    }

                    // Same attachment as the cart, except the scale ratio is multiplied by 0.75
                    // and one offset is -200 instead of -150.
                    it.spine.attachSkeletonToSlot(
                        "Grandpa",
                        "Grandpa",
                        0f,
                        -0.75f * ownerActor.scale / it.scale,
                        180f,
                        0f,
                        0f,
                        -200f,
                        -500f,
                        0f,
                        true,
                        ownerActor.spine
                    )
                }
            }
        }
    }

    /**
     * Undoes onBeforeRun: stops the overlays, frees the owner's controller and detaches the
     * owner's skeleton before the vehicle is disposed.
     */
    override fun onStop() {
        super.onStop()
        updateIdleAnimation(1)
        vehicleActor?.let {
            (ownerActor.script as Controller).run {
                busy = false
            }

            it.spine.removeSkeletonFromSlot("Grandpa")
            it.dispose()
        }
    }

    fun setWalkMode(value: String?) = setWalkType(value)

    fun setWalkType(value: String?) {
        walkType = value
    }

    /**
     * Speed follows progress through the clip on track 0. For run/end the first 20.7% runs at 800,
     * up to 79.3% walks at 220 and then stops, so a progress of 0.5 gives 220. A step clip moves
     * at 110 for its first 80% and then stands.
     */
    override fun getCurrentSpeed(): Float {
        val trackEntry = spineObject.state.getCurrent(0) ?: return 0f
        val name = trackEntry.animationName ?: return 0f
        val prog = trackEntry.trackTime / trackEntry.trackDuration
        return when (name) {
            "run/end" -> when {
                prog < 0.20731707f -> runSpeed
                prog < 0.79268295f -> walkSpeed
                else -> 0f
            }

            in setOf(animationNames[0], animationNames[1]) -> {
                if (prog < 0.8f) {
                    walkSpeed * 0.5f
                } else {
                    0f
                }
            }

            else -> super.getCurrentSpeed()
        }
    }

    override fun onStart() {
        if (Debug.enabled && isDebugLog) p("===${glActor.name}.doStart($startType)")
        // The horse stays hidden until a behavior's begin makes it visible.
        glActor.visible = false
        moveSpeed = walkSpeed
        when (startType) {
            0, 1 -> {
                routeGraph = villageDirector.routes.random(villageDirector.routeIndex)
                // Type 0 gives direction 1, entering from x 0, and type 1 gives -1, entering from
                // the right edge of the view.
                val direction = (1 - startType) * 2 - 1
                val emergePoint = Vector2(
                    if (direction > 0)
                        0f
                    else
                        landscape.getView().bounds.getWidth(),
                    0f
                )
                // Each pass projects Z from the position the previous pass left and then resets
                // screenX to the entry point; five passes are made.
                repeat(5) {
                    glActor.worldZ = routeGraph.project(glActor.worldPositionXZ).toArray()[1] + origin.toArray()[1]
                    glActor.screenX = container.globalToLocal(emergePoint).toArray()[0]
                }
                // Moves the horse 100 further off-screen on the side it enters from.
                glActor.worldX -= direction * 100f
                facing = MathUtil.facingOf(direction)
                addCommandOf(RainEffect::class)
                // With the road stop list, entering from the left targets node 1 (second to last)
                // and entering from the right targets node 0 (index 1).
                val idx = if (direction > 0) stopIndices[stopIndices.size - 2] else stopIndices[1]
                addCommandOf(MoveAction::class, idx, MoveAction.MoveType.MOVE)
                addCommandOf(StartIdle::class)
                addCommandOf(PauseAction::class)
            }

            // Enters at the left edge 80 off-screen facing 2 and moves to node 22 with a +150
            // offset; types 3 and 5 mirror this from the right to node 24 with -150.
            2, 4 -> {
                routeGraph = villageDirector.routes.random(villageDirector.routeIndex)
                val emergePoint = Vector2(0f, 0f)
                repeat(5) {
                    glActor.worldZ = routeGraph.project(Vector2(glActor.worldX, glActor.worldZ)).toArray()[1]
                    glActor.screenX = container.globalToLocal(emergePoint).toArray()[0]
                }
                glActor.worldX -= 80f
                facing = 2
                moveToNode(villageDirector.routeIndex.last())
                addCommandOf(SetOffset::class, 150, 0)
                addCommandOf(MoveAction::class, 22, MoveAction.MoveType.MOVE_OFFSET)
                addCommandOf(IdleAction::class)
            }

            3, 5 -> {
                routeGraph = villageDirector.routes.random(villageDirector.routeIndex)
                val emergePoint = Vector2(landscape.getView().bounds.getWidth(), 0f)
                repeat(5) {
                    glActor.worldZ = routeGraph.project(Vector2(glActor.worldX, glActor.worldZ)).toArray()[1]
                    glActor.screenX = container.globalToLocal(emergePoint).toArray()[0]
                }
                glActor.worldX += 80f
                facing = 1
                moveToNode(villageDirector.routeIndex.first())
                addCommandOf(SetOffset::class, -150, 0)
                addCommandOf(MoveAction::class, 24, MoveAction.MoveType.MOVE_OFFSET)
                addCommandOf(IdleAction::class)
            }

            // Both variants start at the Z of the first pasture stop (node 15) facing 1 and walk
            // to node 43; far_walk starts at 70% of the screen width instead of off-screen.
            6 -> {
                routeGraph = villageDirector.routes.random(villageDirector.pastureIndex)
                if (walkType == "far_walk") {
                    glActor.worldZ = routeGraph.getNode(stopIndices.first()).getPosition().toArray()[1]
                    glActor.screenX = landscape.getScreenWidth() * 0.7f
                    facing = 1
                    addCommandOf(MoveAction::class, 43, MoveAction.MoveType.MOVE)
                    addCommandOf(StartIdle::class)
                    addCommandOf(PauseAction::class)
                    addCommandOf(StopIdle::class)
                } else {
                    val emergePoint = Vector2(landscape.getView().bounds.getWidth(), 0f)
                    val stopPoint = routeGraph.getNode(stopIndices[1]).getPosition()
                    glActor.worldZ = routeGraph.getNode(stopIndices.first()).getPosition().toArray()[1]
                    glActor.screenX = container.globalToLocal(emergePoint, emergePoint).toArray()[0]
                    glActor.worldX += 100f
                    // The right-edge start is kept at or beyond node 29's X, so the horse never
                    // appears left of that stop.
                    glActor.worldX = maxOf(glActor.worldX, stopPoint.toArray()[0])
                    facing = 1
                    // Queues the rain effect on about one start in ten.
                    if (collider.nextInt(10) == 0) addCommandOf(RainEffect::class)

                    addCommandOf(MoveAction::class, 43, MoveAction.MoveType.MOVE)
                    addCommandOf(StartIdle::class)
                    addCommandOf(PauseAction::class)
                    addCommandOf(StopIdle::class)
                }
            }

            // Appears at a random X on the pasture, facing at random, and starts the step sequence
            // right away.
            7 -> {
                routeGraph = villageDirector.routes.random(villageDirector.pastureIndex)
                glActor.worldZ = routeGraph.getNode(stopIndices.first()).getPosition().toArray()[1]
                glActor.screenX = RandomUtil.nextFloat(0f, landscape.getScreenWidth())
                facing = listOf(1, 2).random(Random)
                queueWalkSequence()
            }

            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }

        // Called after the start commands are queued; restartMove then starts the movement.
        super.onStart()
        restartMove()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val curCmd = currentCmd
        if (curCmd is DelayTask) {
            // Converts the millisecond dt to seconds, for example 16 ms to 0.016, and applies a
            // zero-vector planar force with factor 6 while a delay runs.
            applyPlanarForce(Vector2(0f), 6f, dt / 1000f)
            updateIdleAnimation(2)
        } else if (curCmd is MoveAction) {
            updateIdleAnimation(2)
        }

        // The vehicle copies the horse's direction and position each frame, one unit lower in Z.
        vehicleActor?.let {
            it.direction = glActor.direction
            it.worldX = glActor.worldX
            it.worldY = glActor.worldY
            it.worldZ = glActor.worldZ - 1f

            it.spine.let {
                val curTrackEntry = it.state.getCurrent(0)
                val trackEntry = tracks[0]
                // The vehicle's track time is matched to the horse's track 0, so its looping
                // default clip stays in step with the gait.
                if (trackEntry != null && curTrackEntry != null) {
                    curTrackEntry.trackTime = trackEntry.trackTime
                }
            }
        }
    }

    override fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean,
        queued: Boolean,
        reverse: Boolean,
        delay: Float
    ): SpineTrackEntry? {
        val prevEntry0 = tracks[0]
        val trackEntry = super.playAnimation(trackIndex, name, loop, queued, reverse, delay)
        // Only a new entry on track 0 counts, so overlay clips on tracks 1 and 2 never start or
        // stop the timers themselves.
        if (trackIndex == 0 && prevEntry0 != tracks[0]) {
            if (trackAnims[0] in setOf("walk/default", "run/default", "walk/stay", animationNames[0], animationNames[1])) {
                updateIdleAnimation(0)
            } else {
                updateIdleAnimation(1)
            }
        }

        return trackEntry
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The first matching branch wins, so walk/default to walk/turn takes 0.2 rather than the
        // general 0.35, and any change involving grazing takes 0.8 unless a walk/default rule
        // above matched first.
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            cur == animationNames[2] || next == animationNames[2] -> 0.8f
            cur == "walk/default" && next.startsWith("idle/") -> 0.25f
            cur == "run/default" && next == "run/turn" -> 0.5f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == animationNames[0] -> 0.4f

            next == animationNames[0] -> 0.2f
            next == animationNames[3] -> 0.2f
            next == "walk/turn" -> 0.35f

            else -> super.getMixDuration(cur, next)
        }
    }

    /**
     * Plays the turn clip of the current move mode, holds the horse with a zero force until the
     * clip completes, then flips facing and pushes a Thinking command.
     */
    inner class TurnBehavior : Action() {
        override val label = "turn"
        override fun update2(dt: Float) {
            applyPlanarForce(Vector2(0f), 4f, dt)
            val track = tracks[0]
            if (track != null && !track.isComplete) return

            facing = MathUtil.opposite(facing)
            restartMove()
            pushCommand(Thinking::class)
        }

        override fun begin() {
            glActor.visible = true
            setWalkMode()
            playAnimationOnTrack(0, "$moveMode/turn", false)
        }
    }

    /**
     * Restarting track 2's timer makes a head clip follow this step soon, not after the usual
     * 2-to-4-second wait.
     */
    inner class WalkStep1Behavior() : Action() {
        override val label = "walk_step1"
        override fun update2(dt: Float) {
            updateTrack(0, dt)
            updateIdleAnimation(2)
        }

        override fun begin() {
            glActor.visible = true
            playAnimationOnTrack(0, animationNames[0], false)
            restartStepTimer(2)
        }
    }

    inner class WalkStep2Behavior() : Action() {
        override val label = "walk_step2"
        override fun update2(dt: Float) {
            updateTrack(0, dt)
            updateIdleAnimation(2)
        }

        override fun begin() {
            glActor.visible = true
            playAnimationOnTrack(0, animationNames[1], false)
        }
    }

    /**
     * Plays head_up on track 2 and advances only that track, leaving track 0 as it is.
     */
    inner class WalkPastureStopBehavior() : Action() {
        override val label = "walk_pasture_stop"
        override fun update2(dt: Float) {
            updateTrack(2, dt)
        }

        override fun begin() {
            playAnimationOnTrack(2, "idle/head_up", false)
        }
    }

    inner class KicksBehavior(private val kickCount: Int) : Action() {
        override val label: String = "kicks($kickCount)"
        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }

        override fun begin() {
            glActor.visible = true
            playAnimationOnTrack(0, animationNames[3], false)
            repeat(kickCount) {
                playAnimationOnTrack(0, animationNames[3], false, true)
            }
        }
    }

    inner class WavingBehavior() : Action() {
        override val label = "waving"
        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }

        override fun begin() {
            glActor.visible = true
            playAnimationOnTrack(0, animationNames[4], false)
        }
    }

    /**
     * delay is in seconds; timestamp is a Clock.now() value in milliseconds, which is why elapsed
     * time is scaled by 0.001 before the two are compared.
     */
    class StepTimer(var delay: Float, var timestamp: Long)

    companion object {
        /**
         * Range in seconds for the tail clip interval on track 1.
         */
        private val stepDelayRange = 8f..12f
    }
}
