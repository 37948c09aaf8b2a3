package app

import app.dog.DogActor
import app.dog.SpineActorBehavior
import app.grandpa.DogFetchState
import app.grandpa.GrandpaDiggingActor
import app.grandpa.HorseActor
import app.scene.CharacterActor
import app.welrivex.actions.IdleAction
import landscape.Weather
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import platform.Platform
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2

/** Grandpa's scenes, each started as the start does: through a public method of his brain. */
class GrandpaScenesTest {
    private val Village.brain get() = village.life.getPartner().script as HorseActor
    private val Village.grandpa get() = village.life.getPartner()
    private val Village.scene get() = brain.getCurrentScript() as CharacterActor
    private val Village.dog get() = (village.life.getDogActor().script as SpineActorBehavior).getCurrentScript() as DogActor
    private fun Village.node(id: Int) = village.life.path.getNode(id).position
    private fun Village.distanceTo(p: Vector2) = Vector2(grandpa.worldX, grandpa.worldZ).sub(p).length()

    /** Runs until the scene [id] finishes, at most [max] s; grandpa's x each second. */
    private fun Village.play(id: String, max: Int, each: () -> Unit = {}): List<Float> {
        val xs = mutableListOf<Float>()
        // One-second steps until the finish line appears or max seconds pass; a scene still
        // running fails.
        while (lines("finish script: $id").isEmpty() && xs.size < max) {
            run(1f)
            xs.add(grandpa.worldX)
            each()
        }
        assertTrue(lines("finish script: $id").isNotEmpty(), "$id still runs")
        return xs
    }

    /** The village as the start builds it with [args], run until the scene [id] finishes. */
    private fun played(id: String, max: Int, vararg args: String) = Village(*args).apply { play(id, max) }

    /** He came out of the door, played each clip or step of [job], and went in at the door (node 2). */
    private fun Village.cameOutDidAndWentHome(vararg job: String) {
        assertTrue(lines("grandpa.setState \"comeOut(").isNotEmpty())
        job.forEach { assertTrue(lines(it).isNotEmpty(), it) }
        assertTrue(lines("grandpa.setState \"goHome\"").isNotEmpty())
        // Within 60 units of node 2, the door.
        assertTrue(distanceTo(node(2)) < 60f, "${grandpa.worldX}, ${grandpa.worldZ}")
    }

    @Test
    fun swimmingJumpsInSwimsHisLapsAndComesAshore() {
        played("grandpa_swimming", 200, "--grandpa", "scheduleTurn=false")
            .cameOutDidAndWentHome("\"swimming/jump_water\"", "\"swimming/swim\"", "\"surface\"", "\"comeAshore\"")
        played("grandpa_swimming", 200, "--grandpa", "scheduleTurn=true")
            .cameOutDidAndWentHome("\"duck/home_out\"", "\"duck/swimming\"", "\"duckComeAshore\"")
    }

    @Test
    fun coffeeOnTheBenchForThreeMinutes() {
        val v = played("grandpa_coffee", 200, "--grandpa", "scheduleHide=0")
        v.cameOutDidAndWentHome("\"sit\"", "\"coffee/idle", "\"getup\"")
        // Compares the padded time as text: stamps of 180 s or more sort above "[  180" while the
        // width holds.
        assertTrue(v.lines("\"getup\"")[0] > "[  180")
    }

    @Test
    fun winterFishingDrillsAHoleAndFishesThreeMinutes() {
        val v = played("grandpa_winter_fishing", 200, "--season", "winter", "--grandpa", "playAnimationIndex=0")
        v.cameOutDidAndWentHome("move(40,", "\"winter_fishing/drill_hole\"", "\"winter_fishing/idle\"", "\"winter_fishing/finish\"")
        // More than three catches or misses in all.
        assertTrue(v.lines("\"winter_fishing/success\"").size + v.lines("\"winter_fishing/fail\"").size > 3)
    }

