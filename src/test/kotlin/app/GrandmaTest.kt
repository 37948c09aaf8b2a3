/*
 * Checks grandma's scenes and her pairings with grandpa and the dog. Extensions on Village reach
 * her actor, her SpeechScript and its scene, and grandpa's current scene through his brain. clips
 * reads from the log each clip started on track 0, and runUntil stops early once a condition
 * holds. benchPair and monaLisa build the two shared set-ups: both seated on the bench with a
 * test-chosen ThinkingPair on grandma's scene, or grandpa arriving to paint. Tests then assert on
 * clip order, on each scene's current command and on distance to path nodes.
 */
package app

import app.dog.InteractionBehavior
import app.grandma.GrandmaBench
import app.grandma.GrandmaCoffee
import app.grandma.GrandmaMilkCow
import app.grandma.SpeechScript
import app.grandpa.HorseActor
import app.scene.ActionEvents
import app.scene.CharacterActor
import app.scene.CharacterId
import app.seltatia.BenchThinkingPair
import app.seltatia.GrandparentPair
import app.seltatia.SequentialThinkingPair
import app.seltatia.ThinkingPair
import app.seltatia.ThinkingPair.StartMode.BOTH
import app.seltatia.ToggleThinkingPair
import app.welrivex.actions.Barrier
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleTask
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import platform.Platform
import platform.Ticker
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.Vector2

private val Village.grandma get() = village.life.getGrandmaActor()
private val Village.speech get() = grandma.script as SpeechScript
private fun Village.scene() = speech.script as ActionEvents
private fun Village.grandpaScene() = (village.life.getPartner().script as HorseActor).getCurrentScript() as ActionEvents
/**
 * Distance is measured in the XZ plane, the plane the path's two-dimensional node positions live
 * in.
 */
private fun Village.near(a: GlActor, p: Vector2, d: Float) = a.worldPositionXZ.sub(p).length() < d
private fun Village.near(a: GlActor, node: Int, d: Float) = near(a, village.life.path.getNode(node).position, d)
/**
 * Grandma being on the bench is read from the life's event flags.
 */
private fun Village.bench() = village.life.events.hasFlag("grandma_bench")

/** The clips that the actor started on track 0, in order. */
private fun Village.clips(name: String) = log.mapNotNull { Regex("$name: tr0: \".*?\" > \"(.*?)\"").find(it)?.groupValues?.get(1) }

/** Runs until done, at most the given seconds. */
private fun Village.runUntil(seconds: Float, done: () -> Boolean) {
    val end = Platform.getTime() + (seconds * 1000).toLong()
    // Unlike run, this stops on the first step where done holds, so it can end well before the
    // limit.
    while (!done() && Platform.getTime() < end) Ticker.advance(STEP_MS)
}

/** Grandma on the bench and grandpa come to his bench (9 s in), linked by the pair that make builds. */
private fun benchPair(make: (CharacterActor, CharacterActor) -> ThinkingPair): Triple<Village, ActionEvents, ActionEvents> {
    // Grandpa is given 9 s to reach his bench before the pair is made.
    val v = Village("--grandma", "bench", "--grandpa", "scheduleJump=0,0")
    v.run(9f)
    val gm = v.scene()
    val gp = v.grandpaScene()
    // The pair is built with grandpa's scene first and grandma's second, and set on grandma's
    // scene.
    gm.thinkingPair = make(gp, gm)
    return Triple(v, gm, gp)
}

/** Grandpa comes to paint the Mona Lisa with grandma on the bench (10 s in). */
private fun monaLisa() = Village("--grandma", "bench", "--grandpa", "scheduleGallop=1,0").let { v ->
    v.run(10f)
    Triple(v, v.scene(), v.grandpaScene())
}

class GrandmaTest {
    @Test
    fun benchSheWalksToTheBenchSitsAndRainSendsHerHome() {
        // Rain starts at 10 s, after she has sat down.
        val v = Village("--grandma", "bench", "--rain-at", "10")
        v.run(9f)
        assertTrue(v.near(v.grandma, 34, 80f))
        assertEquals("bench/idle", v.scene().trackAnims[0])
        assertTrue(v.bench())
        // Her scene is over once the SpeechScript holds no script.
        v.runUntil(20f) { v.speech.script == null }
        assertTrue("bench/end" in v.clips("grandma") && "run/0" in v.clips("grandma"))
        assertTrue(v.near(v.grandma, 2, 40f))
        assertFalse(v.grandma.visible || v.bench())
    }

