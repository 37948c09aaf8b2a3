/*
 * Runs a fishing routine for a Spine-skeleton grandpa as a queue of inner Action states, each
 * registered with the command factory in init. onStart queues a skeleton swap and a skin. It then
 * has him walk to route node 18, or places him there directly. Last it queues either the cast or
 * an immediate catch. After that, onReset picks the next state each time one ends, and setState
 * clears the fish, garbage and glare slots before every state once the skeleton is loaded.
 * fishKind, goldCaught and fishName are shared between onStart, onReset and the success state.
 */
package app.grandpa

import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.grandpa.UmbrellaGrandpa as BaseActor
import platform.Debug
import rs.lib.mp.pixi.ColorTransforms
import graphics.Wave
import rs.lib.mp.math.Color4 as ColorVector
import math.Easing
import kotlin.random.Random as RandomGenerator
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class GrandpaFishing(controller: Controller, actor: Actor, flags: Int = 0) : BaseActor("grandpa_fishing", controller, actor, flags) {
    /**
     * Swaps in the fisherman skeleton and then calls switchToThinking. onStart queues this first
     * so that every later fishing clip finds the slots it uses.
     */
    inner class FishermanState() : Action() {
        override val label: String get() {
            return "skel_fisherman"
        }

        override fun begin() {
            getTrackAnims()[0] = ""
            getSpineObject().setSkeleton("fisherman.skel")
            updateAnimFlags()
            // From here on setState resets the fish, garbage and glare slots before each state
            // change.
            fishermanReady = true
            this.switchToThinking()
        }
    }

    inner class FishingStartState() : PlayAnimation("fishing_start") {
        override val label: String get() {
            return "startFishing"
        }

        override fun begin() {
            // Facing is set before super.begin so the start clip plays facing 1 from its first
            // frame.
            setFacing(1)
            super.begin()
        }
    }

    inner class FishingFinishState() : PlayAnimation("fishing_finish") {
        override val label: String get() {
            return "stopFishing"
        }

        override fun update2(dt: Float) {
            // Runs the shared per-frame update on track 0 and passes a callback that sets facing
            // back to 1, while begin plays the clip facing 2.
            this@GrandpaFishing.simpleStateUpdate(0, dt, fun() {
                setFacing(1)
            })
        }

        override fun begin() {
            setFacing(2)
            super.begin()
        }
    }

    inner class FishingIdleState() : PlayAnimation("fishing_idle") {
        override val label: String get() {
            return "fishing_idle"
        }
    }

    /**
     * Plays the three sleep clips as one sequence; the two false flags are passed to PlayAnimation
     * as they are.
     */
    inner class FishingSleepState() : PlayAnimation(listOf("fishing_sleep_start", "fishing_sleep_idle", "fishing_sleep_end"), false, false) {
        override val label: String get() {
            return "fishing_idle_sleep"
        }
    }

    inner class FishingFailState() : PlayAnimation("fishing_fail") {
        override val label: String get() {
            return "fishingFail";
        }

        override fun begin() {
            super.begin()
            // This uses Kotlin's default Random, not the seeded rng, so the bucket item can differ
            // between runs; the same item goes into both garbage slots.
            val bucketItem = bucketItems.random()
            garbageSlots.forEach(fun(slot: String) {
                getSpineObject().setAttachment(slot, bucketItem)
            })
            setGarbageAlpha(1f)
            setGarbageAlpha(-1f)
        }
    }

    inner class FishingSuccessState() : Action() {
        override val label: String get() {
            return "fishingSuccess"
        }

        override fun update2(dt: Float) {
            // Apply animation-driven tint
            if (fishName == "gold_fish") {
                // 293/30 is about 9.77 of track time. Before it the fish and glare slots carry the
                // tint, and from it the bucket slots do. For example, a trackTime of 5 takes the
                // first branch and 12 takes the second.
                val fishTime = 293 / 30.0f
                val track = getTracks()[0] ?: throw IllegalStateException("Required value was null.".toString())
                val dynamicAlpha = Wave.pulse(getAnimTime(), 60f, 0.5f)
                // Lighting is applied to a copy so the slot tints do not alter the actor's own
                // transform, which is requested again for the glow below.
                val dynamicTint = ColorTransforms.copy(getSpineObject().requestColorTransform())
                getLandscape().getLight().applyToTransform(dynamicTint, body.distanceMeters, "light")
                val dynamicModColor = ColorVector(1f, 1f, 1f, dynamicAlpha)
                val tint2 = ColorTransforms.multiply(dynamicTint, dynamicModColor)
                val trackTime = track.trackTime
                if (trackTime < fishTime) {
                    val glareColor = ColorVector(1f, 1f, 1f, 0.75f)
                    val tint = ColorTransforms.multiply(tint2, glareColor)
                    getSpineObject().setSlotColorTransform("fish", tint2, true)
                    getSpineObject().setSlotColorTransform("glare", tint, true)
                    getSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransforms.ofAlpha(0f))
                    getSpineObject().setSlotColorTransform("fish_in_bucket", ColorTransforms.ofAlpha(-1f))
                } else {
                    // The bucket glare's alpha is floatTime times 0.75, so it grows as the track
                    // moves past fishTime.
                    val floatTime = Easing.linearStep(trackTime, track.trackDuration, fishTime)
                    val glareColor = ColorVector(1f, 1f, 1f, floatTime * 0.75f)
                    val tint = ColorTransforms.multiply(tint2, glareColor)
                    getSpineObject().setSlotColorTransform("fish_in_bucket", tint2, true)
                    getSpineObject().setSlotColorTransform("glare", ColorTransforms.ofAlpha(0f))
                    getSpineObject().setSlotColorTransform("glare_in_bucket", tint, true)
                    this@GrandpaFishing.setFishAlpha(-1f)
                }
                if (!Debug.simpleLighting) {
                    // The glow ramps smoothly from 6.4 (192/30) to about 14.97 (449/30) of track
                    // time and is then scaled by the pulse.
                    val alpha = Easing.smoothStep(192 / 30.0f, 449 / 30.0f, trackTime)
                    // apply modifyColor with glare light and alpha
                    val modifyColor = getSpineObject().requestColorTransform()
                    val goldfishColor = ColorVector(1f, 0.9f, 0.3f, dynamicAlpha * alpha * 0.5f)
                    getLandscape().getLight().applyToTransform(modifyColor, body.distanceMeters, "ground")
                    // Each RGB value is premultiplied by the glow alpha. With a pulse of 1 and a
                    // full ramp the alpha is 0.5, so 0.5, 0.45 and 0.15 are added to the first
                    // three entries before applyColorTransform.
                    modifyColor[0] += goldfishColor.getValues()[0] * goldfishColor.getValues()[3]
                    modifyColor[1] += goldfishColor.getValues()[1] * goldfishColor.getValues()[3]
                    modifyColor[2] += goldfishColor.getValues()[2] * goldfishColor.getValues()[3]
                    getSpineObject().applyColorTransform()
                }
            } else {
                // For any other fish the glare and bucket slots are cleared on every frame.
                getSpineObject().setSlotColorTransform("glare", ColorTransforms.ofAlpha(0f), true)
                getSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransforms.ofAlpha(0f))
                getSpineObject().setSlotColorTransform("fish_in_bucket", ColorTransforms.ofAlpha(-1f))
            }
            // The shared state update runs after the tinting in both branches.
            this@GrandpaFishing.simpleStateUpdate(0, dt)
        }

        override fun begin() {
            // The track starts before the fish is chosen so its entry can be jumped forward for
            // the gold fish.
            val trackEntry = playTrack(0, "fishing_success", false, false)
            // gold_fish is in the random pool, so it can also be drawn by chance; that path does
            // not set goldCaught.
            fishName = fishTypes.random()
            // Only the first success in goldenFish mode forces the gold fish. goldCaught makes
            // later successes random again, and the forced case jumps the track to 110/30, about
            // 3.67.
            if (fishKind == "goldenFish" && !goldCaught) {
                fishName = "gold_fish"
                goldCaught = true
                val entry = trackEntry ?: throw IllegalStateException("Required value was null.".toString())
                entry.trackTime = 110 / 30.0f
            }
            getSpineObject().setAttachment("fish", fishName)
            if (fishName == "gold_fish") {
                getSpineObject().setAttachment("glare", "fx_0003_glare_1")
                getSpineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                getSpineObject().setAttachment("glare", "")
                getSpineObject().setAttachment("glare_in_bucket", "")
            }
            this@GrandpaFishing.setFishAlpha(1f)
            this@GrandpaFishing.setFishAlpha(-1f)
        }
    }

    private var fishermanReady: Boolean = false
    var fishKind: String? = null

    /** "goldenFish" lands the gold fish at once, as the seasonal track asks. */
    fun setMode(value: String?) {
        fishKind = value
    }

    private var goldCaught: Boolean = false
    /**
     * Seed 1 gives the same idle, sleep and success sequence for every new instance.
     */
    private val rng = RandomGenerator(1)
    /**
     * This field and garbageAlpha hold the last value passed to their setters.
     */
    private var fishAlpha: Float = 1.0f
    private var garbageAlpha: Float = 1.0f
    private var fishName: String = ""

    private fun setFishAlpha(a: Float) {
        this.fishAlpha = a
        // Only the fourth of the eight values varies; the other three multipliers stay 1 and the
        // last four stay 0.
        this.getSpineObject().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(a: Float) {
        this.garbageAlpha = a
        garbageSlots.forEach { slot: String ->
            this.getSpineObject().setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f))
        }
    }

    companion object {
        private val garbageSlots: List<String> = listOf("garbage", "garbage2")
        private val bucketItems: List<String> = listOf("banka", "boot", "cola")
        private val fishTypes: List<String> = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * The actor starts facing 2. Each factory lambda ignores args and builds a new state, so every
     * addCommandOf call gets a fresh instance.
     */
    init {
        setFacing(2)
        actor.setDirection(2)
        setForceLimit(1f)
        getCmdFactory().register(FishermanState::class) { args ->
            FishermanState()
        }
        getCmdFactory().register(FishingStartState::class) { args ->
            FishingStartState()
        }
        getCmdFactory().register(FishingFinishState::class) { args ->
            FishingFinishState()
        }
        getCmdFactory().register(FishingIdleState::class) { args ->
            FishingIdleState()
        }
        getCmdFactory().register(FishingSleepState::class) { args ->
            FishingSleepState()
        }
        getCmdFactory().register(FishingFailState::class) { args ->
            FishingFailState()
        }
        getCmdFactory().register(FishingSuccessState::class) { args ->
            FishingSuccessState()
        }
    }

    override fun onReset() {
        // Once the anim time passes 10 * 18 = 180 he packs up: finish, walk to node 2, rest, an
        // ActionStart event, then idle. Below that, a 0 from getCollider().nextInt(3) queues a
        // fail.
        if (this.getAnimTime() > 10 * 18f) {
            this.addCommandOf(FishingFinishState::class)
            this.addCommandOf(MoveAction::class, 2, MoveAction.MoveType.MOVE)
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ActionStart::class)
            this.addCommandOf(IdleAction::class)
        } else if (this.getCollider().nextInt(3) == 0) {
            this.addCommandOf(FishingFailState::class)
        } else {
            // rng.nextInt(3) here yields 0..2, so the case 3 branch is never taken by this
            // call; fail is reached through the getCollider() roll above instead.
            when (rng.nextInt(3)) {
                0 -> this.addCommandOf(FishingIdleState::class)
                1 -> this.addCommandOf(FishingSleepState::class)
                2 -> this.addCommandOf(FishingSuccessState::class)
                3 -> this.addCommandOf(FishingFailState::class)
            }
        }
    }

    override fun setState(action: Action) {
        // The slots reset before every state change, so each state starts with no fish or garbage
        // visible; the fail and success states then set their own in begin.
        if (this.fishermanReady) {
            this.setFishAlpha(0f)
            this.setGarbageAlpha(0f)
            this.getSpineObject().setAttachment("glare", "")
            this.getSpineObject().setAttachment("glare_in_bucket", "")
        }

        super.setState(action)
    }

    override fun getMixDuration(animationFrom: String, animationTo: String): Float {
        // The start clip and the walk after the finish clip blend over 0.9, the fail clip cuts in
        // with no blend, and other pairs use the base mix.
        return if (animationTo == "fishing_start") {
            0.9f
        } else if (animationFrom == "fishing_finish" && animationTo == "walk_normal") {
            0.9f
        } else if (animationTo == "fishing_fail") {
            0f
        } else super.getMixDuration(animationFrom, animationTo)
    }

    override fun onStart() {
        // The skeleton swap is queued before the skin, and super.onStart runs only after the whole
        // queue is built.
        this.addCommandOf(FishermanState::class)
        this.addCommandOf(BaseActor.DefaultSkinAction::class)
        // He walks in only when flag 1 is unset and the mode isn't goldenFish: rest, a click
        // action on 0, then moves to node 3 and node 18.
        if (!this.hasFlag(1) && this.fishKind != "goldenFish") {
            this.addCommandOf(RestAction::class)
            this.addCommandOf(ActionEvents.ClickAction::class, 0)
            this.addCommandOf(MoveAction::class, 3, MoveAction.MoveType.MOVE)
            this.addCommandOf(MoveAction::class, 18, MoveAction.MoveType.MOVE)
        } else {
            // Otherwise he is placed straight at node 18, with the point's first and second
            // coordinates going to worldX and worldZ.
            val point = this.getRouteGraph().getNode(18).getPoint()
            // reference point to use its coordinates
            this.body.worldX = point.getCoords()[0]
            this.body.worldZ = point.getCoords()[1]
        }
        // goldenFish mode skips the cast and goes straight to the success state, whose begin
        // forces the gold fish.
        if (this.fishKind == "goldenFish") {
            this.addCommandOf(FishingSuccessState::class)
        } else {
            this.addCommandOf(FishingStartState::class)
        }

        super.onStart()
    }
}
