/*
 * Covers landscapes other than the village: the PelsaLix scene, a street with a carriage symbol
 * and a hopping creature, and the hopper's bounce. A test instance's log field points the global
 * logSink at its own list, so every log line lands there. run advances the shared Ticker in
 * STEP_MS steps until Platform time passes the target. hopper() resets the Ticker to 0 and builds
 * a hopper in a clear summer landscape at hour 12.
 */
package app

import creature.StreetCreatureScript
import landscape.LandscapeContext
import landscape.LandscapeView
import landscape.Weather
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import platform.Platform
import platform.Ticker
import rs.core.logSink
import rs.lib.mp.pixi.RsMotionEvent

class OtherLandscapesTest {
    /**
     * JUnit makes a new test instance for each method by default, so each test starts with a fresh
     * list and sink.
     */
    private val log = mutableListOf<String>().also { l -> logSink = { l.add(it) } }

    private fun run(seconds: Float) {
        val end = Platform.getTime() + (seconds * 1000).toLong()
        // The loop stops at the first step that reaches end, so it may pass end by up to one step.
        while (Platform.getTime() < end) Ticker.advance(STEP_MS)
    }

    private fun lines(text: String) = log.filter { it.contains(text) }

    private fun hopper(): Hopper {
        Ticker.reset(0)
        return hopper(LandscapeView(LandscapeContext("summer", 12f, Weather("clear", 20f))))
    }

    @Test
    fun pelsaLixBuildsItsPartsPutsEggTwoOnTheGroundAndPassesPlayToItsSound() {
        startPelsaLix(Options(arrayOf("--tap", "1:0:0")))
        // The class names logged for layer 2, in the order they were added.
        val parts = lines("layer 2: ").map { it.substringAfter("layer 2: ") }
        assertEquals(listOf("SkyLayer", "SunLayer", "GrassLayer", "TreeLayer", "LandscapePart", "BirdFlock",
            "SparkleEmitter", "BalloonSet", "CloudLayer", "EggHintScene"), parts)
        assertEquals(1, lines("egg 2 on ground_mc at (663.70, 451.35), child 0, scale 0.65, rotation 0.00, distance 200 m").size)
        // The sea sound starts once, with loops=-1, and after 1.1 s of running exactly one stop
        // line must appear.
        assertEquals(1, lines("sound pelsalix/sea loops=-1").size)
        run(1.1f)
        assertEquals(1, lines("sound pelsalix/sea stopped").size)
    }

    @Test
    fun carriageIsStagedWithRotationHitAreaAndAnimationAndAnswersATapOnIt() {
        val s = startStreet(Options(arrayOf())).symbols[0]
        // single() throws unless exactly one base animation line was logged.
        assertTrue(lines("CarriageSymbol base animation baby-").single().endsWith("at 0.7"))
        assertTrue(lines("CarriageSymbol B").single().contains("hit area ${s.hitRect}"))
        val d = s.displayObject!!
        assertTrue(d.rotation in 0f..6.3f && d.rotation != s.shadow!!.rotation)
        // A tap 100 units below the symbol's position must miss, while one half the scaled hit
        // height above it must hit once.
        d.stage!!.onMotion(RsMotionEvent(d.x, d.y + 100f))
        assertTrue(lines("tapped").isEmpty())
        d.stage!!.onMotion(RsMotionEvent(d.x, d.y - s.hitRect.height * s.scale / 2))
        assertEquals(1, lines("CarriageSymbol tapped").size)
    }

    @Test
    fun creatureEntersFromTheLeftHopsWithItsSoundAndReportsItsExit() {
        startStreet(Options(arrayOf()))
        run(20f)
        assertEquals(1, lines("hopper enters from the left").size)
        val sounds = lines("sound core/hop")
        assertTrue(sounds.size > 10 && sounds.all { it.endsWith("volume=0.42") })
        // The pan moves from -0.89 at the first hop to 1.00 at the last, and every hop keeps
        // volume 0.42.
        assertTrue(sounds.first().contains("pan=-0.89") && sounds.last().contains("pan=1.00"))
        assertEquals(1, lines("hopper exited").size)
    }

    @Test
    fun hopRisesToFortyAtMidDurationAfterItsDelayAndComesBackToItsBase() {
        val h = hopper()
        h.worldY = 5f
        // Base height 5 and a 100 delay: the hop stays at 5 at tick 100, is 40 higher at 125 and
        // is back at 5 at 200.
        h.setDelay(100f)
        h.startBounce()
        h.tick(100)
        assertEquals(5f, h.worldY)
        h.tick(125)
        assertEquals(45f, h.worldY, 0.01f)
        h.tick(200)
        assertEquals(5f, h.worldY)
    }

    @Test
    fun exitIsNotReportedWhenDisabledOrWithNoSideAndTheCreatureIsUnpaused() {
        val h = hopper()
        // Starting the script with exit disabled pauses the hopper, and 20 s of running unpauses
        // it without any exit line.
        StreetCreatureScript(h, h.getStreet()).apply { exitEnabled = false }.start()
        assertTrue(h.paused)
        run(20f)
        assertFalse(h.paused)
        val other = hopper()
        // onExit on a hopper whose script was never started logs no exit. The single "enters" line
        // comes from the first hopper.
        StreetCreatureScript(other, other.getStreet()).onExit()
        assertTrue(lines("exited").isEmpty())
        assertEquals(1, lines("enters").size)
    }
}
