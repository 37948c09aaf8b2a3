/*
 * Checks village parts that follow the landscape's state: the pond sheet's wave height and opacity
 * follow wind, the clock hands follow time, and a custom JSON flag turns the nav graph drawing on
 * and off. Each test reads values right after construction, changes one input, runs briefly so the
 * part refreshes, and reads again.
 */
package app

import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Line
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class VillagePartsTest {
    /**
     * !! throws when the pond has no sheet yet.
     */
    private fun sheet(v: Village) = v.village.life.pond.getSheetContainer().getSheet()!!

    @Test
    fun pondSheetsAreBuiltAtNode18AndRefreshedFromTheWind() {
        val v = Village("--wind", "10")
        val s = sheet(v)
        assertEquals(330f, s["span"])
        assertEquals(920f, s["baseY"])
        assertEquals(270f, v.village.life.pond.content!!.worldX)
        assertEquals(0.00012f, s["waveHeight"], 1e-7f)
        // These opacities fit 0.4 plus 0.015 per wind unit: wind 0 gives 0.4, wind 10 gives 0.55
        // and wind 20 gives 0.7.
        assertEquals(0.55f, s["opacity"], 1e-5f)
        v.village.context.weather.wind = 0f
        v.run(0.1f)
        assertEquals(0.00006f, s["waveHeight"], 1e-7f)
        assertEquals(0.4f, s["opacity"], 1e-5f)
        assertTrue(v.lines("water_part: wave height 0.000060, opacity 0.40").isNotEmpty())
    }

    @Test
    fun clockHandsFollowTheLandscapeTime() {
        val v = Village("--hour", "15.5")
        val hands = v.village.life.clock.container
        // At 15.5 h the hour hand is 3.5 × 30 = 105° and the minute hand 30 × 6 = 180°; 61 s later
        // the minute hand is 31 × 6 = 186°.
        assertEquals(105.0, Math.toDegrees(hands.getChildByName("hour_handle").rotation.toDouble()), 1e-3)
        assertEquals(180.0, Math.toDegrees(hands.getChildByName("minute_handle").rotation.toDouble()), 1e-3)
        v.run(61f)
        assertEquals(186.0, Math.toDegrees(hands.getChildByName("minute_handle").rotation.toDouble()), 1e-3)
        assertEquals(2, v.lines("clock: 15:3").size)
    }

    @Test
    fun navGraphIsShownWithTheFlagAndHiddenWithout() {
        val v = Village("--nav-graph", "on")
        v.run(0.1f)
        // Collects the content of visible landscape actors on the stage root, where graph edges
        // are Lines and nodes are Circles.
        fun shown() = v.village.stage.root.children.filter { it.visible && it is LandscapeActor }.map { (it as LandscapeActor).content }
        assertEquals(43, shown().count { it is Line })
        assertEquals(38, shown().count { it is Circle })
        assertEquals(1, v.lines("nav graph shown: 43 edges, 38 nodes").size)
        // An empty custom JSON drops the flag, so after a refresh no actor is shown.
        v.village.landscapeInfo.customJson = JsonObject(emptyMap())
        v.run(0.1f)
        assertEquals(0, shown().size)
        assertEquals(1, v.lines("nav graph hidden").size)
    }

    @Test
    fun hiddenPondHasNoWaveAndStrongWindGivesFullOpacity() {
        val v = Village("--wind", "20")
        assertEquals(0.7f, sheet(v)["opacity"], 1e-5f)
        assertEquals(0.00003f, sheet(v)["waveHeight"], 1e-8f)
        // Once the pond is hidden, a refresh sets the sheet's wave height to 0.
        v.village.life.pond.content!!.visible = false
        v.run(0.1f)
        assertEquals(0f, sheet(v)["waveHeight"])
    }
}
