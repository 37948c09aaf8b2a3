package app.scene

import app.seltatia.ThinkingPair
import app.welrivex.actions.Action
import app.welrivex.actions.RainEffect
import app.welrivex.actions.RestAction
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.reflect.KClass

/**
 * The base of grandpa's and grandma's scenes: a character script that plays one scene on the
 * character's actor and finishes when the scene has nothing left to do.
 */
abstract class ActionEvents(
    id: String,
    actor: SpineActor,
    flags: Int,
    /** The scene this one runs inside, if any; the top scenes have none. */
    val parent: ActionEvents?
) : CharacterActor(id, actor, flags.toUInt()) {
    /** The village bus, on which the characters hear one another. */
    val commandQueue get() = getEvents()
    @JvmName("commandQueueOf")
    fun getCommandQueue() = commandQueue

    // The names that the scenes use for the members of CharacterActor

    protected fun hasFlag(flag: Int) = hasFlag(flag.toUInt())
    protected val baseSpeed get() = getAnimSpeed()
    protected val animTime get() = lifeTime
    val trackAnims get() = trackAnimations
    fun switchTo(clz: KClass<*>) = setStateOf(clz)
    @JvmName("getColliderRandom")
    fun getCollider() = random
    fun simpleStateUpdate(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) =
        simpleStateUpdateWaitTrack(trackIndex, dt, onFinish)
    fun advanceTrack(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    fun playTrack(trackIndex: Int, name: String, loop: Boolean = true, queued: Boolean = false) =
        playAnimation(trackIndex, name, loop, queued)
    fun addState(clz: KClass<*>, creator: (Array<out Any?>) -> Any) = cmdFactory.register(clz, creator)
    val view get() = spineActor
    val character get() = spineActor
    val body get() = spineActor
    @JvmName("setGravity")
    fun setGravityEnabled(v: Boolean) { isGravityEnabled = v }
    @JvmName("setWalkAnimSpeedTo")
    fun setWalkAnimSpeed(v: Float) { walkAnimSpeed = v }
    @JvmName("currentPosOf")
    fun getCurrentPos() = getPosition()
    @JvmName("animTimeOf")
    protected fun getAnimTime() = lifeTime
    @JvmName("spineObjectOf")
    fun getSpineObject() = spineObject
    @JvmName("cmdFactoryOf")
    fun getCmdFactory() = cmdFactory
    fun addAction(clz: KClass<*>, vararg args: Any?) = addCmdOf(clz, *args)
    @JvmName("addCommandOfType")
    fun <T : Any> addCommandOf(clz: KClass<T>, vararg args: Any?) = addCmdOf(clz, *args)
    /** Something is in his hands (a prop, the umbrella), so he does not stretch. */
    fun isBusy() = attachments.isNotEmpty()

    /**
     * Holds the named prop (a loaded skeleton) in the left (0) or right (1) hand, hung on the arm
     * (kind 1) or set by the feet (kind 2), at the offset and angle (degrees) from the slot; the
     * skin and the pivot stay the prop's own.
     */
    fun attachProp(
        hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2 = Vector2(0f),
        pivot: Vector2 = Vector2(0f), mixDuration: Float = 0f, angle: Float = 0f
    ) {
        val slot = (if (hand == 0) "left_" else "right_") + listOf("hand", "arm", "foot")[kind]
        attachActorToSlot(slot, slot, mass, scale, angle, 1f, 1f, offset.x, offset.y, mixDuration, false, name)
    }

    fun detachProp(name: String) {
        attachments[name]?.let { detachFromSlot(name, it.slot) }
    }

    /** The point of the route graph nearest to p. */
    fun snapToRoute(p: Vector2): Vector2 {
        val edge = path.findNearestEdge(p) ?: return p.copy()
        val a = path.getNode(edge.nodeA).position
        val ab = path.getNode(edge.nodeB).position.sub(a)
        val ap = p.sub(a)
        return a.add(ab.mul(((ap.x * ab.x + ap.y * ab.y) / (ab.x * ab.x + ab.y * ab.y)).coerceIn(0f, 1f)))
    }

    /** The pair this scene plays in with another character; assigning one links the two. */
    var physics: ThinkingPair? = null
        set(v) {
            field = v
            v?.linkPair()
            v?.enforceZOrder()
        }

    /** Whom the head turns to, and the actors that a random look picks from. */
    var target: GlActor? = null
        private set
    val targets = mutableListOf<GlActor>()
    private var lookMs = 0f
    private var lookSide = 0

    /** Looks at the given actor (for ms, 0: until the next look), or at one of targets at random. */
    fun setTarget(type: ActorTarget, other: GlActor? = null, ms: Int = 0) {
        target = when (type) {
            ActorTarget.TARGET -> other
            ActorTarget.RANDOM -> targets.randomOrNull(random)
            ActorTarget.RANDOM_FORWARD -> targets.filter { (it.worldX > actor.worldX) == (direction == 2) }.randomOrNull(random)
        }
        lookMs = ms.toFloat()
    }

    /** Whether the head may turn to look while the body plays baseAnim (not while asleep, reading, face down). */
    protected open fun canPlay(baseAnim: String) = true

    /** Turns the head (track 2) to the target's side, each frame of a seated clip; a timed look then ends. */
    fun updateLook(dt: Float) {
        if (lookMs > 0f) {
            lookMs -= dt * 1000f
            if (lookMs <= 0f) setTarget(ActorTarget.RANDOM)
        }
        val side = target?.let { if (it.worldX < actor.worldX) 1 else 2 } ?: return
        if (side == lookSide || !canPlay(trackAnimations[0])) return
        lookSide = side
        playAnimation(2, if (side == 1) "head/to_left" else "head/to_right", false)
    }

    /** Set when the scene starts going home: the queue is no longer refilled then. */
    private var isGoingHome = false
    private var blendTime = 0.25f

    /** The house, whose door plays as the characters come and go, and the pig that lives in it. */
    val house get() = villageActor("house", true)
    val pigActor get() = villageActor("pig", false)

    init {
        cmdFactory.register(ActionStart::class) { ActionStart() }
        cmdFactory.register(ClickAction::class) { ClickAction(it[0] as Int) }
        cmdFactory.register(StateAction3::class) { StateAction3(it[0] as Int) }
        cmdFactory.register(RestAction::class) { RestAction() }
        cmdFactory.register(RainEffect::class) { RainEffect(it.getOrNull(0)) }
    }

    private fun villageActor(name: String, visible: Boolean) =
        container.children.firstOrNull { it.name == name } as? SpineActor
            ?: getLife().spriteFactory.create(name).also {
                it.visible = visible
                it.spineObject.setPlaying(true)
                container.addChild(it)
            }

    /** An empty queue that no hook refills ends the scene; after going home nothing refills it. */
    override fun initialize() {
        if (!isGoingHome) onReset()
        if (cmdQueue.isEmpty()) finish()
    }

    override fun doStart() {
        initActor()
        onBeforeRun()
        super.doStart()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        updateState(delta)
    }

    override fun doFinish() {
        reset()
        super.doFinish()
    }

    /** Loads what the scene shows besides the character (props, other skeletons). */
    protected open fun initActor() {}

    /** Runs right before the scene starts. */
    open fun onBeforeRun() {}

    /** Refills the empty queue; a scene that adds nothing here ends. */
    protected open fun onReset() {}

    /** Runs every frame after the current command, with the frame's milliseconds. */
    protected open fun updateState(t: Long) {}

    /** Undoes what the scene left on the stage, when it finishes. */
    protected open fun reset() {}

    /** The pace of the whole scene: every clip plays this much faster. */
    open fun getSpeedScale(): Float = 1f

    /** One clip's time scale, on top of the scene's pace. */
    protected open fun getAnimationDuration(index: Int, name: String): Float = super.getAnimationTimeScale(index, name)

    protected open fun getSpeedScale(trackIndex: Int, name: String): Float = getAnimationDuration(trackIndex, name)

    /** The mix time from one clip to the next; the blend time stands for the usual mix. */
    protected open fun getTransitionDelay(cur: String, next: String): Float =
        super.getMixDuration(cur, next).let { if (it > 0f) blendTime else it }

    protected fun setBlendTime(time: Float) {
        blendTime = time
    }

    override fun getAnimSpeed() = getSpeedScale()

    override fun getAnimationTimeScale(trackIndex: Int, name: String) = getSpeedScale(trackIndex, name)

    override fun getMixDuration(cur: String, next: String) = getTransitionDelay(cur, next)

    /** The character's and the house's clips for going into the house, by stage (0: the plain one). */
    open fun getOpenHomeAnimation(stage: Int) = Pair("home_in", "open_home_in")

    /** Goes into the house; queued waits for the clip on track 0 to end. */
    open fun playOpenHome(queued: Boolean) {
        val (anim, houseAnim) = getOpenHomeAnimation(0)
        playWithHouse(anim, houseAnim, queued)
    }

    /** The character's and the house's clips for coming out of the house, in the given mode. */
    open fun getCloseHomeAnimation(mode: Boolean) = Pair("home_out", "open_home_out")

    /** Plays the character's clip on track 0 and the house's door clip in step, then the house idles. */
    protected fun playWithHouse(anim: String, houseAnim: String, queued: Boolean = false): SpineTrackEntry? {
        val entry = playAnimation(0, anim, false, queued)
        val door = house.spineObject.state.setAnimation(0, houseAnim, false)
        door.setTimeScale(getSpeedScale())
        house.spineObject.state.addAnimation(0, "idle", true, 0f)
        if (entry != null) syncedTracks.add(Pair(entry, door))
        return entry
    }

    /** Goes back into the house: the last step of every scene. */
    open inner class ActionStart : Action() {
        override val label: String = "goHome"

        override fun begin() {
            isGoingHome = true
            playOpenHome(false)
        }

        override fun update2(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime) { spineActor.visible = false }
        }
    }

    /** Comes out of the house: the first step of a scene that starts at home. */
    inner class ClickAction(private val mode: Int) : Action() {
        override val label: String = "comeOut($mode)"

        override fun begin() {
            // A scene may pop back in and out (a forgotten thing): coming out refills it again.
            isGoingHome = false
            spineActor.visible = true
            val (anim, houseAnim) = getCloseHomeAnimation(mode != 0)
            playWithHouse(anim, houseAnim)
        }

        override fun update2(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
        }
    }

    /** Turns to a side: 0 right, 1 left. */
    inner class StateAction3(private val side: Int) : Action() {
        override val label: String = "turn($side)"

        override fun begin() {
            direction = if (side == 0) 2 else 1
            updateDirection()
            switchToThinking()
        }
    }

    /** Whom a look target means: the given actor, or one picked at random (ahead of the face). */
    enum class ActorTarget {
        TARGET,
        RANDOM,
        RANDOM_FORWARD
    }
}