    @Test
    fun coffeeSheCarriesTheCupDrinksOnTheBenchAndGoesHomeAfterThreeMinutes() {
        val v = Village("--grandma", "coffee")
        v.run(3f)
        val coffee = v.scene() as GrandmaCoffee
        assertTrue(coffee.isBusy()) // the cup in her hand
        v.run(9f)
        assertTrue(v.near(v.grandma, 34, 80f))
        assertEquals("coffee/idle", coffee.trackAnims[0])
        assertFalse(coffee.isBusy())
        v.runUntil(185f) { v.speech.script == null }
        // The end clip must have played after the 180 s mark.
        assertTrue(Platform.getTime() > 180_000 && "coffee/end" in v.clips("grandma"))
        assertTrue(v.near(v.grandma, 2, 40f) && !v.grandma.visible)
    }

    @Test
    fun wanderSheWalksToHerPlacesAndGoesHomeAfterAMinute() {
        val v = Village("--grandma", "wander")
        v.runUntil(170f) { v.speech.script == null }
        assertTrue(Platform.getTime() > 60_000)
        // The first node of each setRouteNodes line; the last must be node 2, where she goes in,
        // after at least two places from her list.
        val nodes = v.lines("grandma.setState \"setRouteNodes(").map { it.substringAfter("Nodes(").substringBefore(",").toInt() }
        assertTrue(nodes.size >= 3 && nodes.last() == 2, "$nodes")
        assertTrue(nodes.dropLast(1).all { it in listOf(15, 11, 34, 8, 5, 1, 18, 9) }, "$nodes")
        assertTrue(v.near(v.grandma, 2, 40f) && !v.grandma.visible)
    }

    @Test
    fun milkTheCowComesToTheBucketAndAfterThreeMinutesGoesOffToNode31() {
        val v = Village("--grandma", "milk", "--cow", "0")
        v.run(25f)
        val milk = v.scene() as GrandmaMilkCow
        // The bucket is the cow pose node's position plus the bucket offset; she must stand within
        // 30 units of it and the cow within 80.
        val bucket = v.village.life.path.getNode(milk.cowPose).position.add(milk.getBucketOffset())
        val cow = v.village.life.getCowActor()
        assertTrue(v.near(v.grandma, bucket, 30f) && v.near(cow, bucket, 80f))
        assertEquals("milk/idle", milk.trackAnims[0])
        v.runUntil(180f) { v.speech.script == null }
        assertTrue(Platform.getTime() > 180_000 && "milk/end" in v.clips("grandma"))
        // After milking, the cow gets up to 30 s more to reach node 31.
        v.runUntil(30f) { v.near(cow, 31, 30f) }
        assertTrue(v.near(cow, 31, 30f))
    }

    @Test
    fun restEndsHerSceneAndHidesHer() {
        val v = Village("--grandma", "bench")
        v.run(3f)
        // rest ends the scene within a second, hides her and clears the bench flag.
        v.speech.rest(0u)
        v.run(1f)
        assertNull(v.speech.script)
        assertFalse(v.grandma.visible || v.bench())
    }

    @Test
    fun dogAsksGrandmaOnTheBenchToPetIt() {
        val v = Village("--grandma", "bench")
        v.run(7f)
        val dogActor = v.village.life.getDogActor()
        val dog = InteractionBehavior(dogActor, CharacterId.GRANDMA).also { dogActor.runScript(it) }
        // The dog runs its petting request directly on its actor until it settles in IdleTask.
        v.runUntil(25f) { dog.currentCmdType == IdleTask::class }
        assertTrue(dog.thinkingPair is GrandparentPair)
        assertEquals(listOf("action/17", "action/18", "idle/default"), v.clips("dog").takeLast(3))
        assertEquals(listOf("bench/pet_dog", "idle/default"), v.clips("grandma").takeLast(2))
    }

    @Test
    fun grandmaPairsWithGrandpaWhenHeDozesOnHisBench() {
        val v = Village("--grandma", "bench", "--grandpa", "scheduleJump=0,0")
        v.run(6f)
        val gm = v.scene()
        // Within 60 s a pair must form, and grandma's scene must have joined the observers of
        // grandpa's.
        v.runUntil(60f) { gm.thinkingPair != null }
        assertTrue(gm.thinkingPair is SequentialThinkingPair || gm.thinkingPair is ToggleThinkingPair, "${gm.thinkingPair}")
        assertTrue(gm in v.grandpaScene().observers)
    }

    @Test
    fun sequentialPairWakesGrandpaInFourFrames() {
        val (v) = benchPair { a, b -> SequentialThinkingPair(a, b, BOTH) }
        v.run(5f)
        // The four wake frames: the first has no number and the others are numbered 2 to 4.
        val wake = listOf("", "2", "3", "4")
        assertEquals(wake.map { "bench/wake_up_grandpa$it" } + "idle/default", v.clips("grandma").takeLast(5))
        assertEquals(wake.map { "bench/bench_sleep_reaction$it" } + "idle/default", v.clips("grandpa").takeLast(5))
    }

