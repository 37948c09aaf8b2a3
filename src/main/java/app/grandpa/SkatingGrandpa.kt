/*
 * Runs the grandpa's ice-skating routine. enter has two starts. In "jump" state he is placed near
 * route node 18, already partway through the last figure. Otherwise it queues a reset, the default
 * skin, an optional walk to node 18 and the start clip. setupActions then keeps queuing random
 * figures until isReady or animTime ends the routine with the finish clip, a move, a rest and
 * idle.
 */
package app.grandpa

import app.welrivex.actions.Action
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.mood.Mood
import app.scene.ActionEvents
import o3.ArrayUtil
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class SkatingGrandpa(controller: Controller, actor: Actor, private val mood: Mood, flags: Int = 0) : UmbrellaGrandpa("grandpa_ice_skating", controller, actor, flags) {

    companion object {
    }

    /**
     * Read together with animTime in setupActions to choose between another figure and the
     * finishing sequence.
     */
    private var isReady = false
    /**
     * This is 1 / baseSpeed, fixed in init and reported as the duration of every skating clip. A
     * baseSpeed of 2 gives 0.5.
     */
    private val inverseSpeed: Float

    // "jump" starts him mid-figure on the ice, as the seasonal track asks; the brain's skating
    // walks him out of the house to the rink.
    var state = ""

    /**
     * Call this before enter, because enter reads state just once to pick the start.
     */
    fun setMode(value: String) {
        state = value
    }

    /**
     * SkateAction indexes this table: 0 starts, 1 finishes, and the indices chosen at random in
     * setupActions are figures.
     */
    private val animNames = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka"
    )

    /**
     * Plays one animNames clip on track 0 and advances the spine itself each frame. It turns
     * culling off; prepareAction turns it back on.
     */
    inner class SkateAction(private val index: Int) : Action() {
        override val label = "action($index)"

        override fun update2(delta: Float) {
            advanceSpine(0, delta)
        }


        override fun begin() {
            playAnimation(0, animNames[index], false)
            spineObject.setUseCulling(false)
            setRenderMode(1)
            updateDirection(false)
        }
    }

    init {
        inverseSpeed = 1 / baseSpeed
        // The first argument must be an Int index, or the cast throws.
        cmdFactory.register(SkateAction::class) {
            SkateAction(it[0] as Int)
        }
    }

    override fun setupActions() {
        val time = animTime
        // With isReady false and animTime 120, another random figure is queued. Past 180, the
        // finishing sequence is queued instead.
        if (!isReady && !(time > 180)) {
            addCommandOf(SkateAction::class, collider.randomInt(2, 6))
        } else {
            addCommandOf(SkateAction::class, 1)
            addCommandOf(MoveAction::class, 2, MoveAction.MoveType.MOVE)
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ActionStart::class)
            addCommandOf(IdleAction::class)
        }
    }

    override fun getAnimationDuration(track: Int, name: String): Float {
        // Any name in animNames gets inverseSpeed; other names fall through to the base rule.
        return if (ArrayUtil.contains(animNames, name)) inverseSpeed else super.getAnimationDuration(track, name);
    }

    override fun prepareAction(v: Action) {
        // Restores the culling that SkateAction.begin or the jump start switched off.
        spineObject.setUseCulling(true)
        super.prepareAction(v)
    }


    override fun enter() {
        if (state == "jump") {
            super.enter()
            addCommandOf(ResetSkelAction::class)
            clearAllTracks()
            spineObject.skeleton.setSkin("sport2")
            spineObject.skeleton.setToSetupPose()
            setSlotsTinted(true)
            // Offset by 80 on X and 50 on Z from node 18; the flag-1 branch uses the node's own
            // location.
            val p = routeGraph.node(18).location()
            body.setWorldX(p.coords()[0] + 80)
            body.setWorldZ(p.coords()[1] + 50)
            // Start with the last figure already in progress
            val entry = playAnimation(0, animNames[5], false)
            spineObject.setUseCulling(false)
            setRenderMode(1)
            updateDirection(false)
            // Throws if playAnimation returned no entry, because trackTime is set next.
            checkNotNull(entry)
            // 220 / 30f is about 7.33 seconds into the clip, so the figure is already under way.
            entry.trackTime = 220 / 30f
            return
        }

        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)

        // Flag 1 places him straight at node 18. Without it, he rests, gets a ClickAction with 0,
        // and moves via node 3 to node 18.
        if (hasFlag(1)) {
            val p = routeGraph.node(18).location()
            body.setWorldX(p.coords()[0])
            body.setWorldZ(p.coords()[1])
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ClickAction::class, 0)
            addCommandOf(MoveAction::class, 3, MoveAction.MoveType.MOVE)
            addCommandOf(MoveAction::class, 18, MoveAction.MoveType.MOVE)
        }
        // The start clip is queued after both branches.
        addCommandOf(SkateAction::class, 0)

        super.enter()
    }
}
