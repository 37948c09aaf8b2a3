package cow

import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** Runs the cow's behavior on the cow's actor, and ends when the behavior ends. */
class CowScript(actor: SpineActor) : ActorScript(actor), Script.Callback {
    /** Ends the behavior that ran before and runs b. */
    fun setBehavior(b: CowActor) = startScript(b, this)

    /**
     * When the cow behavior ends, the cow script ends with it.
     */
    override fun onFinish(s: Script) = finish()

    override fun doFinish() {
        // Finishing the script by any other way cancels the running behavior.
        script?.cancel()
    }
}
