/*
 * Plays the grandpa winter fishing routine as queued FishingAction steps over seven animations.
 * onStart places him at route node 18 or queues a walk-in, then turns him and plays start,
 * drill_hole and start_2, with the bucket as a prop. Each onReset either queues the finish and the
 * walk away, once animTime passes 180, or queues several idle loops ending in a catch. A catch is
 * either a random fish or, on the fail branch, a random piece of trash. The last fishItems entry
 * also gets a glare attachment and a per-frame glow in update2, and clearAttachments empties all
 * three slots.
 */
package app.grandpa

import app.grandpa.UmbrellaGrandpa as BaseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import graphics.LightUtil as ColorMath
import rs.lib.mp.pixi.ColorTransforms
import rs.lib.mp.math.Color4 as ColorVector
import math.Easing
import rs.lib.mp.math.Vector2

class WinterFishingScene
    (
    controller: Controller,
    actor: Actor,
    initialFlags: Int
) : BaseActor("grandpa_winter_fishing", controller, actor, initialFlags) {
    // FishingAction indices refer to this order: 0 start, 1 drill_hole, 2 start_2, 3 finish, 4
    // idle, 5 success, 6 fail.
    private val animationNames = arrayOf(
        "winter_fishing/start", "winter_fishing/drill_hole", "winter_fishing/start_2",
        "winter_fishing/finish", "winter_fishing/idle", "winter_fishing/success", "winter_fishing/fail"
    )
    private var speedFactor = 1.0f / baseSpeed
    // Set on each success so update2 knows whether the glowing fish was drawn.
    private var attachedItem = ""

    // Plays one animation on track 0 and sets the props or attachments that go with it.
    inner class FishingAction(private val index: Int) : Action() {
        override val label = "action($index)"

        override fun begin() {
            playAnimationOnTrack(0, animationNames[index], false)
            when (index) {
                // The bucket leaves as a prop when the start animation begins; index 3 adds it
                // back.
                0 -> removeProp("bucket")
                5 -> {
                    attachedItem = fishItems.random()
                    spineObject.setAttachment("fish", attachedItem)
                    // Only the last fish in the list turns on the glare, which update2 then
                    // colours.
                    if (attachedItem == fishItems.last()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
                6 -> spineObject.setAttachment("garbage", trashItems.random())
            }
        }

        /**
         * The glow is rebuilt every frame from the current requested transform, so it follows
         * lighting changes.
         */
        override fun update2(dt: Float) {
            // The rarest catch glows while it is being pulled out
            if (index == 5 && attachedItem == fishItems.last()) {
                val fishGlowEnd = 185 / 30f
                // Fails with an error if track 0 has no entry.
                val entry = animationEntries[0] ?: error("Required value was null.")
                val glowAlpha = ColorMath.ramp(animTime, 60.0f, 0.5f)
                // The copy lets the fish transform be lit and scaled without touching the
                // transform the glare branch edits below.
                val baseTransform = ColorTransforms.copy(spineObject.requestColorTransform())
                renderContext.lightModel.applyTo(
                    baseTransform,
                    glActor.distanceMeters,
                    "light"
                )
                val transform = ColorTransforms.multiply(baseTransform, ColorVector(1.0f, 1.0f, 1.0f, glowAlpha))
                val transformTime = entry.trackTime
                // The fish and its glare slot are tinted only until about 6.17 s of track time;
                // the glare slot gets a further 0.75 alpha.
                if (transformTime < fishGlowEnd) {
                    val fishTransform = ColorTransforms.multiply(transform, ColorVector(1.0f, 1.0f, 1.0f, 0.75f))
                    spineObject.setSlotColorTransform("fish", transform, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", fishTransform, true)
                }
                val glareFadeEnd = 213 / 30f
                // Progress runs between 64/30 s and 213/30 s of track time and scales the warm
                // glare.
                val progress = Easing.progressBetween(64 / 30f, glareFadeEnd, transformTime)
                val glareTransform = spineObject.requestColorTransform()
                val glareColor = ColorVector(1.0f, 0.9f, 0.3f, glowAlpha * progress * 0.5f)
                renderContext.lightModel.applyTo(
                    glareTransform,
                    glActor.distanceMeters,
                    "ground"
                )
                // Each channel receives its colour times the alpha. With glowAlpha 1 and progress
                // 0.5, alpha is 0.25 and the offsets are 0.25, 0.225 and 0.075.
                glareTransform[0] += glareColor.toArray()[0] * glareColor.toArray()[3]
                glareTransform[1] += glareColor.toArray()[1] * glareColor.toArray()[3]
                glareTransform[2] += glareColor.toArray()[2] * glareColor.toArray()[3]
                spineObject.applyColorTransform()
            }
            // The block runs through updateTrack; only the finish step adds anything there.
            updateTrack(0, dt) {
                if (index == 3) {
                    // The bucket prop is re-added once the finish animation has ended.
                    addProp(
                        1,
                        1,
                        "bucket",
                        null,
                        0.0f,
                        1.0f,
                        Vector2(0.0f, -40.0f)
                    )
                }
            }
        }
    }

    init {
        // addCommandOf(FishingAction::class, n) builds a FishingAction that plays
        // animationNames[n].
        commandFactory.register(FishingAction::class) { args -> FishingAction(args[0] as Int) }
    }

    override fun onReset() {
        // Past 180 of animTime, the session ends; otherwise another round of idles and a catch is
        // queued.
        if (animTime > 180.0f) {
            addCommandOf(FishingAction::class, 3)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ActionStart::class)
            addCommandOf(IdleAction::class)
        } else {
            val fishCount = collider.nextInt(1, 3)
            if (fishCount >= 0) {
                // The range is inclusive, so a fishCount of 2 queues three idle steps.
                for (i in 0..fishCount) {
                    addCommandOf(FishingAction::class, 4)
                }
            }
            // When collider.nextInt(3) returns 0, the round ends in fail with trash; otherwise in
            // success with a fish.
            if (collider.nextInt(3) == 0) {
                addCommandOf(FishingAction::class, 6)
            } else {
                addCommandOf(FishingAction::class, 5)
            }
        }
    }

    // All seven fishing animations share speedFactor; other names use the base scale.
    override fun getSpeedScale(i: Int, name: String): Float {
        return if (name in animationNames) speedFactor else super.getSpeedScale(i, name)
    }

    override fun initActor() {
        super.initActor()
        // The bucket is a separate hidden skeleton actor loaded from the grandpa atlas.
        val bucketActor = Actor(renderContext).apply {
            visible = false
            name = "bucket"
            setSkeletonDir("grandpa")
            setAtlasName("grandpa")
            setSkeletonNames(arrayOf("bucket.skel"))
            setDefaultAnimation("animation")
            setScale(1.0f)
        }
        bucketActor.onLoad { attachBucketToParent(bucketActor, it) }
    }

    private fun attachBucketToParent(bucketActor: Actor, loaded: Actor) {
        // Once the director is disposed, the loaded bucket is never added to its content.
        if (!villageDirector.isDisposed) {
            villageDirector.content.addChild(bucketActor)
        }
    }

    // Empties the three catch slots before the base clearing, so no fish, trash or glare is left
    // between rounds.
    override fun clearAttachments(parent: Action) {
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.clearAttachments(parent)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Start, success and fail begin with no delay; every other transition uses the base delay.
        val transitions = arrayOf(animationNames[0], animationNames[5], animationNames[6])
        return if (next in transitions) 0.0f else super.getTransitionDelay(cur, next)
    }

    override fun onStart() {
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        // Flag 1 puts him directly at node 18; otherwise he rests and is sent there by a queued
        // click action.
        if (hasFlag(1)) {
            val worldPos = routeGraph.node(18).position
            glActor.worldX = worldPos.toArray()[0]
            glActor.worldZ = worldPos.toArray()[1]
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ClickAction::class, 0)
        }
        addCommandOf(DelayAction::class, 40)
        addCommandOf(ActionEvents.TurnCommand::class, 0)
        addCommandOf(FishingAction::class, 0)
        addCommandOf(FishingAction::class, 1)
        addCommandOf(FishingAction::class, 2)
        // Adds the bucket prop at offset (0, -40), the same values the finish step uses to bring
        // it back.
        addProp(
            1, 1, "bucket", null, 0.0f, 1.0f, Vector2(0.0f, -40.0f)
        )
        super.onStart()
    }

    companion object {
        val trashItems = listOf("banka", "boot", "cola")
        val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
