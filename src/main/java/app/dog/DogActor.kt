package app.dog

import app.scene.CharacterActor
import app.seltatia.ThinkingPair
import app.welrivex.actions.Action
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.RainEffect
import app.welrivex.actions.ResetPose
import app.welrivex.actions.RestAction
import app.welrivex.actions.StopAction
import app.welrivex.actions.Thinking
import events.EventBus
import paths.Path
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.math.abs
import kotlin.math.sign

/** The dog's start point in grandpa's fetch game: its run-in ends there, and his throw-over lands beside it. */
private const val FETCH_START_NODE = 5

/**
 * The base of the dog's behaviors, each a character script on the dog's actor. An empty queue is
 * refilled by onReset (by default onIdle); an IdleAction is a behavior's last step, so the queue
 * running empty after one ends the behavior.
 */
open class DogActor(actor: SpineActor) : CharacterActor("dog", actor), EventBus.EventListener {
    /**
     * The dog's own event bus, from getEvents.
     */
    protected val signals get() = getEvents()

    /** Set while grandpa plays fetch with the dog; the roam waits then. */
    protected var isFetchActive = false

    /** Whether the dog may move its head, and so be petted. */
    var isHeadAllowed = true
        private set

    /** The image-space point that an entrance arc starts from. */
    protected var headOffset = Vector2()
    protected val groundPoint get() = getPosition()
    protected val heading get() = direction
    /** The start flags, sent with the dog's requests. */
    protected val variant get() = flags.toInt()
    /**
     * Set once an IdleAction begins, and never cleared afterward.
     */
    private var idled = false
    /**
     * NaN means no depth target.
     */
    private var targetZ = Float.NaN
    private var zSpeed = 1f
    private val finishSignal = Signal<DogActor>()
    /** Grandpa, while he plays fetch with the dog: the dog runs to him and back to its start point by turns. */
    private var fetchPartner: CharacterActor? = null
    private var isNextRunToPartner = true
    private var isCatchAwaited = false
    /**
     * The position of node FETCH_START_NODE on the path.
     */
    private val fetchStart get() = path.getNode(FETCH_START_NODE).position

    /** The road along the front of the village, which the dog steps off when warned. */
    private val road by lazy { path.createSubgraph(listOf(24, 5, 0, 23, 1, 21, 22)) }
    /**
     * Built on first use from those nodes, in that order.
     */
    protected val street = Street()

    /** The pair the dog plays in with a human; assigning one links the two. */
    var thinkingPair: ThinkingPair? = null
        set(v) {
            field = v
            // linkPair runs on every non-null assignment, the same pair included.
            v?.linkPair()
        }

    init {
        // Move speeds are world units per second, as for the other animals.
        turnRateFrom = 1f
        turnRateMid = 1f
        turnRateTo = 1f
        // Each factory casts its arguments, so a wrong type throws.
        cmdFactory.register(AllowHeadCommand::class) { AllowHeadCommand(it[0] as Boolean) }
        cmdFactory.register(TurnCommand::class) { TurnCommand(it[0] as Int) }
        cmdFactory.register(HowlCommand::class) { HowlCommand(it[0] as Int) }
        cmdFactory.register(ScratchCommand::class) { ScratchCommand() }
        cmdFactory.register(BarkCommand::class) { BarkCommand() }
        cmdFactory.register(WaitTailCommand::class) { WaitTailCommand() }
        cmdFactory.register(WaitHeadCommand::class) { WaitHeadCommand() }
        cmdFactory.register(RunFromOffscreenCommand::class) { RunFromOffscreenCommand(it[0] as Int) }
        cmdFactory.register(RunToOffscreenCommand::class) { RunToOffscreenCommand() }
        cmdFactory.register(ActionCommand::class) { ActionCommand(it[0] as Int) }
        cmdFactory.register(RainEffect::class) { RainEffect() }
    }

    override fun initialize() {
        // After an IdleAction, an empty queue ends the behavior instead of refilling it.
        if (idled) return finish()
        onReset()
        // In grandpa's fetch game the dog runs again after each run, for him to throw to
        val partner = fetchPartner ?: return
        // No run is queued while the game is off, a catch is awaited, or onReset has already
        // queued commands.
        if (!isFetchActive || isCatchAwaited || cmdQueue.isNotEmpty()) return
        // Runs alternate between grandpa and the start point.
        if (isNextRunToPartner) queueRun(partnerSpot(partner), true) else queueRun(fetchStart, false)
    }

