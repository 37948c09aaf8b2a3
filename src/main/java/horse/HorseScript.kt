package horse

import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Runs the horse's behavior on the horse's actor, and ends when the behavior ends. Grandpa's
 * brain marks the horse as ridden while he rides it, and releases it after.
 */
class HorseScript(actor: SpineActor) : ActorScript(actor), Script.Callback {
    private var riding = false

    fun isRiding() = riding

    fun setRiding(value: Boolean) {
        riding = value
    }

    /**
     * The same as setRiding(false).
     */
    fun release() {
        riding = false
    }

    /** Ends the behavior that ran before and runs b. */
    fun setBehavior(b: HorseActor) = startScript(b, this)

    /**
     * When the horse behavior ends, the horse script ends with it.
     */
    override fun onFinish(s: Script) = finish()

    override fun doFinish() {
        // Finishing the script by any other way cancels the running behavior.
        script?.cancel()
    }
}
