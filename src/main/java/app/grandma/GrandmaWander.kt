package app.grandma

import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import kotlin.random.Random
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.grandma.SpeechScript as Controller

class GrandmaWander(controller: Controller, actor: Actor, variant: Int = 0) : GrandmaCowBase("grandma_wander", controller, actor, variant) {
    private val walkIndices = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun addStateTasks() {
        // Past 60 of anim time the wander ends with the leave sequence; before that she walks to
        // one node on each pass.
        if (getAnimTime() > 60) {
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
        } else {
            // Picks one of the listed nodes at random, so each state pass walks her to another
            // place.
            addCommandOf(DelayAction::class, walkIndices.random(Random))
        }
    }

    override fun setupTasks() {
        addCommandOf(SkinDefaultState::class)
        // Skips the entry steps when flag 1 is set.
        if (!this.hasFlag(1)) {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 1)
        }
        addCommandOf(DelayAction::class, 8)
        super.setupTasks()
    }

    companion object
}
