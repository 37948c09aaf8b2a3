/*
 * Drives a Spine character that walks to one of two route nodes, digs in strokes along a line and
 * ends with one of several climb-out scenes, while a second prop actor shows the hole. onStart
 * picks the dig node and adds the approach commands. onReset adds the next batch, branching on
 * rain, elapsed animTime, the random variant and whether track 0 is already playing the dig loop.
 * The inner Action classes carry out those commands and share state such as startPoint, digTarget,
 * the prop flags and fading. onBeforeRun must run before DigDeepAction so that digActor exists,
 * and the "rain" subscription made in onStart is dropped in onDispose.
 */
package app.grandpa

import app.grandpa.UmbrellaGrandpa as BaseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.mood.Mood
import rs.lib.mp.math.Vector2
import events.EventBus
import app.scene.CharacterActor
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.DelayTask
import app.welrivex.actions.IdleAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.StartIdle
import app.welrivex.actions.Thinking
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Listens for "rain" events on commandQueue once onStart has subscribed it; each event is routed
 * through onEvent to onRainEvent.
 */
class GrandpaDiggingActor(controller: Controller, actor: Actor, private val mood: Mood, index: Int = 0): BaseActor("grandpa_digging", controller, actor, index), EventBus.EventListener {
    /**
     * Indices are used by number below: 0 is the dig loop, 4 the dig rotation, 5 the sweat, 6 the
     * hole, 7 to 9 the throw-outs, 10 to 12 the climb-outs, 13 and 14 the hole endings, and 15 and
     * 16 the mini scenes.
     */
    private val animations: Array<String>
    private val secondaryAnimations = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Captured once from baseSpeed at construction; getSpeedScale returns it for most entries of
     * animations.
     */
    private val inverseSpeed = 1 / baseSpeed
    /**
     * Either 0 or 1, picked once per actor; a value of 1 makes onReset go straight to the deep-dig
     * ending unless rain or the time limit ends the dig first.
     */
    private val variant: Int
    /**
     * Route node id of the dig place, either 36 or 20.
     */
    private var digType = 0
    /**
     * Set in onStart to the destination, then overwritten in DigAction.begin with the current
     * position, so each stroke measures its distance from where it started.
     */
    private var digTarget = Vector2(0f, 0f)
    private var startPoint = Vector2(0f, 0f)
    /**
     * Stays null until onBeforeRun loads the hole prop, so every use goes through a null-safe
     * call.
     */
    private var digActor: Actor? = null
    /**
     * These three flags make the setters below do nothing when the state is unchanged.
     */
    private var rightShovelShown = false
    private var leftShovelShown = false
    private var chestShown = false
    private var rainStarted = false
    /**
     * Once DigDeepAction sets it, onUpdate keeps fading the hole prop; nothing here sets it back
     * to false.
     */
    private var fading = false

    override fun onEvent(event: Any?) {
        // Any argument that is not an EventBus.Event, including null, makes the cast throw instead
        // of being ignored.
        onRainEvent(event as EventBus.Event)
    }

    // Walks a longer route before reaching the digging place
    private fun planDetour(point: Int) {
        // onStart passes digType, so the 34-unit delay belongs to node 36 and the 3-unit delay to
        // node 20.
        addCommandOf(ClickAction::class, 0)
        if (mood.isActive() && !isBusy()) {
            addCommandOf(BaseActor.StretchAction::class)
        }
        if (point == 20) {
            addCommandOf(DelayAction::class, 3)
        }
        else {
            addCommandOf(DelayAction::class, 34)
        }
        addCommandOf(StartIdle::class)
        // Index 16 is "mini_scene/forgot_something".
        addCommandOf(PlayAnimAction::class, 16)
        addCommandOf(DelayAction::class, 2)
        addCommandOf(RestAction::class)
        addCommandOf(ActionStart::class)
        addCommandOf(DelayTask::class, 1000)
    }

    private fun digSpineObject(): SpineObject? {
        return digActor?.spineObject;
    }

