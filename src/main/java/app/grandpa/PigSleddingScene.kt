/*
 * Runs a scene in which grandpa pulls the pig on a sled across the screen along a fixed route.
 * onBeforeRun hooks the pig actor so that, when the hook fires, the pig is shown and plays its
 * sled idle and wave animations. onStart places grandpa beyond one screen edge, attaches the sled
 * slot tied to the pig and sends him toward the opposite route end. Walking always uses the sled
 * walk animation, whose speed is scaled by inverseSpeed.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.grandpa.Controller
import app.mood.Mood
import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.math.Vector2
import app.welrivex.actions.IdleAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import rs.lib.mp.spine.SpineObject

class PigSleddingScene(controller: Controller, actor: Actor, private val mood: Mood, skipFlags: Int = 0) : UmbrellaGrandpa("grandpa_pig_sledding", controller, actor, skipFlags) {
    /**
     * This is the reciprocal of baseSpeed. It is applied both to the sled walk's playback rate and
     * to its movement speed.
     */
    private val inverseSpeed = 1f / this.baseSpeed
    private val walkAnimations = arrayOf("sled/walk")
    private val routeEnds = arrayOf(24, 22)

    private val pigSpine: SpineObject
        get() = villageDirector.pigActor.spineObject

    init {
        // The order of these node ids sets the sled route; 24 and 22 are its ends and match
        // routeEnds.
        setRouteGraph(villageDirector.getLandscapeMap().createRouteGraph(listOf(24, 5, 0, 23, 1, 21, 22)))
    }
    override fun onReset() {
        // Past the screen edge the crossing is over: he goes home there, out of sight.
        addCommandOf(ActionStart::class)
        addCommandOf(IdleAction::class)
    }

    override fun getWalkAnimationByAngle(r: Float, noCheck: Boolean): String {
        // The angle is ignored, so every walk direction plays sled/walk.
        return walkAnimations[0]
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        if (walkAnimations.contains(name)) return inverseSpeed
        return super.getSpeedScale(trackIndex, name)
    }

    companion object {
        /**
         * This does nothing once the village director is disposed. Otherwise it adds the pig,
         * makes it visible and builds its track-0 sequence: three sled/idle plays (the last
         * argument is false only on the first call), one sled/wave, then a looping sled/idle.
         */
        private fun startSledSequence(sled: PigSleddingScene, pig: Actor, actor: Actor) {
            if (sled.villageDirector.isDisposed) return
            sled.villageDirector.container.addChild(pig)
            sled.villageDirector.pigActor.isVisible = true
            val spine = sled.pigSpine
            spine.isPlaying = true
            for (i in 0..2) {
                spine.setAnimation(0, "sled/idle", false, i > 0)
            }
            spine.setAnimation(0, "sled/wave", false, true)
            spine.setAnimation(0, "sled/idle", true, true)
        }
    }

    override fun onBeforeRun() {
        super.onBeforeRun()
        val pig = villageDirector.pigActor
        pig.addListener { startSledSequence(this, pig, it) }
    }

    override fun getCurrentSpeed(): Float {
        // An empty track 0 means standing still, so the speed is 0. While sled/walk plays, the
        // speed is walkSpeed times inverseSpeed.
        return when (getSpineObject().getState().getCurrent(0)?.getAnimationName()) {
            walkAnimations[0] -> walkSpeed * inverseSpeed
            null -> 0f
            else -> super.getCurrentSpeed()
        }
    }

    override fun onDetach() {
        super.onDetach()
        detachSkeleton("pig", "sled")
    }

    override fun onStart() {
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        // Start 0 puts grandpa at the left screen edge and 35 world units further left, facing 2,
        // with offset 100 and target node 22 (routeEnds.last()). Start 1 mirrors this from the
        // right edge, with offset -100 and target node 24.
        val start = collider.nextInt(2)
        val screenPosition: Vector2
        when (start) {
            0 -> {
                screenPosition = Vector2(0f, 0f)
                // Each pass snaps world Z to the route at the current position, then pins screen X
                // to the edge, so the next pass snaps using the X left by the previous one.
                repeat(5) {
                    val position = Vector2(glActor.getWorldX(), glActor.getWorldZ())
                    val route = routeGraph.snapToRoute(position)
                    glActor.setWorldZ(route.y)
                    glActor.setScreenX(container.globalToLocal(screenPosition).x)
                }
                glActor.setWorldX(glActor.getWorldX() - 35)
                facing = 2
                addCommandOf(SetOffset::class, 100, 0)
                addCommandOf(SetRouteNodes::class, routeEnds.last(), true)
            }
            1 -> {
                screenPosition = Vector2(landscape.getRenderer().viewport.getWidth(), 0f)
                repeat(5) {
                    val position = Vector2(glActor.getWorldX(), glActor.getWorldZ())
                    val route = routeGraph.snapToRoute(position)
                    glActor.setWorldZ(route.y)
                    glActor.setScreenX(container.globalToLocal(screenPosition).x)
                }
                glActor.setWorldX(glActor.getWorldX() + 35)
                facing = 1
                addCommandOf(SetOffset::class, -100, 0)
                addCommandOf(SetRouteNodes::class, routeEnds.first(), true)
            }
            else -> throw Exception("Unknown start type: $start")
        }
        // The sled skeleton is attached to the sled slot and linked to "pig", drawn 5 units up on
        // the second offset argument.
        attachSkeletonSlot("sled", "sled", 1.0f, 1.0f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        getSpineObject().setSlotColorTransform("wite", ColorTransform.create(1f))


        super.onStart()
        getSpineObject().setUseCulling(false)
    }

}
