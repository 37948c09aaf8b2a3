/*
 * Builds the village with seed 1 and its log kept, then steps it forward and checks the chickens
 * by what they log, where they stand and what they have queued. Village is the harness shared by
 * every test here. Its constructor points logSink at its own list before startVillage runs, so
 * lines written during startup are captured too. run advances the clock. withoutCat, withoutDog
 * and quietChickens strip the scene so that a test alone can command the flock. Each test builds
 * its own Village, and each new Village replaces the sink, so only the latest one records.
 */
package app

import app.scene.VillageLandscape
import app.welrivex.actions.Barrier
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleTask
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.Thinking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import platform.Platform
import platform.Ticker
import rs.core.logSink
import village.chicken.ChickenScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** The village as the start builds it, with the flock animated (seed 1), its log kept. */
class Village(vararg args: String) {
    /**
     * Every line handed to logSink since this Village set the sink, in the order written; the
     * tests search it by substring through lines.
     */
    val log = mutableListOf<String>()
    val village: VillageLandscape

    init {
        // Assigned before startVillage so that startup lines, such as each chicken's appear line,
        // land in this log.
        logSink = { log.add(it) }
        // The seed options come first and any test options follow them, so every Village starts
        // with seed 1 whatever else it asks for.
        village = startVillage(Options(arrayOf("--seed", "1", *args)))
    }

    fun run(seconds: Float) {
        // Seconds become milliseconds, so 0.9 becomes 900 ms. The loop stops at the first step
        // that reaches end, so the clock can go past end by part of one STEP_MS step.
        val end = Platform.getTime() + (seconds * 1000).toLong()
        while (Platform.getTime() < end) Ticker.advance(STEP_MS)
    }

    /**
     * This is a substring test, not a match on the whole line, so a short needle also counts every
     * longer line that contains it.
     */
    fun lines(text: String) = log.filter { it.contains(text) }

    /** Takes the cat off the stage before it moves, so that it scares no chicken. */
    fun withoutCat() = apply {
        (village.life.content.children.first { it.name == "cat" } as SpineActor).dispose()
    }

    /** Takes the dog off the stage and stops grandpa's brain, whose fetch game would look for it. */
    fun withoutDog() = apply {
        village.life.getDogActor().dispose()
        // script is nullable, so finish is skipped when grandpa has no script running.
        village.life.getPartner().script?.finish()
    }

    /** The chickens, stripped of their own plans, so that a test alone commands them. */
    fun quietChickens(): List<ChickenScript> = village.life.getChickens().onEach {
        // Empties whatever the chicken had queued.
        it.removeCmd()
        // Replaces the chicken's callback with one that does nothing.
        it.setCallback {}
        // Leaves Thinking as the current command; the tests queue commands with addCommandOf and
        // then push Thinking again to start them.
        it.pushCommand(Thinking::class)
    }
}

class ChickenTest {
    @Test
    fun flockAppearsScattersAndGrazesAroundItsSpot() {
        val v = Village("--seconds", "120").withoutCat().withoutDog()
        v.run(120f)
        val chickens = v.village.life.getChickens()
        assertTrue(chickens.size in 4..5)
        // The appear lines, summed over all the chicken names, must equal the flock size, e.g.
        // five chickens give five lines.
        assertEquals(chickens.size, chickens.sumOf { v.lines("appear: ${it.actor.name} at").size })
        val spot = chickens[0].grazeSpot
        assertTrue(spot in listOf(25, 34, 23))
        // Every chicken shares the graze spot of the first one, which must be node 25, 34 or 23.
        chickens.forEach { assertEquals(spot, it.grazeSpot) }
        assertTrue(v.lines("scatter($spot)").size == chickens.size)
        assertTrue(v.lines("move($spot, MOVE_OFFSET").isNotEmpty())
        assertTrue(v.lines("\"peck\"").isNotEmpty())
        // They stay around the spot.
        val spotPos = v.village.life.path.getNode(spot).position
        // 150 world units around the spot's node is the spread the flock may take while grazing.
        chickens.forEach { assertTrue(it.currentPos.sub(spotPos).length() < 150f, "${it.currentPos}") }
    }

