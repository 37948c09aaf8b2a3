/*
 * While the "music_play" flag is set, each idle waits 0 to 5000 ms and howls; the IntRange bound
 * is inclusive. Once the flag clears it queues IdleAction.
 */
package app.dog

import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import kotlin.random.nextInt
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class MusicBehavior(actor: Actor) : DogActor(actor) {

    init {
        setShowing(false)
    }

    override fun onIdle() {
        if (commandQueue.hasFlag("music_play")) {
            addCommand(DelayTask(random.nextInt(0..5000)))
            addCommand(HowlCommand(0))
        } else {
            addCommand(IdleAction())
        }
    }
}
