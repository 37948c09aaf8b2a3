/*
 * Drives a character toward one route-graph node, one frame at a time. begin picks the sideways
 * moveOffset from the move type and asks the stage to flip toward the node. update2 then pushes
 * the character along the line from its previous position until its projected progress reaches the
 * destination. At that point it reports the node through onTrackTick and hands control back to
 * Thinking. Progress is measured in image space, not world space.
 */
package app.welrivex.actions

import app.scene.CharacterActor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2
import kotlin.math.absoluteValue
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Moves the agent to a position on the route graph.
 */
class MoveAction(
    /**
     * The route graph offset index
     */
    val offsetIndex: Int,
    type: MoveType,
) : Action() {
    /**
     * Type of movement on the graph
     */
    private var moveType: MoveType = type

    private var startOffset: Vector2? = null
    private var exact = false
    private var randomOffset = 0f
    @JvmName("offsetIndexOf")
    fun getOffsetIndex() = offsetIndex

    override val label: String
        get() = "move($offsetIndex, $moveType, isExact=$exact)"

    override fun update2(deltaTime: Float) {
        val e = requireNotNull(stage.spineObject.state.getCurrent(0))

        val curPos = stage.currentPos
        // The destination is recomputed every frame, so any change to moveOffset during the move
        // shifts the target.
        val dstPos = stage.routeGraph.getPosition(offsetIndex).copy() + stage.moveOffset

        // Both lines start at prevPos, so the dot product below measures how far along the segment
        // the character has come.
        val dstLine = stage.toImageSpace2(dstPos) - stage.toImageSpace2(stage.prevPos)
        val curLine = stage.toImageSpace2(curPos) - stage.toImageSpace2(stage.prevPos)
        val distFromSrc: Float = sqrt(dstLine[0] * dstLine[0] + dstLine[1] * dstLine[1])
        val longitudeDot = dstLine / distFromSrc
        // progress of the current position along the line to the destination
        val longitudeProj = longitudeDot[0] * curLine[0] + longitudeDot[1] * curLine[1]

        val nextAction = stage.cmdQueue.firstOrNull { it is MoveAction } as? MoveAction
        // With inertia and a queued move that is not exact, arrival is declared one speed unit
        // early, letting the character carry momentum into the next leg; otherwise the margin is
        // zero.
        val margin = if (stage.inertiaMode == CharacterActor.InertiaMode.INERTIA
            && nextAction != null && nextAction.moveType != MoveType.MOVE_OFFSET_EXACT) stage.speed else 0f

        // Example: distFromSrc 10, margin 2 and longitudeProj 8 give 8 / 8 = 1, so the move ends.
        // The clamp keeps the divisor positive when the margin exceeds the distance, and a
        // near-zero distance ends the move at once.
        if (longitudeProj / (distFromSrc - margin).coerceAtLeast(0.000001f) >= 1 || distFromSrc < 0.000001f) {
            stage.constrainToPath(deltaTime)
            // Only exact moves snap to the destination and stop; the other types keep their
            // velocity and current position.
            if (moveType == MoveType.MOVE_OFFSET_EXACT) {
                stage.actor.setWorldPositionXZ(dstPos) // exact arrival
                stage.velocity.set(0f, 0f, 0f)
            }
            stage.onTrackTick(offsetIndex)
            switchToThinking()
        } else {
            // The force is the unit direction scaled by currentSpeed, plus a sideways part at
            // right angles to it of size fixedOffset, signed by facing.
            val delta = (dstPos - curPos).normalized()
            val force = delta * stage.currentSpeed + Vector2(
                -delta[1],
                delta[0]
            ) * (stage.fixedOffset * MathUtil.toSign(stage.facing))
            // While the character stands in a turn animation, a step whose image x direction
            // disagrees with the sprite direction has its x reversed; below a 45 degree track
            // angle its z is dropped as well.
            if (!stage.isWalking && stage.turnAnimNames.contains(e.animationName)) {
                val curDir = MathUtil.toSign(stage.spineActor.direction)
                val pos = stage.currentPos
                val nextPos = pos + force
                val relForward =
                    sign(stage.getRelativeImagePos(pos, nextPos)[0]).toInt()
                if (curDir != relForward) {
                    force[0] = -force[0]
                    if (stage.getAngleForTrack(e).absoluteValue < 45) {
                        force[1] = 0f
                    }
                }
            }
            stage.applyPlanarForce(force, stage.turnSpeed, deltaTime)
            stage.constrainToPath(deltaTime)
        }
    }

    /**
     * MOVE clears the offset and MOVE_RANDOM_OFFSET draws a new one from randomOffset. The offset
     * types keep the current offset unless startOffset is set.
     */
    override fun begin() {
        when (moveType) {
            MoveType.MOVE -> {
                stage.noFlip = false
                stage.moveOffset[0] = 0f // reset tiny offsets
                stage.moveOffset[1] = 0f
            }

            MoveType.MOVE_RANDOM_OFFSET -> {
                stage.noFlip = false
                stage.moveOffset = Vector2.ofRandom(randomOffset)
            }

            MoveType.MOVE_OFFSET, MoveType.MOVE_OFFSET_EXACT -> {
                if (startOffset != null) {
                    stage.moveOffset = startOffset!!
                }
            }
        }
        // If flipTo reports false, the action ends at once without moving.
        if (!stage.flipTo(offsetIndex))
            switchToThinking()
    }

    enum class MoveType {
        MOVE,
        MOVE_OFFSET,
        MOVE_RANDOM_OFFSET,
        MOVE_OFFSET_EXACT;
    }
}
