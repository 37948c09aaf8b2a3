/*
 * Runs a grandpa-and-dog fetch game in which grandpa throws a stick into the dog's mouth, throws
 * it over, hands over a sausage, pets the dog and then winds down. The constructor registers the
 * inner actions with the command factory. onStart checks whether the dog is ready and queues the
 * walk-up. initActor announces the game and loads the stick and sausage skeletons. Each onReset
 * picks the next action from the horizontal distance to the dog and the remaining fetchCount, and
 * posts matching EventBus events. The inner actions share throwProgress, throwActive, cancelled
 * and fetchCount through the outer instance.
 */
package app.grandpa

import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import commands.SetFlagAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import app.welrivex.actions.Thinking
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import rs.lib.mp.pixi.ColorTransform.Companion.create as colorTransform
import app.dog.EntranceBehavior
import app.dog.SpineActorBehavior
import events.EventBus
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2
import app.mood.Mood
import app.scene.ActionEvents
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.nextInt

/**
 * Flag 1 makes onStart place grandpa near route node 1 instead of walking him there; flag 2 lets
 * onStart go ahead even when canStartFetch is false.
 */
class DogFetchState(controller: Controller, actor: Actor, private val mood: Mood, flags: Int) : UmbrellaGrandpa("grandpa_dog_play", controller, actor, flags) {
    /**
     * Fraction of the stick's flight from 0 to 1, reset by each throw's begin. A value above 0
     * after throwActive is cleared means the flight has already ended.
     */
    private var throwProgress: Float = 0f
    /**
     * Set by the "stick" animation event; cleared on landing or by the dog script's finish signal.
     */
    private var throwActive: Boolean = false
    /**
     * Checked by both throw actions every frame and by onReset, which then queues only the
     * wind-down sequence.
     */
    var cancelled: Boolean = false
    var stickActor: Actor? = null
        private set
    var sausageActor: Actor? = null
        private set
    /**
     * Number of stick or sausage rounds, drawn from randomRange. Each ThrowInMouthState,
     * ThrowOverState and SausageState begin takes one away, and onReset moves to petting once it
     * is no longer above 0.
     */
    private var fetchCount: Int = getCollider().nextInt(randomRange)
    private var sausageHighlighted = true
    /**
     * Index 0 is the throw animation, index 1 petting and index 2 the sausage.
     */
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    init {
        // ThrowOverState reads its landing offset from args[0], which must be a Float.
        getCmdFactory().add(ThrowInMouthState::class) { args -> ThrowInMouthState() }
        getCmdFactory().add(ThrowOverState::class) { args -> ThrowOverState(args[0] as Float) }
        getCmdFactory().add(SausageState::class) { args -> SausageState() }
        getCmdFactory().add(PetHeadState::class) { args -> PetHeadState() }
        getCmdFactory().add(EndGameState::class) { args -> EndGameState() }
        // A request for Thinking now builds a FinishState.
        getCmdFactory().replace(Thinking::class) { args -> FinishState() }
    }
    /**
     * True only for an EntranceBehavior dog script whose start type is not 4, with the dog at
     * world Z of 350 or less and alpha of at least 0.9. For example, a dog at Z 400 fails the
     * check.
     */
    private fun canStartFetch(): Boolean {
        val dogScript = findDogScript()
        return dogScript != null && dogScript.getStartType() != 4 && getDogActor().getWorldZ() <= 350f && getDogActor().content.getAlpha() >= 0.9f
    }

    private fun getDogActor(): Actor = getVillageDirector().getDogActor()

    /**
     * Both casts are safe casts, so any other script type gives null rather than throwing.
     */
    private fun findDogScript(): EntranceBehavior? = (getDogActor().getScript() as? SpineActorBehavior)?.getCurrentScript() as? EntranceBehavior


