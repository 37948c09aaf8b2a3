/*
 * Checks what each --track option does to the village's characters and music after a short run.
 * node gives a path node's position, and at checks whether an actor stands within 1 unit of a
 * point on the X-Z plane. dog unwraps the DogScript's inner behavior, and time reads the bracketed
 * time of the first matching log line. Each track test then inspects the current scripts, actor
 * positions and visibility, and the logged music settings.
 */
package app

import app.cat.behavior.CatBehavior
import app.cat.behavior.CatScript
import app.cat.behavior.CatWalkBehavior
import app.dog.DiggingBehavior
import app.dog.DogScript
import app.dog.SeatBehavior
import app.dog.SpineActorBehavior
import app.grandma.SpeechScript
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaWorkoutScene
import cow.CowActor
import cow.CowScript
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.grandpa.HorseActor as GrandpaBrain

class SeasonalTrackTest {
    private fun Village.node(id: Int) = village.life.path.getNode(id).position
    private fun SpineActor.at(p: Vector2) = Vector2(worldX, worldZ).sub(p).length() < 1f
    private fun Village.dog() = (village.life.getDogActor().script as DogScript).script
    /**
     * first() throws when no line contains the text.
     */
    private fun Village.time(text: String) = lines(text).first().substringAfter("[").substringBefore("]").trim().toFloat()

    /** The music track's settings: only the autumn track loops. */
    private fun Village.assertMusic(loop: Boolean) =
        listOf("loop=$loop", "volume=0.16", "radius=250.0", "pan=0.5").forEach { assertEquals(1, lines("music track $it").size, it) }

    @Test
    fun summerFishesTheGoldenFishSitsGrandmaOnTheBenchPlacesTheDogAndGrazesTheCowFar() {
        val v = Village("--track", "summer")
        v.run(3f)
        val life = v.village.life
        val fishing = (life.getPartner().script as GrandpaBrain).getCurrentScript() as GrandpaFishing
        assertEquals("goldenFish", fishing.fishKind)
        // The first fishing state set on grandpa must carry fishingSuccess.
        assertTrue(v.lines("setState").first { "grandpa.setState \"fishing" in it }.contains("fishingSuccess"))
        assertTrue(v.lines("run script: grandma_bench").isNotEmpty() && v.lines("grandma.setState \"move(34").isNotEmpty())
        val dog = life.getDogActor()
        // The dog stands 180 left and 10 back of node 18, visible, facing direction 2.
        assertTrue(dog.at(v.node(18).add(Vector2(-180f, -10f))) && dog.visible && dog.direction == 2)
        assertTrue(v.dog() is SpineActorBehavior)
        val cow = life.getCowActor()
        assertTrue((cow.script as CowScript).script is CowActor && cow.visible && cow.worldX in 600f..800f)
        v.assertMusic(false)
    }

    @Test
    fun winterSkisThroughThenSkatesRestsGrandmaDigsTheDogAndWalksTheHorseFar() {
        val v = Village("--grandma", "bench", "--track", "winter", "--season", "winter")
        v.run(3f)
        val life = v.village.life
        assertEquals(0f, v.time("run script: grandpa_ski"))
        // Skating starts in the very log second the ski run finishes, between 2.7 s and 2.8 s, and
        // grandpa ends near node 18 offset by (80, 50).
        assertTrue(v.time("finish script: grandpa_ski") == v.time("run script: grandpa_ice_skating"))
        assertTrue(v.time("run script: grandpa_ice_skating") in 2.7f..2.8f)
        assertTrue(life.getPartner().at(v.node(18).add(Vector2(80f, 50f))))
        // He starts mid-figure: the start's clearing comes before the figure, not after it.
        val skating = v.log.dropWhile { "run script: grandpa_ice_skating" !in it }
        // The line right after the last track clearing in the skating part of the log must name
        // the lastochka clip.
        assertTrue("\"skates/lastochka\"" in skating[skating.indexOfLast { "grandpa: clear all tracks" in it } + 1])
        val grandma = life.getGrandmaActor()
        // Her bench scene ends as the track's script replaces her controller, and she rests.
        assertTrue((grandma.script as SpeechScript).script == null && !grandma.visible)
        // Her bench scene ends at time 0, when the track takes her over.
        assertEquals(0f, v.time("finish script: grandma_bench"))
        // The dog digs at node 1, and the cat keeps the base CatBehavior class exactly, not a
        // subclass.
        assertTrue(v.dog() is DiggingBehavior && life.getDogActor().at(v.node(1)))
        assertTrue(v.lines("\"idle/digs\"").isNotEmpty())
        assertEquals(CatBehavior::class, (life.getCatActor().script as CatScript).behavior!!::class)
        assertTrue(v.lines("horse.setState").first { "move(" in it }.contains("move(43, MOVE"))
        v.assertMusic(false)
    }

    @Test
    fun autumnWorksGrandpaOutMilksTheCowPlaysTheCatAndSitsTheDogHowling() {
        val v = Village("--track", "autumn", "--season", "autumn")
        v.run(3f)
        val life = v.village.life
        assertTrue((life.getPartner().script as GrandpaBrain).getCurrentScript() is GrandpaWorkoutScene)
        assertTrue(v.lines("grandpa.setState \"comeOut").isNotEmpty())
        // The cow stands at the bucket at once, and grandma milks.
        assertTrue(v.lines("cow.onEvent(cow_init_milk)").isNotEmpty())
        // The cow stands 20 left and 40 ahead of node 25, at the bucket.
        assertTrue(life.getCowActor().at(v.node(25).add(Vector2(-20f, 40f))))
        assertTrue(v.lines("grandma.setState \"milk(2)\"").isNotEmpty())
        assertTrue((life.getCatActor().script as CatScript).behavior is CatWalkBehavior)
        // The dog sits by the bench, in sight.
        assertTrue(v.dog() is SeatBehavior && life.getDogActor().visible && life.getDogActor().at(v.node(34).add(Vector2(-200f, 0f))))
        assertTrue(v.lines("\"idle/howl_0\"").isNotEmpty())
        v.assertMusic(true)
    }

    @Test
    fun anotherTrackBindsNoCharacterButSetsTheMusic() {
        val v = Village("--track", "spring")
        // "grand" matches both grandpa_ and grandma_ scripts, so none may run. The dog's script
        // itself is SpineActorBehavior, with no DogScript wrapper.
        assertTrue(v.lines("run script: grand").isEmpty())
        assertTrue(v.village.life.getDogActor().script is SpineActorBehavior)
        v.assertMusic(false)
    }
}
