/*
 * Runs a grandpa who walks from node 2 to node 33, draws water in step with a separate well
 * skeleton, and walks back to rest and idle. The constructor sets the speed to zero and registers
 * a factory for TakeWaterAction. setupAnimations relies on that factory when it queues the action
 * between the two routes. TakeWaterAction.begin starts the actor's clip and the well's clip
 * together and stops horizontal motion. Each update2 then copies the actor's track time onto the
 * well until the actor's track completes.
 */
package app.grandpa

import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import rs.lib.mp.math.Vector2
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class WellActor : UmbrellaGrandpa {


    /**
     * @param controller owner controller
     * @param actor      owner actor
     */
    constructor(controller: Controller, actor: SpineActor, flags: Int = 0) : super("grandpa_well", controller, actor, flags) {
        this.setSpeed(0f);
        // addCommandOf(TakeWaterAction::class) in setupAnimations depends on this registration.
        // The args are ignored.
        this.cmdFactory.register(TakeWaterAction::class) { args -> this.TakeWaterAction() }
    }

    /**
     * Left empty, so a reset queues nothing new.
     */
    override fun onReset() {

    }

    override fun getWalkAnimation(turn: Float, diagonal: Boolean): String {
        if (moveMode == "walk") {
            if (diagonal) {
                // With a turn under 20 on a diagonal, facing 1 carries the empty bucket and any
                // other facing carries the full one.
                if (turn < 20) {
                    return if (this.facing == 1) "well/walk_empty_bucket" else "well/walk_full_bucket"
                }
                else {
                    return "well/diagonal_walk_45"
                }
            }
            else if (turn < 20) {
                return "well/walk_empty_bucket"
            }
            else {
                return "well/diagonal_walk_from_45"
            }
        }
        else {
            return super.getWalkAnimation(turn, diagonal)
        }
    }

    override fun randomStage(): Int {
        // The stage is always 0.
        return 0
    }

    override fun getOpenHomeAnimation(stage: Int): Pair<String, String> {
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getCloseHomeAnimation(cameraAtHome: Boolean): Pair<String, String> {
        // Facing 1 and standing still are set before the check. A false cameraAtHome makes require
        // throw.
        this.setFacing(1)
        this.standStill()
        require(cameraAtHome)
        return Pair(if (cameraAtHome) "well/home_out" else "", "open_home_out")
    }

    override fun getCurrentSpeedImpl(): Float {
        // Speed comes from the walk speed only while a "well/" walk clip is playing. With no track
        // or no clip name, the speed is 0.
        val track = this.spineObject.state.getCurrent(0)
        if (track != null) {
            val animationName = track.animationName
            if (animationName != null) {
                if (animationName.startsWith("well/") && animationName.contains("walk")) {
                    return this.getWalkSpeed() * this.getWalkAnimSpeed()
                }
                return super.getCurrentSpeedImpl()
            }
        }
        return 0f
    }

    override fun getTransitionDelay(baseAnim: String, nextAnim: String): Float {
        // home_out starts with no delay and home_in_45 after 0.25 seconds.
        if (nextAnim.contains("home_out")) return 0f
        if (nextAnim.contains("home_in_45")) return 0.25f
        return super.getTransitionDelay(baseAnim, nextAnim)
    }

    override fun setupAnimations() {
        val p = this.routeGraph.node(2).position
        this.view.setWorldX(p.values[0])
        // He starts hidden, 2 units past node 2 along z.
        this.view.setWorldZ(p.values[1] + 2)
        this.view.setVisible(false)
        this.addCommandOf(ResetSkelAction::class)
        this.addCommandOf(DefaultSkinAction::class)
        // Flag 1 starts him at the well node and skips the walk out.
        if (hasFlag(1)) {
            val p1 = this.routeGraph.node(33).position
            this.view.setWorldX(p1.values[0])
            this.view.setWorldZ(p1.values[1])
        }
        else {
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ClickAction::class, 1)
            this.addRouteToNodeDirect(2, 33)
        }
        this.addCommandOf(TakeWaterAction::class)
        this.addRouteToNodeDirect(33, 2)
        this.addCommandOf(RestAction::class)
        this.addCommandOf(ActionEvents.ActionStart::class)
        this.addCommandOf(IdleAction::class)
        super.setupAnimations()
    }


    private fun findSpineActor(): SpineActor {
        // The cast throws if no child named "well_spn" is a SpineActor.
        return this.container.getChildByName("well_spn") as SpineActor
    }

    private fun findSpineObject(): SpineObject {
        return this.findSpineActor().spine
    }

    inner class TakeWaterAction : Action() {
        private val actionName: String = "takeWater"

        override val label: String
            get() = this.actionName

        override fun update2(dt: Float) {
            // keep the well's animation in step with the actor's track
            val source = this@WellActor.tracks[0]
            val target = this@WellActor.findSpineObject().state.getCurrent(0)
            if (source != null && target != null) {
                // Copying trackTime each frame keeps the well's clip at the same point as the
                // actor's clip.
                target.trackTime = source.trackTime
            }
            // The action ends once the actor's clip completes or its track is gone.
            if (source == null || source.isComplete) {
                this.switchToThinking()
            }
        }

        override fun begin() {
            this@WellActor.playAnimation(0, "well/take_water", false)
            this@WellActor.findSpineObject().setAnimation(0, "animation", false, false)
            val velocity = this@WellActor.velocity
            val zero = Vector2(0f)
            // The zero vector's two components go into velocity x and z, which stops horizontal
            // motion. Velocity index 1 is left unchanged.
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
        }
    }

    companion object

}
