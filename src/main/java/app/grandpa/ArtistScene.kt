/*
 * Drives the grandpa artist through a queue of commands: a painting routine, plus a second variant
 * that asks the grandma actor to join him on a bench. onStart queues the skeleton reset, the
 * default skin, and either a direct placement or a walk-in. For variant 1 it also dispatches an
 * interaction request, and onInteractionEvent handles the response, which may build a
 * BenchThinkingPair. onReset queues the painting steps for variant 0, then a move to route node 2,
 * a rest, the start action and idle. ArtistAction and the override hooks for names, speeds and
 * delays all look up animationNames by index, so its order must stay fixed.
 */
package app.grandpa

import app.grandpa.UmbrellaGrandpa as BaseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import app.seltatia.BenchThinkingPair
import app.seltatia.ThinkingPair
import events.EventBus
import kotlin.math.exp
import rs.lib.mp.math.Vector2
import rs.core.p
import platform.Debug
import rs.lib.mp.math.MathUtil as Directions

class ArtistScene(
    controller: Controller,
    actor: Actor,
    private var variant: Int,
    flags: Int = 0
) : BaseActor("grandpa_artist", controller, actor, flags), EventBus.EventListener {
    /**
     * Returned by getSpeedScale for every artist animation except the four walking ones in slots 2
     * to 5.
     */
    private var speedFactor = 1.0f / baseSpeed
    /**
     * Last value answered by the grandma actor; only 1 creates a thinking pair, and 0 after
     * dispatch makes onStart fall back to variant 0.
     */
    private var interactionResult = 0
    /** What the interaction request carries: the variant asked for. */
    private val eventContext get() = variant

    /**
     * Index map used across the class: 0 home_out, 1 and 20 home_in, 2 to 5 walks, 6 start, 7
     * finish, 8 to 13 paints, 14 to 19 idles, 21 and 22 the monalisa walk and finish, 36 the
     * monalisa start.
     */
    private val animationNames = arrayOf(
        "artist/home_out", "artist/summer_tree/home_in", "artist/walk", "artist/summer_tree/walk2",
        "artist/diagonal_walk_45", "artist/diagonal_walk_from_45", "artist/start", "artist/summer_tree/finish",
        "artist/summer_tree/paint_1", "artist/summer_tree/paint_2", "artist/summer_tree/paint_3",
        "artist/summer_tree/paint_4", "artist/summer_tree/paint_5", "artist/summer_tree/paint_6",
        "artist/summer_tree/idle_1", "artist/summer_tree/idle_2", "artist/summer_tree/idle_3",
        "artist/summer_tree/idle_4", "artist/summer_tree/idle_5", "artist/summer_tree/idle_6",
        "artist/monalisa/home_in", "artist/monalisa/walk2", "artist/monalisa/finish",
        "artist/monalisa/paint_1", "artist/monalisa/paint_2", "artist/monalisa/paint_3",
        "artist/monalisa/paint_4", "artist/monalisa/paint_5", "artist/monalisa/paint_6",
        "artist/monalisa/idle_1", "artist/monalisa/idle_2", "artist/monalisa/idle_3",
        "artist/monalisa/idle_4", "artist/monalisa/idle_5", "artist/monalisa/idle_6",
        "artist/monalisa/idle_7", "artist/monalisa/start"
    )

    init {
        // Every queued ActionStart becomes an ArtistReturnAction, which calls startAction on this
        // scene.
        commandFactory.replace(ActionEvents.ActionStart::class) { ArtistReturnAction() }
        // The first argument given to addCommandOf becomes the animationNames index, so
        // addCommandOf(ArtistAction::class, 8) plays summer_tree/paint_1.
        commandFactory.register(ArtistAction::class) { args -> ArtistAction(args[0] as Int) }
        walkMultiplier = 1.2f
        moveMultiplier = 0.1f
    }

    /**
     * Drops any pair built by a previous interaction before the next round of commands is queued.
     */
    override fun onReset() {
        thinkingPair?.releaseLinked()
        thinkingPair = null
        if (variant == 0) {
            addCommandOf(ArtistAction::class, 6)
            // Each pass may put idle i+14 before paint i+8 when collider.nextInt(3) returns 0, so
            // i = 0 can give idle_1 then paint_1, or paint_1 alone.
            for (i in 0 until 6) {
                if (collider.nextInt(3) == 0) {
                    addCommandOf(ArtistAction::class, i + 14)
                }
                addCommandOf(ArtistAction::class, i + 8)
            }
            addCommandOf(ArtistAction::class, 7)
        }
        // Queued for both variants, after the painting steps when variant is 0.
        addCommandOf(MoveAction::class, 2, MoveAction.MoveType.MOVE)
        addCommandOf(RestAction::class)
        addCommandOf(ActionEvents.ActionStart::class)
        addCommandOf(IdleAction::class)
    }

    inner class ArtistReturnAction : ActionEvents.ActionStart() {
        override fun begin() {
            this@ArtistScene.startAction()
        }
    }

    /**
     * One queued step that plays a single animationNames entry on track 0.
     */
    inner class ArtistAction(private val index: Int) : Action() {
        override val label = "action($index)"

        override fun begin() {
            playAnimationOnTrack(0, animationNames[index], false)
        }

        /**
         * The block given to updateTrack is the only place the step reacts to its animation; for
         * other indices it does nothing extra.
         */
        override fun update2(dt: Float) {
            updateTrack(0, dt) {
                // Index 36 is the monalisa start animation; when it ends he stops and turns round
                // to paint what the pair queued after it.
                if (index == 36) {
                    val velocity = this@ArtistScene.velocity
                    velocity.toArray()[0] = 0.0f
                    velocity.toArray()[1] = 0.0f
                    velocity.toArray()[2] = 0.0f
                    facing = Directions.flip(facing)
                }
            }
        }
    }

    /**
     * In walk mode, the pair (f, z) picks the clip. For example, f = 30 with z false gives
     * diagonal_walk_from_45, and f = 10 with z true and facing 1 gives the plain walk.
     */
    override fun computeAnimName(f: Float, z: Boolean): String {
        return if (moveMode == "walk") {
            if (z) {
                if (f < 20.0f) {
                    if (facing == 1) animationNames[2] else if (variant == 1) animationNames[21] else animationNames[3]
                } else {
                    animationNames[4]
                }
            } else {
                if (f < 20.0f) animationNames[2] else animationNames[5]
            }
        } else {
            super.computeAnimName(f, z)
        }
    }

    /**
     * The walk check must come first, since slots 2 to 5 also belong to animationNames; the
     * monalisa walk in slot 21 falls to speedFactor.
     */
    override fun getSpeedScale(i: Int, name: String): Float {
        return when {
            name in animationNames.slice(2..5) -> walkAnimSpeed
            name in animationNames -> speedFactor
            else -> super.getSpeedScale(i, name)
        }
    }

    /**
     * Fixed at 0, so no random stage is ever chosen for this actor.
     */
    override fun randomStage(): Int = 0

    /**
     * The first name depends on the variant; the second is always "artist/home_in".
     */
    override fun getOpenHomeAnimation(idx: Int): Pair<String, String> {
        return if (variant == 1) Pair(animationNames[20], "artist/home_in")
        else Pair(animationNames[1], "artist/home_in")
    }

    override fun getCloseHomeAnimation(z: Boolean): Pair<String, String> {
        facing = 1
        // A false z throws IllegalArgumentException, so the returned pair always starts with
        // home_out.
        require(z)
        return Pair(if (z) animationNames[0] else "", "artist/home_out")
    }

    override fun getCurrentSpeed(): Float {
        val animation = spineObject.state.getCurrent(0)
        // With nothing playing on track 0, the speed is 0.
        val animationName = animation?.animationName ?: return 0.0f
        // All five walking clips, slots 2 to 5 and 21, move at walkSpeed times walkAnimSpeed;
        // anything else uses the base speed.
        return if (animationName !in animationNames.slice(2..5) && animationName != animationNames[21]) {
            super.getCurrentSpeed()
        } else {
            walkSpeed * walkAnimSpeed
        }
    }

    fun onInteractionEvent(event: EventBus.Event) {
        if (Debug.enabled && isDebugLog()) {
            p("===${glActor.name}.onEvent(${event.getType()})")
        }

        if (event.getType() == "interaction_response") {
            // A response whose target is not an ActionEvents throws IllegalStateException.
            val responder = checkNotNull(event.getTarget() as? ActionEvents)
            // Answers from actors other than the grandma actor are ignored.
            if (responder.glActor == villageDirector.getGrandmaActor()) {
                interactionResult = event.getValue()
                if (interactionResult == 1) {
                    thinkingPair = BenchThinkingPair(
                        this,
                        responder,
                        ThinkingPair.StartMode.NONE
                    )
                }
            }
        }
    }

    /**
     * Removes the listener that onStart adds to commandQueue for variant 1.
     */
    override fun unregisterListeners() {
        super.unregisterListeners()
        commandQueue.removeEventListener(this)
    }

    /**
     * Each matched pair switches with no delay. For example, summer finish to summer walk2, or
     * anything leaving the monalisa start.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == "" && next == animationNames[6]) return 0.0f
        if (next == animationNames[0]) return 0.0f
        if (next == animationNames[1] || next == animationNames[20]) return 0.0f
        if (cur == animationNames[7] && next == animationNames[3] ||
            cur == animationNames[21] && next == animationNames[22]) return 0.0f
        if (cur == animationNames[36]) return 0.0f
        if (cur == animationNames[22] || next == animationNames[22]) return 0.0f
        return super.getTransitionDelay(cur, next)
    }

    override fun onStart() {
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        if (variant == 1) {
            // The listener is added before dispatching because interactionResult is read right
            // after dispatch returns. Only a response delivered by then can keep variant 1, unless
            // flag 2 is set.
            commandQueue.addEventListener("interaction_response", this)
            commandQueue.dispatch(EventBus.Event("interaction_request", this, eventContext))
            // Without a partner answer the plain variant is played instead
            if (!hasFlag(2) && interactionResult == 0) {
                variant = 0
            }
        }
        // The pair holds an offset and the route node it is measured from: (0, -20) from node 7
        // for variant 1, or a share of the node 0 to node 2 span from node 0.
        val (initialPos, routeIndex) = if (variant == 1) {
            Vector2(0.0f, -20.0f) to 7
        } else {
            // For example, with node 0 at (0, 0) and node 2 at (100, 40), the offset is (45, 18).
            val startPos = routeGraph.node(0).position
            val endPos = routeGraph.node(2).position
            // Variant 0 starts 45 percent of the way from node 0 to node 2, used as an offset from
            // node 0.
            endPos.sub(startPos).scale(0.45f) to 0
        }
        // Flag 1 places the actor at once; the vector's second component is used as world Z.
        if (hasFlag(1)) {
            val worldPos = routeGraph.node(routeIndex).position
            val startPos = worldPos.add(initialPos)
            glActor.worldX = startPos.toArray()[0]
            glActor.worldZ = startPos.toArray()[1]
        } else {
            // Without flag 1, the offset is instead reached through queued commands, with an extra
            // delay of 9 for variant 1.
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ClickAction::class, 1)
            if (variant == 1) {
                addCommandOf(DelayAction::class, 9)
            }
            addCommandOf(SetOffset::class, initialPos.copy())
            addCommandOf(SetRouteNodes::class, routeIndex, true)
        }
        super.onStart()
    }

    /**
     * While a MoveAction heads for offset index 9 with facing 2, worldZ above node 9 decays toward
     * it at rate 0.5 per second. A gap of 10 shrinks to about 6.07 after 1000 ms. It is never
     * pulled up from below.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val cmd = currentCmd
        if (cmd is MoveAction) {
            val dtSec = dt / 1000.0f
            if (facing == 2 && cmd.getOffsetIndex() == 9) {
                val targetPos = routeGraph.node(9).position
                if (glActor.worldZ > targetPos.toArray()[1]) {
                    glActor.worldZ = targetPos.toArray()[1] + (glActor.worldZ - targetPos.toArray()[1]) * exp(-dtSec * 0.5f)
                }
            }
        }
    }

    /**
     * Any event object that is not an EventBus.Event makes the cast throw.
     */
    override fun onEvent(e: Any?) {
        onInteractionEvent(e as EventBus.Event)
    }

}
