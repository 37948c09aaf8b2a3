/*
 * Registers a listener on the script's events, then runs the script on the character; the listener
 * calls the optional finish callback and returns to thinking unless the character has stopped.
 */
package app.welrivex.actions

import app.scene.CharacterActor
import rs.lib.mp.script.Script

class RunScript(
    private val script: Script,
    private val onFinish: ((CharacterActor) -> Unit)? = null,
) : Action() {
    override val label: String = "runScript"

    override fun update2(deltaTime: Float) {}

    override fun begin() {
        this.script.events.add {
            onFinish?.invoke(stage)
            if (stage.stopped) {
                return@add
            }
            switchToThinking()
        }
        this.stage.run(this.script)
    }
}