    @Test
    fun snowmanIsBuiltAtTheAppleTreeAndStays() {
        val v = played("grandpa_snowman", 60, "--season", "winter", "--temperature", "-5", "--grandpa", "tryRunTimedAction=0")
        v.cameOutDidAndWentHome("move(8, MOVE_OFFSET", "\"snowman/part_3\"", "\"joy/joy_jump\"")
        assertTrue(v.village.life.content.children.any { it.name == "snowman_spn" && it.isVisible })
        // A snowman already stands: the next snowman scene ends at once, before he comes out.
        v.brain.tryRunTimedAction(0) {}
        v.run(1f)
        assertEquals(2, v.lines("finish script: grandpa_snowman").size)
        // Only the first run came out of the door.
        assertEquals(1, v.lines("\"comeOut(").size)
    }

    @Test
    fun artistPaintsTheTreeAndTheMonalisaOnlyWithGrandmaOnTheBench() {
        val v = played("grandpa_artist", 60, "--grandpa", "scheduleGallop=1")
        v.cameOutDidAndWentHome("\"artist/home_out\"", "\"artist/start\"", "\"artist/summer_tree/finish\"", "artist/summer_tree/home_in")
        // Without grandma on the bench he paints the tree, never the Mona Lisa.
        assertTrue(v.lines("monalisa").isEmpty())
        val m = Village("--grandma", "bench", "--grandpa", "scheduleGallop=1")
        m.run(45f)
        assertTrue(m.lines("grandpa.setState \"Barrier\"").isNotEmpty() && m.lines("grandma.setState \"Barrier\"").isNotEmpty())
        // The pair holds him at node 9 until a Spine event of the art releases it.
        m.scene.spineObject.onEvent("event")
        m.play("grandpa_artist", 30)
        m.cameOutDidAndWentHome("\"artist/monalisa/start\"", "\"artist/monalisa/finish\"", "artist/monalisa/home_in")
    }

    @Test
    fun diggingStepsBackAlongHisLinesAndGoesHome() {
        val v = Village("--grandpa", "scheduleGarden=0")
        var backSteps = 0
        // Pairs his x with the side he faces during a DigAction, or 0 at any other time.
        var last = Pair(v.grandpa.worldX, 0)
        v.play("grandpa_digging", 200) {
            val s = v.brain.getCurrentScript() as? CharacterActor ?: return@play
            val dx = v.grandpa.worldX - last.first
            val now = Pair(v.grandpa.worldX, if (s.currentCmdType == GrandpaDiggingActor.DigAction::class) s.direction else 0)
            // Counts only seconds in which he digs facing the same side as before and has moved.
            if (now.second != 0 && now.second == last.second && dx != 0f) {
                // The digger steps back: against the side he faces, so the turn at 125 brings him back.
                assertEquals(-MathUtil.toSign(s.direction).toFloat(), Math.signum(dx))
                backSteps++
            }
            last = now
        }
        assertTrue(backSteps > 0)
        v.cameOutDidAndWentHome("\"showSpade(true)\"", "\"diging/dig_start2\"", "\"digs(")
    }

    @Test
    fun benchChickenFeedFeedsTheFlockAtTheBench() {
        val v = played("grandpa_bench_chicken_feed", 150, "--grandpa", "schedulePeck=0")
        v.cameOutDidAndWentHome("move(34, MOVE_OFFSET", "\"bench/bench_idle_feed_chicken\"", "\"getup\"")
        // Seed 1 puts the flock at the bench (34): the feed brings them running.
        assertTrue(v.lines("rooster.runTo()").isNotEmpty())
    }

    @Test
    fun mushroomsAreGatheredInTheWoodLeftOfNode36() {
        val v = Village("--grandpa", "scheduleEat=0")
        var basket = false
        // The basket counts as held if the "right_arm" slot was filled in any second.
        val xs = v.play("grandpa_mushrooms", 200) { basket = basket || "right_arm" in v.grandpa.spine.slots }
        v.cameOutDidAndWentHome("move(36,", "pluck_the_mushroom/", "\"turn(1)\"")
        // He carries his basket while he gathers, and puts it away when the scene ends.
        assertTrue(basket && v.grandpa.spine.slots.isEmpty())
        // He walks on 50 at a time up to 700 left of the node, and turns there.
        val wood = v.node(36).x
        // His leftmost x lies 500 to 800 left of node 36.
        assertTrue(xs.min() < wood - 500f && xs.min() > wood - 800f, "${xs.min()}")
    }

