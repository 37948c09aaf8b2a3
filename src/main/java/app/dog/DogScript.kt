package app.dog

import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The dog's script on its actor: it runs the behavior set last, and ends it when it ends. */
class DogScript(actor: SpineActor) : ActorScript(actor), Script.Callback {
    /**
     * This script is the callback, so onFinish hears the behavior end.
     */
    fun setBehavior(behavior: Script) = startScript(behavior, this)

    /** A behavior that ends leaves the dog where it is. */
    override fun onFinish(s: Script) {}

    override fun doFinish() {
        // Finishing the script cancels the behavior that still runs.
        script?.cancel()
    }
}
