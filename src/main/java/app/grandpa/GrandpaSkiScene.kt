/*
 * Moves a skiing grandpa along the front road route built from routeNodes. He starts at the left
 * or right edge and is pointed toward the far side with an offset and an ordered list of route
 * nodes. Ski clips chain on track 0. The last repetition of each chain starts another on
 * completion, but only while the actor is started. getCurrentSpeed and getOffset read the current
 * clip and its frame to give forward speed and sideways pull. updateState stores the pull in
 * tuningValue. A "beware_road" event sets bewareRoad until a "disappear" event from the tractor,
 * and while it is set he walks slower and keeps 20 units off the route.
 */
package app.grandpa

import app.grandpa.UmbrellaGrandpa as BaseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.welrivex.actions.IdleAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import events.EventBus
import rs.lib.mp.math.Vector2
import app.mood.Mood
import app.scene.CharacterActor
import paths.Path
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.math.MathUtil

class GrandpaSkiScene(controller: Controller, actor: Actor, mood: Mood, flags: Int = 0) :
    BaseActor("grandpa_ski", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    /**
     * The index of the current clip in animNames. updateSpeed uses it to choose the base velocity.
     */
    private var phase = 0
    private var bewareRoad = false
    /**
     * Set by setMode, and only "run_through" is checked. That mode starts him at the left edge
     * with the default skin and restricts the clips to "ski/push2".
     */
    private var mode: String? = null
    private val inverseSpeed = 1 / baseSpeed

    companion object

    private val animNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    // The road along the front of the village, from the left edge to the right
    private val routeNodes = listOf(24, 5, 1, 21, 22)

    init {
        setTurnSpeedFactor(0.5f)
        setRouteGraph(villageDirector.getGraphFactory().create(routeNodes))
        setGravityEnabled(false)
    }

    /**
     * x is a screen x. Each of the five passes snaps worldZ to the closest route point, then sets
     * the screen x from pos converted to container space, reading the position the previous pass
     * left.
     */
    private fun updatePosition(x: Float) {
        val pos = Vector2(x, 0f)
        val rightSide = x > landscape.getView().frame.getWidth() * 0.5f
        for (i in 0..4) {
            val current = Vector2(view.worldX, view.worldZ)
            val closest = routeGraph.getClosestPoint(current)
            view.worldZ = closest.getValues()[1]
            view.setScreenX(container.globalToLocal(pos).getValues()[0])
        }
        // Example: on a frame 800 wide, x = 800 is past 400, so he is moved 45 further right and
        // faces 1. He then gets offset -50 and the nodes to his left, nearest first.
        if (rightSide) {
            view.worldX += 45f
            setFacing(1)
            addCommandOf(SetOffset::class, -50, 0)
            addCommandOf(SetRouteNodes::class, routeGraph.getNodesFromRight(), true)
        } else {
            view.worldX -= 45f
            setFacing(2)
            addCommandOf(SetOffset::class, +50, 0)
            addCommandOf(SetRouteNodes::class, routeGraph.getNodesFromLeft(), true)
        }
        refreshPosition()
        updateSpeed()
    }

    private fun updateSpeed() {
        // f is ±0.4, so phase 0 gives an x velocity of ±4.8, phase 1 gives ±3.2 and phase 2 gives
        // ±2.0. The z velocity is zeroed.
        val f = MathUtil.directionSign(facing) * .8f * 0.5f
        velocity.getComponents()[2] = 0f
        velocity.getComponents()[0] = f * when (phase) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
    }

    private fun startAnimation() {
        if ("run_through" == mode) {
            phase = 0
            // nextInt(2) may give 0 or 1, and either count plays the clip once.
            playAnimation(0, collider.nextInt(2))
        } else {
            phase = collider.nextInt(animNames.size)
            playAnimation(phase, collider.nextIntBetween(2, 5))
        }
    }

    /**
     * Queues count minus 1 plays, then a final play that carries the completion hook. With count
     * 3, two plain plays are queued, then the hooked one.
     */
    private fun playAnimation(index: Int, count: Int) {
        val name = animNames[index]
        phase = index
        for (k in 0 until count - 1) {
            playAnimationOnTrack(0, name, false, k > 0)
        }
        val te = playAnimationOnTrack(0, name, false, true)
        te?.runOnComplete {
            if (isStarted) {
                startAnimation()
            }
        }
    }

    // His set-up is his setup(): the enter() below is not run after it
    override fun onActivate() = buildScenario()

    override fun enter() {
        setRouteGraph(villageDirector.getGraphFactory().create(routeNodes))
        // A positive worldX puts him at the right edge, otherwise at the left.
        if (view.worldX > 0f) {
            updatePosition(landscape.getView().frame.getWidth())
        } else {
            updatePosition(0f)
        }
        addCommandOf(IdleAction::class)
    }

    // The moves keep his ski clips, which give his speed: no walk clip is started
    override fun startMoveToNode(nodeId: Int): Boolean {
        startPos = getPosition()
        return true
    }

    override fun getAnimationDuration(track: Int, name: String): Float {
        if (animNames.contains(name)) {
            return inverseSpeed
        }
        return super.getAnimationDuration(track, name)
    }

    override fun updateState(t: Long) {
        super.updateState(t)
        // Stores the sideways pull computed by getOffset for the current frame.
        tuningValue = getOffset()
    }

    // The pull across the route that the moves apply
    private fun getOffset(): Float {
        val te: SpineTrackEntry? = spineObject.state.getCurrent(0)
        if (te == null) {
            return 0f
        }
        var rt = 0f
        val animName = te.animationName
        val time = te.trackTime
        if (animName == animNames[2]) {
            // Only the "ski/walk" cycle steers toward the route; other animations get no pull.
            val closest = routeGraph.getClosestPoint(currentPos)
            // Example: he is held 20 units off the route. At z 30 against a closest z of 0, the
            // pull is (30 - 0 - 20) * -0.1 = -1.
            if (bewareRoad) {
                rt = (currentPos.getValues()[1] - closest.getValues()[1] - 20f) * -.1f
            } else {
                // Example: 10 units off the route gives a distance of 1, which is subtracted from
                // the pull as a steer back.
                val distance = (currentPos.getValues()[1] - closest.getValues()[1]) * 0.1f
                // In these frames a full inverseSpeed step is applied one way and in frames 32..43
                // the other way, so each walk cycle sways side to side.
                if (SpineTrackEntry.isInFrames(time, IntRange(10, 21))) {
                    return inverseSpeed * -1f - distance
                }
                if (SpineTrackEntry.isInFrames(time, IntRange(32, 43))) {
                    return inverseSpeed * 1f - distance
                }
                rt -= distance
            }
        }
        return rt
    }

    override fun getCurrentSpeed(): Float {
        val te: SpineTrackEntry? = spineObject.state.getCurrent(0)
        if (te == null) {
            return 0f
        }
        // speed is non-zero only within the listed frame ranges of each cycle
        var rt = 0f
        val animName = te.animationName
        val time = te.trackTime
        // "ski/push2" moves at 12 times inverseSpeed in frames 4..13 and 48..60, and "ski/walk2"
        // moves at 8 times inverseSpeed in frames 4..14 and 33..44.
        if (animName == animNames[0]) {
            if (SpineTrackEntry.isInFrames(time, IntRange(4, 13)) || SpineTrackEntry.isInFrames(
                    time,
                    IntRange(48, 60)
                )
            ) {
                rt = 12f * inverseSpeed
            }
        } else if (animName == animNames[1]) {
            if (SpineTrackEntry.isInFrames(time, IntRange(4, 14)) || SpineTrackEntry.isInFrames(
                    time,
                    IntRange(33, 44)
                )
            ) {
                rt = 8f * inverseSpeed
            }
        } else if (animName == animNames[2]) {
            // "ski/walk" moves only in frames 10..21 and 32..46.
            if (SpineTrackEntry.isInFrames(time, IntRange(10, 21)) || SpineTrackEntry.isInFrames(
                    time,
                    IntRange(32, 46)
                )
            ) {
                rt = inverseSpeed
                if (bewareRoad) {
                    // Walking speed is halved near the road: 5 * 0.5 gives 2.5 times inverseSpeed
                    // instead of 5 times.
                    rt *= 5f
                    rt *= 0.5f
                } else {
                    rt *= 5f
                }
            }
        } else {
            // Any other clip uses the base speed.
            rt = super.getCurrentSpeed()
        }
        return rt
    }

    override fun onEvent(event: EventBus.Event) {
        if (isDebugLog) p("===${view.name}.onEvent(${event.getType()})")
        when (event.getType()) {
            "beware_road" -> {
                bewareRoad = true
                // The listener is removed from the current track-0 entry. Then "ski/walk" plays
                // four times, and the last of these carries a new completion hook.
                val te = tracks[0]
                te?.removeListener()
                playAnimation(2, 4)
            }

            "disappear" -> {
                // The event target must be a CharacterActor, or this throws. Only the tractor's
                // disappearance clears bewareRoad.
                val e = event.target as? CharacterActor ?: throw IllegalStateException("Required value was null.")
                if (e.view.name == "tractor") {
                    bewareRoad = false
                }
            }
        }
    }

    /**
     * Makes him visible and records his current world x and z as the previous position. Always
     * returns true.
     */
    override fun onTap(x: Int): Boolean {
        view.visible = true
        setPrevPos(Vector2(view.worldX, view.worldZ))
        return true
    }

    fun setMode(value: String?) {
        mode = value
    }

    override fun release() {
        super.release()
        commandQueue.unsubscribe(this)
    }

    /**
     * In "run_through" mode he always starts at the left edge. Otherwise he gets the sport hat and
     * a random edge.
     */
    override fun setup() {
        addCommandOf(ResetSkelAction::class)
        if ("run_through" == mode) {
            addCommandOf(DefaultSkinAction::class)
            updatePosition(0f)
            addCommandOf(IdleAction::class)
        } else {
            addCommandOf(SportHatAction::class)
            when (collider.nextInt(2)) {
                0 -> updatePosition(0f)
                1 -> updatePosition(landscape.getView().frame.getWidth())
            }
        }
        super.setup()
        startAnimation()
        // Runs after startAnimation, because phase is set there and updateSpeed reads it.
        updateSpeed()
        commandQueue.subscribe("beware_road", this)
        commandQueue.subscribe("disappear", this)
    }

    /** The route's nodes ahead of him, from the left edge to the right. */
    private fun Path.getNodesFromLeft() = getNodes().values.filter { it.position.x > view.worldX }.sortedBy { it.position.x }.map { it.id }.toIntArray()

    /**
     * Mirrors getNodesFromLeft: it keeps the nodes left of him, ordered right to left.
     */
    private fun Path.getNodesFromRight() = getNodes().values.filter { it.position.x < view.worldX }.sortedByDescending { it.position.x }.map { it.id }.toIntArray()
}