    @Test
    fun togglePairSheDozesOffThenGrandpaWakes() {
        val (v) = benchPair { a, b -> ToggleThinkingPair(a, b, BOTH) }
        v.run(13f)
        val gm = v.clips("grandma").dropWhile { it != "bench/sleep_start" }
        // Her clips from sleep_start on are sleep_start, six or seven sleep_idle, sleep_finish and
        // idle/default, so the count is 3 plus the idles, e.g. 7 idles give 10.
        assertTrue(gm.count { it == "bench/sleep_idle" } in 6..7, "$gm")
        assertEquals(listOf("bench/sleep_finish", "idle/default"), gm.takeLast(2))
        assertEquals(gm.size, 3 + gm.count { it == "bench/sleep_idle" })
        val gp = v.clips("grandpa").dropWhile { it != "bench/bench_sleep" }
        assertEquals(listOf("bench/bench_sleep_finish", "idle/default"), gp.takeLast(2))
        assertTrue(gp.dropLast(2).all { it == "bench/bench_sleep" }, "$gp")
    }

    @Test
    fun monaLisaGrandmaPosesAtTheBarrierWhileGrandpaPaints() {
        val (v, gm, gp) = monaLisa()
        assertTrue(gp.thinkingPair is BenchThinkingPair)
        assertEquals(Barrier::class, gm.currentCmdType)
        assertEquals("monalisa/idle", gm.trackAnims[0])
        // Grandpa paints until his scene reaches IdleTask, at most 40 s, while grandma holds her
        // pose at the Barrier.
        v.runUntil(40f) { gp.currentCmdType == IdleTask::class }
        val painted = v.clips("grandpa")
        assertTrue(painted.containsAll(listOf("artist/monalisa/start", "artist/monalisa/paint_6", "artist/monalisa/finish")))
        assertEquals(listOf("monalisa/reaction", "idle/default"), v.clips("grandma").takeLast(2))
        assertTrue(v.near(gp.actor, 9, 40f))
    }

    @Test
    fun barrierHoldsEachSideUntilBothHaveReachedIt() {
        val (v, gm, gp) = benchPair { a, b -> SequentialThinkingPair(a, b, BOTH) }
        gp.cmdQueue.add(0, DelayTask(500)) // he comes late to the first Barrier
        // Index 2 puts her delay before the second Barrier in her queue of Barrier and step pairs.
        gm.cmdQueue.add(2, DelayTask(500)) // she to the second
        fun reached(name: String) = v.lines("$name.setState \"Barrier\"").size
        // Barriers passed, counted as Barrier states reached less one while the scene still waits
        // at a Barrier.
        fun left(s: CharacterActor, name: String) = reached(name) - if (s.currentCmdType == Barrier::class) 1 else 0
        var waited = setOf<String>()
        repeat(150) {
            v.run(0.04f)
            val (m, p) = reached("grandma") to reached("grandpa")
            // Over 150 frames of 40 ms, neither may pass more Barriers than the other has reached,
            // and each must be seen waiting at least once.
            assertTrue(left(gm, "grandma") <= p && left(gp, "grandpa") <= m, "frame $it")
            if (m > p) waited += "grandma"
            if (p > m) waited += "grandpa"
        }
        assertEquals(setOf("grandma", "grandpa"), waited)
        assertEquals(3, reached("grandma"))
        assertEquals(IdleTask::class, gm.currentCmdType)
        assertEquals(IdleTask::class, gp.currentCmdType)
    }

    @Test
    fun aSpineEventReleasesThePairAndEachGoesBackToItsScene() {
        val (v, gm, gp) = monaLisa()
        // An event on grandma's spine releases the pair at once: both callbacks clear, her
        // observers empty and she returns to bench/idle.
        v.grandma.spineObject.onEvent("event")
        assertTrue(gm.pendingCallback == null && gp.pendingCallback == null && gm.observers.isEmpty())
        assertEquals("bench/idle", gm.trackAnims[0])
        v.runUntil(40f) { v.lines("finish script: grandpa_artist").isNotEmpty() }
        assertTrue(v.near(gp.actor, 2, 40f))
        assertTrue(gm.thinkingPair == null && v.grandma.visible)
    }

    @Test
    fun pushCommandInAPairsRefillJoinsTheQueueAndElsewhereTakesOver() {
        val (_, gm) = benchPair { a, b -> SequentialThinkingPair(a, b, BOTH) }
        val step = GrandmaBench.BenchAction::class
        assertEquals("bench/wake_up_grandpa", gm.trackAnims[0])
        // Three Barrier and BenchAction pairs, then IdleTask.
        assertEquals(listOf(Barrier::class, step, Barrier::class, step, Barrier::class, step, IdleTask::class), gm.cmdQueue.map { it::class })
        // The pushed IdleTask becomes current while all seven queued commands stay.
        gm.pushCommand(IdleTask::class)
        assertEquals(IdleTask::class, gm.currentCmdType)
        assertEquals(7, gm.cmdQueue.size)
    }
}
