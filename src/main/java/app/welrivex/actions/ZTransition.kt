/*
 * Plays a one-off animation on track 0 and moves the character in 3D to follow one bone, so the
 * drawn figure and its world position stay aligned. begin computes a ratio between the world
 * height change to a route-graph node and the bone's height at the clip's end. It also installs
 * skeleton hooks that pin the bone to the origin while recording its offset. update2 turns the
 * recorded offset into a world position each frame until the track completes, and switchToThinking
 * removes the hooks.
 */
package app.welrivex.actions

import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2
import rs.lib.mp.math.Vector3 as TransformState
import rs.lib.mp.spine.SpineObject
import kotlin.math.absoluteValue

/**
 * Plays `animName` on track 0 while changing the 3D position of the agent
 * according to the movement of `boneName` so that the object movement aligns
 * with the image.
 */
class ZTransition(
    private val animName: String,
    private val boneName: String,
    private val nodeId: Int,
    private val loop: Boolean = false,
) : Action() {
    private var startOffset = Vector2() // world XZ position when the transition began
    private var boneOffset = Vector2() // world position of the tracked bone
    /**
     * World units per scaled bone unit; begin sets it and update2 uses it.
     */
    private var scaleRatio = 0f

    private val description =
        "zTransition($animName, $boneName, $nodeId, $loop)"

    override val label get() = description

    /**
     * onPreUpdate is invoked once before both hook lists are cleared; clearing removes every
     * handler on this spine object, not only the two added in begin.
     */
    override fun switchToThinking() {
        // clean up temporary handlers
        (stage.spineObject).onPreUpdate(stage.spineObject)
        stage.spineObject.onPostUpdate.clear()
        stage.spineObject.onPreUpdate.clear()
        super.switchToThinking()
    }

    override fun update2(deltaTime: Float) {
        val e = checkNotNull(stage.tracks[0])
        // On completion, a looping transition also reverses facing, clears the tracks and starts
        // an x velocity toward the new facing.
        if (e.isComplete) {
            if (loop) {
                stage.facing = MathUtil.flip(stage.facing)
                stage.clearTracks() // remove previous animation
                stage.velocity.set(
                    stage.moveSpeed * MathUtil.toSign(stage.facing) / stage.turnSpeed,
                    0f,
                    0f
                )
            }
            switchToThinking()
        } else {
            val spineActor = stage.spineActor
            // The recorded bone offset is mirrored in x by the sprite direction, scaled by the
            // sprite scale and then converted to world units by scaleRatio.
            val alignmentOffset =
                (boneOffset * spineActor.scale * Vector2(
                    MathUtil.toSign(spineActor.direction)
                        .toFloat(), 1f)) * scaleRatio
            // Horizontal bone motion adds to the start x, vertical bone motion becomes the height
            // y, and z stays at the start z.
            val worldPos = TransformState(
                startOffset[0] + alignmentOffset[0],
                alignmentOffset[1],
                startOffset[1]
            )
            // convert to 3D and move the actor there
            val imagePos = stage.toImageSpaceFrom3D(worldPos)
            // The point goes through image space and back to world space before the actor is
            // placed.
            stage.actor.setWorldPosition(stage.imageToWorld(imagePos))
        }
    }

    override fun begin() {
        stage.actor.visible = true

        val playInfo = checkNotNull(stage.playAnim(0, animName, false))
        startOffset = stage.actor.worldPositionXZ
        val imageStart = stage.toImageSpace2(startOffset)
        val targetPos = stage.routeGraph.getPosition(nodeId).copy()
        val imageTarget = stage.toImageSpace2(targetPos)
        // The bone is sampled at the end of the clip, which gives its final height.
        val bonePosition = stage.spineObject.getBonePosition(boneName, playInfo.trackDuration)
        // A near-zero bone height would make the scaleRatio division blow up.
        check(bonePosition[1].absoluteValue > 0.000001f) {
            "inspect the \"$boneName\" bone position: $bonePosition"
        }
        val alignToMe = stage.imageToWorldAt(imageStart, stage.actor.worldZ)
        val alignToTarget = stage.imageToWorldAt(imageTarget, stage.actor.worldZ)
        val alignToOffset = alignToTarget[1] - alignToMe[1]
        // Example: a world y difference of 2 between target and start, actor scale 0.5 and bone y
        // 8 give idleBoneHeight 4 and scaleRatio 0.5.
        val idleBoneHeight = stage.actor.scale * bonePosition[1]
        // y world position v.s. bone y spine position
        scaleRatio = alignToOffset / idleBoneHeight
        check(!(scaleRatio.isInfinite() || scaleRatio.isNaN()))

        // Before each skeleton update, the root is reset to a mirrored x scale at the origin,
        // undoing the previous frame's pinning.
        val preHandler = { _ : SpineObject ->
            val flip = checkNotNull(stage.spineObject.skeleton.findBone("root"))
            flip.scaleX = -1f
            flip.scaleY = 1f
            stage.spineObject.setBonePosition("root", Vector2())
        }
        // pins the tracked bone to the origin by moving and scaling the root
        val postHandler = { _ : SpineObject ->
            val bone = checkNotNull(stage.spineObject.skeleton.findBone(boneName))
            val scaleFixer = 1f / bone.scale

            boneOffset = Vector2(bone.worldX, bone.worldY)

            val flip = checkNotNull(stage.spineObject.skeleton.findBone("root"))
            flip.scaleX = -scaleFixer
            flip.scaleY = scaleFixer

            stage.spineObject.setBonePosition("root", -boneOffset * scaleFixer)
        }
        // Both hooks stay in place until switchToThinking clears them.
        stage.spineObject.onPreUpdate.add(preHandler)
        stage.spineObject.onPostUpdate.add(postHandler)
    }

    companion object
}