    /** Refills the empty queue; the entrance roams here, the other behaviors in onIdle. */
    override fun onReset() = onIdle()

    /** Refills the empty queue; a behavior that does nothing else ends here. */
    protected open fun onIdle() = finish()

    /** Starts hearing the bus, as the behavior starts. */
    protected open fun onAttach() {
        for (type in listOf("start", "finish", "go_to_initial", "throwover_start", "jump", "catch", "sausage", "pet")) {
            signals.subscribe("dog_fetch_$type", this)
        }
    }

    /** Stops hearing the bus, as the behavior finishes. */
    protected open fun onDetach() = signals.unsubscribe(this)

    override fun onEvent(event: Any?) = onEvent(event as EventBus.Event)

    open fun onEvent(e: EventBus.Event) = handleFetchEvent(e)

    /** Plays the dog's side of grandpa's fetch game; the roam goes on after it. */
    protected open fun handleFetchEvent(event: EventBus.Event) {
        // Every fetch event other than start is ignored while the game is off.
        if (!isFetchActive && event.type != "dog_fetch_start") return
        val partner = event.responder
        when (event.type) {
            // He plays with the dog's life loop's current behavior, as he found it
            "dog_fetch_start" -> if ((spineActor.script as? SpineActorBehavior)?.getCurrentScript() === this) {
                // Only the behavior the life loop currently runs joins the game.
                isFetchActive = true
                fetchPartner = partner
                isNextRunToPartner = true
            }
            "dog_fetch_finish" -> {
                isFetchActive = false
                fetchPartner = null
                isCatchAwaited = false
                // An idle dog is set thinking again so its queue refills.
                if (isIdle()) pushCommand(Thinking::class)
            }
            // Back to its start point, unless it runs there already
            "dog_fetch_go_to_initial" -> if (!isRunning() || !isNextRunToPartner) restart { queueRun(fetchStart, false) }
            // To where the stick lands: left of its start point by the throw's offset, at grandpa's depth
            "dog_fetch_throwover_start" -> restart {
                // With a start x of 300 and a value of 60, the run ends at x 200. checkNotNull
                // throws when the event's target is not a CharacterActor.
                queueRun(Vector2(fetchStart.x - (event.value + 40f), checkNotNull(partner).getPosition().y), false)
            }
            // Jumps where it is; the stick lands in its mouth as the clip ends
            "dog_fetch_jump" -> restart {
                // Keeps initialize from queuing a run until the catch.
                isCatchAwaited = true
                addCmd(PlayAnimation("fetch/jump"))
            }
            "dog_fetch_catch" -> restart {
                isCatchAwaited = false
                isNextRunToPartner = true
                addCmd(PlayAnimation("fetch/catch"))
            }
            // Trots to him for the sausage and eats it before it runs again
            "dog_fetch_sausage" -> restart {
                // The spot is 45 units from grandpa on the dog's side. At equal x, sign is 0 and
                // the spot is his own point.
                queueRun(partnerSpot(checkNotNull(partner)), true)
                // Set after queueRun's run mode, so the dog trots.
                setWalkMode()
                addCmd(PlayAnimation("fetch/eat"))
            }
            // Stands still beside him for the petting; the game is over for the dog
            "dog_fetch_pet" -> restart {
                // Without a partner initialize queues no more runs, though isFetchActive stays
                // true.
                fetchPartner = null
                addCmdOf(StopAction::class)
                addCmdOf(ActionCommand::class, 16)
            }
        }
    }

    /** Drops what the dog does and starts the commands that f queues. */
    private fun restart(f: () -> Unit) {
        // Order: drop the queue, queue the new steps, then think so they start.
        clearCommands()
        f()
        pushCommand(Thinking::class)
    }

    /** Queues a run to p; the next run goes to grandpa unless this one does. */
    private fun queueRun(p: Vector2, toPartner: Boolean) {
        // A run to the start point makes the next run go to grandpa. So "go_to_initial" skips the
        // restart while the dog is running and this flag is set, since that run already goes to
        // the start.
        isNextRunToPartner = !toPartner
        setRunMode()
        // Offsets are taken from node 5, so the run ends exactly at p. With start (300, 880), p
        // (260, 900) gives dx -40 and dy 20.
        addMoveWithExactOffset(FETCH_START_NODE, p.x - fetchStart.x, p.y - fetchStart.y)
    }

