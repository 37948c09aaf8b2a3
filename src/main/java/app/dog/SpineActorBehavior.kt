/*
 * Loops a dog between idling and entrance walks. onEnter runs an IdleScript of 25 to 35 seconds;
 * when it finishes, onPick queues an EntranceBehavior with a random start type. When that
 * finishes, onLeave starts the wait again. playScript and playAction also finish through onLeave,
 * so they rejoin the loop. The loop stops once the script is disposed or inactive, and picking is
 * skipped while Debug.disabled is set.
 */
package app.dog

import app.scene.VillageLandscape
import app.scene.VillageLifePart
import core.Clock
import platform.Debug
import landscape.LandscapeView
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObjectContainer as Container
import script.IdleScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SpineActorBehavior(
    private val spineActor: Actor
) : ActorScript(spineActor) {

    /**
     * Seeded from Clock.now on first use.
     */
    private val random: Random by lazy { Random(Clock.now()) }
    private val landscape: LandscapeView = spineActor.landscapeView
    /**
     * Throws ClassCastException if the landscape's scene is not a VillageLandscape.
     */
    private val village: VillageLifePart = (landscape.scene as VillageLandscape).villageLife
    private val container: Container = village.container

    private val onPick = object : Script.Callback {
        override fun onFinish(script: Script) {
            schedulePick()
        }
    }

    private val onLeave = object : Script.Callback {
        override fun onFinish(script: Script) {
            scheduleWait()
        }
    }

    fun getCurrentScript(): Script? = script

    fun playScript(value: Script) {
        startScript(value, onLeave)
    }

    fun playRandomAction() {
        // Passes -1 as the start type instead of drawing one.
        playAction(-1)
    }

    fun playAction(index: Int) {
        spineActor.addAction { a -> walkToSpot(this, index, a) }
    }

    private fun scheduleWait() {
        if (disposed || !active) return

        // nextLong's upper bound is exclusive, so the wait runs from 25000 to 34999.
        val script = IdleScript(random.nextLong(25_000, 35_000))
        startScript(script, onPick)
    }

    private fun schedulePick() {
        if (disposed || !active || Debug.disabled) return

        spineActor.addAction { a -> walkToRandomSpot(this, a) }
    }

    override fun onEnter() {
        scheduleWait()
        super.onEnter()
    }

    companion object {
        private fun walkToSpot(behavior: SpineActorBehavior, startType: Int, unused: Actor) {
            behavior.startScript(EntranceBehavior(behavior.spineActor, startType), behavior.onLeave)
        }

        private fun walkToRandomSpot(behavior: SpineActorBehavior, unused: Actor) {
            // Picks start type 0 to 4; nextInt's bound is exclusive.
            val startType = behavior.random.nextInt(5)
            behavior.startScript(EntranceBehavior(behavior.spineActor, startType), behavior.onLeave)
        }
    }
}
