/*
 * Drives a simulated village, started with command-line style options, through grandpa's scene
 * brain, and checks mostly the order of entries in its text log. Each test builds a Village,
 * advances its clock with run or runUntil, then matches log substrings in sequence with inOrder.
 * The texts must appear in that order, but other lines may sit between them. The scene helper
 * covers the common shape: start one scene through a brain method, wait until the next scene
 * begins, and check that he went home first. Some tests also read live state: the brain's current
 * script, actors' Spine animations and slots, and the mood's fatigue.
 */
package app

import app.grandpa.HorseActor
import app.grandpa.SingleAnimGrandpa
import app.scene.ActionEvents
import app.scene.ActionRegistry
import app.scene.SpawnRule
import landscape.Weather
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import platform.Platform
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/** Grandpa's brain and scenes, each scene started by the brain's own public method, as `--grandpa NAME=V` does. */
class GrandpaTest {
    /**
     * The partner actor's script is cast to HorseActor, which these tests use as grandpa's brain;
     * the cast throws if the script is of another type.
     */
    private fun Village.brain() = village.life.getPartner().script as HorseActor

    /** Runs in steps of a second until done, for at most max seconds. */
    private fun Village.runUntil(max: Int, done: () -> Boolean) {
        // done is checked before each one-second step, so a condition that already holds costs no
        // time. If it never holds, the loop just returns after max seconds and the caller's later
        // assertions report the failure.
        for (i in 0 until max) if (done()) return else run(1f)
    }

    /**
     * Returns the log from the first line containing text onward, that line included; it is empty
     * when no line matches.
     */
    private fun Village.after(text: String) = log.dropWhile { text !in it }