    init {
        animations = arrayOf(
            "diging/dig",
            "diging/dig_start2",
            "diging/dig_treasure",
            "diging/dig_finish2",
            "diging/rotation",
            "diging/dig_sweat",
            "diging/dig_hole",
            "diging/throw_out_oil",
            "diging/throw_out_shovel",
            "diging/throw_out_treasure",
            "diging/climb_out",
            "diging/climb_out_shovel",
            "diging/climb_out_treasure",
            "diging/hole_shovel",
            "diging/hole_treasure",
            "mini_scene/scratch_head",
            "mini_scene/forgot_something"
        )
        // Evaluated while the instance is being built, so collider must already be usable here.
        variant = collider.nextInt(2)
        setFlag(true)
        // Each factory casts its first argument, so the values passed to addCommandOf must have
        // matching types: Int for the dig and animation commands, Boolean for ShowSpadeAction.
        cmdFactory.register(PlayAnimAction::class) { t: Array<Any?> -> PlayAnimAction(t[0] as Int) }
        cmdFactory.register(BeginLineAction::class) { _: Array<Any?> -> BeginLineAction() }
        cmdFactory.register(DigAction::class) { t: Array<Any?> -> DigAction(t[0] as Int) }
        cmdFactory.register(DigDeepAction::class) { t: Array<Any?> -> DigDeepAction(t[0] as Int) }
        cmdFactory.register(TreasureAction::class) { _: Array<Any?> -> TreasureAction() }
        cmdFactory.register(ShowSpadeAction::class) { t: Array<Any?> -> ShowSpadeAction(t[0] as Boolean) }
    }