    /**
     * Holds the stick beside grandpa while the throw animation winds up. The stick is hidden once
     * track 0 passes frame 20 at 30 fps, about 0.667 s. exp(-dt*4) is the share of the gap kept
     * each frame; at dt 1/60 it is about 0.936, so about 6.4% of the distance closes per frame
     * whatever the frame rate.
     */
    private fun updateStick(dt: Float) {
        // Throws IllegalStateException if initActor has not loaded the stick yet.
        val stickActor = stickActor ?: error("Required value was null.")

        val track = getTracks()[0] ?: error("Required value was null.")
        // После 20-го кадра анимации палку больше не показываем
        if (MathUtil.normalize(track.getTrackTime(), 0f, 20 / 30f) > (1f)) {
            stickActor.setVisible(false)
            return
        }
        val stickPosition = stickActor.getWorldPositionXY()
        val stickTarget = actor.getWorldPositionXY().add(dogOffset)
        val lerpFactor = exp(-dt * 4f)
        stickActor.setWorldPositionXY(stickTarget.add(stickPosition.sub(stickTarget).mul(lerpFactor)))
    }

    /**
     * Left open so that ThrowOverState reuses this begin and its stick-event wiring.
     */
    open inner class ThrowInMouthState : Action() {
        override val label = "throwInMouth"

        override fun begin() {
            if (cancelled) {
                switchTo(Thinking::class)
                return
            }
            fetchCount -= 1
            throwProgress = 0f
            throwActive = false
            val entry = playTrack(0, animationNames[0], false, true)
            // Палка появляется по событию "stick" из анимации броска
            entry?.setListener { _, type, _, name ->
                if (type == 5 && name == "stick") {
                    throwActive = true
                    stickActor?.setVisible(true)
                }
            }
            val dogScript = findDogScript() ?: error("Required value was null.")
            // Clearing the signal first means only this throw's listener reacts to the dog
            // finishing.
            dogScript.getFinishSignal().removeAll()
            // When the dog finishes early, throwProgress keeps its value, and update2 then reads
            // that as a finished flight.
            dogScript.getFinishSignal().once {
                throwActive = false
                stickActor?.setVisible(false)
            }
        }

        override fun update2(dt: Float) {
            if (cancelled) {
                switchTo(Thinking::class)
                return
            }
            if (throwActive) {
                val dogScript = findDogScript() ?: error("Required value was null.")
                val dogTrack = dogScript.getTracks()[0] ?: error("Required value was null.")
                val trackTime = dogTrack.getTrackTime()
                // Time left until the dog track reaches 1 s, divided by its time scale; trackTime
                // 0.5 at scale 1 gives 0.5 s.
                val timeToEnd = (30 / 30f - trackTime) / dogTrack.getTimeScale()
                val grandpaPos = Vector2(actor.getWorldX(), actor.getWorldY())
                // The flight starts at grandpa plus restOffset (-95, -83) and ends at the dog
                // minus petOffset, which is the dog plus (36, -70).
                val start = grandpaPos.add(restOffset)
                val end = Vector2(dogScript.actor.getWorldX(), dogScript.actor.getWorldY()).sub(petOffset)
                // Closes the remaining gap at a rate that lands it as the dog track ends. For
                // example, p 0.4, dt 0.1 and timeToEnd 0.5 add 0.6*0.2 = 0.12, giving p 0.52.
                throwProgress += (1f - throwProgress) * dt / timeToEnd
                val pos = start.add(end.sub(start).mul(throwProgress))
                val stick = stickActor ?: error("Required value was null.")
                stick.setWorldX(pos.coords()[0])
                stick.setWorldY(pos.coords()[1])
                stick.setWorldZ(actor.getWorldZ())

                val scaleRange = sausageScale.coords()

                // Both ends of sausageScale are 0.75, so the stick stays at scale 0.75 during the
                // flight.
                stick.setScale(scaleRange[0] + (scaleRange[1] - scaleRange[0]) * throwProgress)

                val stickRot = stickRotation.coords()

                // Turns from -37° to -397°, one full turn, and converts degrees to radians with
                // π/180.
                stick.setRotation((stickRot[0] + (stickRot[1] - stickRot[0]) * throwProgress) * 0.017453292f)

                // Landing posts "dog_fetch_catch" with the outer state.
                if (throwProgress >= 1f) {
                    throwActive = false
                    stick.setVisible(false)
                    EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_catch", this@DogFetchState))
                }
            } else {
                val dogScript = findDogScript()
                // A nonzero progress or a running dog script means the throw is over. Otherwise
                // grandpa is still waiting for the "stick" event, so the stick follows him. The
                // 0.000001 threshold treats float noise as zero.
                if (throwProgress > 0.000001f || (dogScript != null && dogScript.isRunning())) {
                    switchTo(Thinking::class)
                } else {
                    updateStick(dt)
                }
            }
        }
    }

