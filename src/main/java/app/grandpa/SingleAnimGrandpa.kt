/*
 * Plays one animation, named by the caller, on the grandpa actor. enter queues a skeleton reset,
 * the default skin and a PlayAnimation command before the base enter runs. The "sleigh/idle" path
 * gets two extras: a RANDOM_FORWARD action and its own head-animation durations. Every other path
 * keeps the base durations.
 */
package app.grandpa

import app.welrivex.actions.PlayAnimation
import app.anims.Names
import q5.RandomUtil
import app.scene.ActionEvents
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SingleAnimGrandpa(controller: Controller, actor: Actor, private val animation: String, mode: Int) :
    UmbrellaGrandpa("grandpa_single_animation", controller, actor, mode) {

    companion object {
    }

    private val animPaths = arrayOf(
        "sleigh/idle",
    )


    override fun setupActions() {

    }

    override fun getAnimationDuration(index: Int, headAnim: String): Float {
        return if (animation == animPaths[0]) {
            // For "sleigh/idle", matching head animations last a random 7–14. All other head names
            // get 1.
            if (headAnim == Names.headAnimNames()[1] || headAnim == "head") RandomUtil.randomRange(
                7f,
                14f
            ) else 1f
        } else {
            super.getAnimationDuration(index, headAnim)
        }
    }

    override fun enter() {

        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)

        addCommandOf(PlayAnimation::class, animation, false, true, true)

        if (animation == animPaths[0]) {
            startAction(ActionEvents.ActorTarget.RANDOM_FORWARD);
        }

        super.enter()
    }
}
