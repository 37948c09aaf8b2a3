/*
 * Runs one short grandpa scene chosen at construction by actionIndex. It is either a door
 * animation in which he appears by the house (fist shaking, going out with a gun, peeping out,
 * peeping out with a candle) or a walk out to feed the chickens and back. enqueueActions hides the
 * actor at route node 2 and queues the chosen action class, which actionRegistry turns into an
 * inner action. The door actions share AnimAction, which places and shows the actor beside the
 * house, starts the house's matching door clip, and when the clip ends hides him again and pushes
 * Thinking. The candle variant also lights the actor on every frame.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.Thinking
import rs.lib.mp.pixi.ColorTransforms
import graphics.LightUtil
import lighting.applyLight
import rs.lib.mp.math.Color4 as ColorVector
import math.Easing
import rs.lib.mp.math.Vector3 as TransformState
import rs.lib.mp.math.Vector2
import kotlin.reflect.KClass

class GrandpaSingleActionScene(controller: Controller, actor: Actor, actionIndex: Int, flags: Int = 0) :
    UmbrellaGrandpa("grandpa_single_action", controller, actor, flags) {
    /**
     * The action classes each play one fixed entry by index, and the rotation and transition
     * overrides match on these entries, so the order must be kept.
     */
    private val animNames = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle")

    private val actionIndex = actionIndex

    /**
     * Both queued FeedChickenAction runs share this flag; each begin rearms it, so each run feeds
     * once.
     */
    private var feedPending = true

    init {
        // Factories for the actions queued by class
        actionRegistry.register(ShakeFistAction::class) { ShakeFistAction() }
        actionRegistry.register(FeedChickenAction::class) { FeedChickenAction() }
        actionRegistry.register(GoOutWithGunAction::class) { GoOutWithGunAction() }
        actionRegistry.register(PeepOutAction::class) { PeepOutAction() }
        actionRegistry.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    /**
     * Nothing is appended per tick, so the scene consists only of what enqueueActions queued.
     */
    override fun onTick() {
    }

    override fun getRotationAnimation(walkAnim: String, reverse: Boolean): String? {
        when(walkAnim) {
            // Each listed clip turns through rotation/0 in either direction; for these clips the
            // reverse flag is ignored.
            animNames[0] -> return "rotation/0"
            animNames[1] -> return "rotation/0"
            animNames[2] -> return "rotation/0"
            animNames[3] -> return "rotation/0"
            animNames[4] -> return "rotation/0"
            animNames[5] -> return "rotation/0"
        }
        return super.getRotationAnimation(walkAnim, reverse)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Switching into a door clip starts without delay, while the feeding clip keeps the base
        // delay.
        when(next) {
            animNames[0] -> return 0f
            animNames[3] -> return 0f
            animNames[4] -> return 0f
            animNames[5] -> return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun enqueueActions() {
        // Starts hidden just in front of node 2 (z + 2), so that AnimAction.begin can reveal him
        // at the house.
        val pos = getRouteGraph().getNode(2).pos
        glActor.setWorldX(pos.coords[0])
        glActor.setWorldZ(pos.coords[1] + 2)
        glActor.setVisible(false)

        val walkDistances = listOf(9, 0, 1, 3)
        val aClasses = arrayOf(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class)
        // actionIndex must be 0..5, and any other value throws. Indices 1 and 2 both select
        // feeding.
        val c = aClasses[actionIndex]

        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)

        // Door actions need no walking or click handling: the class is queued on its own and
        // AnimAction positions the actor itself.
        if (listOf<KClass<out Action>>(
                ShakeFistAction::class,
                GoOutWithGunAction::class,
                PeepOutAction::class,
                PeepOutCandleAction::class).contains(c)) {
            addCommandOf(c)
        } else {
            val len = walkDistances.random()
            // Feeding always walks a distance of 20 along the route graph.
            val walkDist = if(c == FeedChickenAction::class) 20 else len
            val routePoints = getRouteGraph().findPath(currentPos, walkDist)

            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ClickAction::class, 0)

            // Route point 0 is skipped going out and used last coming back. With points p0..p3 he
            // walks p1, p2, p3, feeds twice, then walks p2, p1, p0. With fewer than two points
            // both loops do nothing.
            for (i in 1 until routePoints.size) {
                addCommandOf(MoveAction::class, routePoints[i], MoveAction.MoveType.MOVE)
            }
            addCommandOf(c)
            if(c == FeedChickenAction::class) {
                // Queuing the class a second time plays the feeding clip twice, giving two feed
                // calls.
                addCommandOf(c)
            }
            for (i in routePoints.size - 2 downTo 0) {
                addCommandOf(MoveAction::class, routePoints[i], MoveAction.MoveType.MOVE)
            }
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ActionStart::class)
        }
        // Both branches end in IdleAction before the base class adds its own commands.
        addCommandOf(IdleAction::class)
        super.enqueueActions()
    }

    abstract inner class AnimAction(private val animName: String, private val doorName: String): app.welrivex.actions.Action() {

        override fun update2(dt: Float) {
            var te = tracks[0]
            // A missing or finished clip ends the action: the actor goes back to node 2 at ground
            // level, hidden, and Thinking is pushed.
            if (te === null || te.isComplete()) {
                val pos = getRouteGraph().getNode(2).pos
                glActor.setWorldX(pos.coords[0])
                glActor.setWorldY(0f)
                glActor.setWorldZ(pos.coords[1])
                glActor.setVisible(false)
                pushCommand(Thinking::class)
            }
        }

        override fun begin() {
            val pos = getRouteGraph().getNode(2).pos
            // Start offset 100 to the left of node 2 and 25 below ground, facing 2, drawn just in
            // front of the house.
            glActor.setWorldX(pos.coords[0] - 100)
            glActor.setWorldY(-25f)
            glActor.setWorldZ(pos.coords[1] + 2)
            setFacing(2)
            updatePose()
            glActor.setVisible(true)
            // A pseudo-depth one above the house keeps him drawn over it while he is visible.
            glActor.setPseudoZ(house.worldZ + 1)
            trackAnims[0] = ""
            playAnimationOnTrack(0, animName, false)
            // The house plays the matching door clip at the same baseSpeed as the actor, then
            // queues a looping idle.
            villageDirector.house.playAnimation(doorName, baseSpeed)
            villageDirector.house.addAnimation("idle", baseSpeed, true)
            // Velocity components 0 and 2 are set from a zero vector; component 1 is left
            // unchanged.
            val veloc = getVelocity()
            val zeroV = Vector2(0f)
            veloc.components[0] = zeroV.coords[0]
            veloc.components[2] = zeroV.coords[1]
        }
    }

    inner class ShakeFistAction() : AnimAction(animNames[0], "shake one's fist") {
        private val name = "fist"

        override val label: String get() {
            return this!!.name
        }
    }

    inner class FeedChickenAction() : Action() {
        private val name = "feedChicken"

        override val label: String get() {
            return this!!.name
        }

        override fun update2 (dt: Float) {
            val te = tracks[0]
            if (feedPending && te != null) {
                // Feeds after 15% of the clip: 0.5 into a 3.0 duration is about 0.17, which is
                // above 0.15.
                if ((te.getTrackTime() / te.getTrackDuration()) > 0.15f) {
                    villageDirector.chickens.feed(25)
                    feedPending = false
                }
            }
            updateTrack(0, dt)
        }

        override fun begin() {
            feedPending = true
            playAnimationOnTrack(0, animNames[1], false)
        }
    }

    inner class GoOutWithGunAction() : AnimAction(animNames[3], "go out with a gun") {
        private val name = "gun"

        override val label: String get() {
            return this!!.name
        }
    }

    inner class PeepOutAction() : AnimAction(animNames[4], "peep_out") {
        private val name = "peepOut"


        override val label: String get() {
            return this!!.name
        }
    }

    inner class PeepOutCandleAction() : AnimAction(animNames[5], "peep_out_candle") {
        private val name = "peepOutCandle"

        override val label: String get() {
            return this!!.name
        }

        override fun update2 (dt: Float) {
            val te = tracks[0]
            // Without a clip the action ends at once. Unlike the base AnimAction, the finished
            // case also clears the color transform set below.
            if (te === null) {
                pushCommand(Thinking::class)
            } else {
                if (te.isComplete()) {
                    val pos = getRouteGraph().getNode(2).pos
                    glActor.setWorldX(pos.coords[0])
                    glActor.setWorldY(0f)
                    glActor.setWorldZ(pos.coords[1])
                    glActor.setVisible(false)
                    resetColorTransform()
                    pushCommand(Thinking::class)
                } else {
                    // x is the fraction of the clip played, and it drives the light envelope.
                    var x = te.getTrackTime() / te.getTrackDuration()
                    // Candle light fades in and out over the clip and flickers
                    var intensity = Easing.ramp(x, 0f, 0.11818182f) * Easing.ramp(x, 1f, 0.8954545f) *
                        LightUtil.flicker(animTime, 30f, 0.25f)
                    val candleColor = ColorVector(1f, 0.6f, 0.1f, intensity)
                    // ambientMix, from the ambient intensity, sets how far the tinted result is
                    // pulled back toward the plain lit transform.
                    var ambientMix = LightUtil.mixFactor(world.lightModel.ambient.getIntensity())
                    val ct = spineObject.requestColorTransform()
                    // defaultCt is copied before applyLight runs on ct, and the interpolation
                    // below blends toward that copy by ambientMix.
                    val defaultCt = ColorTransforms.copy(ct)
                    applyLight(world.lightModel, ct, glActor.getDistanceMeters(), "light")
                    val alpha = candleColor.rgba[3]
                    // The glow is the candle color scaled by its alpha and halved: at intensity
                    // 0.8 it is (0.4, 0.24, 0.04).
                    val glow = TransformState(
                        candleColor.rgba[0] * alpha * 0.5f,
                        candleColor.rgba[1] * alpha * 0.5f,
                        candleColor.rgba[2] * alpha * 0.5f)
                    var tintColor = ColorVector(glow, 1f)
                    spineObject.setColorTransform(
                        ColorTransforms.interpolate(ColorTransforms.tint(ct, tintColor), defaultCt,
                            ambientMix))
                    spineObject.applyColorTransform()
                    // The candle and flame slots get a flat 1.75 tint whose alpha follows the
                    // flickering intensity.
                    tintColor = ColorVector(TransformState(1.75f), candleColor.rgba[3])
                    spineObject.setSlotColorTransform("candle", ColorTransforms.tint(ct, tintColor), true)
                    tintColor = ColorVector(TransformState(1.75f), candleColor.rgba[3])
                    spineObject.setSlotColorTransform("flame", ColorTransforms.tint(ct, tintColor), true)
                    // The glare slot uses the candle color times 1.75, giving (1.75, 1.05, 0.175),
                    // with 60% of the intensity as alpha.
                    tintColor = ColorVector(TransformState(
                        candleColor.rgba[0] * 1.75f,
                        candleColor.rgba[1] * 1.75f,
                        candleColor.rgba[2] * 1.75f), candleColor.rgba[3] * 0.6f)
                    spineObject.setSlotColorTransform("fx_0003_glare_2", ColorTransforms.tint(ct, tintColor), true)
                }
            }
        }
    }

    companion object
}
