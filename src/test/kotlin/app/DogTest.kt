/*
 * Checks the dog's life loop, its entrance starts and its side behaviors by the setState labels
 * the dog logs and by where it stands. states pulls the quoted label out of each dog setState line
 * and drops thinking, so expected sequences compare directly. time reads the seconds at the head
 * of a log line. behave puts the dog at node 34 and runs a behavior on it inside a new DogScript.
 * The entrance is reached as the current script of the SpineActorBehavior loop. Several tests
 * clear that entrance's queue and call initialize to sample fresh plans.
 */
package app

import app.dog.DiggingBehavior
import app.dog.DogScript
import app.dog.EntranceBehavior
import app.dog.InteractionBehavior
import app.dog.SeatBehavior
import app.dog.SpineActorBehavior
import app.scene.CharacterId
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.StopAction
import events.EventBus
import platform.Platform
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class DogTest {
    private fun loop(v: Village) = v.village.life.getDogActor().script as SpineActorBehavior
    private fun entrance(v: Village) = loop(v).getCurrentScript() as EntranceBehavior
    /**
     * From a line ending in setState "resetPose", substringAfter keeps resetPose" and dropLast
     * removes the closing quote.
     */
    private fun states(v: Village) = v.lines("===dog.setState \"").map { it.substringAfter("setState \"").dropLast(1) }
        .filter { it != "thinking" }
    /**
     * Takes the text between the first character and the first ']', trimmed, as seconds; the line
     * must start with a one-character prefix and hold a ']'.
     */
    private fun time(line: String) = line.substring(1, line.indexOf(']')).trim().toFloat()

    /** Runs the behavior on the dog's actor as the seasonal tracks do. */
    private fun behave(v: Village, b: (SpineActor) -> Script) = v.village.life.getDogActor().let { dog ->
        dog.worldPositionXZ = v.village.life.path.getNode(34).position
        // The behavior is handed to a fresh DogScript that runs on the dog actor, and the behavior
        // itself is returned for the test.
        b(dog).also { DogScript(dog).also { s -> dog.runScript(s) }.setBehavior(it) }
    }

    @Test
    fun lifeLoopWaitsThenBringsTheDogInAndAgainAfterItLeaves() {
        val v = Village().withoutCat()
        // Grandpa's dog play calls the dog in too.
        v.village.life.getPartner().dispose()
        v.run(24.9f)
        // At 24.9 s no dog has appeared; 11 s later, at 35.9 s, one entrance has started and the
        // dog has appeared once.
        assertTrue(v.lines("appear: dog").isEmpty())
        v.run(11f)
        val first = entrance(v)
        assertTrue(first.getStartType() in 0..4)
        assertEquals(1, v.lines("appear: dog").size)
        // The roam's last step: the entrance ends after it.
        first.clearCommands()
        first.pushCommand(IdleAction::class)
        v.run(1.1f)
        assertTrue(first.isFinished)
        assertEquals(1, v.lines("disappear: dog").size)
        v.run(23.5f)
        // No new entrance runs within 23.5 s of the dog leaving, and 11 s more brings a different
        // EntranceBehavior instance.
        assertFalse(loop(v).getCurrentScript() is EntranceBehavior)
        v.run(11f)
        assertNotSame(first, entrance(v))
    }

    @Test
    fun eachStartBringsTheDogInItsWayThenItWalksTheRoamOnItsRoute() {
        // The nodes the roam may use after starts 0 to 3; start 4 roams its own node set instead.
        val road = listOf(5, 0, 23, 1, 21, 22, 24)
        val ways = mapOf(
            0 to listOf("start1", "start2", "start3", "resetPose"),
            1 to listOf("start1R", "start2", "start3R", "move(5, MOVE,", "turn(1)", "resetPose"),
            2 to listOf("move(5, MOVE,", "turn(1)", "resetPose"),
            3 to listOf("move(21, MOVE,", "turn(0)", "move(5, MOVE,", "turn(1)", "resetPose"),
            4 to listOf("move(15, MOVE,", "turn(1)", "resetPose"),
        )
        // Each start type gets a fresh Village, and its first logged states must begin with the
        // listed prefixes in order. For example, start 2 moves to node 5, turns to 1 and resets
        // its pose.
        for ((n, way) in ways) {
            val v = Village("--dog", "$n").withoutCat()
            v.run(23f)
            val s = states(v)
            way.forEachIndexed { i, w -> assertTrue(s[i].startsWith(w), "$n: $s") }
            assertEquals(1, v.lines("appear: dog").size)
            val e = entrance(v)
            assertEquals("walk", e.moveMode, "$n")
            val targets = e.cmdQueue.filterIsInstance<MoveAction>().map { it.offsetIndex }
            assertTrue(targets.all { it in if (n == 4) listOf(15, 11, 29, 30, 31, 32) else road }, "$n: $targets")
            assertTrue(e.cmdQueue.last() is IdleAction)
        }
    }

    @Test
    fun benchStartRunsInFromTheEdgeToTheBenchWhereGrandpaSits() {
        // Start 5 with grandpa on his bench from the first frame: the first seven states bring the
        // dog from 200 units left of node 34 to the bench.
        val v = Village("--dog", "5", "--grandpa", "scheduleJump=0,0").withoutCat()
        v.run(7f)
        assertEquals(
            listOf("allowHead(false)", "runFromOffscreen(34)", "setOffsetXZ(-200.0,0.0)",
                "move(34, MOVE_OFFSET_EXACT, isExact=false)", "resetPose", "benchLife", "rest"),
            states(v).take(7)
        )
        assertTrue(v.lines("appear: dog at screen (-50,").isNotEmpty())
    }

    @Test
    fun onTheBenchTheDogLiesDownBesideGrandpaAndAsksToBePetted() {
        val v = Village("--dog", "5", "--grandpa", "scheduleJump=0,0").withoutCat()
        v.run(45f)
        // The five states just before the first runScript, which make up the lie-down beside
        // grandpa.
        val s = states(v).let { it.take(it.indexOf("runScript")).takeLast(5) }
        // Grandpa's seat: his width (-40) plus 18 beside the bench.
        assertEquals(listOf("setOffsetXZ(-22.0,50.0)", "move(34, MOVE_OFFSET_EXACT, isExact=false)", "startIdle",
            "playAnimation([idle/lie_down])"), s.take(4))
        assertTrue(s[4].startsWith("delay("))
        val dog = v.village.life.getDogActor()
        // The dog's x must be node 34's x minus 22, within 1 unit.
        assertEquals(v.village.life.path.getNode(34).position.x - 22f, dog.worldX, 1f)
        assertEquals(1, dog.direction)
    }

    @Test
    fun pettingRequestPairsTheDogWithGrandpaUntilTheArtReleasesThem() {
        val v = Village("--grandpa", "scheduleJump=0,0").withoutCat()
        val petting = behave(v) { InteractionBehavior(it, CharacterId.GRANDPA) } as InteractionBehavior
        // No Barrier is logged in the first 9.9 s. By 22.9 s the pair has met, and the dog's
        // states after its first one follow in the listed order.
        v.run(9.9f)
        assertTrue(states(v).none { it == "Barrier" })
        v.run(13f)
        assertEquals(listOf("Barrier", "allowHead(true)", "playAnimation([action/16])", "playAnimation([action/18])",
            "delay(1000)", "idle(hold=true)"), states(v).drop(1))
        assertTrue(v.lines("===grandpa.setState \"action(27)").isNotEmpty())
        // Firing release on the dog's spine ends the petting within a second, and grandpa is no
        // longer left holding idle.
        petting.spineObject.onEvent("release")
        v.run(1f)
        assertTrue(petting.isFinished)
        assertFalse(v.lines("===grandpa.setState").last().contains("idle(hold=true)"))
    }

    @Test
    fun dogAtTheBenchHowlsWhileGrandpaPlaysTheBalalaika() {
        val v = Village("--dog", "5", "--grandpa", "scheduleJump=2,0").withoutCat()
        v.run(45f)
        // single requires exactly one start line and one stop line for the balalaika, each read as
        // seconds.
        val start = time(v.lines("===grandpa.setState \"action(10)").single())
        val stop = time(v.lines("===grandpa.setState \"action(11)").single())
        val howls = v.lines("===dog.setState \"playAnimation([idle/howl_0])").map { time(it) }
        assertTrue(howls.size >= 3, "$howls")
        // Each howl follows a pause of up to 5 s; one already waiting may end after the music.
        assertTrue(howls.all { it > start && it <= stop + 5f }, "$start $stop $howls")
    }

    @Test
    fun seatBehaviorSitsAndHowlsOverAndOver() {
        val v = Village().withoutCat()
        behave(v) { SeatBehavior(it) }
        v.run(6f)
        val s = states(v)
        assertEquals("playAnimation([idle/seat_default])", s[0])
        assertTrue(s.count { it == "playAnimation([idle/howl_0])" } >= 3)
        // Every delay the seat behavior logs is under 1000 ms.
        assertTrue(s.filter { it.startsWith("delay(") }.all { it.removeSurrounding("delay(", ")").toInt() < 1000 })
    }

    @Test
    fun diggingBehaviorDigsAtNodeOne() {
        val v = Village().withoutCat()
        behave(v) { DiggingBehavior(it, 0) }
        v.run(4f)
        val dog = v.village.life.getDogActor()
        val node = v.village.life.path.getNode(1).position
        // The node's x and y must match the dog's world x and z exactly, since path positions are
        // two-dimensional.
        assertEquals(node.x, dog.worldX)
        assertEquals(node.y, dog.worldZ)
        assertTrue(dog.visible)
        assertTrue(states(v).count { it == "playAnimation([idle/digs])" } >= 2)
    }

    @Test
    fun bewareRoadSendsTheDogOffTheRoadToTheNodeAhead() {
        val v = Village("--dog", "2").withoutCat()
        val node = v.village.life.path.getNode(5).position
        val dog = v.village.life.getDogActor()
        v.run(2.5f)
        // Steps 40 ms at a time until the dog is within 15 units of node 5's x, giving up once the
        // clock passes 10 s.
        while (abs(dog.worldX - node.x) > 15f && Platform.getTime() < 10_000L) v.run(0.04f)
        // At node 5, turned to the right: node 5 is the road node ahead.
        v.village.life.events.post(EventBus.Event("beware_road", null))
        val end = Platform.getTime() + 5000L
        // Waits at most 5 s for resetPose to follow the stop.
        while ("resetPose" !in states(v).let { it.drop(it.indexOf("stop")) } && Platform.getTime() < end) v.run(0.04f)
        val s = states(v)
        val i = s.indexOf("stop")
        // The three states after the stop shift the dog 20 in z and move it to node 5, so its z
        // ends near node 5's y plus 20.
        assertEquals(listOf("setOffsetXZ(0.0,20.0)", "move(5, MOVE_OFFSET, isExact=false)", "resetPose"), s.subList(i + 1, i + 4))
        assertEquals(node.y + 20f, dog.worldZ, 1f)
    }

    @Test
    fun roamPlansFiveToNineStepsBetweenTheMarkersWithIdlesThenLeavesByARoadEnd() {
        val v = Village("--dog", "2").withoutCat()
        v.run(0.1f)
        val e = entrance(v)
        val idles = mutableSetOf<String>()
        // Each of the 50 samples replans the roam from an empty queue.
        repeat(50) {
            e.clearCommands()
            e.initialize()
            val q = e.cmdQueue
            // The MoveActions before the StopAction are the roam. It must have 5 to 9 steps among
            // five markers, never the same node twice in a row. The second-last command must be a
            // move to node 22 or 24, and the last an IdleAction.
            val stop = q.indexOfFirst { it is StopAction }
            val steps = q.take(stop).filterIsInstance<MoveAction>().map { it.offsetIndex }
            assertTrue(steps.size in 5..9 && steps.all { it in listOf(5, 0, 23, 1, 21) }, "$steps")
            assertTrue(steps.zipWithNext().all { (a, b) -> a != b })
            assertTrue((q[q.size - 2] as MoveAction).offsetIndex in listOf(22, 24))
            assertTrue(q.last() is IdleAction)
            q.take(stop).map { it.label }.forEach { l ->
                if (l.startsWith("playAnimation")) idles.add(l.substringAfter("[").substringBefore("]"))
                // Every delay in the roam lasts 10 to 30 s.
                if (l.startsWith("delay(")) assertTrue(l.removeSurrounding("delay(", ")").toInt() in 10000..30000)
            }
        }
        // Across the 50 samples, each of the nine idle clips must have been picked at least once.
        assertEquals(setOf("idle/seat_start", "idle/scratch", "idle/lie_down", "idle/digs", "idle/digs_active",
            "idle/howl_0", "idle/bark", "idle/sniffing", "idle/shakes_off"), idles)
    }

    @Test
    fun randomStartIsTheBenchRunOnlyWhileSomeoneSitsThere() {
        // One random start per case: with the bench empty it must not be start 5, and with grandpa
        // seated it must be.
        for ((args, bench) in listOf(arrayOf<String>() to false, arrayOf("--grandpa", "scheduleJump=0,0") to true)) {
            val v = Village(*args).withoutCat()
            loop(v).playRandomAction()
            v.run(0.1f)
            assertEquals(bench, entrance(v).getStartType() == 5)
        }
    }

    @Test
    fun pettingRequestGivesUpAfterThirtySecondsWhenNobodyAnswers() {
        val v = Village().withoutCat()
        val petting = behave(v) { InteractionBehavior(it, CharacterId.GRANDMA) }
        // At 29.9 s the request still waits; by 57.9 s it has ended without any Barrier.
        v.run(29.9f)
        assertFalse(petting.isFinished)
        v.run(28f)
        assertTrue(petting.isFinished)
        assertTrue(states(v).none { it == "Barrier" })
    }
}