    /** Beside grandpa, on the dog's side of him. */
    private fun partnerSpot(partner: CharacterActor) =
        partner.getPosition().let { Vector2(it.x + 45f * sign(getPosition().x - it.x), it.y) }

    override fun doStart() {
        // Listens before onEnter and the base start, so events sent meanwhile reach it.
        onAttach()
        onEnter()
        super.doStart()
    }

    override fun doFinish() {
        onDetach()
        // A bench script that still runs ends with the behavior that started it.
        (currentCmd as? RestAction)?.cancel()
        super.doFinish()
        // Sent after the base has finished.
        finishSignal(this)
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        if (targetZ.isNaN()) return
        // The depth moves toward the target at zSpeed times the walk speed.
        val dz = targetZ - spineActor.worldZ
        val step = walkSpeed * zSpeed * delta / 1000f
        // Each tick moves walkSpeed × zSpeed × delta / 1000. Speeds 2 and 1 at 40 ms give 0.08.
        // Within one step the depth snaps to the target, and `also` clears the target after its
        // value is read.
        if (abs(dz) > step) spineActor.worldZ += step * sign(dz) else spineActor.worldZ = targetZ.also { targetZ = Float.NaN }
    }

    override fun setState(v: Action) {
        if (v is IdleAction) idled = true
        // A reset pose ends a run: the dog walks on after an entrance, a dash or a dodge.
        if (v is ResetPose) setWalkMode()
        // Anything but another move ends a run, and the dog tells so
        if (isRunning() && v !is MoveAction) finishSignal(this)
        // The ResetPose check switches to walk first, so a ResetPose sends no finish signal. The
        // signal reflects the mode before super.setState.
        super.setState(v)
    }

    @JvmName("setMoveModeTo")
    fun setMoveMode(mode: String) { moveMode = mode }
    fun setTargetZ(z: Float) { targetZ = z }
    fun setZSpeed(s: Float) { zSpeed = s }
    fun addMoveOffsetCmd(nodeId: Int, dx: Float, dy: Float) = addMoveWithOffset(nodeId, dx, dy)
    /** Queues a clip on track 0. */
    fun playAnimation(name: String, clearOthers: Boolean = false) = addCmd(PlayAnimation(name, clearOthers))
    protected fun Path.getMarker(id: Int) = getNode(id)
    /** Told when a run ends, and when the behavior finishes. */
    fun getFinishSignal() = finishSignal
    /**
     * Needs the head allowed and the dog not running.
     */
    fun canBePetted() = isHeadAllowed && !isRunning()

    /** The street's path of the id: the road (0) is the only one. */
    protected fun Path.getPath(@Suppress("UNUSED_PARAMETER") id: Int) = road

    /** The point of the path nearest to p, at p's x. */
    protected fun Path.closestPoint(p: Vector2): Vector2 {
        // Throws when the path has no nearest edge.
        val e = checkNotNull(findNearestEdge(p))
        val a = getPosition(e.nodeA)
        val b = getPosition(e.nodeB)
        // The point is clamped to the edge. With a = (0, 0), b = (100, 10) and p.x = 50, it gives
        // (50, 5).
        return a.add(b.sub(a).mul(((p.x - a.x) / (b.x - a.x)).coerceIn(0f, 1f)))
    }

    /** The street the dog roams along: its road is path 0 of the street. */
    protected inner class Street {
        /**
         * The id that getPath accepts; any id returns the road.
         */
        val roadPathId = 0

        /** The road node ahead of p on the side the dog faces (1 left, 2 right), within dist; -1 if none. */
        fun findNode(p: Vector2, facing: Int, dist: Float): Int = road.getNodes().values
            .filter { (it.position.x - p.x) * MathUtil.toSign(facing) > 0f && it.position.sub(p).length() <= dist }
            .minByOrNull { it.position.sub(p).length() }?.id ?: -1
    }

