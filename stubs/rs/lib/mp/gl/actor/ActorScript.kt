// Stand-in for the landscape engine: a script that runs on an actor.
package rs.lib.mp.gl.actor

import rs.lib.mp.script.Script

open class ActorScript(val actor: GlActor) : Script() {
    /** The script that this one runs now, for example a scene that a brain started. */
    var script: Script? = null
    val disposed get() = actor.isDisposed
    val isDisposed get() = disposed
    val active get() = isStarted

    /** Runs as the script starts. */
    protected open fun onEnter() {}

    override fun doStart() = onEnter()

    /** The script that this one runs ends with it, as when another script replaces it on the actor. */
    override fun doFinish() { script?.cancel() }

    /** Cancels the running script and starts s, which tells callback when it finishes. */
    fun startScript(s: Script, callback: Callback) {
        script?.cancel()
        script = s
        s.events.add {
            if (script === s) script = null
            callback.onFinish(s)
        }
        s.start()
    }
}
