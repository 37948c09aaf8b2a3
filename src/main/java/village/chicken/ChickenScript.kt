/*
 * Drives one chicken or the rooster as a command-queue character: grazing walks it to a spot where
 * it pecks and waits, and scares send it along fixed escape routes through route-graph nodes.
 * Commands are queued with addCommandOf, and Thinking is pushed to end each sequence; PeckAction
 * is the local action type, registered with the command factory in init. Scares come from stage
 * touches, book_fall effect events, nearby cats and dogs, and a cooldown that expires in onTick.
 * grazeSpot ties these together: startAction and scatter set it, runAway picks a route from it,
 * and onTrackTick resets it to 25 after an escape ends at node 27 or 28.
 */
package village.chicken

import app.scene.CharacterActor
import app.welrivex.actions.Action
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PauseAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import app.welrivex.actions.StopAction
import app.welrivex.actions.Thinking
import app.welrivex.actions.WaitAction
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import events.EventBus
import rs.lib.mp.math.Vector3
import rs.lib.mp.math.Vector2
import rs.core.p as log
import rs.lib.mp.pixi.RsMotionEvent
import platform.Debug
import geometry.Geometry
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import platform.Platform.random as Random

class ChickenScript(actor: Actor) : CharacterActor("chicken", actor), EventBus.Listener<EventBus.Event> {
    /**
     * Nodes a fleeing chicken from spot 25 may pick; reaching either resets grazeSpot to 25 in
     * onTrackTick.
     */
    private val roamTargets = listOf(27, 28)
    /**
     * Node id of the current graze spot; 25 is the default.
     */
    var grazeSpot: Int = 25
        private set
    /**
     * Time left before the chicken runs away, where 0 or less means no countdown; onTick
     * decrements it, startCooldown only arms it when idle, and graze clears it.
     */
    private var cooldown: Int = 0

    init {
        forceLimit = 1f
        walkSpeed = 45f
        ourRunSpeed = 300f
        turnRateFrom = 1f
        turnRateMid = 1f
        turnRateTo = 1f
        turnSpeedFactor = 4f
        // Lets addCommandOf(PeckAction::class, ms) build a peck from its first argument, which
        // must be an Int.
        cmdFactory.register(PeckAction::class) { PeckAction(it[0] as Int) }
    }

    companion object {

    }

    // Random offset around a spot; spot 23 shifts it down, spot 34 shifts it up
    private fun buildWalkVector(target: Int): Vector2 {
        // The length-100 vector is multiplied component-wise by (1, 0.2), which flattens depth, so
        // (60, 80) becomes (60, 16).
        val offset = Vector2.fromLength(100.0f) * Vector2(1.0f, 0.2f)
        when (target) {
            // For 23, that (60, 16) becomes (60, 36) because depth is forced positive and pushed
            // 20 further; for 34 it becomes (60, -16).
            23 -> {
                offset.values[1] = abs(offset.values[1])
                offset.values[1] = offset.values[1] + 20.0f
            }
            34 -> offset.values[1] = -abs(offset.values[1])
        }
        return offset
    }

    /**
     * Called only with allowInRunMode true from stage touches, so a running chicken can be scared
     * again. globalToLocal writes into globalPoint itself, and without a parent the point is used
     * unchanged.
     */
    private fun runAwayIfNear(globalPoint: Vector2, radius: Float, allowInRunMode: Boolean) {
        if (!allowInRunMode && isRunMode) return
        val parent = actor.parent
        if (parent != null) {
            parent.globalToLocal(globalPoint, globalPoint)
        }
        val dist = Geometry.distance(globalPoint.values[0], globalPoint.values[1], actor.x, actor.y)
        if (dist < radius) {
            runAway()
        }
    }

    /**
     * If target equals grazeSpot, the chicken walks straight to the offset point; otherwise
     * grazeSpot is updated and it follows route nodes to the new spot. Next comes a short peck of
     * 1 to 3 seconds on about half the calls, then collider.nextInt(1, 3) rounds of a 3 to 6
     * second wait followed by a 5 to 9 second peck.
     */
    private fun startAction(target: Int) {
        val offset = buildWalkVector(target)
        addCommandOf(SetOffset::class, offset)
        if (target == grazeSpot) {
            addCommandOf(MoveAction::class, target, MoveAction.MoveType.MOVE_OFFSET)
        } else {
            grazeSpot = target
            addCommandOf(SetRouteNodes::class, target, true)
        }
        if (collider.nextBoolean()) {
            addCommandOf(PeckAction::class, Random.nextInt(1000, 3000))
        }
        val rounds = collider.nextInt(1, 3)
        for (i in 0 until rounds) {
            addCommandOf(WaitAction::class, Random.nextInt(3000, 6000))
            addCommandOf(PeckAction::class, Random.nextInt(5000, 9000))
        }
    }

