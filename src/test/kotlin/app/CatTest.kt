/*
 * Tests the cat in a village built by a harness that takes command-line options, runs simulated
 * seconds and lets a test search its log lines. Two tests read the log of a running village; three
 * others silence the cat with quietCat and call advanceRoute or post events themselves, reading
 * the cat's command queue.
 */
package app

import app.cat.behavior.CatBehavior
import app.cat.behavior.CatBehavior.NodeCheck
import app.cat.behavior.CatScript
import app.welrivex.actions.MoveAction
import app.welrivex.actions.StartIdle
import app.welrivex.actions.StopIdle
import app.welrivex.actions.Thinking
import app.welrivex.actions.ZTransition
import events.EventBus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class CatTest {
    /**
     * Clip names of the cat's four routes by route index, in the order catRoute numbers them:
     * front, apple tree, bench, backyard.
     */
    private val levels = listOf("0", "0_tree", "0_bench", "0_backyard")

    /**
     * Reads the node id from each logged setRouteNodes state; `setRouteNodes(5, false)` gives 5.
     */
    private fun routeNodes(v: Village) = v.lines("===cat.setState \"setRouteNodes(").map {
        it.substringAfter("setRouteNodes(").substringBefore(",").toInt()
    }

    /** The village's cat, stripped of its own plans, so that a test alone asks for its steps. */
    private fun quietCat(v: Village): CatBehavior {
        val actor = v.village.life.content.children.first { it.name == "cat" } as SpineActor
        return ((actor.script as CatScript).behavior as CatBehavior).apply {
            // Emptying the queue, silencing the callback and leaving Thinking on top keeps the cat
            // waiting, so only the test's own calls fill its queue.
            removeCmd()
            setCallback {}
            pushCommand(Thinking::class)
        }
    }

    @Test
    fun catAppearsWalksTheFrontRouteThenChangesRoutesAndIdles() {
        val v = Village("--seconds", "300")
        v.run(300f)
        assertEquals(1, v.lines("appear: cat at").size)
        // After the road's off-screen end 24, the first moves follow the road order: 5, 0, 23, 1.
        assertEquals(listOf(5, 0, 23, 1), routeNodes(v).take(4))
        assertTrue(v.lines("===cat.setState \"zTransition(walk/transition/").isNotEmpty())
        val clips = v.lines("===  cat: tr0:").map { it.substringAfter("> ") }
        assertTrue(clips.any { it.startsWith("\"idle/") && !it.startsWith("\"idle/default") })
    }

    @Test
    fun optionStartsTheCatOnTheBenchRoute() {
        val v = Village("--cat", "2")
        v.run(1f)
        assertEquals(36, routeNodes(v).first())
    }

    @Test
    fun routesChangeOneAtATimeThroughTheirClipsAndOnlyRouteOneClimbsTheTree() {
        val cat = quietCat(Village())
        var route = 0
        val clips = mutableSetOf<String>()
        var climbs = 0
        repeat(400) {
            cat.advanceRoute()
            val q = cat.cmdQueue
            // Each idle clip that begins an idle ends it again.
            assertEquals(q.count { it is StartIdle }, q.count { it is StopIdle })
            q.forEachIndexed { i, a ->
                if (a !is ZTransition) return@forEachIndexed
                val clip = a.label.substringAfter("walk/transition/").substringBefore(",")
                val (from, to) = clip.split("_to_")
                // A transition followed by a NodeCheck is the climb into the tree, not a change of
                // route.
                if (q.getOrNull(i + 1) is NodeCheck) {
                    // Into the tree and up: only from the apple tree route, sitting 6 to 8 times.
                    assertEquals(1, route)
                    assertTrue(q.count { it is NodeCheck && it.nodeIndex == 1 } in 6..8)
                    climbs++
                } else {
                    // Each change must start from the route the previous one ended on, so routes
                    // change one at a time; over the 400 rounds six distinct transition labels are
                    // expected.
                    assertEquals(levels[route], from)
                    route = levels.indexOf(to)
                    assertTrue(route >= 0)
                    clips.add(a.label)
                }
            }
            // Clearing the queue before the next round keeps each round's counts its own.
            cat.removeCmd()
        }
        assertEquals(6, clips.size)
        assertTrue(climbs > 0)
    }

    @Test
    fun bewareRoadStepsTheCatTwentyOffTheRoadAndOnToTheNodeAhead() {
        val cat = quietCat(Village())
        cat.actor.worldX = 0f
        cat.actor.worldZ = 305f
        cat.direction = 2
        cat.commandQueue.post(EventBus.Event("beware_road", null))
        // The road runs from node 0 (z 302) to node 23 (z 300), so it passes x 0 at z 301.
        assertEquals(321f, cat.actor.worldZ, 0.01f)
        assertTrue(cat.cmdQueue.any { it is MoveAction && it.offsetIndex == 23 })
    }

    @Test
    fun treeShakeSkipsTheSittingAndKeepsTheCatDownUntilGrandpaLeaves() {
        val v = Village()
        val cat = quietCat(v)
        // Each round clears the queue and asks for a new route; true once a round plans a sit at
        // node index 1 in the tree.
        fun climbsWithin(n: Int) = (0 until n).any {
            cat.removeCmd()
            cat.advanceRoute()
            cat.cmdQueue.any { it is NodeCheck && it.nodeIndex == 1 }
        }
        assertTrue(climbsWithin(400))
        cat.commandQueue.post(EventBus.Event("tree_shake", null))
        assertTrue(cat.cmdQueue.none { it is NodeCheck && it.nodeIndex == 1 })
        assertTrue(!climbsWithin(400))
        // An actor named grandpa as the source of "disappear" is what lets the cat climb again.
        val grandpa = CatBehavior(SpineActor(v.village.view).also { it.name = "grandpa" })
        cat.commandQueue.post(EventBus.Event("disappear", grandpa))
        assertTrue(climbsWithin(400))
    }
}
