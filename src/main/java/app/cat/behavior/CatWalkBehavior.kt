/*
 * Drives a cat actor by queuing commands. Each advanceRoute call first may queue an idle
 * animation, then moves the cat one route forward, one route back, or to a random node on its
 * current route. routeIndex and currentRoute always change together, and every move between routes
 * pairs a NodeReach with a ZTransition animation. placeOnRoute subscribes to three command-queue
 * events and detachListeners removes them. onEvent reacts to those events by steering away from a
 * road, cutting short the tree sit, or re-enabling the tree idles that treeShaken gates.
 */
package app.cat.behavior

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.welrivex.actions.Action
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.ResetPose
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import app.welrivex.actions.StartIdle
import app.welrivex.actions.StopAction
import app.welrivex.actions.StopIdle
import app.welrivex.actions.Thinking
import app.welrivex.actions.ZTransition
import app.welrivex.actions.DelayTask
import app.cat.behavior.CatBehavior.NodeCheck
import app.cat.behavior.CatBehavior.NodeReach
import app.scene.CharacterActor
import events.EventBus
import rs.lib.mp.math.Vector2
import logging.Log
import q5.Sequencer
import rs.core.p
import kotlin.math.abs

/**
 * Walks the cat between a few fixed routes of nodes and plays random idle animations
 */
class CatWalkBehavior(actor: Actor, private val startIndex: Int) : CatBehavior(actor), EventBus.EventListener {
    /** The seasonal track's playing cat, which starts on the front route. */
    constructor(actor: Actor) : this(actor, 0)

    /**
     * Must lie in 0..3, or routes[routeIndex] below throws; advanceRoute keeps it there because it
     * only increments from 0 to 2 and only decrements from 1 to 3.
     */
    private var routeIndex = startIndex
    /**
     * Four node-id lists: front, tree, bench and backyard, in the order the transition branches in
     * advanceRoute step through them.
     */
    private val routes = arrayOf(
        listOf(
            5,
            0,
            23,
            1
        ),
        listOf( 35, 8),
        listOf(36, 9, 34, 2, 3),
        listOf(15, 11)
    )
    private var currentRoute = routes[routeIndex]
    /**
     * Set by "tree_shake" and cleared only by grandpa's "disappear"; while true, idle cases 8 and
     * 9 queue nothing.
     */
    private var treeShaken = false

    private fun playIdleAction() {
        // Ten entries for the values 0..9: values 0, 8 and 9 carry 2f and the rest carry 1f.
        val sequencer = Sequencer(arrayOf(
            2f to 0, 1f to 1,
            1f to 2, 1f to 3, 1f to 4, 1f to 5,
            1f to 6, 1f to 7, 2f to 8, 2f to 9
        ))
        val element = sequencer.next()
        when (element) {
            // Queues nothing, so the cat just stands; cases 8 and 9 behave the same way when their
            // tree condition fails.
            0 -> {
                // stand
            }
            1 -> {
                // Every animated idle is wrapped in a StartIdle/StopIdle pair, so the idle mode
                // ends before the movement that advanceRoute queues next.
                addCommandOf(StartIdle::class)
                addCommandOf(PlayAnimation::class, "idle/jumping_butterfly", true)
                addCommandOf(StopIdle::class)
            }
            2 -> {
                addCommandOf(StartIdle::class)
                addCommandOf(PlayAnimation::class, "idle/lies_down", true)
                // The delay is collider.randomInt(6000) plus 4000; for example, a draw of 1500
                // gives 5500.
                addCommandOf(DelayTask::class, collider.randomInt(6000) + 4000)
                addCommandOf(PlayAnimation::class, "idle/rises", true)
                addCommandOf(StopIdle::class)
            }
            3 -> {
                addCommandOf(StartIdle::class)
                addCommandOf(PlayAnimation::class, "idle/rubs", true)
                addCommandOf(StopIdle::class)
            }
            4 -> {
                addCommandOf(StartIdle::class)
                addCommandOf(PlayAnimation::class, "idle/shakes_off", true)
                addCommandOf(StopIdle::class)
            }
            5 -> {
                addCommandOf(StartIdle::class)
                addCommandOf(PlayAnimation::class, "idle/stretching", true)
                addCommandOf(StopIdle::class)
            }
            6 -> {
                addCommandOf(StartIdle::class)
                addCommandOf(PlayAnimation::class, "idle/turn_back_and_back", true)
                addCommandOf(StopIdle::class)
            }
            7 -> {
                addCommandOf(StartIdle::class)
                addCommandOf(PlayAnimation::class, "idle/yawns_in_profile", true)
                addCommandOf(StopIdle::class)
            }
            8 -> {
                if (!treeShaken && routeIndex == 1) {
                    // go to tree
                    addCommandOf(NodeReach::class, 0)
                    // This ZTransition is passed as a built instance rather than as a class with
                    // arguments.
                    addCommandOf(ZTransition("walk/transition/0_to_0_tree", "motion", 8))
                    addCommandOf(NodeCheck::class, 0)
                    val extraSits = collider.nextInt(5, 8);
                    // The range is inclusive, so this queues extraSits + 1 checks of node 1.
                    // "tree_shake" removes these checks.
                    for (i in 0..extraSits) {
                        addCommandOf(NodeCheck::class, 1)
                    }
                    // The final check of node 2 is not matched by isTreeSit, so it stays queued
                    // after "tree_shake" removes the sits.
                    addCommandOf(NodeCheck::class, 2)
                }
            }
            9->{
                if (!treeShaken && routeIndex == 1) {
                    // The offset is queued ahead of the move to node 8, which uses
                    // MOVE_OFFSET_EXACT.
                    addCommandOf(SetOffset::class, -132, 0)
                    addCommandOf(MoveAction::class, 8, MoveAction.MoveType.MOVE_OFFSET_EXACT)
                    addCommandOf(NodeReach::class, 1)
                    addCommandOf(NodeCheck::class, 6)
                    addCommandOf(NodeReach::class, 1)
                }
            }
        }
    }