    /**
     * Shares begin and its fetchCount decrement with ThrowInMouthState; only the flight differs.
     */
    inner class ThrowOverState(private val offset: Float) : ThrowInMouthState() {
        override val label = "throwOver"

        override fun update2(dt: Float) {
            if (cancelled) {
                switchTo(Thinking::class)
                return
            }
            if (throwActive) {
                val grandpaPos = Vector2(actor.getWorldX(), actor.getWorldY())
                val start = grandpaPos.add(restOffset)
                // Copied so that the edits below leave the route node unchanged. The landing x is
                // the node's x minus (offset + 40), so offset 30 lands 70 units to the left, at y
                // 0.
                val end = getRouteGraph().getNode(5).getPosition().copy()
                end.coords()[0] = end.coords()[0] - (offset + 40f)
                end.coords()[1] = 0f
                // Linear at one unit per second and clamped to [0, 1], so the flight takes 1 s
                // after the stick event.
                throwProgress += dt / 1f
                throwProgress = min(max(throwProgress, 0f), 1f)
                val pos = start.add(end.sub(start).mul(throwProgress))
                val stick = stickActor ?: error("Required value was null.")
                stick.setWorldX(pos.coords()[0])
                stick.setWorldY(pos.coords()[1])
                stick.setWorldZ(actor.getWorldZ())

                val scaleRange = sausageScale.coords()

                stick.setScale(scaleRange[0] + (scaleRange[1] - scaleRange[0]) * throwProgress)

                val throwOverRot = throwOverRotation.coords()

                // Turns from 143° to -540°.
                stick.setRotation((throwOverRot[0] + (throwOverRot[1] - throwOverRot[0]) * throwProgress) * 0.017453292f)

                if (throwProgress >= 1f) {
                    throwActive = false
                    // Unlike ThrowInMouthState, landing posts no catch event.
                    switchTo(Thinking::class)
                }
            } else if (throwProgress > 0.000001f) {
                // The dog's finish signal ended the flight before the stick landed
                switchTo(Thinking::class)
            } else {
                updateStick(dt)
            }
        }
    }

    inner class SausageState : Action() {
        override val label = "sausage"

        override fun begin() {
            // Counts as one fetch round, like a throw.
            fetchCount -= 1
            setSausageHighlighted(true)
            val transform = getTransform()
            transform.components()[0] = 0f
            transform.components()[1] = 0f
            transform.components()[2] = 0f
            playTrack(0, animationNames[2], false)
        }

        override fun update2(dt: Float) {
            // tweenSausageToDog returns true once the sausage has settled in the dog's mouth.
            moveUntil(dt) { tweenSausageToDog(dt) }
        }

        // Сосиска плавно уменьшается и опускается к слоту "sosiska"; true, когда размер достигнут
        private fun tweenSausageToDog(dt: Float): Boolean {
            // Does nothing until the sausage animation on track 0 is gone or complete. The first
            // call after that shows the sausage at the dog's "sosiska" slot plus sausageOffset and
            // clears the slot highlight. Later calls ease the scale toward 0.70312494 and y toward
            // the slot y plus 11, keeping exp(-dt) of each gap.
            val track = getTracks()[0]
            val sausage = sausageActor ?: error("Required value was null.")
            if (track == null || track.isComplete()) {
                val dogPos = getSpineActor().getSlotPosition("sosiska")
                if (sausage.isVisible()) {
                    val scale = sausage.getScale()
                    val decay = exp(-dt * 1f)
                    sausage.setScale((scale - 0.70312494f) * decay + 0.70312494f)
                    val worldY = sausage.getWorldY()
                    val targetY = dogPos.coords()[1] + sausageOffset.coords()[1] + 6f
                    sausage.setWorldY(targetY + (worldY - targetY) * decay)
                    // From a scale of 0.78124994, the gap of about 0.078 drops below 0.01 after
                    // about ln(7.8) ≈ 2.05 s.
                    if (abs(sausage.getScale() - 0.70312494f) < 0.01f) return true
                } else {
                    setSausageHighlighted(false)
                    sausage.setVisible(true)
                    sausage.setWorldPositionXY(dogPos.add(sausageOffset))
                    sausage.setWorldZ(actor.getWorldZ())
                }
            }

            return false
        }
    }