    /** The texts appear in the log in this order. */
    private fun Village.inOrder(vararg texts: String) {
        // Each match consumes the log up to and including the found line, so one line can't
        // satisfy two texts. For example, texts "a","b" against ["x a","b","a"] find "a" at 0,
        // then search only ["b","a"] for "b".
        var rest: List<String> = log
        for (t in texts) {
            val i = rest.indexOfFirst { t in it }
            // On failure the message lists only grandpa lines, leaving out the thinking entries.
            assertTrue(i >= 0, "no \"$t\" in ${rest.filter { "grandpa" in it && "thinking\"" !in it }}")
            rest = rest.drop(i + 1)
        }
    }

    /** The scene did its job and went home (sent by rain once rainAfter shows); then the brain picked the next. */
    private fun scene(call: String, id: String, vararg job: String, rainAfter: String? = null, args: Array<String> = arrayOf()) =
        Village("--grandpa", call, *args).apply {
            // With rainAfter set, waits up to 60 s for that text, starts rain, and keeps the time
            // divided by 1000, on the scale of the bracketed log times it is compared with below.
            val rain = rainAfter?.let { r ->
                runUntil(60) { lines(r).isNotEmpty() }
                village.life.setWeather(Weather("rain", 20f))
                Platform.getTime() / 1000f
            }
            // Waits up to 300 s until a new grandpa_ script runs after this scene's finish line,
            // which means the brain has already picked the next scene.
            runUntil(300) { after("finish script: $id").any { "run script: grandpa_" in it } }
            // The job texts sit between the scene's own run line and goHome, followed by its
            // finish and the next scene's run.
            inOrder("run script: $id", *job, "goHome", "finish script: $id", "run script: grandpa_")
            // The rain sent him home at once.
            rain?.let { assertTrue(time(lines("finish script: $id")[0]) - it < 40f) }
        }

    /**
     * Reads the number inside the first square brackets of a log line; for example, "[ 12.5] x"
     * gives 12.5.
     */
    private fun time(line: String) = line.substringAfter("[").substringBefore("]").trim().toFloat()

    @Test
    fun brainIdlesBetweenScenesAndPicksTheNextWhenOneFinishes() {
        val v = Village("--grandpa", "scheduleRandomAction")
        v.run(9.6f)
        // A fresh grandpa peeps out in daylight; 8 s after the scene's end the brain picks an allowed one.
        v.inOrder("run script: grandpa_single_action", "peepOut", "finish script", "run script: grandpa_")
        // The matches are the first scene's run, its finish and the next run; drop(1) leaves
        // finish then next, and destructuring throws if fewer than two remain.
        val (end, next) = v.lines("script: grandpa_").drop(1).map { time(it) }
        assertEquals(8f, next - end, 0.05f)
        val scene = v.brain().getCurrentScript() as ActionEvents
        // The running scene's rule must allow hour 12; getValue throws if its rule id is not
        // registered.
        assertTrue(scene.isRunning && 12 in ActionRegistry.createRules().getValue(scene.getRuleId()).getHours())
    }

    @Test
    fun atNightHePeepsOutWithACandle() {
        val v = Village("--hour", "22", "--grandpa", "scheduleRandomAction")
        v.run(2f)
        // Past daylight he holds a candle at the window, beside the door.
        v.inOrder("peepOutCandle", "mini_scene/peep_out_candle", "appear: grandpa at screen (954, 574)",
            "finish script: grandpa_single_action")
    }

    @Test
    fun benchPlaysTheBalalaikaAndGetsUp() {
        // The balalaika loop is matched with its quotes, so neither the start clip nor the finish
        // clip can satisfy it.
        scene("scheduleJump=2,0", "grandpa_bench", "comeOut(", "move(34, MOVE_OFFSET_EXACT", "sit", "balalayika/balalayka_start",
            "\"balalayika/balalayka\"", "balalayika/balalayka_finish", "getup")
    }

    @Test
    fun workoutExercisesBesideTheHouse() {
        scene("scheduleStroll=0", "grandpa_workout", "skinSport", "comeOut(", "fitness/", "move(2, MOVE")
    }

    @Test
    fun wellFetchesWaterAtNode33() {
        val v = scene("scheduleSlide", "grandpa_well", "comeOut(", "well/home_out", "move(33, MOVE", "takeWater", "well/walk_full_bucket")
        // After the scene the well's Spine plays "animation" on track 0; a null current entry
        // fails the check.
        assertEquals("animation", v.village.life.villageActor("well_spn", true).spine.state.getCurrent(0)?.animationName)
    }

    @Test
    fun sunbatherGetsUpWhenItRains() {
        // Rain starts once sunbathe/start is logged, and the helper then requires the scene to
        // finish within 40 s.
        scene("scheduleSit", "grandpa_sunbathe", "skinNaked", "comeOut(", "sunbathe/start", "sunbathe/end", rainAfter = "sunbathe/start")
    }

    @Test
    fun appleTreeIsKickedAndShaken() {
        val v = Village("--grandpa", "scheduleSpin=1")
        // Waits up to 60 s for a second grandpa_ script to run, meaning the apple-tree scene has
        // ended and the next one has begun.
        v.runUntil(60) { v.lines("run script: grandpa_").size > 1 }
        // Flag 1: he starts at the tree (node 8), kicks and shakes it, then walks home.
        v.inOrder("action(4)", "kick_the_apple_tree", "apple/shake_apple_tree", "apple/collection", "setRouteNodes(2",
            "goHome", "finish script: grandpa_apple_tree", "run script: grandpa_")
        assertEquals("idle", v.village.life.villageActor("tree_spn", true).spine.state.getCurrent(0)?.animationName)
    }

    @Test
    fun cartAndSleighCarryGrandpaThroughHisBrain() {
        // Horse type 2 brings the cart and type 4 the sleigh; both are expected to play the
        // sleigh/idle clip on grandpa.
        for ((type, vehicle) in listOf(2 to "cart", 4 to "sleigh")) {
            val v = Village("--horse", "$type")
            v.run(5f)
            val brain = v.brain()
            assertTrue(brain.busy && brain.getCurrentScript() is SingleAnimGrandpa)
            v.inOrder("run script: grandpa_single_animation", "playAnimation([sleigh/idle])")
            val carrier = v.village.life.content.children.first { it.name == vehicle } as SpineActor
            // Identity check: the vehicle's Grandpa slot must hold the partner's very own spine
            // object, not a copy.
            assertTrue(carrier.spine.slots["Grandpa"] === v.village.life.getPartner().spine)
        }
    }

    @Test
    fun mowerMowsLinesBackAndForthUntilTheRain() {
        val v = Village("--grandpa", "scheduleHop")
        val dirs = mutableSetOf<Int>()
        // Once a second, while the current action's class is named MowAction, records its
        // direction; the run stops when both directions are seen, or after 120 s.
        v.runUntil(120) {
            val s = v.brain().getCurrentScript() as ActionEvents
            if (s.currentCmdType.simpleName == "MowAction") dirs.add(s.direction)
            dirs.size == 2
        }
        // Each 150-unit line ends by turning back.
        assertEquals(setOf(1, 2), dirs)
        v.village.life.setWeather(Weather("rain", 20f))
        // The mower scene ends only after the rain, within 60 s.
        v.runUntil(60) { v.lines("finish script: grandpa_mow").isNotEmpty() }
        v.inOrder("showMower", "mow/mow_start2", "mows(", "turn(0)", "mow/mow_finish2", "goHome", "finish script: grandpa_mow")
        // The mower is put away when the scene ends.
        assertTrue(v.village.life.getPartner().spine.slots.isEmpty())
    }

    @Test
    fun fishermanFishesAtThePond() {
        scene("playAnimationIndex", "grandpa_fishing", "skel_fisherman", "comeOut(", "move(18, MOVE", "fishing_start", "fishing_idle",
            "move(2, MOVE")
    }

    @Test
    fun woodcutterChopsAtNode35() {
        // "choop_wood" needs a chop line between the start and finish clips; if the finish line
        // took this match, the next text would find nothing.
        scene("scheduleBob", "grandpa_woodcutter", "comeOut(", "move(35, MOVE", "woodcutter/choop_wood_start", "choop_wood",
            "woodcutter/choop_wood_finish", "collect", "move(2, MOVE")
    }

    @Test
    fun wandererOpensHisUmbrellaInTheRain() {
        scene("scheduleFlap=0", "grandpa_wander", "comeOut(", "move(", "mini_scene/", "umbrellaOpen", "umbrellaClose",
            rainAfter = "mini_scene/")
    }

    @Test
    fun skierCrossesTheRoadOnceOnHisSkisAndTheNextSceneStartsAtTheDoor() {
        val v = Village("--season", "winter", "--temperature", "-5", "--grandpa", "scheduleStretch=0")
        v.runUntil(60) { v.lines("finish script: grandpa_ski").isNotEmpty() }
        v.inOrder("run script: grandpa_ski", "skinSportHat", "finish script: grandpa_ski")
        // From an edge over the road's nodes ahead of him to the other edge, on his ski clips only.
        val scene = v.log.takeWhile { "finish script: grandpa_ski" !in it }
        // Collects the node ids from grandpa's logged move states, in log order.
        val moves = scene.mapNotNull { Regex("grandpa.setState \"move\\((\\d+),").find(it)?.groupValues?.get(1)?.toInt() }
        // distinct keeps first appearances in order, so the route must be one of these two exact
        // node sequences.
        assertTrue(moves.distinct() == listOf(5, 1, 21, 22) || moves.distinct() == listOf(1, 5, 24), "$moves")
        val clips = scene.filter { "grandpa: tr0" in it }
        assertTrue(clips.isNotEmpty() && clips.all { "> \"ski/" in it }, "$clips")
        // He ended off an edge; the next scene comes out at the door.
        v.brain().scheduleSpin(0)
        assertEquals(v.village.life.path.getNode(2).position.x, v.village.life.getPartner().worldX)
    }

    @Test
    fun skaterSkatesFiguresOnThePond() {
        scene("scheduleDrink", "grandpa_ice_skating", "comeOut(", "move(18, MOVE", "skates/start", "skates/", "skates/finish",
            "move(2, MOVE", args = arrayOf("--season", "winter", "--temperature", "-5"))
    }

    @Test
    fun aTiredGrandpaOnlyDoesTheCalmDoorScenes() {
        val v = Village()
        val brain = v.brain()
        val mood = brain.getMood()
        // Each pass clears the log and makes 20 picks with no time run. At 0.95 fatigue every pick
        // must be a single action with a fist or gun clip; at 0.05 that must not hold.
        for ((fatigue, calm) in listOf(0.95f to true, 0.05f to false)) {
            v.log.clear()
            mood.setFatigue(fatigue)
            repeat(20) { brain.runNextAction() }
            val picks = v.lines("run script: grandpa_")
            val doorClips = v.lines("setState \"fist\"").size + v.lines("setState \"gun\"").size
            assertEquals(calm, picks.all { it.endsWith("grandpa_single_action") } && doorClips == 20, "$picks")
        }
        // A scene's end brings his tiredness near the hour's (0.2 at noon).
        mood.setFatigue(0.95f)
        brain.runNextAction()
        v.run(3f)
        assertTrue(mood.getFatigue() < 0.5f)
        // Rain makes him gloomy, and gloomy grandpas don't work in the garden.
        v.village.life.setWeather(Weather("rain", 20f))
        assertTrue(mood.isRainy() && !mood.wantsToWork())
    }

    @Test
    fun spawnRulesRefuseScenesOutOfTheirSeasonHourAndWeather() {
        val rules = ActionRegistry.createRules()
        // Each case starts a village under one condition and checks, through the rule table, that
        // every picked scene's rule accepts that condition.
        val cases = listOf<Pair<Array<String>, (SpawnRule) -> Boolean>>(
            arrayOf("--season", "winter", "--temperature", "-5") to { "winter" in it.getSeasons() },
            arrayOf("--weather", "rain") to { it.allowsRain() },
            arrayOf("--hour", "6") to { 6 in it.getHours() })
        for ((args, allows) in cases) {
            val v = Village(*args)
            repeat(30) { v.brain().runNextAction() }
            // The text after "script: " is the scene id, used as the key into the rule table.
            val ids = v.lines("run script: grandpa_").map { it.substringAfter("script: ") }
            assertTrue(ids.isNotEmpty() && ids.all { allows(rules.getValue(it)) }, "${args.toList()}: $ids")
        }
    }
}