    /**
     * Tries random nodes of the current route until walkToNode returns something other than 0.
     * Because attempts is pre-decremented, the 1000th failure logs an error and gives up, leaving
     * no walk queued.
     */
    private fun findRandomRoute() {
        var attempts = 1000
        do {
            val node = currentRoute.random()
            val result = walkToNode(node)
            if (result == 0) {
                if (--attempts == 0) {
                    Log.logger.error(IllegalStateException("Cat is not able to find route to random node, skipped"))
                    break
                }
                continue
            } else {
                break
            }
        } while (true)

    }

    override fun advanceRoute() {
        // Runs first, so any idle commands sit in the queue ahead of the movement chosen below.
        playIdleAction()
        val sequencer = Sequencer(
            arrayOf(
                1f to 0, 1f to 1, 1f to 2
            )
        )

        when (sequencer.next()) {
            0 -> {
                when (routeIndex) {
                    0 -> {
                        // to tree
                        addCommandOf(SetOffset::class, 10f, 0f)
                        addCommandOf(MoveAction::class, 5, MoveAction.MoveType.MOVE_OFFSET_EXACT)
                        addCommandOf(NodeReach::class, 0)
                        addCommandOf(ZTransition("walk/transition/0_to_0_tree", "motion", 8))
                        // Updating currentRoute with the index means later random walks and
                        // placeOnRoute use the new route's nodes.
                        currentRoute = routes[++routeIndex]
                    }

                    1 -> {
                        // to bench
                        addCommandOf(NodeReach::class, 1)
                        addCommandOf(ZTransition("walk/transition/0_tree_to_0_bench", "motion", 34))
                        currentRoute = routes[++routeIndex]
                    }

                    2 -> {
                        // to backyard
                        if (collider.isNear()) {
                            addCommandOf(MoveAction::class, 9, MoveAction.MoveType.MOVE)
                            addCommandOf(NodeReach::class, 0)
                        } else {
                            addCommandOf(MoveAction::class, 3, MoveAction.MoveType.MOVE)
                            addCommandOf(NodeReach::class, 1)
                        }
                        addCommandOf(ZTransition("walk/transition/0_bench_to_0_backyard", "motion", 11, true))
                        currentRoute = routes[++routeIndex]
                    }

                    3 -> {
                        // random route
                        findRandomRoute()
                    }
                }
            }
            1 -> {
                when (routeIndex) {
                    0 -> {
                        // random route
                        findRandomRoute()
                    }
                    1 -> {
                        // from tree
                        addCommandOf(NodeReach::class, 1)
                        addCommandOf(ZTransition("walk/transition/0_tree_to_0", "motion", 23))
                        currentRoute = routes[--routeIndex]
                    }

                    2 -> {
                        // from bench to tree
                        addCommandOf(SetOffset::class, 90f, 0f)
                        addCommandOf(MoveAction::class, 9, MoveAction.MoveType.MOVE_OFFSET_EXACT)
                        addCommandOf(NodeReach::class, 0)
                        addCommandOf(ZTransition("walk/transition/0_bench_to_0_tree", "motion", 8))
                        currentRoute = routes[--routeIndex]
                    }

                    3 -> {
                        // from backyard
                        if (collider.isNear()) {
                            // Nodes 15 and 11 both belong to route 3's list, chosen the same way
                            // as in the bench-to-backyard branch.
                            addCommandOf(MoveAction::class, 15, MoveAction.MoveType.MOVE)
                            addCommandOf(NodeReach::class, 0)
                        } else {
                            addCommandOf(MoveAction::class, 11, MoveAction.MoveType.MOVE)
                            addCommandOf(NodeReach::class, 1)
                        }
                        addCommandOf(ZTransition("walk/transition/0_backyard_to_0_bench", "motion", 9, true))
                        currentRoute = routes[--routeIndex]
                    }
                }
            }

            2 -> {
                // random route
                findRandomRoute()
            }
        }
    }

    override fun pickAnimation(angle: Float, isWalk: Boolean): String {
        if (moveMode == "walk" && isWalk) {
            // Below an angle of 20 while walking, one of the two walk animations is chosen at
            // random on each call.
            if (angle < 20) {
                return listOf("walk/0", "walk/0_lazy").random()
            }
        }
        // When the mode is not "walk", isWalk is false, or the angle is 20 or more, the base class
        // chooses the animation.
        return super.pickAnimation(angle, isWalk)
    }