    @Test
    fun pigSleddingCrossesTheScreenFromEdgeToEdge() {
        val v = Village("--season", "winter", "--grandpa", "scheduleRoll=0")
        val x = v.lines("appear: grandpa at screen (")[0].substringAfter("(").substringBefore(",").toFloat()
        // He appears off screen, left of 0 or right of 1920.
        assertTrue(x < 0f || x > 1920f, "$x")
        v.play("grandpa_pig_sledding", 60)
        assertTrue(v.lines("\"sled/walk\"").isNotEmpty())
        // He ends past the other edge (node 22 or 24), out of sight.
        assertTrue(minOf(v.distanceTo(v.node(22)), v.distanceTo(v.node(24))) < 150f)
        // He ends on the side opposite to where he appeared.
        assertTrue((v.grandpa.worldX > 0) == (x < 0f))
    }

    @Test
    fun shamanDancesInTheYardAndGoesHome() {
        played("grandpa_shaman", 40, "--grandpa", "scheduleYard=0")
            .cameOutDidAndWentHome("\"schaman/start\"", "\"schaman/dance\"", "\"schaman/finish\"")
    }

    @Test
    fun walkAroundTheHouseGoesOnceRoundTheGardenFromTheDoor() {
        val v = played("grandpa_walk_around_house", 60, "--grandpa", "schedulePorch=0")
        val moves = v.lines("grandpa.setState \"move(").map { it.substringAfter("move(").substringBefore(",").toInt() }
        // The exact order of his moves round the house, ending at the door.
        assertEquals(listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2), moves)
        assertTrue(v.lines("grandpa.setState \"goHome\"").isNotEmpty() && v.distanceTo(v.node(2)) < 60f)
    }

    @Test
    fun testbedWalksFromNode23ToNode29AndEndsThere() {
        val v = played("grandpa_testbed", 40, "--grandpa", "scheduleGroom")
        // He stops 50 left of node 29.
        assertTrue(v.distanceTo(v.node(29).add(Vector2(-50f, 0f))) < 20f)
    }

    @Test
    fun dogFetchPlaysItsRoundsWithTheDogAndGoesHome() {
        val v = Village("--grandpa", "tryRunAction=dog,0")
        val scene = v.scene
        // Each throw shows the stick on the art's "stick" event, which the blank clips don't fire
        var throws = 0
        // The clock cap of 200 s bounds the loop if the game never ends.
        while (v.lines("finish script: grandpa_dog_play").isEmpty() && Platform.getTime() < 200_000) {
            v.run(0.2f)
            if (v.lines("grandpa.setState \"throw").size > throws) {
                throws++
                val clip = checkNotNull(scene.trackEntries[0])
                // Fires "stick" once for each new throw, as the art would.
                clip.listener?.invoke(scene.spineObject.state, 5, clip, "stick")
            }
        }
        // The dog heard the start and answered each of his events; it caught a stick or ate a sausage
        assertTrue(v.lines("appear: dog").isNotEmpty() && v.lines("dog.onEvent(dog_fetch_start)").isNotEmpty())
        for ((event, answer) in listOf("jump" to "fetch/jump", "catch" to "fetch/catch", "sausage" to "fetch/eat", "pet" to "action/16")) {
            // The dog answers each of his fetch events exactly once.
            assertEquals(v.lines("dog.onEvent(dog_fetch_$event)").size, v.lines("dog.setState \"playAnimation([$answer])").size, event)
        }
        // At least one stick caught or sausage eaten.
        assertTrue(v.lines("[fetch/catch]").size + v.lines("[fetch/eat]").size > 0)
        v.cameOutDidAndWentHome("move(1, MOVE_OFFSET", "grandpa.setState \"petHead", "grandpa.setState \"endGame")
    }

    @Test
    fun aThrowOverEndsWithTheDogsRunAndACancelledGameOnlyWindsDown() {
        val v = Village("--grandpa", "tryRunAction=dog,0")
        val scene = v.scene as DogFetchState
        v.run(1f)
        // The dog's run ends while the stick flies: he goes on with the game.
        scene.setState(scene.ThrowOverState(0f))
        val clip = checkNotNull(scene.trackEntries[0])
        clip.listener?.invoke(scene.spineObject.state, 5, clip, "stick")
        v.run(0.2f)
        // Ending the dog's run mid-flight must not leave him stuck in the throw.
        v.dog.getFinishSignal()(v.dog)
        v.run(0.2f)
        assertTrue(scene.currentCmdType != DogFetchState.ThrowOverState::class)
        // Cancelled while the dog runs: when he thinks next, he pets it if he may and ends the game.
        while (!v.dog.isRunning() && Platform.getTime() < 60_000) v.run(0.04f)
        assertTrue(v.dog.isRunning())
        scene.cancelled = true
        scene.removeCmd()
        val events = v.lines("dog.onEvent(dog_fetch_").size
        // Choosing again after the cancel sends the dog no new fetch event.
        scene.initialize()
        assertEquals(events, v.lines("dog.onEvent(dog_fetch_").size)
        // Exactly one end of the game is queued, and the queue closes with an idle.
        assertEquals(1, scene.cmdQueue.count { it is DogFetchState.EndGameState })
        assertTrue(scene.cmdQueue.last() is IdleAction)
    }

    @Test
    fun rainInTheWaterBringsTheSwimmerAndTheDuckAshore() {
        // He floats between two laps, or the duck swims back already facing the shore (left).
        for ((call, state, ashore) in listOf(Triple("scheduleTurn=false", "IdleSwimState", "\"comeAshore\""),
            Triple("scheduleTurn=true", "DuckSwimState", "\"duckComeAshore\""))) {
            val v = Village("--grandpa", call)
            val duck = state == "DuckSwimState"
            // Waits until the chosen state runs and, for the duck, until it faces direction 1, up
            // to 100 s.
            while (Platform.getTime() < 100_000 && (v.scene.currentCmdType.simpleName != state || duck && v.scene.direction != 1)) v.run(0.04f)
            // Only lines logged after the rain starts are checked.
            val rainAt = v.log.size
            v.village.life.setWeather(Weather("rain", 20f))
            v.run(40f)
            val after = v.log.drop(rainAt)
            assertTrue(after.any { ashore in it } && after.any { "finish script: grandpa_swimming" in it },
                "$call: ${after.filter { "grandpa.setState" in it }}")
        }
    }

    @Test
    fun rainSendsTheScenesHomeEarly() {
        for ((call, id) in listOf("scheduleHide=0" to "grandpa_coffee", "scheduleTurn=false" to "grandpa_swimming",
            "scheduleEat=0" to "grandpa_mushrooms", "scheduleGarden=0" to "grandpa_digging", "schedulePeck=0" to "grandpa_bench_chicken_feed")) {
            // Rain at 25 s, while each scene is still running.
            val v = played(id, 60, "--grandpa", call, "--rain-at", "25")
            assertTrue(v.lines("grandpa.setState \"goHome\"").isNotEmpty() && v.distanceTo(v.node(2)) < 60f, id)
        }
    }

    @Test
    fun aSceneWhoseRuleRejectsTheSettingsIsRefused() {
        // The snowman wants winter and frost: on a summer day the brain refuses it.
        val v = Village("--grandpa", "tryRunTimedAction=0")
        // The brain logs the refusal right when the village starts, and no snowman scene runs.
        assertTrue(v.lines("tryRunTimedAction=0 -> (FAILED, null)").isNotEmpty())
        v.run(5f)
        assertTrue(v.lines("run script: grandpa_snowman").isEmpty())
    }
}
