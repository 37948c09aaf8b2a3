// Stand-in for the landscape engine: a script that runs on an actor.
package rs.lib.mp.gl.actor

import rs.lib.mp.script.Script

open class ActorScript(val actor: GlActor) : Script()
