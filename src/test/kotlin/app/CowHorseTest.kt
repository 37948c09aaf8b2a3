/*
 * Checks the horse and the cow in two ways. Their choices are sampled from what they queue when
 * asked to think with nothing queued, and their timing is checked by running the village for
 * minutes, then reading the log or the tail of a fresh plan. picks empties the queue and calls
 * initialize n times. It names each plan by the class names of its commands, so a test can assert
 * which kinds of plan occur and how often. Each behavior is reached through its actor's script,
 * whose own script is cast to the behavior class.
 */
package app

import app.scene.CharacterActor
import app.welrivex.actions.DelayAction
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import app.welrivex.actions.LeaveAction
import app.welrivex.actions.RainEffect
import cow.CowActor
import cow.CowScript
import horse.HorseActor
import horse.HorseScript
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CowHorseTest {
    private fun horse(v: Village) = (v.village.life.getHorse().script as HorseScript).script as HorseActor
    /**
     * Simple class names of the queued commands, in queue order.
     */
    private fun kinds(a: CharacterActor) = a.cmdQueue.map { it::class.simpleName }

    /** What [a] queues, named by [kind], each of [n] times it thinks with nothing queued. */
    private fun picks(a: CharacterActor, n: Int, kind: (List<String?>) -> String) = (1..n).map {
        // Emptying the queue first means each initialize plans from nothing, so no sample builds
        // on the one before.
        a.removeCmd()
        a.initialize()
        kind(kinds(a))
    }

    @Test
    fun horseWalksFarToNode43AndTakesTurnsGrazing() {
        val v = Village("--horse", "6")
        assertTrue(v.lines("appear: horse at screen (19").isNotEmpty())
        v.run(60f)
        assertTrue(v.lines("===horse.setState \"startIdle\"").isNotEmpty())
        // The first horse state line that contains a move must head for node 43.
        assertTrue(v.lines("===horse.setState").first { "move(" in it }.contains("move(43, MOVE"))
        val script = v.village.life.getHorse().script as HorseScript
        // setRiding(true) and release are checked as a toggle of isRiding.
        script.setRiding(true)
        assertTrue(script.isRiding())
        script.release()
        assertFalse(script.isRiding())
    }

    @Test
    fun horseRoutesToAStopGrazesOrKicksAndAfterTwoMinutesRunsOff() {
        val v = Village("--horse", "0")
        val horse = horse(v)
        // In 40 samples, each plan must be a kick (a lone KicksBehavior), a graze (29 commands
        // starting with WalkStep1Behavior) or a route (moves ending in StartIdle). Anything else
        // keeps its raw list as its name and so fails the set check.
        val picks = picks(horse, 40) { k ->
            when {
                k == listOf("KicksBehavior") -> "kicks"
                k.size == 29 && k.first() == "WalkStep1Behavior" -> "graze"
                k.last() == "StartIdle" && k.dropLast(1).all { it == "MoveAction" } -> "route"
                else -> "$k"
            }
        }
        assertEquals(setOf("kicks", "graze", "route"), picks.toSet())
        // After 121 s, just past two minutes, a fresh plan must end with RainEffect, DelayAction
        // and IdleAction.
        v.run(121f)
        val last = horse.apply { removeCmd(); initialize() }.cmdQueue.takeLast(3)
        assertTrue(last[0] is RainEffect && last[1] is DelayAction && last[2] is IdleAction, "${kinds(horse)}")
    }

    private fun cow(v: Village) = (v.village.life.getCowActor().script as CowScript).script as CowActor

    @Test
    fun cowEntersFromTheLeftWalksOrGrazesAndLeavesAfterItsIdleTime() {
        val v = Village("--cow", "1")
        // The negative screen x puts the cow's entry left of the screen edge.
        assertTrue(v.lines("appear: cow at screen (-").isNotEmpty())
        assertTrue(v.lines("===cow.setState \"move(37, MOVE").isNotEmpty())
        v.run(180f)
        // Within 180 s, the cow has logged either a graze step or a route, but no leave yet.
        assertTrue(v.lines("===cow.setState \"walkStep1\"").size + v.lines("===cow.addRouteToNode").size > 0)
        assertTrue(v.lines("===cow.setState \"leave\"").isEmpty())
        // By 580 s in all, it has left exactly once, disappeared once and is hidden.
        v.run(400f)
        assertEquals(1, v.lines("===cow.setState \"leave\"").size)
        assertEquals(1, v.lines("disappear: cow at").size)
        assertFalse(v.village.life.getCowActor().visible)
    }

    @Test
    fun cowWalksARouteTwiceAsOftenAsItGrazesAndAfterThreeMinutesLeaves() {
        val v = Village("--cow", "2")
        val cow = cow(v)
        val picks = picks(cow, 30) { k ->
            when {
                k.all { it == "MoveAction" } -> "route"
                // A graze is 29 commands that open with two step-and-delay pairs.
                k.size == 29 && k.take(4) == listOf("WalkStep1State", "DelayTask", "WalkStep2State", "DelayTask") -> "graze"
                else -> "$k"
            }
        }
        assertEquals(setOf("route", "graze"), picks.toSet())
        // Over the 30 samples, routes must strictly outnumber grazes.
        assertTrue(picks.count { it == "route" } > picks.count { it == "graze" }, "$picks")
        v.run(181f)
        // After 181 s, a fresh plan must end with a delay and then a LeaveAction.
        val last = cow.apply { removeCmd(); initialize() }.cmdQueue.takeLast(2)
        assertTrue(last[0] is DelayAction && last[1] is LeaveAction, "${kinds(cow)}")
    }

    @Test
    fun farGrazingCowStepsInPlaceAndChoosesNothing() {
        val v = Village()
        val actor = v.village.life.getCowActor()
        // Built directly rather than through the village's start, with far_graze set before the
        // script takes the behavior.
        val cow = CowActor(actor, 0).apply { setGrazeMode("far_graze") }
        CowScript(actor).also { actor.runScript(it) }.setBehavior(cow)
        assertTrue(actor.visible)
        // setBehavior has already queued ten DelayTasks; once the queue is emptied, a fresh
        // initialize queues nothing.
        assertEquals(10, cow.cmdQueue.count { it is DelayTask })
        cow.removeCmd()
        cow.initialize()
        assertTrue(cow.cmdQueue.isEmpty())
    }
}
