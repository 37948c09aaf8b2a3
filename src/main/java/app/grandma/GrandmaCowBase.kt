package app.grandma

import app.scene.ActionEvents
import app.welrivex.actions.Action
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The base of grandma's scenes: a scene that her controller runs on her actor, with her names for
 * the base's hooks.
 */
abstract class GrandmaCowBase(id: String, val controller: SpeechScript, actor: SpineActor, index: Int) :
    ActionEvents(id, actor, index, null) {
    /** The scene's start flags; the bench sends them with its interaction requests. */
    val variant get() = flags.toInt()

    init {
        // She walks and runs at grandpa's pace (UmbrellaGrandpa's speeds).
        walkSpeed = 2.2f
        // Walk 2.2 and run 5, set before any command runs.
        runSpeed = 5f
        cmdFactory.register(SkinDefaultState::class) { SkinDefaultState() }
    }

    // Grandma's names for the base's hooks
    override fun onStart() = setupTasks()
    protected open fun setupTasks() = super.onStart()
    override fun onReset() = addStateTasks()
    protected open fun addStateTasks() = super.onReset()
    override fun getRotationAnimation(walkAnim: String, isRun: Boolean) = getWalkReplacement(walkAnim, isRun)
    protected open fun getWalkReplacement(walkAnim: String, flag: Boolean) = super.getRotationAnimation(walkAnim, flag)
    override fun getTransitionDelay(cur: String, next: String) = getTransitionTime(cur, next)
    protected open fun getTransitionTime(cur: String, next: String) = super.getTransitionDelay(cur, next)
    override fun getSpeedScale(trackIndex: Int, name: String) = getSpeedFor(trackIndex, name)
    protected open fun getSpeedFor(trackIndex: Int, name: String) = super.getSpeedScale(trackIndex, name)
    /**
     * The delay ms defaults to 0, and other to null.
     */
    fun setLookTarget(type: ActorTarget, other: GlActor? = null, ms: Int = 0) = setTarget(type, other, ms)
    fun getLookTarget() = target
    override fun onApproach(data: ApproachData) = onActorVisible(data)
    protected open fun onActorVisible(data: ApproachData) = super.onApproach(data)
    protected fun ApproachData.getCachedActor() = cachedActor
    fun setTrackAnimation(trackIndex: Int, name: String, loop: Boolean) = playAnimation(trackIndex, name, loop)
    fun addAttachment(
        hand: Int, kind: Int, name: String, skin: String?, mass: Float, scale: Float, offset: Vector2, pivot: Vector2,
        mixDuration: Float, angle: Float
    ) = attachProp(hand, kind, name, skin, mass, scale, offset, pivot, mixDuration, angle)
    fun removeAttachment(name: String) = detachProp(name)

    /** Dresses her in the default skin. */
    inner class SkinDefaultState : Action() {
        override val label = "skinDefault"

        override fun begin() {
            // The skin is set first; setToSetupPose then resets bones and slots so the default
            // skin's attachments show.
            spineObject.skeleton.skin = "default"
            spineObject.skeleton.setToSetupPose()
            switchToThinking()
        }
    }
}