    fun isAtFeedSpot(): Boolean {
        // True only when the route node nearest the current position is the graze spot and the
        // chicken is not running; setupChicken checks this before arming a sheltered cooldown.
        val nearest = routeGraph.nearestNode(currentPos)
        return grazeSpot == nearest && !isRunMode
    }

    override fun initialize() = onReset()

    override fun onReset() {
        // Without spine animation state, no commands are queued.
        if (spineObject.state.isNull()) return
        if (landscape.root.context.weather.isSheltered) {
            addCommandOf(WaitAction::class, Random.nextInt(3000, 6000))
        } else {
            startAction(grazeSpot)
        }
    }

    /**
     * Teleports instead of walking and queues no commands, which is why initChicken follows it
     * with graze.
     */
    fun scatter(target: Int) {
        if (isDebugLog && Debug.enabled) {
            log("===" + actor.name + ".scatter(" + target + ")")
        }
        val baseOffset = routeGraph.getNode(target).position
        val offset = baseOffset + buildWalkVector(target)
        // World position is node plus walk offset plus originOffset; grazeSpot then marks this
        // as the graze spot.
        actor.worldX = offset.values[0] + originOffset.values[0]
        actor.worldZ = offset.values[1] + originOffset.values[1]
        grazeSpot = target
    }

    fun graze(target: Int) {
        if (isDebugLog && Debug.enabled) {
            log("===" + actor.name + ".graze()")
        }
        // Clears any pending cooldown so a fresh grazer is not sent running, then stops the
        // current command before queuing the new sequence.
        cooldown = 0
        this.animMode = "walk"
        moveSpeed = this.walkSpeed
        stopCurrent()
        startAction(target)
        pushCommand(Thinking::class)
    }

    fun startCooldown(ms: Int) {
        // An armed cooldown is never shortened or extended; a second call during a countdown is
        // ignored.
        if (cooldown <= 0) {
            cooldown = ms
        }
    }