    override fun onEvent(event: Any?) {
        // Forwards to the typed overload; a null or non-Event argument makes this cast throw.
        onEvent (event as EventBus.Event)
    }

    fun onEvent(e: EventBus.Event) {
        if (isDebugLog) p("===" + this.actor.getName() + ".onEvent(" + e.type + ")")
        when (e.type) {
            "beware_road" -> {
                val index = villageDirector.currentNodeId
                val lane = routeGraph.route(index).nearest(currentPos)
                // Vertical gap between the cat and the nearest lane point on the director's
                // current node route; its sign picks which side the cat shifts to.
                val z = currentPos.toArray()[1] - lane.toArray()[1]
                val offset = if (z < 0) -20 else 20
                if(abs(z) > abs(offset)) {
                    return // no worries.
                }
                setWorldZ(actor.getWorldZ() + (offset - z))
                setWalkMultiplier(2f)

                val followNodeId = villageDirector.findNodeAhead(currentPos, facing, 250f)
                // With no node within 250 ahead, the cat keeps its shifted z and doubled walk
                // multiplier but its queued commands are left as they are.
                if (followNodeId < 0) {
                    return
                }

                // Current motion stops and a StopAction is queued before the offset move, so the
                // cat continues to the node ahead 'offset' away from the lane; ResetPose then
                // follows.
                stopMovement()
                addCommandOf(StopAction::class)
                addCommandOf(SetOffset::class, 0, offset)
                addCommandOf(MoveAction::class, followNodeId, MoveAction.MoveType.MOVE_OFFSET)
                addCommandOf(ResetPose::class)
                pushCommand(Thinking::class)
            }
            "tree_shake" ->
            {
                // Set even when no sit checks are queued, so idle cases 8 and 9 stay disabled
                // until grandpa's "disappear".
                treeShaken = true

                // skipping animation
                if (removeCmdIf { isTreeSit(it) })
                {
                    // A Thinking command is pushed only when removeCmdIf reports that it removed
                    // node-1 sit checks.
                    pushCommand(Thinking::class)
                }
            }

            "disappear" ->
            {
                // Only grandpa's disappear event (he shook the tree) clears the flag. After that, the
                // tree idle options in cases 8 and 9 can be picked again.
                if ((checkNotNull(e.target) as CharacterActor).actor.name == "grandpa")
                {
                    treeShaken = false
                }
            }
        }
    }

    override fun getCurrentSpeed(): Float
        {
            // With nothing playing on track 0, the speed is 0.
            val currentAnim = spineObject.state.getCurrent(0)?.animationName
            if (currentAnim != null) {
                val speed = walkSpeed * walkAnimSpeed
                // Only "walk/0_lazy" uses the scaled value; for example, walkSpeed 100 and
                // walkAnimSpeed 1 give 45. Every other animation takes the base speed.
                return if (currentAnim == "walk/0_lazy") speed * 0.45f else super.getCurrentSpeed()
            }
            return 0f
        }

    override fun detachListeners() {
        super.detachListeners()
        // Undoes the subscriptions made at the end of placeOnRoute.
        commandQueue.unsubscribe(this)
    }

    override fun placeOnRoute() {
        val currentRoute = this.currentRoute
        // This local routeGraph is the director's pathGraph and hides the routeGraph property used
        // in onEvent.
        val routeGraph = villageDirector.pathGraph
        val route = routeGraph.route(currentRoute)
        val firstNode = currentRoute[0]
        // Starts at the first node of the current route, with the position's first component as x
        // and its second as z.
        actor.setWorldX(route.nodeAt(firstNode).position().toArray()[0])
        actor.setWorldZ(route.nodeAt(firstNode).position().toArray()[1])

        val origin = Vector2(0f, 0f)
        // Each of the nine passes snaps z to the nearest lane point for the current x and z, then
        // sets screen x from the container-local x of the global origin.
        for (i in 0 until 9) {
            val lane = route.nearest(Vector2(actor.getWorldX(), actor.getWorldZ()))
            actor.setWorldZ(lane.toArray()[1])
            actor.setScreenX((container.globalToLocal(origin).toArray()[0]))
        }
        actor.setWorldX(actor.getWorldX() - 50f)

        setFacing(2)
        resetMotion()
        // The current route's node ids are queued as route nodes before the base placement runs.
        addCommandOf(SetRouteNodes::class, currentRoute.toIntArray(), true)
        super.placeOnRoute()
        // These are the three event types that onEvent handles and that detachListeners
        // unsubscribes.
        commandQueue.subscribe("beware_road", this)
        commandQueue.subscribe("tree_shake", this)
        commandQueue.subscribe("disappear", this)
    }

    companion object
    {
        // Matches any queued NodeCheck on node 1, which includes the sit checks that idle case 8
        // queues.
        private fun isTreeSit(it: Action): Boolean
        {
            return it is NodeCheck && it.nodeIndex == 1
        }
    }
}