    // Plays a sound for spine events named "snd_<sound>"
    private fun setTrackListener(track: SpineTrackEntry?) {
        // A null track gets no listener. Only events whose type equals 5 are checked; a name such
        // as "snd_dig" loses its four-character prefix and plays "dig.ogg".
        track?.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, name: String ->
            if (type == 5) {
                if (name.startsWith("snd_")) {
                    val soundName = name.substring(4)
                    playSound(soundName + ".ogg")
                }
            }
        }
    }

    /**
     * The right and left setters differ only in the first attachProp argument, yet both detach by
     * the shared name "shovel".
     */
    private fun setRightShovelShown(shown: Boolean) {
        if (shown == this.rightShovelShown) return
        this.rightShovelShown = shown
        if (shown) {
            val offset = Vector2(-65.0f, 55.0f).rotate(-130.0f)
            attachProp(1, 0, "shovel", null, 0.0f, 1.0f, offset, Vector2(0.0f), 0.0f, 130.0f)
        } else {
            detachProp("shovel")
        }
    }

    private fun setLeftShovelShown(shown: Boolean) {
        if (shown == this.leftShovelShown) return
        this.leftShovelShown = shown
        if (shown) {
            val offset = Vector2(-65.0f, 55.0f).rotate(-130.0f)
            attachProp(0, 0, "shovel", null, 0.0f, 1.0f, offset, Vector2(0.0f), 0.0f, 130.0f)
        } else {
            detachProp("shovel")
        }
    }

    /**
     * Attached with a fixed offset of 10 on the second axis and no rotation arguments, unlike the
     * shovels.
     */
    private fun setChestShown(shown: Boolean) {
        if (shown == this.chestShown) return
        this.chestShown = shown
        if (shown) attachProp(
            0,
            2,
            "chest",
            null,
            0f,
            1f,
            Vector2(0.0f, 10.0f)
        ) else detachProp("chest")
    }

    /**
     * For the dig loop and the sweat, a vertical turn uses the dig rotation. Other listed
     * animations use "rotation/0". For all of them a non-vertical turn returns null, and only
     * names outside the list fall back to super.
     */
    override fun getRotationAnimation(walkAnim: String, vertical: Boolean): String? {
        if (walkAnim == animations[0] || walkAnim == animations[5]) {
            if (vertical) return animations[4]
        } else if (walkAnim in animations) {
            if (vertical) return "rotation/0"
        } else {
            return super.getRotationAnimation(walkAnim, vertical)
        }
        return null
    }

    /**
     * Speed follows the stroke phase. If trackTime is 2.5 and the duration is 2, progress is 1.25
     * % 1 = 0.25, which lies outside 0.674 to 0.815, so the result is 0. Only inside that window
     * does the dig loop move at half walkSpeed. With no track or no name the speed is 0.
     */
    override fun getCurrentSpeed(): Float {
        var speed = 0f
        val track = spineObject.getState().getCurrent(0)
        if (track != null) {
            val trackName = track.getAnimationName()
            if (trackName != null) {
                val progress = track.getTrackTime() / track.getTrackDuration() % 1.0f
                if (trackName == animations[0]) {
                    if (0.67391306f <= progress && progress <= 0.8152174f) speed = walkSpeed * 0.5f
                } else {
                    speed = super.getCurrentSpeed()
                }
            }
        }
        return speed;
    }

    override fun onStart() {
        var vector = Vector2(0f)
        // Node 20 is approached with an offset, while node 36 is used as it is.
        digType = listOf(36, 20).random()
        if (digType == 20) {
            // Target is node 20's position plus 0.99 times its difference from node 3, and the
            // same vector is later passed to SetOffset for the offset move.
            val points = routeGraph.node(digType).position().diff(routeGraph.node(3).position())
            vector = points.scale(0.99f)
            digTarget = routeGraph.node(digType).position().add(vector)
        } else {
            digTarget = routeGraph.node(digType).position()
        }
        addCommandOf(BaseActor.ResetSkelAction::class)
        addCommandOf(BaseActor.DefaultSkinAction::class)
        // With flag 1 set, the actor is placed on the target at once and no approach commands are
        // added.
        if (hasFlag(1)) {
            // coords()[0] is used as world X and coords()[1] as world Z.
            actor.setWorldX(digTarget.coords()[0])
            actor.setWorldZ(digTarget.coords()[1])
            if (digType == 20) setFacing(2)
        } else {
            // One start in five, on average, adds the detour commands ahead of the normal
            // approach.
            if (collider.nextInt(5) == 0) {
                planDetour(digType)
            }
            addCommandOf(ShowSpadeAction::class, true)
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 0)
            if (mood.isActive() && !isBusy()) {
                addCommandOf(BaseActor.StretchAction::class)
            }
            if (digType == 20) {
                addCommandOf(DelayAction::class, 3)
                addCommandOf(SetOffset::class, vector)
                addCommandOf(MoveAction::class, digType, MoveAction.MoveType.MOVE_OFFSET)
            } else {
                addCommandOf(DelayAction::class, digType)
            }
            addCommandOf(StartIdle::class)
        }
        // Runs after the commands above are added, and the rain subscription is made last.
        super.onStart()
        commandQueue.subscribe("rain", this)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Both DigAction and onReset read this flag to end digging, and each event adds one
            // more RainEffect.
            this.rainStarted = true
            addCommandOf(RainEffect::class)
        }
    }

    override fun onReset() {
        // True only when track 0 is currently the dig loop.
        val alreadyDigging = listOf(animations[0])
            .contains(trackAnims[0])
        // Rain or an animTime above 180 overrides every other branch and sends the actor back to
        // the dig node to rest.
        if (this.rainStarted || this.animTime > 180.0f) {
            addCommandOf(PlayAnimAction::class, 3)
            addCommandOf(ShowSpadeAction::class, true)
            addCommandOf(MoveAction::class, digType, MoveAction.MoveType.MOVE)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
            return
        }
        if (variant != 0) {
            if (variant == 1) {
                addCommandOf(ShowSpadeAction::class, false)
                addCommandOf(PlayAnimAction::class, 1)
                addCommandOf(BeginLineAction::class)
                addCommandOf(DigAction::class, 10)
                // The result is 0 to 3 and picks the ending inside DigDeepAction.
                val depthStage = collider.nextInt(4)
                addCommandOf(DigDeepAction::class, depthStage)
                addCommandOf(MoveAction::class, digType, MoveAction.MoveType.MOVE)
                addCommandOf(DelayAction::class, 2)
                addCommandOf(RestAction::class)
                addCommandOf(ActionStart::class)
                addCommandOf(IdleAction::class)
            }
        } else if (alreadyDigging) {
            if (collider.nextInt(5) == 0) {
                addCommandOf(TreasureAction::class)
                addCommandOf(MoveAction::class, digType, MoveAction.MoveType.MOVE)
                addCommandOf(DelayAction::class, 2)
                addCommandOf(RestAction::class)
                addCommandOf(ActionStart::class)
                addCommandOf(IdleAction::class)
            } else {
                // Low mood makes sweat breaks likely. At mood.level 0.75 the ratio is sqrt(0.25) =
                // 0.5, so about half of the rounds add the sweat animation, index 5.
                val ratio = sqrt((1.0f - mood.level).toDouble()).toFloat()
                val emotionalDig = collider.nextFloat() < ratio
                val dx = actor.getWorldX() - startPoint.coords()[0]
                // More than 125 units right of the line start turns the actor with 1, more than
                // 125 left turns it with 0, and each turn starts a new short line.
                if (dx > 0.0f && abs(dx) > 125.0f) {
                    if (emotionalDig) {
                        addCommandOf(PlayAnimAction::class, 5)
                    }
                    addCommandOf(TurnCommand::class, 1)
                    addCommandOf(BeginLineAction::class)
                    addCommandOf(DigAction::class, 10)
                } else if (dx < 0.0f && abs(dx) > 125.0f) {
                    if (emotionalDig) {
                        addCommandOf(PlayAnimAction::class, 5)
                    }
                    addCommandOf(TurnCommand::class, 0)
                    addCommandOf(BeginLineAction::class)
                    addCommandOf(DigAction::class, 10)
                } else {
                    // Within 125 units the stroke continues for 140 units, or for 75 plus 65 with
                    // a sweat break between them.
                    if (emotionalDig) {
                        addCommandOf(DigAction::class, 75)
                        addCommandOf(PlayAnimAction::class, 5)
                        addCommandOf(DigAction::class, 65)
                    } else {
                        addCommandOf(DigAction::class, 140)
                    }
                }
            }
        } else {
            addCommandOf(ShowSpadeAction::class, false)
            addCommandOf(PlayAnimAction::class, 1)
            addCommandOf(BeginLineAction::class)
            addCommandOf(DigAction::class, 10)
        }
    }

    override fun getSpeedScale(track: Int, animation: String): Float {
        // The hole and oil animations recompute 1 / baseSpeed on each call, while other listed
        // names use the stored inverseSpeed.
        return if (animation == animations[6] || animation == animations[7]) 1 / baseSpeed else if (
            animation in animations
        ) inverseSpeed else super.getSpeedScale(track, animation)
    }

    override fun onBeforeRun() {
        super.onBeforeRun()
        loadProp("chest", "animation", 1.0f)
        loadProp("shovel", "animation", 1.0f)
        // Scaled to match the actor; layer 1 and the saved reference let DigDeepAction show and
        // move it later.
        val digProp = loadProp("diging_add", secondaryAnimations[2], actor.getScale());
        digProp.setLayer(1)
        digActor = digProp
    }

    override fun onDispose() {
        // Unsubscribing before super.onDispose keeps rain events from adding commands to an actor
        // being torn down.
        digActor?.dispose()
        detachProp("chest")
        detachProp("shovel")
        commandQueue.unsubscribe(this)
        super.onDispose()
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Nothing blends out of the shovel hole ending, and nothing blends into the start, finish
        // or throw-out-shovel or treasure animations.
        if (cur == animations[13]) {
            return 0.0f
        }
        if (listOf(
                animations[1],
                animations[3],
                animations[8],
                animations[9]
            ).contains(next)
        ) return 0.0f
        return super.getMixDuration(cur, next)
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val digSpine = digSpineObject()
        if (fading && digSpine != null) {
            // Alpha drops by deltaMs / 9000 per update, so a 16 ms frame removes about 0.0018 and
            // a full fade from 1 takes about nine seconds.
            digSpine.setAlpha(digSpine.getAlpha() - deltaMs / 1000f / 9f)
        }
    }

    inner class BeginLineAction : Action() {
        override val label = "beginLine"
        override fun begin() {
            // Later compared with the actor's X in onReset to decide whether to turn.
            startPoint = currentPos
            pushCommand(Thinking::class)
        }
    }

    /**
     * maxDistance is measured along world X from the position where the stroke begins.
     */
    inner class DigAction(private val maxDistance: Int): Action() {
        override val label = "digs(${maxDistance})"

        override fun begin() {
            digTarget = currentPos
            val entry = playAnimation(0, animations[0], true)
            setTrackListener(entry)
        }

        override fun update2(deltaMs: Float) {
            // Rounded to a whole sign so the push is along X only, with speed taken from the
            // stroke phase.
            val directionVector = facingSign().roundToInt()
            val speed = getCurrentSpeed()
            // The friction is turnSpeed while the stroke pushes and 6 while it is paused.
            val friction = if (speed > 0.0f) turnSpeed else 6.0f
            applyPlanarForce(Vector2(speed * directionVector, 0.0f), friction, deltaMs)
            val distance = abs(actor.getWorldX() - digTarget.coords()[0])
            // The same three conditions that onReset checks end the stroke, so the next onReset
            // can react to them.
            if (rainStarted || animTime > 180.0f || distance >= maxDistance) pushCommand(Thinking::class)
        }
    }

    /**
     * depthStage 0 climbs out, 1 throws out oil and scratches the head, 2 throws out and climbs
     * out with the treasure, and 3 throws out the shovel and climbs out with it.
     */
    inner class DigDeepAction(private val depthStage: Int) : Action() {
        override val label = "digDeep"

        override fun begin()  {
            val entry = playAnimation(0, animations[6], false)
            setTrackListener(entry)
            digActor?.direction = spineActor.direction
            // Mixing is turned off so the hole prop jumps straight into its dig_hole animation.
            digSpineObject()?.setDefaultMix(0f)
            digSpineObject()?.setAnimation(0, secondaryAnimations[0], false)
            when (depthStage) {
                // Each ending starts only when the character's hole animation completes, and a
                // null entry means no ending is set up.
                0 -> { entry?.runOnComplete {
                    playAnimation(0, animations[10], false)
                    setLeftShovelShown(false)
                }}
                1 -> { entry?.runOnComplete {
                    playAnimation(0, animations[7], false)
                    playAnimation(0, animations[15], false, true)
                    // Only the oil ending switches the hole prop to the oil jet.
                    digSpineObject()?.setAnimation(0, secondaryAnimations[2], false)
                    setLeftShovelShown(false)
                }}
                2 -> { entry?.runOnComplete {
                    val entry = playAnimation(0, animations[9], false)
                    setTrackListener(entry)
                    playAnimation(0, animations[12], false, true)
                    playAnimation(0, animations[14], false, true)
                    setLeftShovelShown(false)
                }}
                3 -> { entry?.runOnComplete {
                    val entry = playAnimation(0, animations[8], false)
                    setTrackListener(entry)
                    playAnimation(0, animations[11], false, true)
                    val entry2 = playAnimation(0, animations[13], false, true)
                    setTrackListener(entry2)
                }}
            }
        }

        override fun update2(deltaMs: Float) {
            // Repeated every update so the prop follows the character, drawn 4 units higher on Y.
            digActor?.setVisible(true)
            digActor?.setWorldX(actor.getWorldX())
            digActor?.setWorldY(actor.getWorldY() + 4f)
            digActor?.setWorldZ(actor.getWorldZ())
            // The callback starts the fade and reveals the props matching the ending: the chest
            // for stage 2, both shovels for stage 3.
            simpleStateUpdate(0, deltaMs) {
                fading = true
                when (depthStage) {
                    2 -> setChestShown(true)
                    3 -> {
                        setLeftShovelShown(true)
                        setRightShovelShown(true)
                    }
                }
            };
        }
    }

    inner class ShowSpadeAction(private val visible: Boolean) : Action() {
        override val label = "showSpade($visible)"

        override fun begin() {
            // Only the left shovel is toggled; the right one is shown only by the shovel ending.
            this@GrandpaDiggingActor.setLeftShovelShown(visible)
            pushCommand(Thinking::class)
        }
    }

    /**
     * index selects from animations, so it must be 0 to 16, or the array access throws at begin.
     */
    inner class PlayAnimAction(private val index: Int) : Action() {
        override val label = "action(${index})"

        override fun begin() {
            playAnimation(0, animations[index], false)
        }

        override fun update2(deltaMs: Float) {
            updateAnimation(0, deltaMs)
        }
    }

    inner class TreasureAction : Action() {
        override val label = "treasure"

        override fun begin() {
            playAnimation(0, animations[2], false)
        }

        override fun update2(deltaMs: Float) {
            // The chest is attached from the callback, so it appears only when simpleStateUpdate
            // calls it.
            simpleStateUpdate(0, deltaMs) {
                this@GrandpaDiggingActor.setChestShown(true)
            }
        }
    }
}
