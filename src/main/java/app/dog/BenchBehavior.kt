/*
 * Drives the dog around the bench at route node 34 each time it goes idle. While the "music_play"
 * flag is set it moves into place and hands over to MusicBehavior. Otherwise its facing direction
 * selects a handler: direction 2 walks a random distance or settles into an idle pose, and
 * direction 1 may instead lie down beside a grandparent and run InteractionBehavior. seatedHumans
 * records who the dog has already joined. It is emptied on each onEnter, so each visit starts with
 * no one joined.
 */
package app.dog

import app.scene.CharacterId
import app.welrivex.actions.Action
import app.welrivex.actions.AllowIdleAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.StartIdle
import app.welrivex.actions.IdleAction
import gh.HumanSizes
import rs.lib.mp.math.MathUtil
import q5.Sequencer
import rs.lib.mp.math.Vector2
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

class BenchBehavior(actor: Actor) : DogActor(actor) {

    /**
     * Filled by the addScript callback in startLieDownRoutine and read by findAvailableHuman and
     * handleWalkRight.
     */
    private val seatedHumans: MutableList<CharacterId> = ArrayList()

    init {
        setShowing(false)
    }

    private fun getBenchPoint(): Vector2 {
        return routeGraph.getNode(34).position
    }

    /**
     * Signed distance from the bench along x, positive when the dog is at a larger x. Example:
     * bench at 500, dog at 620 gives 120.
     */
    private fun getBenchOffset(): Float {
        return actor.worldX - getBenchPoint().array[0]
    }

    /**
     * Idle actions are allowed only during the move to offset 100. They are switched off again
     * before StartIdle.
     */
    private fun startIdleRoutine() {
        addCommand(AllowHeadCommand(false))
        addCommand(AllowIdleAction(true))
        addMoveOffsetCmd(34, 100f, 50f)
        addCommand(TurnCommand(0))
        addCommand(AllowIdleAction(false))
        addCommand(StartIdle())
    }

    private fun startMusicRoutine() {
        // Stands 180 below the bench x when facing 2, else 100 above it. The dog moves only if it
        // is on the far side of that point for its direction. Example: bench 500, direction 2,
        // target 320: at x 300 it moves, at x 400 it stays put.
        val offset = if (actor.direction == 2) -180f else 100f
        if (actor.direction == 2 && actor.worldX < getBenchPoint().array[0] + offset ||
            actor.direction == 1 && actor.worldX > getBenchPoint().array[0] + offset
        ) {
            addCommand(AllowHeadCommand(false))
            addMoveOffsetCmd(34, offset, 50f)
        }
        playAnimation("idle/seat_start", true)
        runScript(MusicBehavior(spineActor))
    }

    private fun startLieDownRoutine(human: CharacterId) {
        // check throws IllegalStateException for any other direction. The exact target offset
        // equals getSeatX minus the bench x, so the dog ends at the human's seat.
        check(actor.direction == 1)
        addMoveOffsetExactCmd(34, getHumanWidth(human), 50f)
        addCommand(StartIdle())
        playAnimation("idle/lie_down", false)
        // nextInt's upper bound is exclusive, so the pause is 0 to 4 whole seconds.
        addDelayCmd(random.nextInt(0, 5) * 1000L)
        addScript(InteractionBehavior(spineActor, human)) {
            seatedHumans.add(human)
        }
    }

    private fun playIdleChoice() {
        // One idle in five draws from the shake-off pair; the rest draw from scratch, howl, sit
        // and lie down.
        val shakeOff = random.nextFloat() < 0.2f
        val action: Action = if (shakeOff) {
            Sequencer(
                arrayOf(
                    1f to PlayAnimation("idle/shakes_off", true),
                    0.5f to PlayAnimation("idle/peeing", true)
                )
            ).pickAction()
        } else {
            Sequencer(
                arrayOf(
                    1f to ScratchCommand(),
                    1f to HowlCommand(random.nextInt(1, 2)),
                    2f to PlayAnimation("idle/seat_start"),
                    8f to PlayAnimation("idle/lie_down")
                )
            ).pickAction()
        }

        addCommand(action)
        // Only the second group is followed by a pause of 2000 to just under 10000 ms and the
        // getting-up animation.
        if (!shakeOff) {
            addDelayCmd((random.nextDouble(2.0, 10.0) * 1000L).toLong())
            playAnimation("idle/getting_up")
        }
    }

    private fun moveAndIdle(offset: Int) {
        addCommand(AllowHeadCommand(false))
        // Adding the current bench offset makes the target relative to where the dog stands now,
        // not to the bench.
        addMoveOffsetCmd(34, getBenchOffset() + offset, 50f)
        playIdleChoice()
    }

    private fun getHumanWidth(human: CharacterId): Float {
        return HumanSizes.Default.build().getValue(human).toFloat() + 18
    }

    private fun getSeatX(human: CharacterId): Float {
        return getBenchPoint().array[0] + getHumanWidth(human)
    }

    /**
     * A grandparent qualifies only when its bench flag is set, the dog's x is past that
     * grandparent's seat x, and it is not yet in seatedHumans. Each qualifying grandparent gets
     * the same weight.
     */
    private fun findAvailableHuman(): CharacterId? {
        check(actor.direction == 1)
        val candidates = ArrayList<Pair<Float, CharacterId>>()
        if (commandQueue.hasFlag("grandpa_bench")) {
            if (actor.worldX > getSeatX(CharacterId.GRANDPA) && !seatedHumans.contains(CharacterId.GRANDPA)) {
                candidates.add(Pair(1f, CharacterId.GRANDPA))
            }
        }
        if (commandQueue.hasFlag("grandma_bench")) {
            if (actor.worldX > getSeatX(CharacterId.GRANDMA) && !seatedHumans.contains(CharacterId.GRANDMA)) {
                candidates.add(Pair(1f, CharacterId.GRANDMA))
            }
        }
        return Sequencer(candidates.toTypedArray()).pickValue() as CharacterId?
    }

    private fun randomWalkDistance(): Int {
        // Draws 50 to 249, signed by the facing direction.
        return random.nextInt(50, 250) * MathUtil.directionSign(actor.direction)
    }

    private fun handleWalkRight() {
        val candidate = findAvailableHuman()
        if (candidate != null) {
            // The first grandparent is always joined. Once someone is seated, the chance drops to
            // a half.
            val chance = if (seatedHumans.isEmpty()) 1f else 0.5f
            if (random.nextFloat() < chance) {
                startLieDownRoutine(candidate)
                return
            }
        }
        val offset = randomWalkDistance()
        // Walks only if the new offset stays above -200. Example: offset -100 plus a walk of -150
        // gives -250, so the dog queues IdleAction instead.
        if (getBenchOffset() + offset > -200f) {
            moveAndIdle(offset)
        } else {
            addCommand(IdleAction())
        }
    }

    private fun handleWalkLeft() {
        val offset = randomWalkDistance()
        // Example: offset 120 plus a walk of -50 gives 70, which is not below 50, so the dog runs
        // the idle routine at offset 100 instead.
        if (getBenchOffset() + offset < 50f) {
            moveAndIdle(offset)
        } else {
            startIdleRoutine()
        }
    }

    override fun onIdle() {
        if (commandQueue.hasFlag("music_play")) {
            startMusicRoutine()
            return
        }
        // Directions other than 1 and 2 queue nothing.
        when (actor.direction) {
            2 -> handleWalkLeft()
            1 -> handleWalkRight()
        }
    }

    override fun onEnter() {
        setFacing(actor.direction)
        seatedHumans.clear()
        super.onEnter()
    }

    companion object
}
