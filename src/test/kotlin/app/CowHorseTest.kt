package app

import app.scene.CharacterActor
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RainEffect
import horse.HorseActor
import horse.HorseScript
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CowHorseTest {
    private fun horse(v: Village) = (v.village.life.getHorse().script as HorseScript).script as HorseActor
    private fun kinds(a: CharacterActor) = a.cmdQueue.map { it::class.simpleName }

    /** What [a] queues, named by [kind], each of [n] times it thinks with nothing queued. */
    private fun picks(a: CharacterActor, n: Int, kind: (List<String?>) -> String) = (1..n).map {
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
        assertTrue(v.lines("===horse.setState").first { "move(" in it }.contains("move(43, MOVE"))
        val script = v.village.life.getHorse().script as HorseScript
        script.setRiding(true)
        assertTrue(script.isRiding())
        script.release()
        assertFalse(script.isRiding())
    }

    @Test
    fun horseRoutesToAStopGrazesOrKicksAndAfterTwoMinutesRunsOff() {
        val v = Village("--horse", "0")
        val horse = horse(v)
        val picks = picks(horse, 40) { k ->
            when {
                k == listOf("KicksBehavior") -> "kicks"
                k.size == 29 && k.first() == "WalkStep1Behavior" -> "graze"
                k.last() == "StartIdle" && k.dropLast(1).all { it == "MoveAction" } -> "route"
                else -> "$k"
            }
        }
        assertEquals(setOf("kicks", "graze", "route"), picks.toSet())
        v.run(121f)
        val last = horse.apply { removeCmd(); initialize() }.cmdQueue.takeLast(3)
        assertTrue(last[0] is RainEffect && last[1] is DelayAction && last[2] is IdleAction, "${kinds(horse)}")
    }
}
