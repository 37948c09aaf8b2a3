package app.grandma

import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * Grandma's controller, the script on her actor: it runs one scene of hers at a time, and between
 * scenes she rests at home, out of sight.
 */
class SpeechScript(actor: SpineActor) : ActorScript(actor), Script.Callback {
    /** Finishes the running scene and starts the given one. */
    fun startScene(scene: GrandmaCowBase) = startScript(scene, this)

    /** Ends the running scene, if any, and rests at home. The flags are a scene's start flags; resting uses none. */
    fun rest(flags: UInt) {
        script?.cancel()
        // With no script, isReadyForInteraction answers false until startScene runs a scene again.
        script = null
        // The flags are never read here, so onFinish passing 0 changes nothing.
        actor.setVisible(false)
    }

    /** A scene that finishes sends her back to resting. */
    override fun onFinish(s: Script) = rest(0u)

    /** She can join grandpa while a scene of hers runs that no pair holds. */
    fun isReadyForInteraction() = (script as? GrandmaCowBase)?.let { it.pendingCallback == null } == true
}