    // The dog's names for the members of CharacterActor
    /** A sub-script (bench, music, petting) passes false: it leaves the dog shown when it finishes. */
    override fun setShowing(notify: Boolean) { hideOnFinish = notify }
    protected val GlActor.direction get() = (this as SpineActor).direction
    protected val EventBus.Event.responder get() = target as? CharacterActor
    fun runScript(script: Script) = addScript(script)
    fun addMoveOffsetExactCmd(nodeId: Int, dx: Float, dy: Float) = addMoveWithExactOffset(nodeId, dx, dy)
    fun addDelayCmd(ms: Long) = addDelay(ms)
    fun stopWalking() = resetMoveState()
    @JvmName("setInertiaModeTo")
    fun setInertiaMode(mode: InertiaMode) { inertiaMode = mode }
    /** The bench script, which the bench state runs. */
    protected val benchScript get() = BenchBehavior(spineActor)
    /**
     * A new BenchBehavior is built on each read of benchScript.
     */
    fun applyScript(action: Action) = setState(action)

    /** Lets the dog move its head, or holds it still. */
    inner class AllowHeadCommand(private val allow: Boolean) : Action() {
        override val label = "allowHead($allow)"

        override fun begin() {
            isHeadAllowed = allow
            switchToThinking()
        }
    }

    /** Turns the dog with its turn clip: side 1 to face right (direction 2), 0 to face left. */
    inner class TurnCommand(private val side: Int) : Action() {
        override val label = "turn($side)"

        override fun begin() {
            // Side 1 faces right (2), and any other value faces left (1).
            val d = if (side == 1) 2 else 1
            // Already facing that way: no clip, and the command ends.
            if (d == direction) return switchToThinking()
            direction = d
            playAnimation(0, "$moveMode/turn", false)
        }

        /**
         * The direction is applied once the track 0 turn clip has played out.
         */
        override fun update2(deltaTime: Float) = simpleStateUpdateWaitTrack(0, deltaTime) { updateDirection() }
    }

    /** Waits until the clip on the dog's head track (1) has played out. */
    open inner class WaitHeadCommand(private val track: Int = 1) : Action() {
        override val label = "waitTrack($track)"

        override fun begin() {}

        override fun update2(deltaTime: Float) = simpleStateUpdateWaitTrack(track, deltaTime)
    }

    /** Waits until the clip on the dog's tail track (2) has played out. */
    inner class WaitTailCommand : WaitHeadCommand(2)

    /** Howls in the given variant. */
    inner class HowlCommand(variant: Int) : PlayAnimation("idle/howl_$variant") {
        override fun begin() {
            super.begin()
            playSound("dog_howl.ogg")
        }
    }

    inner class ScratchCommand : PlayAnimation("idle/scratch")

    /** Barks; grandpa and grandma hear it on the bus. */
    inner class BarkCommand : PlayAnimation("idle/bark") {
        override fun begin() {
            super.begin()
            playSound("dog_bark.ogg")
            // Posted on the bus once the bark sound starts.
            signals.post(EventBus.Event("dog_bark", this@DogActor))
        }
    }

    /** Plays the dog's numbered action clip (in the petting pair: 16, 17 petted, 18 after). */
    inner class ActionCommand(index: Int) : PlayAnimation("action/$index")

    /** Puts the dog, running, just off the screen edge nearer to the node, at the node's depth. */
    inner class RunFromOffscreenCommand(private val node: Int) : Action() {
        override val label = "runFromOffscreen($node)"

        override fun begin() {
            val target = path.getNode(node).position
            val width = landscapeView.viewport.width
            // A node on the right half enters from the right, facing left. The actor starts 50 px
            // past the edge.
            val right = landscapeView.camera.projectX(target.x, target.y) > width / 2f
            spineActor.worldZ = target.y
            spineActor.screenX = if (right) width + 50f else -50f
            direction = if (right) 1 else 2
            updateDirection()
            setRunMode()
            // Shown only after it is placed and turned.
            spineActor.visible = true
            switchToThinking()
        }
    }

    /** Runs off the screen by the nearer exit: node 24 on the left, 22 on the right. */
    inner class RunToOffscreenCommand : Action() {
        override val label = "runToOffscreen"

        override fun begin() {
            setRunMode()
            // The left half of the screen exits at node 24, the rest at 22. toFront puts the route
            // first.
            addRouteToNode(if (spineActor.screenX < landscapeView.viewport.width / 2f) 24 else 22, toFront = true)
            switchToThinking()
        }
    }
}
