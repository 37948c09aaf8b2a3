/*
 * Drives one village character made from a Spine skeleton: a queue of Action commands, built by an
 * ActionFactory from a class plus arguments, is consumed one at a time, and the current command is
 * updated every frame. doStart prepares the skeleton, colours and facing, then enters Thinking so
 * that a current command exists before the first doTick. doTick turns the frame time into seconds,
 * then updates the command, the debug trace, synced tracks, approach checks and the behaviour.
 * Movement flows from startMoveToNode into the walk, turn, flip or rotation animations, while
 * applyForce3d integrates velocity and moves the actor through camera image space. trackAnimations
 * and trackEntries hold what playAnimation last set on each of the five tracks, and the
 * animation-choosing methods read them back.
 */
package app.scene

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import behaviors.Behavior
import app.welrivex.actions.Action
import app.welrivex.actions.ActionFactory
import app.welrivex.actions.Barrier
import app.welrivex.actions.MoveAction as CommandMove
import app.welrivex.actions.DelayAction
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import app.welrivex.actions.IdleTask
import app.welrivex.actions.PauseAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.ResetPose
import app.welrivex.actions.RunScript
import commands.SetCardinalAction
import commands.SetFlagAction
import app.welrivex.actions.SetOffset
import commands.SetPositionAction
import app.welrivex.actions.SetRouteNodes
import commands.SetSpeedAction
import app.welrivex.actions.StartIdle
import app.welrivex.actions.StopAction
import app.welrivex.actions.StopIdle
import app.welrivex.actions.Thinking
import app.welrivex.actions.WaitAction
import events.VillageEvents
import hashing.NameHash
import landscape.LandscapeView
import light.fillColorTransform
import paths.Path
import platform.Debug
import platform.Platform
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.Color4
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2
import rs.lib.mp.math.Vector3
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.script.Script
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import sound.Sound
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * Subclasses supply initialize and the hook methods; flags is a bit mask that hasFlag tests
 * against.
 */