    /**
     * Looks at a random target and plays the petting animation once on track 0, advancing it each
     * frame.
     */
    inner class PetHeadState : Action() {
        override val label = "petHead"

        override fun begin() {
            lookAt(ActionEvents.ActorTarget.RANDOM)
            setTrack(0, animationNames[1], false, false, false, 1f)
        }

        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }
    }

    inner class EndGameState : Action() {
        override val label = "endGame"

        override fun update2(dt: Float) {
            updateTrack(0, dt)
        }

        /**
         * Hides the stick, announces the end of the game and requests Thinking straight away.
         */
        override fun begin() {
            lookAt(ActionEvents.ActorTarget.RANDOM)
            stickActor?.setVisible(false)
            EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_finish", this@DogFetchState))
            switchTo(Thinking::class)
        }
    }
    /**
     * Built in place of Thinking through the factory replace in the constructor; each update
     * requests Thinking again.
     */
    inner class FinishState : Thinking() {
        override fun update2(dt: Float) {
            switchTo(Thinking::class)
        }
    }

    override fun onStart() {

        // With no dog script at all, the game still starts.
        if (findDogScript() != null && !hasFlag(2) && !canStartFetch()) {
            finish()
            return
        }
        addCommandOf(UmbrellaGrandpa.ResetSkelAction::class)
        addCommandOf(UmbrellaGrandpa.DefaultSkinAction::class)
        if (hasFlag(1)){
            // Places grandpa at route node 1 moved by Vector2.ofRandom with up to 30 as its
            // argument. The node's second coordinate is written to world Z.
            val dest =  routeGraph.getNode(1).position.add(Vector2.ofRandom(getCollider().nextFloat() * 30f))
            actor.setWorldX(dest.coords()[0])
            actor.setWorldZ(dest.coords()[1])
        }else{
            // Without flag 1 he rests, clicks, may stretch when in a good mood and not hurrying,
            // then walks to node 1 and turns.
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ClickAction::class, 0)
            if(mood.isGood() && !isHurrying()) addCommandOf(UmbrellaGrandpa.StretchAction::class)
            addCommandOf(SetOffset::class, 0f, 30f)
            addCommandOf(SetRouteNodes::class, 1, true)
            addCommandOf(ActionEvents.TurnCommand::class, 1)
        }
        lookAt(ActionEvents.ActorTarget.TARGET, getDogActor())
        super.onStart()
    }

    /**
     * When the dog is not ready, the start event waits until the dog has loaded and has been sent
     * action 3.
     */
    override fun initActor() {
        super.initActor()
        // Проверим, можно ли вообще взять собаку
        val dogScript = findDogScript()
        if (dogScript != null && canStartFetch()) {
            EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_start", this, getVariant()))
        } else {
            getDogActor().onLoaded { _ ->
                (getDogActor().getScript() as SpineActorBehavior).playAction(3)
                EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_start", this, getVariant()))
            }
        }
        // The stick and sausage are loaded at this scale, looping their "animation" with no
        // mixing.
        val scale = 0.78124994f
        stickActor = loadSkeleton("stick", "animation", scale) {
            it.getSpine().setDefaultMix(0f)
            it.getSpine().setAnimation(0, "animation", true)
        }
        sausageActor = loadSkeleton("sosiska", "animation", scale) {
            it.getSpine().setDefaultMix(0f)
            it.getSpine().setAnimation(0, "animation", true)
        }
    }

    override fun onReset() {
        val dogScript = findDogScript()
        // A cancelled game queues only the wind-down sequence, and petting is queued only when the
        // dog allows it.
        if (cancelled) {
            if (dogScript != null && dogScript.canBePetted())
                addCommandOf(PetHeadState::class)
            addCommandOf(EndGameState::class)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ActionStart::class)
            addCommandOf(IdleAction::class)
            return
        }
        // Without a running dog script nothing is queued.
        if (dogScript == null)
            return
        if (!dogScript.isRunning())
            return
        // Если собака далеко, бросаем палку в прыжке или даём сосиску
        val delta = abs(actor.getWorldX() - dogScript.actor.getWorldX())
        if (delta > 200f) {
            when (getCollider().nextInt(2)) {
                0 -> {
                    addCommandOf(ThrowInMouthState::class)
                    addCommandOf(SetFlagAction::class, false)
                    EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_jump", this))
                }
                1 -> {
                    addCommandOf(SausageState::class)
                    addCommandOf(SetFlagAction::class, false)
                    EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_sausage", this))
                }
            }
        } else {
            // Осталось еще разы
            if (fetchCount > 0) {
                when (getCollider().nextInt(2)) {
                    0 -> EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_go_to_initial", this))
                    1 -> {
                        val offset = getCollider().nextInt(-120, 120)
                        // The offset goes to the new state and also out with the event.
                        addCommand(ThrowOverState(offset.toFloat()))
                        addCommandOf(SetFlagAction::class, false)
                        EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_throwover_start", this, offset))
                    }
                }
            }else{
                // With no rounds left, the game ends with petting and the same wind-down as a
                // cancel.
                EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_pet", this))
                addCommandOf(PetHeadState::class)
                addCommandOf(EndGameState::class)
                addCommandOf(DelayAction::class, 2)
                addCommandOf(RestAction::class)
                addCommandOf(ActionEvents.ActionStart::class)
                addCommandOf(IdleAction::class)
            }
        }

    }

    /**
     * Announces the finish and disposes both props; the safe calls cover props that were never
     * loaded.
     */
    override fun onDispose() {
        super.onDispose()
        EventBus.post(getCommandQueue(), EventBus.Event("dog_fetch_finish", this))
        stickActor?.dispose()
        sausageActor?.dispose()
    }

    /**
     * Passes 1 or 0 to ColorTransform.create for grandpa's own "sosiska" slot. SausageState sets
     * it to 1 at the start and 0 once the sausage actor becomes visible.
     */
    private fun setSausageHighlighted(highlighted: Boolean) {
        sausageHighlighted = highlighted
        getSpineObject().setSlotColorTransform("sosiska", colorTransform(if (sausageHighlighted) 1f else 0f))
    }
    companion object {
        private val randomRange = 3..5
        /**
         * Offsets are in world units, and the rotation pairs are start and end angles in degrees.
         */
        private val dogOffset = Vector2(-45f, 0f)
        val stickOffset = Vector2(45f, 5f)
        val restOffset = Vector2(-95f, -83f)
        val petOffset = Vector2(-36f, 70f)
        val catchOffset = Vector2(-45f, -0f)
        val stickRotation = Vector2(-37f, -397f)
        val sausageScale = Vector2(0.75f, 0.75f)
        val sausageOffset = Vector2(-9f, 5f)
        /**
         * Works out to -9 - 90 = -99.
         */
        val baseAngle = sausageOffset.coords()[0].toInt() - 90
        val throwOverRotation = Vector2(143f, -540f)
    }
}
