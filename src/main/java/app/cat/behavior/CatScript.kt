package app.cat.behavior

import app.scene.CharacterActor
import rs.lib.mp.gl.actor.ActorScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** Runs a behavior on the cat's actor: the behavior runs while this script does. */
class CatScript(actor: SpineActor) : ActorScript(actor) {
    var behavior: CharacterActor? = null
        private set

    /** Finishes the behavior that ran before and runs b. */
    fun setBehavior(b: CharacterActor) {
        // The behavior that ran before is finished first. Passing the running behavior again
        // finishes it, then starts it again.
        behavior?.finish()
        behavior = b
        // If the script has not started yet, doStart starts b later.
        if (isStarted) b.start()
    }

    override fun doStart() {
        behavior?.start()
    }

    override fun doFinish() {
        behavior?.finish()
    }
}