abstract class CharacterActor(
    val id: String,
    val spineActor: SpineActor,
    protected val flags: UInt = 0u
) : ActorScript(spineActor) {
    /**
     * Must stay above container, because getLife reaches the village life through landscapeView,
     * and property initializers run top to bottom.
     */
    protected val landscapeView: LandscapeView = spineActor.landscapeView
    /**
     * The village life's content container: skeletons loaded by loadSkeletonFromAtlas are added
     * here, and approaches, attachments and the trace line look up their actors here by name hash.
     */
    protected val container: DisplayObjectContainer = getLife().content
    /**
     * The cast throws a ClassCastException when the actor's content is not a SpineObject, so the
     * character cannot be built around any other kind of display object.
     */
    val spineObject: SpineObject = actor.content as SpineObject
    private val model = landscapeView.context.model
    /**
     * Keyed by the attached actor's name. A null obj marks an attachment still waiting for its
     * skeleton, which attachPendingSkeletons retries every tick.
     */
    protected val attachments = HashMap<String, Attachment>()
    var isSimpleWalk = false
        private set
    protected var lifeTime = 0f
        private set
    private val baseSpeed = 1f
    private val rotationSpeed = 1f
    /**
     * Seeded on first use from the platform time plus this object's hash code, so characters
     * created together do not share one sequence.
     */
    protected val random: Random by lazy { Random(Platform.getTime() + hashCode()) }
    /**
     * Insertion ordered and free of duplicates, since it is a LinkedHashSet.
     */
    val markers: MutableSet<Any> = LinkedHashSet()
    /**
     * Set by setState. Before the first setState it reads Thinking, which lets isIdle report true
     * even though no command has begun.
     */
    var currentCmdClass: KClass<*> = Thinking::class
        private set
    /**
     * Consumed from the front by nextCmd. addCmd and addCmdOf append at the end, while
     * addRouteToNode can also insert its commands at the head.
     */
    val cmdQueue: MutableList<Action> = ArrayList()
    /**
     * doTick reads this every frame, so setState has to run first. doStart does that by entering
     * Thinking; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var currentCmd: Action
    val cmdFactory = ActionFactory()
    var hideOnFinish = true
    /**
     * Picks how applyForce3d turns force into velocity: damped integration, or velocity set
     * straight from the force.
     */
    var inertiaMode = InertiaMode.INERTIA
    /**
     * The node graph that every node id refers to in routing, move targets, getTimeToTarget and
     * applyBorderLimit.
     */
    var path: Path = getLife().path
        protected set
    /**
     * Holds 1 or 2. startMoveToNode sets 2 when the target lies to the right in image space and 1
     * otherwise, and updateDirection copies it to the SpineActor.
     */
    var direction = 1
    /**
     * The ground position captured when startMoveToNode begins a move.
     */
    var startPos = Vector2(0f)
    var tuningValue = 0f
    /**
     * While set, startMoveToNode refuses any move that would change direction and returns false.
     */
    var isDirectionLocked = false
    protected var walkAnimSpeed = 1f
    private val turnAnimSpeed = 1f
    /**
     * While true, getMixDuration returns 0. runTransitionAnimations sets it only around a single
     * playAnimation call so that a running transition is cut rather than blended.
     */
    protected var skipMix = false
    /**
     * The prefix, "walk" or "run", for every movement animation name the selection tables build,
     * such as "$moveMode/45".
     */
    open var moveMode = "walk"
    /**
     * Added to a node's position to get the actual target point, both in startMoveToNode and for
     * offset moves in addRouteToNode.
     */
    var moveOffset = Vector2(0f)
    private val restrictedPath: Path = path.createSubgraph(listOf(9, 34, 2, 3))
    /**
     * At most 30 ground positions, sampled every 200 ms, which feed the debug trace polyline.
     */
    private val tracePoints = mutableListOf<Vector2>()
    private var traceTimer = 0L
    /**
     * Looked up once by the name hash of the actor name plus "_trace". Kotlin's lazy keeps a null
     * result as well, so a polyline added after the first tick is never found.
     */
    private val traceLine: Polyline? by lazy {
        val hash = NameHash.of(actor.name + "_trace")
        container.children.firstOrNull { it.nameHash == hash } as? Polyline
    }
    protected var isDebug = Debug.verbose
    /**
     * Subtracted from the actor's world x and z to get ground positions, and added back when
     * applyForce3d writes the new position.
     */
    protected val worldOffset = Vector2(0f)
    /**
     * Both flags are set by detectAnimationFeatures from the skeleton's "walk/" animations, and
     * they gate the turn, diagonal and flip paths.
     */
    private var hasTurnAnimations = false
    private var hasDiagonalAnimations = false
    /**
     * x and z are the ground-plane components and y is vertical. applyForce maps a 2D force (x, y)
     * onto (x, 0, y).
     */
    var velocity = Vector3(0f)
    /**
     * setRunMode and setWalkMode copy runSpeed or walkSpeed into this value.
     */
    open var speed = 100f
    protected var walkSpeed = 100f
    protected var runSpeed = 200f
    /**
     * applyForce3d applies it as a horizontal speed limit only when it exceeds 1.0001.
     */
    protected var maxSpeed = 50f

    // Speed factors for moving straight, at 45 and at 90 degrees
    protected var speedFactor0 = 54.687496f
    /**
     * Together with speedFactor0, these two are blended by turn angle in applyForce3d to convert
     * velocity into image-space distance.
     */
    protected var speedFactor45 = 20f
    protected var speedFactor90 = 20f
    /**
     * Decides whether applyForce3d measures the turn angle from the screen-space move direction or
     * from the angle encoded in the current track-0 animation.
     */
    protected var turnMode = TurnMode.BY_DIRECTION
    /**
     * Used as friction by simpleStateUpdate while moving. It also divides the initial sideways
     * velocity given after a "turn" flip, so speed 100 with inertia 2 gives 50 before
     * walkAnimSpeed.
     */
    var inertia = 2f
    /**
     * Added to the 200 units of gravity for one applyForce3d call, then reset to zero.
     */
    private var extraFallForce = 0f
    protected var isGravityEnabled = true
    /**
     * Index is the track number, 0 to 4. Track 0 carries movement, and every selection method
     * reads the name recorded in trackAnimations[0].
     */
    val trackEntries = arrayOf<SpineTrackEntry?>(null, null, null, null, null)
    /**
     * Stores the unmapped names passed to playAnimation; "" marks a track that is empty or has
     * been stopped.
     */
    val trackAnimations = arrayOf("", "", "", "", "")
    /**
     * Each tick, when the first entry of a pair is track 0's current entry, the second entry's
     * trackTime is copied from it. setState clears the list.
     */
    protected val syncedTracks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    /**
     * Checked every tick by updateApproaches and cleared by doFinish.
     */
    private val approaches = mutableListOf<ApproachData>()
    protected var behavior: Behavior? = null
        set(value) {
            // The new behaviour is started as soon as it is assigned. Assigning null only clears
            // the field.
            field = value
            value?.start()
        }
    /**
     * runTransitionAnimations tests the current track-0 animation against this list to tell
     * whether a transition is already running.
     */
    val transitionAnimations = listOf(
        "walk/0_to_45", "walk/0_to_from_45", "walk/0_to_90", "walk/0_to_from_90",
        "walk/45_to_0", "walk/45_to_90", "walk/90_to_0", "walk/90_to_45", "walk/from_45_to_0",
        "walk/from_45_to_from_90", "walk/from_90_to_0", "walk/from_90_to_from_45"
    )
    /**
     * Only setCallback writes it. cancelCallback and clearCallback reset it.
     */
    var pendingCallback: ((Any?) -> Unit)? = null
        private set

    // The names that the commands and the characters use for the members above
    val observers: MutableCollection<CharacterActor> = ArrayList()
    /**
     * The members from here on are aliases that forward to the properties and methods further
     * down, under the names other code uses.
     */
    val stopped get() = isFinished
    val currentCmdType get() = currentCmdClass
    val currentPos get() = getPosition()
    var routeGraph: Path
        get() = path
        /**
         * The JvmName annotations on this setter and on several functions below keep the JVM
         * signatures of a property accessor and a same-named function from clashing, as with
         * setRouteGraph and the routeGraph setter.
         */
        @JvmName("setRouteGraphTo") set(v) { path = v }
    @get:JvmName("currentSpeedValue")
    val currentSpeed get() = getCurrentSpeed()
    val tracks get() = trackEntries
    val isRunMode get() = moveMode == "run"
    val originOffset get() = worldOffset
    val villageDirector get() = getLife()
    protected val landscape get() = landscapeView
    protected val collider get() = random
    /**
     * Property delegation to a property reference: reads and writes go straight to the named
     * property, so moveSpeed is speed, and turnSpeed and turnSpeedFactor are both inertia.
     */
    var moveSpeed by this::speed
    var turnSpeed by this::inertia
    var turnSpeedFactor by this::inertia
    var facing by this::direction
    protected var isDebugLog by this::isDebug
    protected var forceLimit by this::maxSpeed
    protected var turnRateFrom by this::speedFactor0
    protected var turnRateMid by this::speedFactor45
    protected var turnRateTo by this::speedFactor90

    @JvmName("setFacingTo")
    fun setFacing(d: Int) { direction = d }
    /**
     * True only while refill runs its callback; pushCommand reads it to choose between queueing
     * and replacing.
     */
    private var refilling = false
    /** Runs a pair's thinking callback, which refills the queue: pushCommand queues meanwhile. */
    fun refill(f: () -> Unit) { refilling = true; try { f() } finally { refilling = false } }
    /** Takes over at once; while a pair's callback refills the queue, joins its end instead. */
    fun pushCommand(clz: KClass<*>, vararg args: Any?) {
        // setStateOf replaces the current command and leaves the queue alone, while addCmdOf only
        // appends to the queue.
        if (refilling) addCmdOf(clz, *args) else setStateOf(clz, *args)
    }
    fun addCommandOf(clz: KClass<*>, vararg args: Any?) = addCmdOf(clz, *args)
    fun addCommand(cmd: Action) = addCmd(cmd)
    fun playAnim(trackIndex: Int, name: String, loop: Boolean = true, queued: Boolean = false) =
        playAnimation(trackIndex, name, loop, queued)
    fun toImageSpace2(posWS: Vector2) = toImageSpace(posWS)
    fun imageToWorld(posIS: Vector2) = toWorldSpace(posIS)
    fun applyPlanarForce(force: Vector2, friction: Float, dt: Float) = applyForce(force, friction, dt)
    fun addCommandOf(cmd: Action) = addCmd(cmd)
    fun removeCmdIf(predicate: (Action) -> Boolean) = removeCmd(predicate)
    /**
     * Like stop and stopCurrent, this empties the queue but leaves the current command running.
     */
    fun clearCommands() = removeCmd()
    fun playAnimationOnTrack(trackIndex: Int, name: String, loop: Boolean = true, queued: Boolean = false, reverse: Boolean = false) =
        playAnimation(trackIndex, name, loop, queued, reverse)
    val display get() = spineActor
    val spineEvents get() = spineObject.onEvent
    fun stop() = removeCmd()
    fun clearAllTracks() = clearTracks()
    @JvmName("getTrackArray")
    fun getTracks() = trackEntries
    fun resetMoveState() = velocity.set(0f, 0f, 0f)
    @JvmName("setMoveSpeedTo")
    fun setMoveSpeed(s: Float) { speed = s }
    protected val runSpeedValue get() = runSpeed
    val glActor get() = spineActor
    protected val origin get() = worldOffset
    @JvmName("routeGraphOf")
    fun getRouteGraph() = path
    fun setRouteGraph(graph: Path) { path = graph }
    @JvmName("trackAnimsOf")
    fun getTrackAnims() = trackAnimations
    /**
     * Only pushes the current direction to the SpineActor, raising onChangeDirection when notify
     * is set and the direction changed.
     */
    open fun setShowing(notify: Boolean = true) = updateDirection(notify)
    fun updateTrack(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(trackIndex, dt, onFinish)
    @JvmName("walkSpeedOf")
    protected fun getWalkSpeed() = walkSpeed
    @JvmName("randomOf")
    protected fun getRandom() = random
    protected fun addRouteToNodeDirect(from: Int, to: Int) = addRoute(from, to)
    fun advanceCommand() = nextCmd()
    val prevPos get() = startPos
    fun constrainToPath(dt: Float) = applyBorderLimit(dt)
    open fun onTrackTick(code: Int) = onSignal(code)
    val fixedOffset get() = tuningValue
    val isWalking get() = isSimpleWalk
    val turnAnimNames get() = transitionAnimations
    fun getRelativeImagePos(srcWS: Vector2, dstWS: Vector2) = getImageSpaceDelta(srcWS, dstWS)
    fun getAngleForTrack(track: SpineTrackEntry) = getAngleByTrack(track)
    var noFlip by this::isDirectionLocked
    /**
     * In spite of its name, this starts a move toward the node, the same as moveToNode.
     */
    fun flipTo(nodeId: Int) = startMoveToNode(nodeId)
    fun toImageSpaceFrom3D(posWS: Vector3) = toImageSpace(posWS)
    fun imageToWorldAt(posIS: Vector2, z: Float) = toWorldSpaceAtZ(posIS, z)
    fun run(script: Script) = script.start()
    fun simpleStateUpdate(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) =
        simpleStateUpdateWaitTrack(trackIndex, dt, onFinish)
    protected val animTime get() = lifeTime
    @JvmName("isDebugLogOf")
    protected fun isDebugLog() = isDebug
    /**
     * The parent argument is not used. flags is reinterpreted as unsigned bits, so -1 gives a mask
     * with every bit set.
     */
    constructor(id: String, spineActor: SpineActor, flags: Int, parent: CharacterActor?) : this(id, spineActor, flags.toUInt())
    protected var ourRunSpeed by this::runSpeed
    var animMode by this::moveMode
    fun stopCurrent() = removeCmd()
    fun walkMode() = setWalkMode()
    fun resetAnimState() = clearTracks()
    fun applyForce(force: Vector3, friction: Float, dt: Float) = applyForce3d(force, friction, dt)
    @JvmName("setForceLimitTo")
    protected fun setForceLimit(v: Float) { maxSpeed = v }
    @JvmName("setWalkSpeedTo")
    protected fun setWalkSpeed(v: Float) { walkSpeed = v }
    @JvmName("setTurnRateFromTo")
    protected fun setTurnRateFrom(v: Float) { speedFactor0 = v }
    @JvmName("setTurnRateMidTo")
    protected fun setTurnRateMid(v: Float) { speedFactor45 = v }
    @JvmName("setTurnRateToTo")
    protected fun setTurnRateTo(v: Float) { speedFactor90 = v }
    @JvmName("setTurnSpeedFactorTo")
    fun setTurnSpeedFactor(v: Float) { inertia = v }
    @JvmName("facingOf")
    fun getFacing() = direction
    val pose get() = moveMode
    fun resumeWalkAnim(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    protected fun getIdleTime() = lifeTime
    fun setRoute(from: Int, to: Int) = addRoute(from, to)
    fun getScheme() = spineObject
    @JvmName("currentCmdOf")
    protected fun getCurrentCmd() = currentCmd
    protected fun createActor(atlasName: String, skeletonName: String, defAnimation: String, scale: Float, onLoaded: (SpineActor) -> Unit) =
        loadSkeletonFromAtlas(atlasName, skeletonName, defAnimation, scale, onLoaded)
    fun moveToNode(nodeId: Int) = startMoveToNode(nodeId)
    fun restartMove() = updateDirection()
    val trackAnims get() = trackAnimations
    /** The village bus, on which the characters hear one another. */
    val commandQueue get() = getEvents()
    /**
     * Small helpers, scoped to this class, that read the village life and the random source under
     * other names.
     */
    protected val LandscapeView.routeNodes get() = getLife().routeNodes
    protected fun LandscapeView.getWalkAnimSet() = getLife().path
    protected fun Random.randomInt(n: Int) = nextInt(n)
    protected fun Random.isNear() = nextBoolean()
    /** Refills the empty queue: the scenes' initialize calls it, and the characters' forward to it. */
    protected open fun onReset() {}
    protected open fun think() {}
    /** Runs right before the scene starts: the scenes' doStart calls it, the horse's subscribeEvents. */
    open fun onBeforeRun() {}
    /** Run by doStart right after subscribeEvents. */
    protected open fun onInit() {}
    /** Run by doTick before the frame's work (onTick) and after it (onUpdate). */
    protected open fun onTick(dt: Long) {}
    protected open fun onUpdate(dt: Long) {}
    /** Run by setState once the command has begun. */
    protected open fun applyCommand(cmd: Action) {}
    /** Run by updateApproaches right after onApproach. */
    protected open fun onApproachUpdate(data: ApproachData) {}
    /** Run at the end of doFinish. */
    protected open fun onStop() {}
    /**
     * Public Random helpers; nextInRange excludes its upper bound, as nextInt(from, until) does.
     */
    fun Random.nextInRange(from: Int, until: Int) = nextInt(from, until)
    fun Random.randomIndex(until: Int) = nextInt(until)
    fun Random.chance() = nextBoolean()
    val view get() = spineActor

    /**
     * Registers one creator per command shape. Each creator reads its arguments by position and
     * casts them, so callers must pass them in the listed order and types.
     */
    init {
        cmdFactory.register(StopAction::class) { StopAction() }
        cmdFactory.register(DelayAction::class) { DelayAction(it[0] as Int) }
        cmdFactory.register(SetFlagAction::class) { SetFlagAction(it[0] as Boolean) }
        // The single argument is optional here; with no arguments, IdleAction gets false.
        cmdFactory.register(IdleAction::class) { IdleAction(it.getOrElse(0) { false } as Boolean) }
        cmdFactory.register(ResetPose::class) { ResetPose() }
        cmdFactory.register(SetCardinalAction::class) { SetCardinalAction(it[0] as Int) }
        // The second argument must be a MoveType; addRoute and addRouteToNode pass MOVE or the
        // caller's move types.
        cmdFactory.register(CommandMove::class) { CommandMove(it[0] as Int, it[1] as CommandMove.MoveType) }
        // The longest creators come first, as the first one that accepts the arguments wins.
        cmdFactory.register(PlayAnimation::class) {
            PlayAnimation(it[0] as String, it[1] as Boolean, it[2] as Boolean)
        }
        cmdFactory.register(PlayAnimation::class) {
            @Suppress("UNCHECKED_CAST")
            PlayAnimation(it[0] as List<String>, it[1] as Boolean, it[2] as Boolean)
        }
        cmdFactory.register(PlayAnimation::class) { PlayAnimation(it[0] as String, it[1] as Boolean) }
        cmdFactory.register(PlayAnimation::class) { PlayAnimation(it[0] as String) }
        cmdFactory.register(SetPositionAction::class) { SetPositionAction(it[0] as Int) }
        cmdFactory.register(SetRouteNodes::class) { SetRouteNodes(it[0] as Int, it[1] as Boolean) }
        // The IntArray form sits beside the single-node form; the type of the first argument
        // decides which creator applies.
        cmdFactory.register(SetRouteNodes::class) { SetRouteNodes(it[0] as IntArray, it[1] as Boolean) }
        cmdFactory.register(RunScript::class) {
            @Suppress("UNCHECKED_CAST")
            RunScript(it[0] as Script, it[1] as? (Script) -> Unit)
        }
        cmdFactory.register(PauseAction::class) { PauseAction() }
        cmdFactory.register(WaitAction::class) { WaitAction(it[0] as Int) }
        cmdFactory.register(SetOffset::class) { SetOffset(it[0] as Float, it[1] as Float) }
        cmdFactory.register(SetOffset::class) { SetOffset(it[0] as Int, it[1] as Int) }
        // addRouteToNode uses this Vector2 form to restore moveOffset before each offset move.
        cmdFactory.register(SetOffset::class) { SetOffset(it[0] as Vector2) }
        cmdFactory.register(StartIdle::class) { StartIdle() }
        cmdFactory.register(StopIdle::class) { StopIdle() }
        cmdFactory.register(SetSpeedAction::class) { SetSpeedAction(it[0] as Boolean) }
        cmdFactory.register(Barrier::class) { Barrier() }
        cmdFactory.register(IdleTask::class) { IdleTask() }
        cmdFactory.register(Thinking::class) { Thinking() }
        // The delay is in milliseconds as an Int; addDelay narrows its Long to fit.
        cmdFactory.register(DelayTask::class) { DelayTask(it[0] as Int) }
    }

    /**
     * Subclasses build their initial state here.
     */
    abstract fun initialize()

    protected open fun onCallbackCleared() {}

    open fun subscribeEvents() {}

    open fun onStart() {}

    open fun onSignal(code: Int) {}

    open fun getBaseHeight(): Float = 0f

    protected open fun onApproach(data: ApproachData) {}

    protected open fun onChangeDirection(animate: Boolean = true) {}

    /**
     * playAnimation maps both the new and the recorded names before comparing them, but it records
     * the unmapped name.
     */
    protected open fun mapAnimationName(name: String): String = name

    /**
     * getFlipAnimations asks this first, and a false result makes it return null so that flips
     * fall back to flip.
     */
    protected open fun canFlip(curMove: String, nextMove: String): Boolean = true

    /**
     * Multiplied into every animation time scale set by playAnimation, into the rotation speed,
     * into the move distance in applyForce3d and into getTimeToTarget.
     */
    protected open fun getAnimSpeed(): Float = baseSpeed

    protected open fun getWalkAnimationName(): String = moveMode

    /**
     * The set of zero-angle walk and run poses. The transition, flip and rotation tables treat any
     * of them as "straight".
     */
    protected open fun getStraightAnimations(): Set<String> =
        getIdleAnimations("walk") + getIdleAnimations("run")

    /**
     * "stand" and "rotation/0" are included whatever the mode, so both count as straight for walk
     * and for run.
     */
    private fun getIdleAnimations(mode: String): Set<String> {
        return setOf(
            "$mode/turn", "$mode/start", "$mode/stop", "$mode/end", "$mode/finish", "$mode/stay",
            "stand", "$mode/default", "$mode/0", "rotation/0"
        )
    }

    /**
     * Order matters: the subscribers and onInit run before clearTracks, so anything they play is
     * wiped; onStart runs after it, so its animations survive. The feature detection needs the
     * skeleton's animations to be available, and entering Thinking sets currentCmd before the
     * first doTick.
     */
    override fun doStart() {
        if (Debug.enabled || Debug.verbose) {
            p("run script: $id")
        }
        subscribeEvents()
        onInit()
        clearTracks()
        onStart()
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        spineObject.onPostUpdate.removeAll()
        val fs = spineObject.requestColorTransform()
        // Fills the requested colour transform for "ground" lighting at the actor's distance, and
        // the next line applies it to the skeleton.
        landscapeView.context.fillColorTransform(fs, actor.distanceMeters, "ground")
        spineObject.applyColorTransform()
        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)
        // Syncs the SpineActor's facing without raising onChangeDirection.
        updateDirection(false)
        detectAnimationFeatures()
        setStateOf(Thinking::class)
        getEvents().post(VillageEvents.Event("appear", this))
    }

    /**
     * Listeners are removed from every recorded track entry so that completion callbacks set by
     * the movement code do not fire after the finish. onStop runs last, after the disappear event
     * and the hiding.
     */
    override fun doFinish() {
        super.doFinish()
        if (Debug.enabled || Debug.verbose) {
            p("finish script: $id")
        }
        for (entry in trackEntries) {
            entry?.removeListener()
        }
        behavior?.dispose()
        approaches.clear()
        traceLine?.clear()
        if (hideOnFinish) {
            getEvents().post(VillageEvents.Event("disappear", this))
            actor.setVisible(false)
        }
        onStop()
    }

    /**
     * delta is in milliseconds; 16 becomes dt 0.016 s for lifeTime and the command update, while
     * traceTimer keeps counting in milliseconds.
     */
    override fun doTick(delta: Long) {
        super.doTick(delta)
        onTick(delta)
        // Retried every frame, so attachments whose skeleton is not yet loaded connect once it is.
        attachPendingSkeletons()
        val dt = delta / 1000f
        lifeTime += dt
        currentCmd.update2(dt)
        traceTimer += delta
        val trace = traceLine
        // The trace is rebuilt only when the polyline exists and at least 200 ms have passed since
        // the last sample.
        if (trace != null && traceTimer >= 200L) {
            tracePoints.add(getPosition())
            if (tracePoints.size > 30) {
                tracePoints.removeFirst()
            }
            traceTimer = 0L
            // Each sample is projected with the village landscape's projector: x from both ground
            // coordinates, and y from the depth coordinate at height 0.
            val points = Array(tracePoints.size) { i ->
                val point = tracePoints[i]
                val projector = getVillageLandscape().projector
                Vector2(projector.projectX(point.x, point.y), projector.projectY(0f, point.y))
            }
            trace.setPoints(points)
            // Alpha fades in toward the newest sample: with 30 points, index 0 gets 0 and index 29
            // gets sqrt(29/30), about 0.98.
            val colors = Array(tracePoints.size) { i ->
                Color4(1f, 0.5f, 0f, sqrt(i.toFloat() / tracePoints.size))
            }
            trace.setColors(colors)
        }
        // Synced tracks follow track 0 only while their first entry is the one now playing there;
        // after a queued animation takes over, they stop updating.
        val current = spineObject.state.getCurrent(0)
        if (current != null) {
            for (pair in syncedTracks) {
                if (pair.first == current) {
                    pair.second.trackTime = pair.first.trackTime
                }
            }
        }
        updateApproaches()
        behavior?.tick()
        onUpdate(delta)
    }

    /**
     * Chooses the moving animation for direction dir in three tiers: an angle-based "$moveMode/…"
     * animation reached through a transition; else "walk_normal" or "walk_flip" by direction; else
     * getWalkAnimationName. If none of these exists it throws IllegalStateException.
     */
    private fun startWalkAnimation(dir: Vector2) {
        var anim = "$moveMode/default"
        if (hasDiagonalAnimations) {
            val normal = dir.normalized()
            val isForward = normal.y > -0.1f
            // The angle from the image-space horizontal in degrees: a direction of (1, 1)
            // normalizes to x ≈ 0.707, and acos gives 45°. Directions whose y is above -0.1 count
            // as forward.
            val s = getWalkAnimationByAngle(acos(abs(normal.x)) * 57.29578f, isForward)
            if (s != anim) {
                anim = s
            }
        }
        if (spineObject.state.hasAnimation(anim)) {
            // The warning fires only when a transition was defined for this pair but could not be
            // played, no transition was already running, and both names share the current
            // move-mode prefix.
            runTransitionAnimations(trackAnimations[0], anim, true) { isTransition ->
                if (!isTransition && trackAnimations[0].startsWith("$moveMode/") && anim.startsWith("$moveMode/")) {
                    severe(
                        "=== " + actor.name + ": no transition from : \"" + trackAnimations[0] + "\" to \"" + anim +
                            "\". Animation can look weird"
                    )
                }
            }
            updateDirection()
            // Cleared because the angle-based animation is in use; the two fallback tiers below
            // set it.
            isSimpleWalk = false
            return
        }
        anim = if (direction == 1) "walk_normal" else "walk_flip"
        if (spineObject.state.hasAnimation(anim)) {
            playAnimation(0, anim)
            isSimpleWalk = true
            return
        }
        anim = getWalkAnimationName()
        if (!spineObject.state.hasAnimation(anim)) {
            throw IllegalStateException(
                actor.name + ".setState() Can't find animation for walk (moveMode=" + moveMode + ")"
            )
        }
        playAnimation(0, anim)
        updateDirection()
        isSimpleWalk = true
    }

    /**
     * Fires onApproach and onApproachUpdate once each time the named actor comes inside the
     * radius, counts that entry, and re-arms when it moves out again. Actors that are not found or
     * not yet loaded are skipped and looked up again on the next tick.
     */
    private fun updateApproaches() {
        for (approach in approaches) {
            if (approach.cachedActor == null) {
                val hash = NameHash.of(approach.actorName)
                approach.cachedActor = container.children.firstOrNull { it.nameHash == hash } as? SpineActor
            }
            val other = approach.cachedActor
            if (other == null || !other.spineObject.isLoaded) {
                continue
            }
            val delta = Vector2(other.worldX, other.worldZ).sub(getPosition())
            // Compares squared lengths: with dist 50, an actor 30 across and 40 deep is exactly
            // 2500 away squared and counts as inside.
            if (delta.x * delta.x + delta.y * delta.y <= approach.dist * approach.dist) {
                if (!approach.isInside) {
                    approach.isInside = true
                    onApproach(approach)
                    onApproachUpdate(approach)
                    approach.approachCount = approach.approachCount + 1
                }
                continue
            }
            approach.isInside = false
        }
    }

    /**
     * For each pending attachment, attaches the named child's skeleton once that child is present
     * and has a texture. A found child that is not a SpineActor, or has a texture without being
     * loaded, fails the check and throws IllegalStateException.
     */
    private fun attachPendingSkeletons() {
        for ((key, value) in attachments) {
            if (value.obj == null) {
                val hash = NameHash.of(key)
                val child = container.children.firstOrNull { it.nameHash == hash }
                if (child != null) {
                    check(child is SpineActor)
                    val obj = child.spineObject
                    if (obj.texture != null) {
                        check(obj.isLoaded)
                        spineObject.attachSkeletonToSlot(
                            value.slot, value.bone, value.mass, value.scale, value.angBias, value.sx, value.sy,
                            value.x, value.y, value.mixDuration, value.discardSlot, obj
                        )
                        // Storing the object marks the attachment done, so later ticks skip it.
                        value.obj = obj
                    }
                }
            }
        }
    }

    // Height of the hill around the village center
    private fun getHillHeight(pos: Vector2): Float {
        // h is 1 at the centre and falls to 0 at the ellipse edge; h²(3 − 2h) smooths that and
        // scales it to at most 25. At dx = 0.5 and dy = 0, h = 0.75 and the height is 0.5625 × 1.5
        // × 25 ≈ 21.1.
        val dx = (pos.x + 1000f) / 530f
        val dy = (pos.y - 650f) / 325f
        val h = max(1f - dx * dx - dy * dy, 0f)
        return h * h * (3f - h * 2f) * 25f
    }

    /**
     * Plays a one-shot rotation, then the rotation animation for the next walk direction in
     * reverse, and calls onComplete when that ends. If neither side has a rotation for nextAnim,
     * it plays the transition from the 90 or from_90 pose to nextAnim instead and completes with
     * it.
     */
    private fun playRotation(rotationAnim: String, nextAnim: String, isForward: Boolean, onComplete: () -> Unit) {
        val entry = playAnimation(0, rotationAnim, false, false)
        if (entry == null) {
            onComplete()
            return
        }
        // A rotation entry runs at the character's animation speed times rotationSpeed.
        entry.setTimeScale(getAnimSpeed() * rotationSpeed)
        entry.runOnComplete {
            var anim = getRotationAnimation(nextAnim, isForward)
            // Runs once the first rotation has ended, when startMoveToNode has already changed
            // direction, so the skeleton flips between the two rotation halves.
            updateDirection()
            if (anim == null) {
                if (getRotationAnimation(nextAnim, !isForward) == null) {
                    val from = if (isForward) "$moveMode/90" else "$moveMode/from_90"
                    val transition = runTransitionAnimations(from, nextAnim, true)
                    transition?.runOnComplete { onComplete() }
                    return@runOnComplete
                }
                // The next direction has a rotation only on the other side, so the same rotation
                // is replayed in reverse.
                anim = rotationAnim
            }
            val next = playAnimation(0, anim, false, false, true)
            if (next == null) {
                onComplete()
            } else {
                next.runOnComplete { onComplete() }
            }
        }
    }

    /**
     * onChangeDirection runs only when notify is set and the SpineActor's direction actually
     * changed.
     */
    fun updateDirection(notify: Boolean = true) {
        val changed = spineActor.direction != direction
        spineActor.direction = direction
        if (notify && changed) {
            onChangeDirection()
        }
    }

    /**
     * Ground distance to the current move's target divided by speedFactor0 × animation speed ×
     * |velocity|: 109.375 units at factor 54.687496, animation speed 1 and |velocity| 2 give 1.0.
     * Any command other than a move gives 0.
     */
    protected fun getTimeToTarget(): Float {
        val move = currentCmd as? CommandMove ?: return 0f
        val pos = getPosition()
        val delta = path.getNode(move.offsetIndex).position.add(moveOffset).sub(pos)
        return sqrt(delta.x * delta.x + delta.y * delta.y) / (speedFactor0 * getAnimSpeed() * velocity.length())
    }

    /**
     * One physics step, with dt capped at 0.1 s. The new velocity is averaged with the old one for
     * the move; the vertical part is clamped to the hill surface; the horizontal part is walked in
     * image space at a speed factor blended by turn angle, then converted back to world x and z.
     */
    fun applyForce3d(force: Vector3, friction: Float, dt: Float) {
        val step = min(dt, 0.1f)
        val position = Vector2(actor.worldX, actor.worldZ).sub(worldOffset)
        // Gravity points along +y with 200 units, plus any one-shot extra force, and applies only
        // while gravity is enabled.
        val gravity = Vector3(0f, if (isGravityEnabled) extraFallForce + 200f else 0f, 0f)
        extraFallForce = 0f
        val oldVelocity = velocity
        val totalForce = Vector3(force.x + gravity.x, force.y + gravity.y, force.z + gravity.z)
        when (inertiaMode) {
            // v += (F − 0.9 × friction × v) × step. From rest, with F = (100, 200, 0), friction 2
            // and step 0.016, the result is (1.6, 3.2, 0).
            InertiaMode.INERTIA -> {
                val v = velocity
                val scaled = Vector3(v.x * friction, v.y * friction, v.z * friction)
                val damping = Vector3(scaled.x * 0.9f, scaled.y * 0.9f, scaled.z * 0.9f)
                val accel = Vector3(totalForce.x - damping.x, totalForce.y - damping.y, totalForce.z - damping.z)
                val current = velocity
                val change = Vector3(accel.x * step, accel.y * step, accel.z * step)
                velocity = Vector3(current.x + change.x, current.y + change.y, current.z + change.z)
            }
            InertiaMode.NO_INERTIA -> {
                // Without inertia the velocity is half the total force, so earlier velocity has no
                // effect.
                velocity = Vector3(totalForce.x * 0.5f, totalForce.y * 0.5f, totalForce.z * 0.5f)
            }
        }
        if (maxSpeed > 1.0001f) {
            Vector2(velocity.x, velocity.z).limitLength(maxSpeed)
        }
        val newVelocity = velocity
        val sum = Vector3(oldVelocity.x + newVelocity.x, oldVelocity.y + newVelocity.y, oldVelocity.z + newVelocity.z)
        val avg = Vector3(sum.x * 0.5f, sum.y * 0.5f, sum.z * 0.5f)
        // The ground height is the negated hill height, and the actor may not go past it; on
        // contact the vertical velocity is zeroed, both in the stored velocity and in the average
        // used below.
        if (isGravityEnabled) {
            val groundY = -getHillHeight(getPosition())
            actor.worldY = actor.worldY + avg.y * step
            if (actor.worldY >= groundY) {
                actor.worldY = groundY
                velocity.y = 0f
                avg.y = 0f
            }
            val worldY = actor.worldY
            check(worldY.isFinite())
        }
        // Positions with x beyond 10000 get no horizontal movement.
        if (!(position.x > 10000.0)) {
            val horizontal = Vector2(avg.x, avg.z)
            if (!(horizontal.x * horizontal.x + horizontal.y * horizontal.y <= 1e-06f)) {
                val newPosition = position.add(Vector2(avg.x, avg.z).mul(step))
                // Only the image-space direction of the step is kept. The distance travelled comes
                // from the speed factor, not from the world step length, and a step that projects
                // to no visible change leaves the position as it is.
                val imagePos = toImageSpace(position)
                val imageDelta = toImageSpace(newPosition).sub(imagePos)
                if (imageDelta.x * imageDelta.x + imageDelta.y * imageDelta.y <= 1e-06f) {
                    return
                }
                imageDelta.normalize()
                val angle: Float
                val range: Float
                // Both modes map the turn to t in [0, 1]. BY_DIRECTION uses twice the angle from
                // screen horizontal over π, so 45° gives t = 0.5; BY_ANIMATION uses the track-0
                // animation's angle in degrees over 90.
                when (turnMode) {
                    TurnMode.BY_DIRECTION -> {
                        angle = acos(abs(imageDelta.x)) * 2f
                        range = 3.1415927f
                    }
                    TurnMode.BY_ANIMATION -> {
                        val current = checkNotNull(spineObject.state.getCurrent(0))
                        angle = abs(getAngleByTrack(current)).toFloat()
                        range = 90f
                    }
                }
                val t = angle / range
                // Blends speedFactor0 toward speedFactor45 over t from 0 to 0.5 and then toward
                // speedFactor90 over t from 0.5 to 1, each through MathUtil.smoothStep, and scales
                // the result by the camera scale at this depth.
                val factor45 = speedFactor0 + (speedFactor45 - speedFactor0) * MathUtil.smoothStep(t, 0f, 0.5f)
                val factor = (factor45 + (speedFactor90 - factor45) * MathUtil.smoothStep(t, 0.5f, 1f)) *
                    landscapeView.camera.getScale(position.y)
                val move = Vector2(avg.x, avg.z)
                val distance = factor * sqrt(move.x * move.x + move.y * move.y) * getAnimSpeed()
                // The image position advances along the unit direction by step × distance, and
                // toWorldSpace finds the depth from the new screen y.
                val world = toWorldSpace(imagePos.add(imageDelta.mul(step).mul(distance)))
                val newWorld = Vector2(world.x, world.z).add(worldOffset)
                actor.worldX = newWorld.x
                actor.worldZ = newWorld.y
                check(actor.worldX.isFinite())
                check(actor.worldZ.isFinite())
                return
            }
        }
    }

    /**
     * Clears only when func is equal to the stored callback, returning true; any other function
     * leaves the callback in place.
     */
    fun cancelCallback(func: (Any?) -> Unit): Boolean {
        if (pendingCallback == func) {
            clearCallback()
            return true
        }
        return false
    }

    /**
     * Moves track 0 from cur to next through the in-between animations from
     * getTransitionAnimations. It plays them only when no transition is already running and the
     * first one exists. onFinish gets true when they were played, or whether a transition was
     * running when a chain existed but was not played; it is not called when no chain exists.
     */
    fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        onFinish: (Boolean) -> Unit = {}
    ): SpineTrackEntry? {
        val current = spineObject.state.getCurrent(0)
        val currentName = current?.animationName
        val isInTransition = transitionAnimations.contains(currentName)
        val canTransit = !isInTransition
        val transition = getTransitionAnimations(cur, next)
        // Detaches the listener from the previous track-0 entry before any new animation is set.
        trackEntries[0]?.removeListener()
        val entry: SpineTrackEntry?
        if (canTransit && transition != null && spineObject.state.hasAnimation(transition[0])) {
            // The first transition replaces the current animation and the rest, then next, are
            // queued behind it: "walk/0" to "walk/90" plays "walk/0_to_90" once, then "walk/90"
            // looping.
            var queued = false
            for (anim in transition) {
                playAnimation(0, anim, false, queued)
                queued = true
            }
            entry = playAnimation(0, next, loop, queued)
            onFinish(true)
        } else {
            if (transition != null) {
                onFinish(isInTransition)
            }
            // Cutting in with no mix keeps a running transition from blending into next.
            skipMix = isInTransition
            entry = playAnimation(0, next, loop, false)
            skipMix = false
        }
        return entry
    }

    fun applyForce(force: Vector2, friction: Float, dt: Float) {
        applyForce3d(Vector3(force.x, 0f, force.y), friction, dt)
    }

    /**
     * The hook runs while pendingCallback still holds the callback being cleared.
     */
    fun clearCallback() {
        onCallbackCleared()
        pendingCallback = null
    }

    fun setCallback(func: (Any?) -> Unit) {
        pendingCallback = func
    }

    /**
     * Maps an animation name's suffix to a signed angle in degrees: positive for the 45 and 90
     * side and negative for the "from_" side, with transitions interpolated by time/duration and
     * truncated toward zero. "walk/0_to_90" at 0.3 of 0.6 s gives 45. Unknown names give 0.
     */
    protected fun getAngleByAnimation(anim: String, time: Float = 0f, duration: Float = 1f): Int {
        if (anim.endsWith("/45") || anim.endsWith("/diagonal_walk_45")) return 45
        if (anim.endsWith("/90")) return 90
        if (anim.endsWith("/from_45") || anim.endsWith("/diagonal_walk_from_45")) return -45
        if (anim.endsWith("/from_90")) return -90
        if (anim.endsWith("/0_to_45")) return (time / duration * 45f).toInt()
        if (anim.endsWith("/0_to_from_45")) return -(time / duration * 45f).toInt()
        if (anim.endsWith("/45_to_0")) return ((1f - time / duration) * 45).toInt()
        if (anim.endsWith("/from_45_to_0")) return -((1f - time / duration) * 45).toInt()
        if (anim.endsWith("/0_to_90")) return (time / duration * 90).toInt()
        if (anim.endsWith("/0_to_from_90")) return -(time / duration * 90).toInt()
        if (anim.endsWith("/90_to_0")) return ((1f - time / duration) * 90).toInt()
        if (anim.endsWith("/from_90_to_0")) return -((1f - time / duration) * 90).toInt()
        if (anim.endsWith("/45_to_90")) return (time / duration * 45).toInt() + 45
        if (anim.endsWith("/from_45_to_from_90")) return -45 - (time / duration * 45).toInt()
        if (anim.endsWith("/90_to_45")) return 90 - (time / duration * 45).toInt()
        if (anim.endsWith("/from_90_to_from_45")) return (time / duration * 45).toInt() - 90
        // Peaks midway: at half the duration it gives 90, and at either end 45.
        if (anim.endsWith("/45_to_flip_45")) return (90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
        if (anim.endsWith("/from_45_to_flip_from_45")) {
            return -(90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
        }
        if (anim.endsWith("/90_to_flip_45")) return 90 - (time / duration * 45).toInt()
        if (anim.endsWith("/from_90_to_flip_from_45")) return (time / duration * 45).toInt() - 90
        return 0
    }

    /**
     * An entry without an animation name counts as angle 0.
     */
    fun getAngleByTrack(track: SpineTrackEntry): Int {
        val animationName = track.animationName ?: return 0
        return getAngleByAnimation(animationName, track.trackTime, track.trackDuration)
    }

    /**
     * Elapsed over total time of the track-0 entry, or 0 with no entry; a zero duration makes the
     * float division give infinity or NaN.
     */
    fun getTrackProgress(): Float {
        val current = spineObject.state.getCurrent(0) ?: return 0f
        return current.trackTime / current.trackDuration
    }

    /**
     * Lists the in-between animations for going from cur to next on track 0, or null when there is
     * no pair. Swings between the 90 and from_90 sides pass through the straight pose in two
     * steps, such as "90_to_0" then "0_to_from_90".
     */
    protected open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        return when {
            cur in getStraightAnimations() -> when {
                next == "$moveMode/45" -> arrayOf("$moveMode/0_to_45")
                next == "$moveMode/from_45" -> arrayOf("$moveMode/0_to_from_45")
                next == "$moveMode/90" -> arrayOf("$moveMode/0_to_90")
                next == "$moveMode/from_90" -> arrayOf("$moveMode/0_to_from_90")
                else -> null
            }
            cur == "$moveMode/45" -> when {
                next in getStraightAnimations() -> arrayOf("$moveMode/45_to_0")
                next == "$moveMode/90" -> arrayOf("$moveMode/45_to_90")
                next == "$moveMode/from_45" -> arrayOf("$moveMode/0_to_from_45")
                next == "$moveMode/from_90" -> arrayOf("$moveMode/0_to_from_90")
                else -> null
            }
            cur == "$moveMode/from_45" -> when {
                next in getStraightAnimations() -> arrayOf("$moveMode/from_45_to_0")
                next == "$moveMode/from_90" -> arrayOf("$moveMode/from_45_to_from_90")
                next == "$moveMode/45" -> arrayOf("$moveMode/0_to_45")
                next == "$moveMode/90" -> arrayOf("$moveMode/0_to_90")
                else -> null
            }
            cur == "$moveMode/90" -> when {
                next == "$moveMode/from_90" -> arrayOf("$moveMode/90_to_0", "$moveMode/0_to_from_90")
                next == "$moveMode/from_45" -> arrayOf("$moveMode/90_to_0", "$moveMode/0_to_from_45")
                next in getStraightAnimations() -> arrayOf("$moveMode/90_to_0")
                next == "$moveMode/45" -> arrayOf("$moveMode/90_to_45")
                else -> null
            }
            cur == "$moveMode/0_to_from_90" || cur == "$moveMode/from_90" -> when {
                next in getStraightAnimations() -> arrayOf("$moveMode/from_90_to_0")
                next == "$moveMode/from_45" -> arrayOf("$moveMode/from_90_to_from_45")
                next == "$moveMode/90" -> arrayOf("$moveMode/from_90_to_0", "$moveMode/0_to_90")
                else -> null
            }
            // The flip poses lead back to straight only when next is "$moveMode/0".
            cur == "$moveMode/90_to_flip_45" -> if (next == "$moveMode/0") arrayOf("$moveMode/45_to_0") else null
            cur == "$moveMode/from_90_to_flip_from_45" ->
                if (next == "$moveMode/0") arrayOf("$moveMode/from_45_to_0") else null
            else -> null
        }
    }

    /**
     * Below 20° gives the straight pose, 20° up to 60° the 45° pose, and 60° or more the 90° pose,
     * each on the forward or "from_" side; 35° forward asks for "$moveMode/45". Missing poses fall
     * back through "$moveMode/0", "$moveMode/$moveMode" and "$moveMode/default" to "walk/0".
     */
    protected open fun getWalkAnimationByAngle(angle: Float, isForward: Boolean): String {
        var s: String? = null
        if (isForward) {
            if (!(angle < 20f)) {
                s = if (angle < 60f) "$moveMode/45" else "$moveMode/90"
            }
        } else if (!(angle < 20f)) {
            s = if (angle < 60f) "$moveMode/from_45" else "$moveMode/from_90"
        }
        if (s == null || !spineObject.state.hasAnimation(s)) {
            s = if (spineObject.state.hasAnimation("$moveMode/0")) {
                "$moveMode/0"
            } else if (spineObject.state.hasAnimation("$moveMode/$moveMode")) {
                "$moveMode/$moveMode"
            } else if (spineObject.state.hasAnimation("$moveMode/default")) {
                "$moveMode/default"
            } else {
                "walk/0"
            }
        }
        // The name is returned even when it does not exist, after reporting it through severe.
        if (!spineObject.state.hasAnimation(s)) {
            severe("=== " + actor.name + ": can't find \"" + s + "\". Animation can look weird")
        }
        return s
    }

    /**
     * The listed turn transitions get walkAnimSpeed × turnAnimSpeed on any track. Other "walk/"
     * animations get walkAnimSpeed only on track 0, "rotation/" animations get rotationSpeed, and
     * everything else gets 1. The turn list is matched against fixed "walk/" names whatever
     * moveMode is.
     */
    protected open fun getAnimationTimeScale(trackIndex: Int, name: String): Float {
        val isTurn = name in listOf(
            "walk/0_to_45", "walk/45_to_0", "walk/45_to_90", "walk/90_to_45",
            "walk/0_to_from_45", "walk/from_45_to_0", "walk/from_45_to_from_90", "walk/from_90_to_from_45"
        )
        return when {
            isTurn -> walkAnimSpeed * turnAnimSpeed
            name.startsWith("walk/") && trackIndex == 0 -> walkAnimSpeed
            name.startsWith("rotation/") -> rotationSpeed
            else -> 1f
        }
    }

    /**
     * The ground-plane position: world x and z minus worldOffset, held as x and y.
     */
    fun getPosition(): Vector2 {
        return Vector2(actor.worldX, actor.worldZ).sub(worldOffset)
    }

    /**
     * True when any bit of flag is also set in flags; a zero flag is always false.
     */
    protected fun hasFlag(flag: UInt): Boolean {
        return (flag and flags) != 0u
    }

    /**
     * Idle means nothing is queued and the current command is of the Thinking class.
     */
    fun isIdle(): Boolean {
        return cmdQueue.isEmpty() && currentCmdClass == Thinking::class
    }

    fun isRunning(): Boolean {
        return currentCmdClass == CommandMove::class && moveMode == "run"
    }

    /**
     * Moves the actor by dx, reads its screen x against the container-local x of the global
     * origin, then puts worldX back. This relies on screenX following worldX when it is read.
     */
    protected fun isOffScreenLeft(dx: Float): Boolean {
        val left = container.globalToLocal(Vector2(0f, 0f)).x
        val worldX = actor.worldX
        actor.worldX = actor.worldX + dx
        val result = actor.screenX < left
        actor.worldX = worldX
        return result
    }

    /**
     * Any "$moveMode/" name containing "_to_" counts, the flip transitions included.
     */
    protected fun isTransitionAnimation(name: String): Boolean {
        return name.startsWith("$moveMode/") && name.contains("_to_")
    }

    /**
     * The approach is first checked on the next doTick.
     */
    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /**
     * Both the prefix and the speed switch together; setWalkMode undoes both.
     */
    fun setRunMode() {
        moveMode = "run"
        speed = runSpeed
    }

    /**
     * Projects both ground points at height 0 and subtracts them. toImageSpace may raise a tiny
     * depth in a passed vector to 1e-6 in place.
     */
    fun getImageSpaceDelta(srcWS: Vector2, dstWS: Vector2): Vector2 {
        return toImageSpace(dstWS).sub(toImageSpace(srcWS))
    }

    /**
     * Uses this actor's own name as the atlas name; a null name throws IllegalArgumentException.
     */
    protected fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit = {}
    ): SpineActor {
        val name = requireNotNull(actor.name)
        return loadSkeletonFromAtlas(name, skeletonName, defAnimation, scale, onLoaded)
    }

    /**
     * Returns at once with a hidden, not yet loaded SpineActor whose files live in this actor's
     * directory. When loading ends, onLoaded runs before the skeleton is added to the village
     * content, and neither happens if the village life has been disposed.
     */
    protected fun loadSkeletonFromAtlas(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit
    ): SpineActor {
        val skeleton = SpineActor(landscapeView)
        skeleton.setVisible(false)
        // attachPendingSkeletons finds the skeleton by this name, so attachActorToSlot must use
        // skeletonName as actorName.
        skeleton.name = skeletonName
        val name = checkNotNull(actor.name)
        skeleton.setDirectory(name)
        skeleton.setAtlasName(atlasName)
        skeleton.setSkeletonNames(arrayOf("$skeletonName.skel"))
        skeleton.setDefaultAnimation(defAnimation)
        skeleton.setScale(scale)
        skeleton.onLoad { _ ->
            if (!getLife().isDisposed) {
                onLoaded(skeleton)
                getLife().content.addChild(skeleton)
            }
        }
        return skeleton
    }

    fun getEvents(): VillageEvents = getLife().events

    /**
     * Makes v the current command. syncedTracks is cleared before v.begin, so pairs added by begin
     * survive, and applyCommand sees the command after it has begun.
     */
    open fun setState(v: Action) {
        if (Debug.enabled && isDebug) {
            p("===" + actor.name + ".setState \"" + v.label + "\"")
        }
        v.stage = this
        currentCmd = v
        // When typeKey is the base Action class, the runtime class is used, so isIdle, isRunning
        // and currentCmdType compare against the concrete command class.
        currentCmdClass = if (v.typeKey == Action::class) v::class else v.typeKey
        syncedTracks.clear()
        v.begin()
        applyCommand(v)
    }

    /**
     * Throws IllegalStateException when nothing is recorded on track 0.
     */
    fun getMainTrack(): SpineTrackEntry {
        return checkNotNull(trackEntries[0])
    }

    /**
     * Replaces the current command right away and leaves the queue untouched; the creator is
     * picked from the class and the argument shapes.
     */
    fun setStateOf(clz: KClass<*>, vararg args: Any?) {
        setState(cmdFactory.create(clz, *args))
    }

    /**
     * The result comes from ArrayList.add, which is always true.
     */
    fun addCmd(cmd: Action): Boolean {
        return cmdQueue.add(cmd)
    }

    fun addCmdOf(clz: KClass<*>, vararg args: Any?): Boolean {
        return cmdQueue.add(cmdFactory.create(clz, *args))
    }

    /**
     * Gives the rotation that ends or starts a walk pose: "rotation/0" for straight poses when
     * forward, "rotation/45" and "rotation/from_45" for the 45° poses on their own side, with
     * "rotation/0" as fallback. The 90° poses and any mismatched side get null.
     */
    protected open fun getRotationAnimation(walkAnim: String, isForward: Boolean): String? {
        val rotStop = "rotation/0"
        return when {
            walkAnim in getStraightAnimations() -> if (isForward) rotStop else null
            walkAnim == "$moveMode/45" -> if (isForward) {
                if (spineObject.state.hasAnimation("rotation/45")) "rotation/45" else rotStop
            } else null
            walkAnim == "$moveMode/from_45" -> {
                if (!isForward) {
                    if (spineObject.state.hasAnimation("rotation/from_45")) "rotation/from_45" else rotStop
                } else null
            }
            else -> null
        }
    }

    /**
     * The Long is narrowed with toInt, so values above Int.MAX_VALUE wrap.
     */
    fun addDelay(ms: Long) {
        addCmd(DelayTask(ms.toInt()))
    }

    /**
     * Reads the track-0 animation: "/turn" and stop-like names give 0; "walk…" names or the walk
     * animation give walkSpeed × walkAnimSpeed; "run…" names give runSpeed; the two 45° rotations
     * give a ramp from the midpoint; anything else gives 0.
     */
    open fun getCurrentSpeed(): Float {
        val current = spineObject.state.getCurrent(0)
        if (current != null) {
            val animationName = current.animationName
            if (animationName != null && !animationName.contains("/turn")) {
                if (listOf("$moveMode/end", "$moveMode/finish", "$moveMode/stop", "rotation/0").contains(animationName)) {
                    return 0f
                }
                val base: Float
                val factor: Float
                if (!animationName.startsWith("walk") && animationName != getWalkAnimationName()) {
                    if (animationName.startsWith("run")) {
                        return runSpeed
                    }
                    val progress = current.trackTime / current.trackDuration
                    if (!listOf("rotation/45", "rotation/from_45").contains(animationName)) {
                        return 0f
                    }
                    // For the rotations, the value is 2 × |progress − 0.5|: 0 at the midpoint and
                    // 1 at either end, so progress 0.25 gives 0.5. It is not scaled by any speed.
                    base = abs(progress - 0.5f)
                    factor = 2f
                } else {
                    base = walkSpeed
                    factor = walkAnimSpeed
                }
                return base * factor
            }
        }
        return 0f
    }

    /**
     * Shows the actor, records startPos and starts animating toward the node, flipping first when
     * the direction changes. It returns false only when a flip is needed while the direction is
     * locked; the actor is shown and startPos updated even then.
     */
    open fun startMoveToNode(nodeId: Int): Boolean {
        actor.setVisible(true)
        startPos = getPosition()
        val target = path.getNode(nodeId).position.add(moveOffset)
        val delta = getImageSpaceDelta(startPos, target)
        val normal = delta.normalized()
        val isForward = normal.y > -0.1f
        // A target straight above or below in image space (delta.x = 0) counts as direction 1.
        val newDirection = if (delta.x > 0f) 2 else 1
        val isFlip = newDirection != direction
        if (isDirectionLocked && isFlip) {
            return false
        }
        // With turn animations the direction is set before any flip animation, so the completion
        // callbacks see the new facing.
        if (hasTurnAnimations && isFlip) {
            direction = newDirection
            val s = getWalkAnimationByAngle(acos(abs(normal.x)) * 57.29578f, isForward)
            val flipAnims = getFlipAnimations(trackAnimations[0], s)
            if (flipAnims != null) {
                if (spineObject.state.hasAnimation(flipAnims[0])) {
                    // A second flip animation is queued once after the first, and the walk starts
                    // when the last one completes.
                    var entry = runTransitionAnimations(trackAnimations[0], flipAnims[0], true)
                    if (flipAnims.size > 1) {
                        entry = playAnimation(0, flipAnims[1], false, true)
                    }
                    entry?.runOnComplete {
                        if (flipAnims[0] == "$moveMode/turn") {
                            // After a plain "turn", the character gets an initial x velocity of
                            // speed / inertia in the new direction's sign, scaled further by
                            // walkAnimSpeed when walking.
                            velocity.x = speed * MathUtil.toSign(direction) / inertia
                            if (moveMode == "walk") {
                                velocity.x = velocity.x * walkAnimSpeed
                            }
                        }
                        startWalkAnimation(delta)
                    }
                    return true
                }
                if (isDebug) {
                    p(
                        "=== WARNING: " + actor.name + ": no full flip animation found from: \"" + trackAnimations[0] +
                            "\" to \"" + s + "\". Animation can look weird"
                    )
                }
            }
            // Reached when no flip chain is listed for this pair, or its first animation is
            // missing; flip then tries the rotation animations.
            flip(isForward, s) { startWalkAnimation(delta) }
        } else {
            // Without turn animations, or when the direction does not change, the walk starts at
            // once in the new direction.
            direction = newDirection
            startWalkAnimation(delta)
        }
        return true
    }

    /**
     * Lists the animations that carry a walk pose across a direction change, such as
     * "$moveMode/turn" between straight poses or "$moveMode/45_to_flip_45" between 45° poses, or
     * null when canFlip refuses or the pair is not listed.
     */
    protected open fun getFlipAnimations(cur: String, next: String): Array<String>? {
        if (!canFlip(cur, next)) return null
        return when {
            cur in getStraightAnimations() -> when {
                next in getStraightAnimations() -> arrayOf("$moveMode/turn")
                next == "$moveMode/90" -> arrayOf("$moveMode/0_to_90")
                next == "$moveMode/from_90" -> arrayOf("$moveMode/0_to_from_90")
                else -> null
            }
            cur == "$moveMode/45" -> if (next == "$moveMode/45") arrayOf("$moveMode/45_to_flip_45") else null
            cur == "$moveMode/from_45" ->
                if (next == "$moveMode/from_45") arrayOf("$moveMode/from_45_to_flip_from_45") else null
            cur == "$moveMode/90" -> when (next) {
                "$moveMode/45" -> arrayOf("$moveMode/90_to_flip_45")
                "$moveMode/from_45" -> arrayOf("$moveMode/90_to_0")
                else -> null
            }
            cur == "$moveMode/from_90" -> when (next) {
                "$moveMode/45" -> arrayOf("$moveMode/from_90_to_0")
                "$moveMode/from_45" -> arrayOf("$moveMode/from_90_to_flip_from_45")
                else -> null
            }
            else -> null
        }
    }

    /**
     * Only the "walk/" animations are checked, so a character with run diagonals alone is treated
     * as having none.
     */
    protected fun detectAnimationFeatures() {
        hasTurnAnimations = spineObject.state.hasAnimation("walk/turn") ||
            spineObject.state.hasAnimation("walk/0_to_45")
        hasDiagonalAnimations = spineObject.state.hasAnimation("walk/45") ||
            spineObject.state.hasAnimation("walk/from_45")
    }

    /**
     * Plays or queues name on a track and records it, returning the entry or null when the
     * skeleton lacks it. A request for the same mapped name that is not queued reuses the stored
     * entry instead of restarting it.
     */
    open fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean = true,
        queued: Boolean = false,
        reverse: Boolean = false,
        delay: Float = 0f
    ): SpineTrackEntry? {
        val targetName = mapAnimationName(name)
        val oldName = mapAnimationName(trackAnimations[trackIndex])

        if (targetName == oldName && !queued) {
            val libEntry = trackEntries[trackIndex]
            // && binds tighter than ||, so a looping request always reuses, returning the stored
            // entry as it is (possibly null). A one-shot request reuses only an entry that has not
            // completed.
            if (libEntry != null && !libEntry.isComplete || loop) {
                return trackEntries[trackIndex]
            }
        }

        // A track above 0 with nothing recorded is first set empty, so the new animation mixes in
        // from the empty pose rather than cutting in.
        val entry = if (trackIndex > 0 && trackAnimations[trackIndex] == "") {
            spineObject.state.setEmptyAnimation(trackIndex, 0f)
            spineObject.state.addAnimation(trackIndex, targetName, loop, delay)
        } else if (queued) {
            spineObject.state.addAnimation(trackIndex, targetName, loop, delay)
        } else if (delay > 0.000001f) {
            // A delayed, non-queued request also empties the track first, so the delay counts from
            // now.
            spineObject.state.setEmptyAnimation(trackIndex, 0f)
            spineObject.state.addAnimation(trackIndex, targetName, loop, delay)
        } else {
            spineObject.state.setAnimation(trackIndex, targetName, loop)
        }

        // On failure both records are cleared, so the next call starts fresh instead of reusing
        // anything.
        if (entry.isNull) {
            trackAnimations[trackIndex] = ""
            trackEntries[trackIndex] = null
            val message = "===" + actor.name + ": No such animation \"" + targetName + "\" track:" + trackIndex
            severe(if (spineObject.state.isNull) "$message (state.isNull=true)" else message)
            return null
        }

        // The mix is looked up from the recorded, unmapped previous name, so it follows the same
        // names the tables use.
        val mixTime = getMixDuration(trackAnimations[trackIndex], name)
        val scaleFactor = getAnimSpeed() * getAnimationTimeScale(trackIndex, name)
        entry.setMixDuration(mixTime)
        entry.setTimeScale(scaleFactor)

        // Reversal is followed by an extra update(0) on top of the one below.
        if (reverse) {
            entry.setReverse(true)
            spineObject.update(0f)
        }
        // An update with zero time applies the new animation to the skeleton right away instead of
        // on the next frame.
        spineObject.update(0f)

        if (Debug.enabled && isDebug) {
            val dur = entry.trackDuration
            var msg = "===  " + actor.name + ": tr" + trackIndex + ": \"" + oldName + "\" > \"" + targetName +
                "\" mix=" + mixTime + " loop=" + loop + " dur=" + dur
            if (scaleFactor != 1f) msg = "$msg speed=$scaleFactor"
            if (queued) msg = "$msg queue"
            if (reverse) msg = "$msg reverse"
            p(if (queued && delay > 0.000001f) "$msg delay=$delay" else msg)

            if (name == trackAnimations[trackIndex]) {
                val current = trackEntries[trackIndex]
                p(
                    "===  " + actor.name + ": condition to reuse: " + !queued + " && (" +
                        (current != null && !current.isComplete) + " || " + loop + ")"
                )
            }
        }

        trackAnimations[trackIndex] = name
        trackEntries[trackIndex] = entry
        return entry
    }

    /**
     * Adds impulse / mass to the horizontal velocity; impulse x goes to velocity x and impulse y
     * to velocity z.
     */
    protected fun applyImpulse(impulse: Vector2, mass: Float) {
        velocity.x = velocity.x + impulse.x / mass
        velocity.z = velocity.z + impulse.y / mass
    }

    /**
     * The cast throws a ClassCastException if the landscape is not a VillageLandscape.
     */
    fun getVillageLandscape(): VillageLandscape {
        return landscapeView.landscape as VillageLandscape
    }

    fun setWalkMode() {
        moveMode = "walk"
        speed = walkSpeed
    }

    /**
     * SetOffset is queued first, so the offset is in place before the move toward the node starts.
     */
    fun addMoveWithOffset(nodeId: Int, dx: Float, dy: Float) {
        addCmd(SetOffset(dx, dy))
        addCmd(CommandMove(nodeId, CommandMove.MoveType.MOVE_OFFSET))
    }

    fun getLife(): VillageLifePart {
        return getVillageLandscape().life
    }

    /**
     * Names are looked up under "village/", so "bell" becomes "village/bell".
     */
    protected fun playSound(name: String, loop: Boolean = false): Sound {
        val sound = getLife().soundManager.getSound("village/$name")
        playSound(sound, loop)
        return sound
    }

    fun addMoveWithExactOffset(nodeId: Int, dx: Float, dy: Float) {
        addCmd(SetOffset(dx, dy))
        addCmd(CommandMove(nodeId, CommandMove.MoveType.MOVE_OFFSET_EXACT))
    }

    /**
     * 0.25 s by default. Leaving a "_flip_" pose or going from one rotation to another cuts with
     * no mix, and skipMix forces 0 for every pair.
     */
    protected open fun getMixDuration(cur: String, next: String): Float {
        if (skipMix) return 0f
        return when {
            cur.startsWith("$moveMode/") && cur.contains("_flip_") -> 0f
            cur.startsWith("rotation/") && next.startsWith("rotation/") -> 0f
            else -> 0.25f
        }
    }

    protected fun playSound(sound: Sound, loop: Boolean = false) {
        updateSoundPosition(sound)
        // -1 loops without end and 0 plays once.
        sound.setLoops(if (loop) -1 else 0)
        sound.play()
    }

    /**
     * Passes queue and then loop, in that order, as the two flags of the three-argument
     * constructor.
     */
    fun addPlayAnimation(name: String, loop: Boolean = false, queue: Boolean = false) {
        addCmd(PlayAnimation(name, queue, loop))
    }

    // Pans and attenuates the sound by the actor's place on screen and its depth
    protected fun updateSoundPosition(sound: Sound) {
        // Pan is the global screen x over viewport width, mapped to -1..1: the left edge gives -1,
        // the centre 0 and the right edge 1.
        val pan = container.localToGlobal(Vector2(actor.screenX, actor.screenY)).x /
            landscapeView.viewport.width * 2f - 1f
        // Volume multiplies three falloffs: exp(−|pan|/2), so pan 1 gives about 0.61; a depth
        // falloff beyond worldZ 740 that loses a factor of e every 500 units; and
        // MathUtil.smoothStep of the distance from the view's horizontal centre. Only the pan is
        // clamped.
        val volume = exp(-abs(pan) * 0.5f) *
            exp(-max(actor.worldZ - 740f, 0f) / 500f) *
            MathUtil.smoothStep(abs(actor.screenX / getVillageLandscape().view.width - 0.5f), 0.65f, 0.5f)
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(volume)
    }

    /**
     * Pushes the character along its facing with the speed of its current animation and switches
     * to Thinking once predicate returns true.
     */
    protected fun simpleStateUpdate(dt: Float, predicate: () -> Boolean) {
        val sign = MathUtil.toSign(direction)
        val currentSpeed = getCurrentSpeed()
        // With no speed, friction 6 brakes the leftover velocity faster than the usual inertia.
        val friction = if (currentSpeed > 1e-08f) inertia else 6f
        applyForce(Vector2(currentSpeed * sign, 0f), friction, dt)
        if (predicate()) {
            setStateOf(Thinking::class)
        }
    }

    /**
     * Queues one MOVE command for each node after the first on the found route, since route[0] is
     * the start node. It returns the full route length, so a route of 3 nodes queues 2 moves and
     * returns 3.
     */
    protected fun addRoute(from: Int, to: Int): Int {
        val route = path.findRoute(from, to)
        val size = route.size
        for (i in 1 until size) {
            addCmdOf(CommandMove::class, route[i], CommandMove.MoveType.MOVE)
        }
        if (Debug.enabled && isDebug) {
            p("===" + actor.name + ".addRouteToNode(" + from + "," + to + ") size:" + route.size)
            for (i in 1 until route.size) {
                p("===    " + i + ") " + route[i])
            }
        }
        return route.size
    }

    /**
     * Runs the sound later on the main thread and looks it up by name only when that happens.
     * checkNotNull throws IllegalStateException if the platform has no main thread.
     */
    protected fun playSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        val thread = checkNotNull(Platform.getMainThread())
        thread.schedule({ playSound(name, loop) }, delay)
    }

    /**
     * The wait ends when the track has no entry, its entry has completed, or it has no animation
     * name. onFinish runs before the switch to Thinking.
     */
    fun simpleStateUpdateWaitTrack(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) {
        simpleStateUpdate(dt) {
            val entry = trackEntries[trackIndex]
            if (entry != null && !entry.isComplete && entry.animationName != null) {
                false
            } else {
                onFinish()
                true
            }
        }
    }

    /**
     * Queues moves from the current position to nodeId along path, entering the graph at an end of
     * the nearest edge. Intermediate nodes use moveState and the last uses lastState; either being
     * MOVE_OFFSET also queues SetOffset with moveOffset before the affected moves. It returns the
     * route length, or 0 with nothing queued when there is no nearest edge.
     */
    fun addRouteToNode(
        nodeId: Int,
        moveState: CommandMove.MoveType = CommandMove.MoveType.MOVE,
        lastState: CommandMove.MoveType = CommandMove.MoveType.MOVE,
        toFront: Boolean = false
    ): Int {
        var offset = Vector2(0f)
        val offsetType = CommandMove.MoveType.MOVE_OFFSET
        // Only MOVE_OFFSET brings moveOffset into the target.
        if (lastState == offsetType || moveState == offsetType) {
            offset = moveOffset
        }
        val edge = path.findNearestEdge(getPosition()) ?: return 0
        val target = path.getNode(nodeId).position.add(offset)
        val toTarget = getPosition().sub(target)
        val toA = getPosition().sub(path.getNode(edge.nodeA).position)
        val dotA = toA.x * toTarget.x + toA.y * toTarget.y
        val toB = getPosition().sub(path.getNode(edge.nodeB).position)
        val dotB = toB.x * toTarget.x + toB.y * toTarget.y
        val fromA = getPosition().sub(path.getNode(edge.nodeA).position)
        val distA = fromA.x * fromA.x + fromA.y * fromA.y
        val fromB = getPosition().sub(path.getNode(edge.nodeB).position)
        val distB = fromB.x * fromB.x + fromB.y * fromB.y
        val startNode: Int
        // A squared distance of 100 means the actor stands within 10 units of that end, so that
        // end is the start.
        if (distA <= 100f) {
            startNode = edge.nodeA
        } else if (distB <= 100f) {
            startNode = edge.nodeB
        } else if (sign(dotA) == sign(dotB)) {
            // When both dot products share a sign, both ends lie on the same side relative to the
            // target, so the end nearer the target is taken. With differing signs, the end lying
            // toward the target is taken.
            val targetToA = target.sub(path.getNode(edge.nodeA).position)
            val targetDistA = targetToA.x * targetToA.x + targetToA.y * targetToA.y
            val targetToB = target.sub(path.getNode(edge.nodeB).position)
            startNode = if (targetDistA < targetToB.x * targetToB.x + targetToB.y * targetToB.y) {
                edge.nodeA
            } else {
                edge.nodeB
            }
        } else if (sign(dotA) > 0f) {
            startNode = edge.nodeA
        } else {
            startNode = edge.nodeB
        }
        val route = path.findRoute(startNode, nodeId)
        val cmds = ArrayList<Action>()
        if (route.isNotEmpty()) {
            val first = getPosition().sub(path.getNode(route[0]).position)
            // The first node is skipped when the actor is already within 10 units of it: route [4,
            // 7, 9] with the actor 5 units from node 4 queues moves to 7 and 9 only.
            val start = if (sqrt(first.x * first.x + first.y * first.y) > 10f) 0 else 1
            val last = route.size - 1
            // This loop stops before the last index, which gets lastState below; a one-node route
            // queues only that final move.
            for (i in start until last) {
                if (moveState == CommandMove.MoveType.MOVE_OFFSET) {
                    cmds.add(cmdFactory.create(SetOffset::class, offset))
                }
                cmds.add(cmdFactory.create(CommandMove::class, route[i], moveState))
            }
            if (lastState == CommandMove.MoveType.MOVE_OFFSET) {
                cmds.add(cmdFactory.create(SetOffset::class, offset))
            }
            cmds.add(cmdFactory.create(CommandMove::class, route.last(), lastState))
            if (Debug.enabled && isDebug) {
                p("===" + actor.name + ".addRouteToNode(" + startNode + "->" + nodeId + ") size:" + route.size)
                for (i in start until route.size) {
                    p("===    " + i + ") " + route[i])
                }
            }
        } else if (sqrt(toTarget.x * toTarget.x + toTarget.y * toTarget.y) > 10f) {
            // With no route, a single direct move is queued, but only when the target is more than
            // 10 units away.
            if (lastState == offsetType) {
                cmds.add(cmdFactory.create(SetOffset::class, offset))
            }
            cmds.add(cmdFactory.create(CommandMove::class, nodeId, lastState))
            if (Debug.enabled && isDebug) {
                p("===" + actor.name + ".addRouteToNode(" + nodeId + ") size:" + route.size)
                p("===    0) " + nodeId)
            }
        }
        // toFront keeps the commands' order and puts them before everything already queued.
        if (toFront) {
            cmdQueue.addAll(0, cmds)
        } else {
            cmdQueue.addAll(cmds)
        }
        return route.size
    }

    /**
     * The same as the name-based version, but it plays the given Sound object.
     */
    protected fun playSoundDelayed(delay: Long, sound: Sound, loop: Boolean = false) {
        val thread = checkNotNull(Platform.getMainThread())
        thread.schedule({ playSound(sound, loop) }, delay)
    }

    /**
     * The script runs when its RunScript command comes up; the callback is optional.
     */
    fun addScript(script: Script, onFinish: ((Script) -> Unit)? = null) {
        addCmd(RunScript(script, onFinish))
    }

    /**
     * Does nothing when the track is already recorded as empty; otherwise it mixes out over
     * mixDuration. The recorded entry is kept, so getMainTrack still returns it.
     */
    protected fun stopAnimation(trackIndex: Int, mixDuration: Float = 0f) {
        if (trackAnimations[trackIndex] == "") {
            return
        }
        spineObject.state.setEmptyAnimation(trackIndex, mixDuration)
        if (Debug.enabled && isDebug) {
            p(
                "===  " + actor.name + ": tr" + trackIndex + ": \"" + trackAnimations[trackIndex] +
                    "\" > \"\" mix=" + mixDuration
            )
        }
        trackAnimations[trackIndex] = ""
    }

    fun attachActorToSlot(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        // Replaces any earlier record under the same name and tries to attach right away; if the
        // skeleton is missing or has no texture yet, doTick keeps retrying.
        attachments[actorName] =
            Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        attachPendingSkeletons()
    }

    /**
     * Attaches an already available SpineActor at once and records it with obj set, so
     * attachPendingSkeletons skips it.
     */
    fun attachToSlot(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: GlActor
    ) {
        // A null name makes this cast throw, and an actor that is not a SpineActor fails the check
        // below.
        val name = actor.name as String
        val other = checkNotNull(actor as? SpineActor)
        val obj = other.spineObject
        spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
        attachments[name] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
    }

    /**
     * Pops the front of the queue and starts it through setState. An empty queue throws
     * IndexOutOfBoundsException.
     */
    fun nextCmd() {
        currentCmd = cmdQueue[0]
        cmdQueue.removeFirst()
        setState(currentCmd)
    }

    /**
     * With no predicate every queued command is removed; the current command keeps running.
     * Returns whether anything was removed.
     */
    fun removeCmd(predicate: (Action) -> Boolean = { true }): Boolean {
        return cmdQueue.removeAll(predicate)
    }

    /**
     * The vector's y is the world depth, and the point is projected at height 0.
     */
    fun toImageSpace(posWS: Vector2): Vector2 {
        // A depth below 1e-6 is reported and raised to 1e-6 in the caller's own vector before
        // projection.
        if (posWS.y < 1e-06f) {
            severe(actor.name + ".toImageSpace() z is too small: " + posWS.y + ". worldZ=" + actor.worldZ)
            posWS.y = 1e-06f
        }
        return landscapeView.camera.project(Vector3(posWS.x, 0f, posWS.y))
    }

    /**
     * Clears the Spine tracks, sets them empty and resets the skeleton to its setup pose, then
     * wipes both records, so later playAnimation calls never reuse an old entry.
     */
    fun clearTracks() {
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
        trackAnimations.fill("")
        trackEntries.fill(null)
        if (Debug.enabled && isDebug) {
            p("===  " + actor.name + ": clear all tracks")
        }
    }

    /**
     * Here z is the depth, checked and raised the same way, and y is kept as the height.
     */
    fun toImageSpace(posWS: Vector3): Vector2 {
        if (posWS.z < 1e-06f) {
            severe(actor.name + ".toImageSpace() z is too small: " + posWS.z + ". worldZ=" + actor.worldZ)
            posWS.z = 1e-06f
        }
        return landscapeView.camera.project(posWS)
    }

    /**
     * Tries the rotation for the current track-0 pose on the requested side, then on the other
     * side. Failing both, or without diagonal animations, it reports the missing flip through
     * severe (silently when the pose ends with "90") and completes at once.
     */
    protected fun flip(isForward: Boolean, nextAnim: String, onComplete: () -> Unit) {
        if (hasDiagonalAnimations) {
            val s = getRotationAnimation(trackAnimations[0], isForward)
            if (s != null && spineObject.state.hasAnimation(s)) {
                playRotation(s, nextAnim, isForward) { onComplete() }
            } else {
                val s1 = getRotationAnimation(trackAnimations[0], !isForward)
                if (s1 != null && spineObject.state.hasAnimation(s1)) {
                    playRotation(s1, nextAnim, !isForward) { onComplete() }
                } else {
                    if (!trackAnimations[0].endsWith("90")) {
                        severe(
                            "=== " + actor.name + ": no way to flip from \"" + trackAnimations[0] + "\" to \"" +
                                nextAnim + "\". Animation can look weird"
                        )
                    }
                    onComplete()
                }
            }
        } else {
            severe(
                "=== " + actor.name + ": no way to flip from \"" + trackAnimations[0] + "\" to \"" + nextAnim +
                    "\". Animation can look weird"
            )
            onComplete()
        }
    }

    /**
     * The depth is taken from the screen y through the camera, then both coordinates are
     * unprojected at that depth.
     */
    fun toWorldSpace(posIS: Vector2): Vector3 {
        return toWorldSpaceAtZ(posIS, landscapeView.camera.getZByScreenY(posIS.y))
    }

    /**
     * Removes the slot's skeleton and forgets the attachment, so it is not attached again.
     */
    fun detachFromSlot(actorName: String, slot: String) {
        spineObject.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    /**
     * Returns world x and y unprojected at depth z, with z unchanged as the third component.
     */
    fun toWorldSpaceAtZ(posIS: Vector2, z: Float): Vector3 {
        return Vector3(landscapeView.camera.unprojectX(posIS.x, z), landscapeView.camera.unprojectY(posIS.y, z), z)
    }

    // Keeps the actor from passing the village border near nodes 9, 3 and 15
    fun applyBorderLimit(dt: Float) {
        // Does nothing unless the graph has nodes 9, 3 and 15.
        if (path.hasNodes(listOf(9, 3, 15))) {
            val node9 = path.getNode(9).position
            val node3 = path.getNode(3).position
            val node15 = path.getNode(15).position
            // Applies only between node 9's x plus 5 and node 3's x, and at depths below the
            // midpoint of nodes 15 and 9.
            if (actor.worldX > node9.x + 5f && actor.worldX < node3.x &&
                actor.worldZ < (node15.y + node9.y) / 2f
            ) {
                val borderZ = VillageLandscape.getBorderZ() - 1f
                if (actor.worldZ > borderZ) {
                    velocity.z = 0f
                    // Stops depth motion and shrinks the overshoot past the border by exp(−10 dt)
                    // each call: at dt 0.1, an overshoot of 10 becomes about 3.7.
                    actor.worldZ = borderZ + (actor.worldZ - borderZ) * exp(-dt * 10f)
                }
            }
        }
    }

    /**
     * dist is the trigger radius. cachedActor is filled on the first tick that finds the named
     * actor; approachCount counts entries and isInside remembers the last result.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    ) {
        /**
         * Builds the record from a name and a radius alone.
         */
        constructor(actorName: String, radius: Float) : this(actorName, dist = radius)
    }

    /**
     * The slot parameters are passed unchanged to attachSkeletonToSlot. obj stays null until the
     * skeleton has been attached.
     */
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    companion object {}

    /**
     * INERTIA integrates force against friction; NO_INERTIA sets velocity to half the force each
     * step.
     */
    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    /**
     * Chooses where applyForce3d gets the turn angle that selects the speed factor.
     */
    enum class TurnMode {
        BY_DIRECTION,
        BY_ANIMATION
    }
}