    override fun applyCommand(cmd: Action) {
        super.applyCommand(cmd)
        // Walk moves far from spot 25 go at triple speed: with walkSpeed 45, a chicken 250 units
        // from node 25 moves at 135, while one 150 away moves at 45.
        if (cmd::class == MoveAction::class && moveMode == "walk") {
            val baseOffset = routeGraph.getNode(25).position
            val delta = currentPos - baseOffset
            val dist = sqrt(delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1])
            moveSpeed = if (dist > 200.0f) walkSpeed * 3.0f else walkSpeed
        }
    }

    override fun subscribeEvents() {
        super.subscribeEvents()
        // Detaches the onStageMotion listener that onStart adds, and subscribes this script to all
        // effect events instead of only book_fall.
        landscape.root.requireStage().onMotion.remove(::onStageMotion)
        villageDirector.effectManager.subscribeAll(this)
    }

    override fun onApproachUpdate(data: CharacterActor.ApproachData) {
        // A missing cachedActor throws; only cats and dogs, registered in onStart with radii 70
        // and 110, make the chicken flee.
        val approaching = data.cachedActor ?: throw IllegalStateException("Required value was null.")
        val name = approaching.name
        when (name) {
            "dog", "cat" -> runAway()
        }
    }

    override fun onStart() {
        spineObject.skeleton.skin = ""
        actor.isVisible = true
        moveSpeed = walkSpeed
        setFacing(if (collider.nextBoolean()) 1 else 2)
        super.onStart()
        resetAnimState()
        // Pairs with the removal of this listener in subscribeEvents.
        landscape.root.requireStage().onMotion.add(::onStageMotion)
        villageDirector.effectManager.subscribe("book_fall", this)
        addApproach(CharacterActor.ApproachData("cat", radius = 70f))
        addApproach(CharacterActor.ApproachData("dog", radius = 110f))
    }

    private fun onStageMotion(event: RsMotionEvent?) {
        val me = event as RsMotionEvent
        // Every motion event is marked consumed, including ones that do not scare the chicken.
        me.consumed = true
        if (me.isDown() && !me.isCancelled() && actor.parent != null) {
            // A press within 40 units of the chicken, measured in its parent's coordinates, scares
            // it even while it is running.
            runAwayIfNear(Vector2(me.x, me.y), 40f, true)
        }
    }

    private fun runAway() {
        if (isDebugLog && Debug.enabled) {
            log("===" + actor.name + ".runAway()")
        }
        // Stopping first drops the current command; each escape route then starts with a
        // StopAction, and Thinking is pushed in every case.
        stopCurrent()
        // Escape routes depend on the graze spot; any other grazeSpot only stops and thinks.
        when (grazeSpot) {
            25 -> {
                addCommandOf(StopAction::class)
                // Picks 27 or 28 at random.
                addCommandOf(MoveAction::class, roamTargets.random(Random), MoveAction.MoveType.MOVE)
            }
            // From 23 the route passes node 18, and from 34 it passes nodes 3 and 26, before both
            // end at 28.
            23 -> {
                addCommandOf(StopAction::class)
                addCommandOf(MoveAction::class, 18, MoveAction.MoveType.MOVE)
                addCommandOf(MoveAction::class, 28, MoveAction.MoveType.MOVE)
            }
            34 -> {
                addCommandOf(StopAction::class)
                addCommandOf(MoveAction::class, 3, MoveAction.MoveType.MOVE)
                addCommandOf(MoveAction::class, 26, MoveAction.MoveType.MOVE)
                addCommandOf(MoveAction::class, 28, MoveAction.MoveType.MOVE)
            }
        }
        pushCommand(Thinking::class)
    }

    private fun handleBookFall(event: EventBus.Event) {
        if (event.type == "book_fall") {
            // Chickens that are already running ignore falls, and event.target must be a non-null
            // CharacterActor or this throws.
            if (isRunMode) return
            val diff = currentPos - (checkNotNull(event.target) as CharacterActor).currentPos
            val distance = sqrt((diff.values[0] * diff.values[0]) + (diff.values[1] * diff.values[1]))
            // The test is strict: a book 60 across and 80 deep is exactly 100 away and does not
            // scare the chicken, unlike the inclusive check in ChickenFlock.scareNear.
            if (distance < 100.0f) {
                runAway()
            }
        }
    }

    /**
     * Unlike graze, this leaves grazeSpot and cooldown untouched, so a later runAway still uses
     * the route of the old spot.
     */
    fun runTo(target: Int) {
        if (isDebugLog && Debug.enabled) {
            log("===" + actor.name + ".runTo()")
        }
        val offset = buildWalkVector(target)
        stopCurrent()
        addCommandOf(StopAction::class)
        addCommandOf(SetOffset::class, offset)
        addCommandOf(MoveAction::class, target, MoveAction.MoveType.MOVE_OFFSET)
        addCommandOf(PauseAction::class)
        pushCommand(Thinking::class)
    }

    override fun getMixDuration(from: String, to: String): Float {
        return when {
            // Peck and idle blend over one second in both directions; other pairs use the base
            // durations.
            from == "peck/default" && to == "idle/default" -> 1.0f
            from == "idle/default" && to == "peck/default" -> 1.0f
            else -> super.getMixDuration(from, to)
        }
    }

    inner class PeckAction(private var remaining: Int) : Action() {
        private val actionName = "peck"
        override val label: String get() = actionName

        override fun update2(dt: Float) {
            applyForce(Vector3(0f), turnSpeed, dt)
            // Each update counts down at most 50, so a long 0.2 second frame removes only 50, and
            // a 1000 ms peck lasts at least 20 updates.
            remaining -= min(50, (dt * 1000).toInt())
            if (remaining <= 0) {
                // Once the time is used up, Thinking is pushed to choose the next command.
                pushCommand(Thinking::class)
            }
        }

        override fun begin() {
            actor.isVisible = true
            // Loops the peck animation on track 0 for the whole action.
            playAnimation(0, "peck/default", true)
        }
    }

    override fun onEvent(e: EventBus.Event) {
        handleBookFall(e)
    }

    override fun onTick(dt: Long) {
        val delta = dt.toInt()
        // dt is subtracted in the cooldown's own units: 300 with 16 per tick reaches -4 on the
        // 19th tick and triggers one runAway, and later ticks skip because cooldown is no longer
        // positive.
        if (cooldown > 0) {
            cooldown -= delta
            if (cooldown <= 0) {
                runAway()
            }
        }
        super.onTick(dt)
    }

    override fun onSignal(nodeId: Int) = onTrackTick(nodeId)

    /**
     * Reaching 25 or 34 only restores walk mode, and other nodes such as 18, 3, 26 or 23 change
     * nothing.
     */
    override fun onTrackTick(nodeId: Int) {
        when {
            roamTargets.contains(nodeId) -> {
                walkMode()
                grazeSpot = 25
            }
            nodeId == 25 || nodeId == 34 -> {
                walkMode()
            }
        }
    }
}
