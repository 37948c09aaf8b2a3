/*
 * Runs a scene in which grandpa crosses the screen on a route while the village pig runs beside
 * him. Construction builds the route graph from one of two spawn-id lists. onStart puts grandpa
 * just past a random screen edge and queues his commands, onUpdate keeps the pig beside him and
 * plays pig sounds, and onDetach takes the pig off the stage.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.grandpa.Controller
import rs.lib.mp.math.MathUtil
import kotlin.random.Random as RandomGenerator
import rs.lib.mp.math.Vector2
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RainEffect
import kotlin.random.Random

class PigPursuitScene(controller: Controller, actor: Actor) : UmbrellaGrandpa("grandpa_pig_pursuit", controller, actor, 0) {
    private val spine = villageDirector.pigActor.spineObject
    /**
     * The fixed seed makes the sequence of pig sound files the same each time a scene is built.
     */
    private val rng = RandomGenerator(2)
    private var nextSoundTime = 0f
    /**
     * This is evaluated once, on first use in init, where collider.isReversed() picks the tree
     * spawn ids or the plant spawn ids.
     */
    private val pigRoute = lazy { if (collider.isReversed()) villageDirector.treeSpawnIds else villageDirector.plantSpawnIds }
    private val pigRouteIds: List<Int> get() = pigRoute.value

    companion object {
        private fun playRunAnimation(scene: PigPursuitScene, actor: Actor) {
            scene.spine.setAnimation(0, "run", true)
        }
    }

    override fun onReset() {
        addCommandOf(IdleAction::class)
    }

    override fun onBeforeRun() {
        super.onBeforeRun()
        val pig = villageDirector.pigActor
        pig.addListener { playRunAnimation(this, it) }
    }

    override fun onDetach() {
        super.onDetach()
        if (villageDirector.pigActor.stage != null) {
            villageDirector.container.removeChild(villageDirector.pigActor)
        }
    }

init {
        val graph = villageDirector.getLandscapeMap().createRouteGraph(pigRouteIds)
        setRouteGraph(graph)
        origin.y = -30f
    }

    override fun onStart() {
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        addCommandOf(RainEffect::class, this)
        // nextInt(2) gives 0 or 1, so direction is -1 or 1. For 1, grandpa is pinned to screen X
        // 0, moved 240 further left in world X and aimed at the last route id; for -1 he starts at
        // the right edge and aims at the first id.
        val direction = (collider.nextInt(2) * 2 - 1)
        val screenPosition = Vector2(if (direction > 0) 0f else landscape.getRenderer().viewport.getWidth(), 0f)
        repeat(5) {
            // Each pass snaps world Z to the route at the current position, then pins screen X to
            // the edge, so the next pass snaps using the X left by the previous one.
            val route = routeGraph.snapToRoute(glActor.getWorldPositionXZ())
            glActor.setWorldZ(route.y + origin.y)
            glActor.setScreenX(container.globalToLocal(screenPosition).x)
        }
        glActor.setWorldX(glActor.getWorldX() - direction * 240)
        facing = MathUtil.toFacing(direction)
        addCommandOf(DelayAction::class, if (direction > 0) pigRouteIds.last() else pigRouteIds.first())
        super.onStart()
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)
        if (animTime > nextSoundTime) {
            // This picks one of pig1.ogg to pig5.ogg. The next sound comes 1 to 3 time units
            // later, because nextInt's upper bound is exclusive.
            playSound("pig" + (rng.nextInt(5) + 1) + ".ogg")
            nextSoundTime = animTime + Random.nextInt(1, 4)
        }
        // The pig runs beside grandpa, offset to the side it is facing
        val pig = villageDirector.pigActor
        pig.isVisible = true
        pig.direction = glActor.getDirection()
        pig.setWorldPosition(glActor.getWorldPosition())
        if (this.facing == 2) {
            pig.setWorldX(pig.getWorldX() + 200)
        }
        else {
            pig.setWorldX(pig.getWorldX() - 200)
        }
    }
}
