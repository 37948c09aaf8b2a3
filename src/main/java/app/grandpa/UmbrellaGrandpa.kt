/*
 * Runs a grandpa character on top of ActionEvents. Eight inner Action classes are registered with
 * cmdFactory in init: their begin() sets up an animation or a skin, and update2 advances track 0.
 * The skin actions change the skeleton skin, restore the setup pose, set the slot tint and switch
 * straight to Thinking. Opening and closing the home each return a pair of animation names, chosen
 * by stage and falling back when an animation is missing. Opening at stage 2 also shows pigActor
 * with a door animation that is linked to the main entry through trackLinks. All time scales are
 * multiplied by getSpeedScale, which is 1.3 times tempo.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.anims.Names
import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.Thinking
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

sealed class UmbrellaGrandpa(id: String, val controller: Controller, actor: Actor, index: Int) : ActionEvents(id, actor, index, null) {
    /**
     * Read only by getCloseHomeAnimation and written by setStage; the default 0 selects
     * closeAnims()[2].
     */
    private var stage: Int = 0
    @get:JvmName("speedScaleValue")
    protected val speedScale: Float = 1.3f
    /**
     * Multiplies speedScale, so a tempo of 0.5 gives a speed scale of 0.65 and a tempo of 2 gives
     * 2.6.
     */
    private var tempo = 1f

    inner class UmbrellaOpenAction : Action() {
        private val name = "umbrellaOpen"
        private fun playUmbrellaOpen(grandpa: UmbrellaGrandpa) {
            grandpa.attachActorToSlot("umbrella", "umbrella", 0f, 0.93f, 0f, 1f, 1f, 0f, 0f, 0f, false, "umbrella")
        }

        override val label: String get() {
            return name
        }

        public override fun update2(delta: Float) {
            val grandpa = this@UmbrellaGrandpa
            // Passes playUmbrellaOpen to simpleStateUpdate for track 0 as a callback, so the
            // umbrella is attached to its slot only when that update runs the callback.
            grandpa.simpleStateUpdate(0, delta) { playUmbrellaOpen(grandpa) }
        }

        public override fun begin() {
            bodyActor.visible = true
            // Plays once with loop false; update2 only advances track 0 through simpleStateUpdate.
            playTrackAnim(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAction : Action() {
        private val name = "umbrellaClose"
        override val label: String get() {
            return name
        }

        public override fun update2(delta: Float) {
            this@UmbrellaGrandpa.seekTrack(0, delta)
        }

        public override fun begin() {
            bodyActor.visible = true
            // Stops the looping umbrella animation started by playUmbrellaAnimation before the
            // closing clip plays on track 0.
            stopAnimation("umbrella")
            playTrackAnim(0, "umbrella/end_left", false)
        }
    }

    inner class StretchAction : Action() {
        private val name = "stretch"
        override val label: String get() {
            return name
        }

        public override fun update2(delta: Float) {
            // Only advances track 0 by delta; this action does nothing when the clip ends.
            this@UmbrellaGrandpa.seekTrack(0, delta)
        }

        public override fun begin() {
            bodyActor.visible = true
            playTrackAnim(0, "stretch", false)
        }
    }

    inner class SportHatAction : Action() {
        private val name = "skinSportHat"
        override val label: String get() {
            return name
        }

        public override fun begin() {
            val grandpa = this@UmbrellaGrandpa
            grandpa.spineObject.skeleton.skin = "sport2"
            // Restoring the setup pose after changing the skin makes the slots take that skin's
            // attachments instead of the previous pose.
            grandpa.spineObject.skeleton.setToSetupPose()
            this@UmbrellaGrandpa.setSlotsTinted(true)
            // Switches to Thinking inside begin, so the skin actions end at once and never reach
            // update2.
            this@UmbrellaGrandpa.switchTo(Thinking::class)
        }
    }

    inner class SportHeadbandAction : Action() {
        private val name = "skinSportHeadband"
        override val label: String get() {
            return name
        }

        public override fun begin() {
            val grandpa = this@UmbrellaGrandpa
            grandpa.spineObject.skeleton.skin = "sport"
            grandpa.spineObject.skeleton.setToSetupPose()
            this@UmbrellaGrandpa.setSlotsTinted(true)
            this@UmbrellaGrandpa.switchTo(Thinking::class)
        }
    }

    inner class NakedSkinAction : Action() {
        private val name = "skinNaked"
        override val label: String get() {
            return name
        }

        public override fun begin() {
            val grandpa = this@UmbrellaGrandpa
            val nakedSkins = listOf("naked_flowers", "naked_gray", "naked_strip")
            // Chooses one of the three naked skins at random on each run.
            grandpa.spineObject.skeleton.skin = nakedSkins.random(Random)
            grandpa.spineObject.skeleton.setToSetupPose()
            this@UmbrellaGrandpa.setSlotsTinted(false)
            this@UmbrellaGrandpa.switchTo(Thinking::class)
        }
    }

    inner class DefaultSkinAction : Action() {
        private val name = "skinDefault"
        override val label: String get() {
            return name
        }

        public override fun begin() {
            val grandpa = this@UmbrellaGrandpa
            val season: String = grandpa.controller.season
            grandpa.spineObject.skeleton.skin = season
            grandpa.spineObject.skeleton.setToSetupPose()
            // A season such as "winter_snow" contains "winter" and turns the tint on, while
            // "summer" turns it off.
            val isWinter: Boolean = season.contains("winter")

            this@UmbrellaGrandpa.setSlotsTinted(isWinter)
            this@UmbrellaGrandpa.switchTo(Thinking::class)
        }
    }

    inner class ResetSkelAction : Action() {
        private val name = "skelMan"
        override val label: String get() {
            return name
        }

        public override fun begin() {
            val grandpa = this@UmbrellaGrandpa
            // Clears the name recorded for track 0 before the skeleton is reloaded, then
            // updateAnimFlags recomputes the flags from the new skeleton.
            grandpa.trackAnims[0] = ""
            grandpa.spineObject.setSkeleton("grandpa.skel")
            grandpa.updateAnimFlags()
            this@UmbrellaGrandpa.switchTo(Thinking::class)
        }
    }

    init {
        actor.setLayer(1)
        forceLimit = 50f
        walkSpeed = 2.2f
        runSpeed = 5f
        turnRateFrom = 54.687496f
        turnRateMid = 17.187498f
        turnRateTo = 10.937499f
        setBlendTime(0.6f)
        // Each action is registered under its own class with a lambda that builds a fresh instance
        // every time.
        cmdFactory.register(ResetSkelAction::class, { ResetSkelAction() })
        cmdFactory.register(DefaultSkinAction::class, { DefaultSkinAction() })
        cmdFactory.register(NakedSkinAction::class, { NakedSkinAction() })
        cmdFactory.register(SportHeadbandAction::class, { SportHeadbandAction() })
        cmdFactory.register(SportHatAction::class, { SportHatAction() })
        cmdFactory.register(StretchAction::class, { StretchAction() })
        cmdFactory.register(UmbrellaOpenAction::class, { UmbrellaOpenAction() })
        cmdFactory.register(UmbrellaCloseAction::class, { UmbrellaCloseAction() })
    }

    private fun spineObjectOfActor(): SpineObject {
        return pigActor.spine
    }

    override fun getSpeedScale(): Float {
        return speedScale * tempo
    }

    /** The pace the brain gives this scene, from grandpa's mood. */
    fun setTempo(tempo: Float) {
        this.tempo = tempo
    }

    /**
     * Leaving the water, or any close-home animation, followed by walk/0 gets walk/start in
     * between. Other next animations from those states get null, and every other current animation
     * is handed to the base class.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        val leavingWater: Boolean
        leavingWater = cur == "swimming/get_out_of_water"
        if (leavingWater) {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
        } else {
            if (cur in Names.closeAnims()) {
                if (next == "walk/0") {
                    return arrayOf("walk/start")
                }
            } else {
                return super.getTransitionAnimations(cur, next)
            }
        }
        return null
    }

    override fun getAnimationDuration(index: Int, name: String): Float {
        // Reports a fixed 0.75 for walk/start; every other name uses the base duration.
        return if (name == "walk/start") {
            0.75f
        } else {
            super.getAnimationDuration(index, name)
        }
    }

    protected open fun randomStage(): Int {
        // Returns 0, 1 or 2, which playOpenHome uses as the open stage.
        return this.getCollider().nextInt(3)
    }

    fun setStage(stage: Int) {
        this.stage = stage
    }

    protected fun setSlotsTinted(isTinted: Boolean) {
        // The fourth of the eight values is 1 when tinted and 0 otherwise, and the same array is
        // passed for every slot name.
        var transform: FloatArray = floatArrayOf(1f, 1f, 1f, if (isTinted) 1f else 0f, 0f, 0f, 0f, 0f)

        for (slotName in Names.slotNames()) {
            spineObject.setSlotColorTransform(slotName, transform)
        }
    }

    protected fun playUmbrellaAnimation() {
        this.playAnimation("umbrella", "animation", 1f)
    }

    override fun onBeforeRun() {
        super.onBeforeRun()
        // Registers an empty load callback on pigActor after the base setup.
        pigActor.onLoad { _ -> }
    }

    override protected fun reset() {
        super.reset()
        // Hides the second actor and stops the umbrella so that neither survives a reset.
        pigActor.visible = false
        stopAnimation("umbrella")
    }

    override fun getRotationAnimation(walkAnim: String, inWater: Boolean): String? {
        var result: String?

        if (walkAnim != "walk/0" && walkAnim != "walk/45" && walkAnim != "run/run" && walkAnim !in Names.closeAnims() && walkAnim != "umbrella/start_left" && walkAnim != "umbrella/end_left" && walkAnim != "joy/joy_jump" && walkAnim != "stretch") {
            if (walkAnim == "walk/from_45") {
                if (!inWater) {
                    result = "rotation/from_45"
                } else {
                    result = null
                }
            } else {
                result = super<ActionEvents>.getRotationAnimation(walkAnim, inWater)
            }
        } else {
            if (inWater) result = "rotation/0" else result = null
        }
        return result
    }

    public override fun getOpenHomeAnimation(stage: Int): Pair<String, String> {
        val openAnim: String
        // Special cases apply only outside the scene: stage 1 uses openAnims()[0] and stage 2 uses
        // openAnims()[5] with "open_scene_pig2", each only if the animation exists. Every other
        // case uses openAnims()[1], or [2] when [1] is missing, with "open_home_in".
        if (!isInScene()) {
            if (stage != 1) {
                if (stage == 2) {
                    if (spineObject.state.hasAnimation(Names.openAnims()[5])) {
                        return Pair(Names.openAnims()[5], "open_scene_pig2")
                    }
                }
            } else if (spineObject.state.hasAnimation(Names.openAnims()[0])) {
                return Pair(Names.openAnims()[0], "open_home_in_scene")
            }
        }
        if (spineObject.state.hasAnimation(Names.openAnims()[1])) openAnim = Names.openAnims()[1] else openAnim = Names.openAnims()[2]

        return Pair(openAnim, "open_home_in")
    }

    public override fun playOpenHome(queued: Boolean) {
        setFacing(1)
        clearTracks()
        val openStage: Int
        // Inside the scene the stage is always 0, so the door scene with the second actor can only
        // happen outside it.
        if (isInScene()) openStage = 0 else openStage = randomStage()

        val result = getOpenHomeAnimation(openStage)

        // Stage 1 gives 3, stage 2 gives 286/30, about 9.53, and any other stage gives 1. The
        // result is multiplied by getSpeedScale, so stage 1 at tempo 1 runs at 3.9.
        val timeScale = when (openStage) {
            1 -> 3f
            2 -> 286 / 30f
            else -> 1f
        }

        val mainEntry = playWithHouse(result.component1(), result.component2(), queued)
        mainEntry?.setTimeScale(timeScale * getSpeedScale())
        if (openStage == 2) {
            // The second actor plays the door scene next to the house
            pigActor.visible = true
            pigActor.direction = 2
            pigActor.flipX = false
            pigActor.worldX = spineActor.worldX
            pigActor.worldY = spineActor.worldY
            // One unit in front of the house, so the door scene draws above it.
            pigActor.worldZ = house.worldZ + 1f
            spineObjectOfActor().setPlaying(true)
            // nextInt(3, 6) returns 3, 4 or 5, giving pig3.ogg to pig5.ogg. The delay is 120 *
            // 1000 / 30 = 4000.
            val pigSound = this.getCollider().nextInt(3, 6)
            playSoundAfter(120 * 1000L / 30L, "pig" + pigSound + ".ogg")
            val doorAnims = listOf("scene/open_door", "scene/open_door2")

            val doorAnim: String = doorAnims.random(Random)
            // Picks one of the two door animations at random and runs it at the speed scale only,
            // without the stage multiplier.
            val spineTrackEntry: SpineTrackEntry = spineObjectOfActor().setAnimation(0, doorAnim, false, true)
            spineTrackEntry.setTimeScale(getSpeedScale())
            // Hides the second actor when the door animation completes, so it shows only while
            // that animation plays.
            spineTrackEntry.runOnComplete { pigActor.visible = false }
            if (mainEntry != null) {
                // The two entries are linked only when playWithHouse returned a main entry.
                trackLinks.add(Pair(mainEntry, spineTrackEntry))
            }
            // A zero-delta update applies the first pose of the door animation without advancing
            // its time.
            spineObjectOfActor().update(0f)
        }
    }

    override fun updateState(t: Long) {
        super.updateState(t)
        // While ActionStart runs, an empty track 0 hides the second actor and switches to
        // Thinking. A completed entry only hides the actor and leaves the command running.
        if (this.getCurrentCmdType() == ActionEvents.ActionStart::class) {
            val entry = tracks[0]
            if (entry == null) {
                pigActor.visible = false
                this.switchTo(Thinking::class)
            } else if (entry.isComplete()) {
                pigActor.visible = false
            }
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // The closing umbrella clip starts with no delay; every other pair uses the base delay.
        return if (next == "umbrella/end_left") {
            0f
        } else {
            super.getTransitionDelay(cur, next)
        }
    }

    public override fun getCloseHomeAnimation(mode: Boolean): Pair<String, String> {
        // Stage 1 selects closeAnims()[0], stage 2 selects [1] and any other stage selects [2]. If
        // the actor lacks that animation, home_out is used instead.
        val stageAnim = when (stage) {
            1 -> Names.closeAnims()[0]
            2 -> Names.closeAnims()[1]
            else -> Names.closeAnims()[2]
        }

        var animName: String = stageAnim
        if (!spineObject.state.hasAnimation(animName)) {
            animName = "home_out"
        }
        // The happy or sad house animation matches the chosen actor animation. For example, stage
        // 1 on a house without "open_home_out_happy" gives the pair of closeAnims()[0] and
        // "open_home_out".
        var sceneAnim = when (animName) {
            Names.closeAnims()[0] -> "open_home_out_happy"
            Names.closeAnims()[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        if (!house.spineObject.state.hasAnimation(sceneAnim)) {
            sceneAnim = "open_home_out"
        }
        return Pair(animName, sceneAnim)
    }

    companion object {
    }
}
