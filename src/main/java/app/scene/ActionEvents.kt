package app.scene

import app.seltatia.ThinkingPair
import app.welrivex.actions.Action
import app.welrivex.actions.RainEffect
import app.welrivex.actions.RestAction
import app.welrivex.actions.Thinking
import events.EventBus
import light.fillColorTransform
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import sound.Sound
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.random.Random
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
    /**
     * True only for a scene running inside another.
     */
    fun isInScene() = parent != null
    @JvmName("commandQueueOf")
    fun getCommandQueue() = commandQueue

    // The names that the scenes use for the members of CharacterActor

    protected fun hasFlag(flag: Int) = hasFlag(flag.toUInt())
    protected val baseSpeed get() = getAnimSpeed()
    @JvmName("baseSpeedOf")
    protected fun getBaseSpeed() = getAnimSpeed()
    fun switchTo(clz: KClass<*>) = setStateOf(clz)
    @JvmName("getColliderRandom")
    fun getCollider() = random
    fun advanceTrack(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    fun seekTrack(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    fun updateAnimation(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    fun playTrack(trackIndex: Int, name: String, loop: Boolean = true, queued: Boolean = false) =
        playAnimation(trackIndex, name, loop, queued)
    fun playTrackAnim(trackIndex: Int, name: String, loop: Boolean, queued: Boolean = false) = playTrack(trackIndex, name, loop, queued)
    /** Plays the named skeleton's clip beside the character (the umbrella's). */
    protected fun playAnimation(skeletonName: String, anim: String, scale: Float) = loadSkeleton(skeletonName, anim, scale)
    /** Takes the named prop, hung on the slot of its own name (the umbrella), away. */
    protected fun stopAnimation(name: String) = detachFromSlot(name, name)
    protected fun playSoundAfter(delay: Long, name: String) = playSoundDelayed(delay, name)
    protected val trackLinks get() = syncedTracks
    fun getRuleId() = id
    @JvmName("currentCmdTypeOf")
    fun getCurrentCmdType() = currentCmdType
    fun getState() = currentCmdType
    fun addState(clz: KClass<*>, creator: (Array<out Any?>) -> Any) = cmdFactory.register(clz, creator)
    val character get() = spineActor
    val body get() = spineActor
    val bodyActor get() = spineActor
    @JvmName("setGravity")
    fun setGravityEnabled(v: Boolean) { isGravityEnabled = v }
    @JvmName("setWalkAnimSpeedTo")
    fun setWalkAnimSpeed(v: Float) { walkAnimSpeed = v }
    @JvmName("walkAnimSpeedOf")
    protected fun getWalkAnimSpeed() = walkAnimSpeed
    @JvmName("currentPosOf")
    fun getCurrentPos() = getPosition()
    @JvmName("animTimeOf")
    protected fun getAnimTime() = lifeTime
    @JvmName("spineObjectOf")
    fun getSpineObject() = spineObject
    @JvmName("cmdFactoryOf")
    fun getCmdFactory() = cmdFactory
    fun addAction(clz: KClass<*>, vararg args: Any?) = addCmdOf(clz, *args)
    val actionFactories get() = cmdFactory
    val actionRegistry get() = cmdFactory
    fun updateCommands(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    protected fun advanceTime(dt: Float, predicate: () -> Boolean) = simpleStateUpdate(dt, predicate)
    protected fun moveUntil(dt: Float, predicate: () -> Boolean) = simpleStateUpdate(dt, predicate)
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean) = playAnimation(trackIndex, name, loop)
    fun stopAllAnimations() = clearTracks()
    fun updatePose() = updateDirection()
    fun refreshPosition() = updateDirection()
    protected fun playVillageSound(name: String, loop: Boolean = false) = playSound(name, loop)
    protected fun createSound(name: String) = playSound(name)
    protected fun updateSoundPan(sound: Sound) = updateSoundPosition(sound)
    protected fun updatePan(sound: Sound) = updateSoundPosition(sound)
    protected fun attachActor(name: String, anim: String, scale: Float) = loadSkeleton(name, anim, scale)
    protected fun loadProp(name: String, anim: String, scale: Float) = loadSkeleton(name, anim, scale)
    protected fun createSpineActor(name: String, anim: String, scale: Float) = loadSkeleton(name, anim, scale)
    @JvmName("velocityOf")
    fun getVelocity() = velocity
    fun getTransform() = velocity
    @JvmName("setSpeedTo")
    fun setSpeed(s: Float) { speed = s }
    fun standStill() = resetMoveState()
    @JvmName("villageDirectorOf")
    fun getVillageDirector() = getLife()
    @JvmName("spineActorOf")
    fun getSpineActor() = spineActor
    @JvmName("turnSpeedOf")
    fun getTurnSpeed() = inertia
    /** The skeleton's x scale sign: the art faces left, so facing right (2) flips it to -1 (a digger steps back along it). */
    fun facingSign() = -MathUtil.toSign(direction).toFloat()
    fun setFlag(locked: Boolean) { isDirectionLocked = locked }
    fun setPrevPos(p: Vector2) { startPos = p }
    /** The scene's start flags. */
    @JvmName("variantOf")
    fun getVariant() = flags.toInt()
    /** Plays as playAnimation, speed times as fast. */
    fun setTrack(trackIndex: Int, name: String, loop: Boolean, queued: Boolean, reverse: Boolean, speed: Float) =
        playAnimation(trackIndex, name, loop, queued, reverse)?.also { it.setTimeScale(it.getTimeScale() * speed) }
    /** The view, whose light model lights the characters. */
    protected val world get() = landscapeView
    protected val renderContext get() = landscapeView
    /** Lights the character as the ground again, after a light of its own. */
    fun resetColorTransform() = landscapeView.context.fillColorTransform(spineObject.requestColorTransform(), spineActor.distanceMeters, "ground")
    /** The character that posted the event. */
    val EventBus.Event.data get() = target as? CharacterActor
    /** Something is in his hands (a prop, the umbrella), so he does not stretch. */
    fun isBusy() = attachments.isNotEmpty()
    @get:JvmName("busy")
    val isBusy get() = isBusy()
    fun isDogNearby() = isBusy()
    val actionFactory get() = cmdFactory
    val commandFactory get() = cmdFactory
    val animationEntries get() = trackEntries
    fun updateAnimFlags() = detectAnimationFeatures()
    @JvmName("landscapeViewOf")
    protected fun getLandscape() = landscapeView
    fun tickTrack(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    fun advanceSpine(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    fun startIdle() = playAnimation(0, "idle/default")
    fun hasStretched() = isBusy()
    val isOutside get() = isBusy()
    fun hasUmbrella() = isBusy()
    fun isPaused() = isBusy()
    fun isStretched() = isBusy()
    fun isHurrying() = isBusy()
    fun goTo(nodeId: Int) = addRouteToNode(nodeId)
    fun interruptCommands() = removeCmd()
    fun clearAnimations() = clearTracks()
    fun stopMovement() = resetMoveState()
    fun setRenderMode(mode: Int) = spineObject.setRenderMode(mode)
    @JvmName("setDebugLogTo")
    protected fun setDebugLog(v: Boolean) { isDebug = v }
    /**
     * Reads and writes go straight through to walkAnimSpeed.
     */
    protected var walkMultiplier by this::walkAnimSpeed
    /**
     * Reads and writes go straight through to tuningValue.
     */
    protected var moveMultiplier by this::tuningValue
    /** The landscape the scene plays in, which keeps the landscape's info. */
    protected val landscapeContext get() = getVillageLandscape()
    /** The scenes' names for draws from the collider. */
    protected fun Random.getRatio() = nextFloat()
    protected fun Random.getRandomInt(from: Int, until: Int) = nextInt(from, until)
    protected fun Random.randomInt(from: Int, until: Int) = nextInt(from, until)
    protected fun Random.isReversed() = nextBoolean()
    protected val Random.isClear get() = nextBoolean()
    protected fun Random.nextIntBetween(from: Int, until: Int) = nextInt(from, until)
    protected fun Random.getValue() = nextFloat()

    /**
     * Holds the named prop (a loaded skeleton) in the left (0) or right (1) hand, hung on the arm
     * (kind 1) or set by the feet (kind 2), at the offset and angle (degrees) from the slot; the
     * skin and the pivot stay the prop's own.
     */
    fun attachProp(
        hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2 = Vector2(0f),
        pivot: Vector2 = Vector2(0f), mixDuration: Float = 0f, angle: Float = 0f
    ) {
        // Hand 0 is left, any other value right. Kind indexes hand, arm, foot, so any kind outside
        // 0..2 throws. Example: hand 1, kind 2 gives "right_foot".
        val slot = (if (hand == 0) "left_" else "right_") + listOf("hand", "arm", "foot")[kind]
        // The slot name doubles as the bone name; the x and y scales stay 1.
        attachActorToSlot(slot, slot, mass, scale, angle, 1f, 1f, offset.x, offset.y, mixDuration, false, name)
    }

    fun showProp(hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2, pivot: Vector2, mixDuration: Float) =
        attachProp(hand, kind, name, skin, mass, scale, offset, pivot, mixDuration)
    fun attachObject(hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2, pivot: Vector2, mixDuration: Float, angle: Float) =
        attachProp(hand, kind, name, skin, mass, scale, offset, pivot, mixDuration, angle)
    fun addProp(
        hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2 = Vector2(0f),
        pivot: Vector2 = Vector2(0f), mixDuration: Float = 0f, angle: Float = 0f
    ) = attachProp(hand, kind, name, skin, mass, scale, offset, pivot, mixDuration, angle)

    fun detachProp(name: String) {
        // An unknown name does nothing; the slot comes from what was recorded when the prop was
        // attached.
        attachments[name]?.let { detachFromSlot(name, it.slot) }
    }
    fun removeChildActor(name: String) = detachProp(name)
    fun detachActor(name: String) = detachProp(name)
    fun detachObject(name: String) = detachProp(name)
    fun removeProp(name: String) = detachProp(name)
    fun attachActor(
        hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2, pivot: Vector2 = Vector2(0f),
        mixDuration: Float = 0f, angle: Float = 0f
    ) = attachProp(hand, kind, name, skin, mass, scale, offset, pivot, mixDuration, angle)
    fun spawnActor(hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2) =
        attachProp(hand, kind, name, skin, mass, scale, offset)
    protected fun initSkin(name: String, anim: String, scale: Float) = loadSkeleton(name, anim, scale)
    fun detachSkeleton(actorName: String, slot: String) = detachFromSlot(actorName, slot)
    fun attachSkeletonSlot(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float,
        mixDuration: Float, discardSlot: Boolean, actorName: String
    ) = attachActorToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actorName)

    /** The point of the route graph nearest to p. */

    /** The pair this scene plays in with another character; assigning one links the two. */
    var thinkingPair: ThinkingPair? = null
        set(v) {
            field = v
            // Only a non-null pair is linked and reordered; null just clears the field.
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
            // An empty targets list leaves no target. The pick uses the scene's own random.
            ActorTarget.RANDOM -> targets.randomOrNull(random)
            // Facing right (2) keeps actors with a larger x; any other facing keeps those at the
            // same x or smaller.
            ActorTarget.RANDOM_FORWARD -> targets.filter { (it.worldX > actor.worldX) == (direction == 2) }.randomOrNull(random)
        }
        // 0 leaves the timer off, since updateLook counts down only a positive time.
        lookMs = ms.toFloat()
    }
    fun startAction(type: ActorTarget) = setTarget(type)
    fun lookAt(type: ActorTarget, other: GlActor? = null) = setTarget(type, other)

    /** Goes home: the queue is no longer refilled, and he walks in through the door. */
    fun startAction() {
        // Set before the clip starts, so the next initialize neither refills the queue nor keeps
        // the scene waiting.
        isGoingHome = true
        playOpenHome(false)
    }

    /** Whether the head may turn to look while the body plays baseAnim (not while asleep, reading, face down). */
    protected open fun canPlay(baseAnim: String) = canPlayAnimation(baseAnim)
    protected open fun canPlayAnimation(baseAnim: String) = isBaseAnimInterruptible(baseAnim)
    protected open fun isBaseAnimInterruptible(baseAnim: String) = true

    /** Turns the head (track 2) to the target's side, each frame of a seated clip; a timed look then ends. */
    fun updateLook(dt: Float) {
        if (lookMs > 0f) {
            // Example: 1500 ms at dt 0.016 runs out after about 94 frames.
            lookMs -= dt * 1000f
            // This pick passes ms 0, so the new look is untimed.
            if (lookMs <= 0f) setTarget(ActorTarget.RANDOM)
        }
        // No target means no head turn. A target at the same x counts as the right side (2).
        val side = target?.let { if (it.worldX < actor.worldX) 1 else 2 } ?: return
        // The clip plays only on a change of side. A refused base clip leaves lookSide as it was,
        // so the turn is tried again next frame.
        if (side == lookSide || !canPlay(trackAnimations[0])) return
        lookSide = side
        playAnimation(2, if (side == 1) "head/to_left" else "head/to_right", false)
    }
    fun advanceClock(dt: Float) = updateLook(dt)

    /** Set when the scene starts going home: the queue is no longer refilled then. */
    private var isGoingHome = false
    /**
     * In seconds; it replaces every positive mix the base reports.
     */
    private var blendTime = 0.25f

    /** The house, whose door plays as the characters come and go, and the pig that lives in it. */
    val house get() = getLife().house
    val pigActor get() = getLife().pigActor

    init {
        // Registered at construction, so every scene can queue these by class.
        cmdFactory.register(ActionStart::class) { ActionStart() }
        // The first argument must be an Int, or the cast throws.
        cmdFactory.register(ClickAction::class) { ClickAction(it[0] as Int) }
        cmdFactory.register(TurnCommand::class) { TurnCommand(it[0] as Int) }
        cmdFactory.register(RestAction::class) { RestAction() }
        // The argument is optional; with none, RainEffect gets null.
        cmdFactory.register(RainEffect::class) { RainEffect(it.getOrNull(0)) }
    }

    /**
     * An empty queue that no hook refills ends the scene; after going home nothing refills it. Till
     * then a scene with its own Thinking, which thinks again each frame, waits in it instead.
     */
    override fun initialize() {
        // The refill hooks run only until going home starts.
        if (!isGoingHome) onReset()
        // The exact class is compared, so a subclass of Thinking keeps the scene running on an
        // empty queue.
        if (cmdQueue.isEmpty() && (isGoingHome || currentCmd::class == Thinking::class)) finish()
    }

    override fun doStart() {
        // Props load before onBeforeRun, and the walk mode is set before the base's start.
        initActor()
        onBeforeRun()
        // The scene sets off at the character's walking pace (the base's speed is no walker's).
        setWalkMode()
        super.doStart()
    }

    override fun doFinish() {
        // The release chain ends in clearState, before the base's finish.
        release()
        super.doFinish()
    }

    /** Loads what the scene shows besides the character (props, other skeletons). */
    protected open fun initActor() {}

    /** Runs every frame after the current command, with the frame's milliseconds. */
    protected open fun updateState(t: Long) {}

    /** Undoes what the scene left on the stage, when it finishes; clearState is the last of it. */
    protected open fun reset() = clearState()
    protected open fun clearState() {}

    // The names that the scenes use for the hooks: each runs the next, and the last the hook itself
    override fun onStart() = setup()
    protected open fun setup() = addActions()
    protected open fun addActions() = buildSchedule()
    protected open fun buildSchedule() = enqueueActions()
    protected open fun enqueueActions() = setupAnimations()
    protected open fun setupAnimations() = onActivate()
    protected open fun onActivate() = enter()
    protected open fun enter() = buildScenario()
    /** Runs scheduleBehaviors after what the scene queues before it. */
    protected open fun buildScenario() {
        scheduleBehaviors()
        // Runs after scheduleBehaviors, so what the scene queued there is in place first.
        super.onStart()
    }
    protected open fun scheduleBehaviors() {}
    /**
     * Called from initialize to refill the queue; the chain ends in addBehaviors, empty by
     * default.
     */
    override fun onReset() = pickAction()
    protected open fun pickAction() = onTick()
    protected open fun onTick() = setupActions()
    protected open fun setupActions() = addBehaviors()
    protected open fun addBehaviors() {}
    /**
     * Each frame: the chain ends in updateState.
     */
    override fun onUpdate(dt: Long) = updateCupAlpha(dt)
    protected open fun updateCupAlpha(t: Long) = updateState(t)
    /**
     * The chain ends in reset, then clearState.
     */
    protected open fun release() = onHide()
    protected open fun onHide() = onAttach()
    protected open fun onAttach() = onDispose()
    protected open fun onDispose() = onDetach()
    protected open fun onDetach() = unregisterListeners()
    protected open fun unregisterListeners() = dispose()
    protected open fun dispose() = reset()
    override fun getCurrentSpeed() = getCurrentSpeedImpl()
    protected open fun getCurrentSpeedImpl() = getCurrentSpeedScale()
    /**
     * The last link calls the base; an override that skips it drops the base's speed.
     */
    protected open fun getCurrentSpeedScale() = super.getCurrentSpeed()
    override fun getWalkAnimationByAngle(angle: Float, isForward: Boolean) = getWalkAnimation(angle, isForward)
    protected open fun getWalkAnimation(angle: Float, isForward: Boolean) = computeAnimName(angle, isForward)
    protected open fun computeAnimName(angle: Float, isForward: Boolean): String = getModeAnimationName(angle, isForward)
    /**
     * The last link calls the base's choice of walk clip by angle.
     */
    protected open fun getModeAnimationName(angle: Float, isForward: Boolean): String = super.getWalkAnimationByAngle(angle, isForward)
    override fun setState(v: Action) = prepareAction(v)
    protected open fun prepareAction(v: Action) = clearAttachments(v)
    /**
     * The last link hands the action to the base.
     */
    protected open fun clearAttachments(action: Action) = super.setState(action)
    /** Handles a tap at the screen x; true when the scene used it. */
    open fun onTap(x: Int) = false

    /** The pace of the whole scene: every clip plays this much faster. */
    open fun getSpeedScale(): Float = 1f

    /** One clip's time scale, on top of the scene's pace. */
    protected open fun getAnimationDuration(trackIndex: Int, name: String): Float = super.getAnimationTimeScale(trackIndex, name)

    /**
     * By default the base's time scale for the clip.
     */
    protected open fun getSpeedScale(trackIndex: Int, name: String): Float = getAnimationDuration(trackIndex, name)

    /** The mix time from one clip to the next; the blend time stands for the usual mix. */
    protected open fun getTransitionDelay(cur: String, next: String): Float =
        super.getMixDuration(cur, next).let { if (it > 0f) blendTime else it }

    protected fun setBlendTime(time: Float) {
        // Affects only mixes looked up after this call.
        blendTime = time
    }

    /**
     * Every clip's speed comes from the scene's pace.
     */
    override fun getAnimSpeed() = getSpeedScale()

    override fun getAnimationTimeScale(trackIndex: Int, name: String) = getSpeedScale(trackIndex, name)

    override fun getMixDuration(cur: String, next: String) = getTransitionDelay(cur, next)

    /** The character's and the house's clips for going into the house, by stage (0: the plain one). */
    open fun getOpenHomeAnimation(stage: Int) = Pair("home_in", "open_home_in")

    /** Goes into the house; queued waits for the clip on track 0 to end. */
    open fun playOpenHome(queued: Boolean) {
        // Always stage 0.
        val (anim, houseAnim) = getOpenHomeAnimation(0)
        playWithHouse(anim, houseAnim, queued)
    }

    /** The character's and the house's clips for coming out of the house, in the given mode. */
    open fun getCloseHomeAnimation(mode: Boolean) = Pair("home_out", "open_home_out")

    /** Plays the character's clip on track 0 and the house's door clip in step, then the house idles. */
    protected fun playWithHouse(anim: String, houseAnim: String, queued: Boolean = false): SpineTrackEntry? {
        // Not looped; queued waits for the current clip on track 0.
        val entry = playAnimation(0, anim, false, queued)
        // The door clip is set directly on the house's track 0, replacing whatever played there.
        val door = house.spineObject.state.setAnimation(0, houseAnim, false)
        // The door runs at the scene's pace.
        door.setTimeScale(getSpeedScale())
        // Looped idle queued with no delay, so the door idles once its clip ends.
        house.spineObject.state.addAnimation(0, "idle", true, 0f)
        // Only a started character clip is paired. If none started, the door still plays,
        // unpaired.
        if (entry != null) syncedTracks.add(Pair(entry, door))
        return entry
    }

    /** Goes back into the house: the last step of every scene. */
    open inner class ActionStart : Action() {
        override val label: String = "goHome"

        /**
         * Begins going home: see startAction.
         */
        override fun begin() = startAction()

        override fun update2(deltaTime: Float) {
            // Waits on track 0, the going-in clip; the block hides the actor.
            simpleStateUpdateWaitTrack(0, deltaTime) { spineActor.visible = false }
        }
    }

    /** Comes out of the house: the first step of a scene that starts at home. */
    inner class ClickAction(private val mode: Int) : Action() {
        override val label: String = "comeOut($mode)"

        override fun begin() {
            // A scene may pop back in and out (a forgotten thing): coming out refills it again.
            isGoingHome = false
            // He comes out at the door (node 2), wherever the last scene left him (the ski run ends at an edge).
            spineActor.worldPositionXZ = getLife().path.getNode(2).position
            spineActor.visible = true
            // Any mode other than 0 asks for the other way out.
            val (anim, houseAnim) = getCloseHomeAnimation(mode != 0)
            playWithHouse(anim, houseAnim)
        }

        override fun update2(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
        }
    }

    /** Turns to a side: 0 left, 1 right (the mower's lines turn back, a moonwalk starts facing left). */
    inner class TurnCommand(private val side: Int) : Action() {
        override val label: String = "turn($side)"

        override fun begin() {
            // Side 0 faces left (1); any other side faces right (2).
            direction = if (side == 0) 1 else 2
            updateDirection()
            // The turn is immediate; the command hands over to thinking at once.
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