    @Test
    fun tapNearAChickenMakesItFleeAndATapFarAwayDoesNot() {
        val v = Village()
        v.run(1f)
        val chicken = v.village.life.getChickens()[0]
        // A tap at the origin must start no runAway; the second tap lands 10 units to the right of
        // the chicken.
        v.village.stage.onMotion(rs.lib.mp.pixi.RsMotionEvent(0f, 0f))
        assertTrue(v.lines("runAway").isEmpty())
        v.village.stage.onMotion(rs.lib.mp.pixi.RsMotionEvent(chicken.actor.x + 10f, chicken.actor.y))
        assertTrue(v.lines("${chicken.actor.name}.runAway()").isNotEmpty())
        v.run(1f)
        // One second after the tap, the chicken is either still running or is on a MoveAction.
        assertTrue(chicken.isRunning() || chicken.currentCmdType == MoveAction::class)
    }

    @Test
    fun underRainTheChickensOnlyWait() {
        val v = Village("--weather", "rain").withoutCat().withoutDog()
        val chicken = v.village.life.getChickens()[0]
        chicken.removeCmd()
        v.run(30f)
        val name = chicken.actor.name
        // The last six state lines of this chicken; with its queue emptied under rain, each one
        // must be thinking or a delay.
        val states = v.log.filter { it.contains("===$name.setState") }.takeLast(6)
        assertTrue(states.all { it.contains("thinking") || it.contains("delay(") }, states.toString())
    }

    @Test
    fun factoryKeepsTheFlagsOfTheLongerOverloads() {
        val chicken = Village().quietChickens()[0]
        // The long overload's false and true arguments leave track 0 looping. The bare overload
        // then starts a clip that does not loop, and addPlayAnimation with loop only takes effect
        // once nextCmd starts it.
        chicken.pushCommand(PlayAnimation::class, "idle/a", false, true)
        assertTrue(chicken.trackEntries[0]!!.loop)
        chicken.pushCommand(PlayAnimation::class, "idle/b")
        assertFalse(chicken.trackEntries[0]!!.loop)
        chicken.addPlayAnimation("idle/c", loop = true)
        chicken.nextCmd()
        assertTrue(chicken.trackEntries[0]!!.loop)
    }

    @Test
    fun delayLastsItsMillisecondsAndThinkingCallsThePendingCallback() {
        val v = Village()
        val chicken = v.quietChickens()[0]
        var called = 0
        chicken.setCallback { called++ }
        // The 1000 ms delay is queued first, and pushing Thinking then starts it, so DelayTask is
        // current at once.
        chicken.addCommandOf(DelayTask::class, 1000)
        chicken.pushCommand(Thinking::class)
        assertEquals(DelayTask::class, chicken.currentCmdType)
        // At 0.9 s the delay is still running and the callback has not run. After 0.2 s more (1.1
        // s) Thinking is current again and the callback has run exactly once.
        v.run(0.9f)
        assertEquals(DelayTask::class, chicken.currentCmdType)
        assertEquals(0, called)
        v.run(0.2f)
        assertEquals(Thinking::class, chicken.currentCmdType)
        assertEquals(1, called)
    }

    @Test
    fun barrierHoldsEachObserverUntilAllHaveReachedIt() {
        val v = Village()
        val (a, b) = v.quietChickens()
        // Both chickens end up in both observer lists, each one included in its own.
        listOf(a, b).forEach { it.observers.addAll(listOf(a, b)) }
        a.addCommandOf(Barrier::class)
        a.addCommandOf(IdleTask::class)
        a.pushCommand(Thinking::class)
        b.addCommandOf(DelayTask::class, 500)
        b.addCommandOf(Barrier::class)
        b.addCommandOf(IdleTask::class)
        b.pushCommand(Thinking::class)
        // At 0.3 s, a is held at its Barrier while b is still in its 500 ms delay. By 0.8 s, b has
        // reached the Barrier too, and both have gone on to IdleTask.
        v.run(0.3f)
        assertEquals(Barrier::class, a.currentCmdType)
        v.run(0.5f)
        assertEquals(IdleTask::class, a.currentCmdType)
        assertEquals(IdleTask::class, b.currentCmdType)
    }

    @Test
    fun routeToANodeWalksTheGraphAndArrives() {
        val v = Village().withoutCat().withoutDog()
        val chicken = v.quietChickens()[0]
        val path = v.village.life.path
        val from = path.nearestNode(chicken.currentPos)
        // addRouteToNode returns how many commands it queued. That count must equal the length of
        // the path's route from the nearest node, and every queued command must be a MoveAction.
        val size = chicken.addRouteToNode(26)
        assertEquals(path.findRoute(from, 26).size, size)
        assertTrue(chicken.cmdQueue.all { it is MoveAction })
        chicken.pushCommand(Thinking::class)
        v.run(120f)
        // After up to 120 s the chicken must stand within 20 units of node 26.
        assertTrue(chicken.currentPos.sub(path.getNode(26).position).length() < 20f, "${chicken.currentPos}")
    }
}
