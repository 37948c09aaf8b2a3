/*
 * Builds a grandpa workout routine. onStart picks a start node and offset and dresses the
 * skeleton. It then fills the command queue with one of three randomized exercise programs chosen
 * by mode, or with a short wheel-and-slopes program when season is "autumn", before calling
 * super.onStart(). The init block registers WheelState and the two moonwalk states with
 * actionFactory so that addCommandOf can build them from a class and its arguments. The moonwalk
 * states share walkVector and trackMoonwalk, so the right step must run before the left one. The
 * overrides give listed exercise clips a fixed duration, keep the lotus poses from being
 * interrupted, use one rotation clip for every workout clip and set a speed for each wheel phase.
 */
package app.grandpa

import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.SetOffset
import app.welrivex.actions.SetRouteNodes
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import rs.lib.mp.math.Vector2
import kotlin.math.absoluteValue
import kotlin.random.Random
import app.mood.Mood
import rs.lib.mp.spine.SpineTrackEntry
import core.Clock

class GrandpaWorkoutScene(
    controller: Controller,
    actor: Actor,
    private val mode: Int,
    private val mood: Mood,
    flags: Int = 0
) : UmbrellaGrandpa("grandpa_workout", controller, actor, flags) {

    companion object

    /**
     * Clips are picked by index throughout, so inserting or reordering entries shifts every
     * animationNames[n] use below; for example index 14 is the moonwalk clip and 17 the closing
     * breath clip.
     */
    private val animationNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",

        "fitness/lotos_face_finish",

        "mini_scene/sweat",

        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",

        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",

        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation",
    )
    /**
     * Stays null unless setSeason or setMode assigns it; only the exact value "autumn" switches
     * onStart to the autumn program and skin.
     */
    private var season: String? = null

    /**
     * Reciprocal of baseSpeed, read once at construction; getAnimationDuration returns it for
     * every listed exercise clip.
     */
    private var exerciseScale = 1f / baseSpeed

    /**
     * Plays a wheel sequence on track 0: the start clip, then |steps| idle clips, then the finish
     * clip. Both steps = 2 and steps = -2 give four clips, and steps = 0 gives only start and
     * finish.
     */
    inner class WheelState(private val steps: Int): Action() {
        override val label: String = "wheel($steps)"
        override fun update2(dt: Float) {
            tickTrack(0, dt)
        }

        override fun begin() {
            // Velocity is cleared before the clips start; getCurrentSpeed reports a speed for each
            // wheel clip phase instead.
            velocity.setTo(Vector2(0f))
            playAnim(0, animationNames[1], false)
            repeat(steps.absoluteValue) { playAnim(0, animationNames[0], false, true) }
            playAnim(0, animationNames[2], false, true)
        }
    }

    /**
     * Position recorded by MoonwalkRightState.begin; both moonwalk states slide between its x and
     * x + 70.
     */
    private var walkVector = Vector2()
    /**
     * Assigned in each moonwalk begin and read in update2 to measure progress; reading it before
     * any begin throws UninitializedPropertyAccessException.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    init {
        // The factory lambda casts the first argument to Int, so every WheelState command must
        // carry an Int step count, as addAutumnActions and addMode1Actions do.
        actionFactory.register(WheelState::class) { WheelState(it[0] as Int) }
        actionFactory.register(MoonwalkLeftState::class) { MoonwalkLeftState() }
        actionFactory.register(MoonwalkRightState::class) { MoonwalkRightState() }
    }

    /**
     * Slides from walkVector.x + 70 back to walkVector.x without recording a new walkVector, so it
     * depends on MoonwalkRightState having run first.
     */
    inner class MoonwalkLeftState: Action() {
        override val label = "moonwalkL"

        override fun update2(dt: Float) {
            val end = walkVector + Vector2( 70f, 0f)
            val t = trackMoonwalk
            // progress of the moonwalk animation, 0..1
            val alpha = t.trackTime / (t.trackTime + t.trackRemainingTime)
            val a = alpha.coerceIn(0f, 1f)
            // Interpolates from end toward walkVector: with walkVector.x = 100, a = 0 gives 170, a
            // = 0.5 gives 135 and a = 1 gives 100.
            glActor.setWorldX(end[0] + (walkVector[0] - end[0]) * a)
        }

        override fun begin() {
            // checkNotNull throws IllegalStateException if playAnim returns no entry, because
            // update2 needs that entry to measure progress.
            trackMoonwalk = checkNotNull(playAnim(0, animationNames[14], false, true))
            // When the rotation clip completes, facing becomes 1 and idle and thinking start; if
            // playAnim returns null, no callback is set.
            playAnim(0, "rotation/0", false, true)?.apply {
                runOnComplete {
                    facing = 1
                    startIdle()
                    switchToThinking()
                }
            }
        }
    }

    inner class MoonwalkRightState: Action() {
        override val label = "moonwalkR"

        override fun update2(dt: Float) {
            val end = walkVector + Vector2( 70f, 0f)
            val t = trackMoonwalk
            // progress of the moonwalk animation, 0..1
            val alpha = t.trackTime / (t.trackTime + t.trackRemainingTime)
            val a = alpha.coerceIn(0f, 1f)
            // Moves from walkVector.x toward walkVector.x + 70; from x = 100, a = 0.25 gives
            // 117.5.
            glActor.setWorldX(walkVector[0] + (end[0] - walkVector[0]) * a)
        }

        override fun begin() {
            // Records the current position as the origin that both moonwalk states interpolate
            // from.
            walkVector = currentPos
            trackMoonwalk = checkNotNull(playAnim(0, animationNames[14], false))
            playAnim(0, "rotation/0", false, true)?.apply {
                runOnComplete {
                    // The right state ends facing 2, the left state facing 1.
                    facing = 2
                    startIdle()
                    switchToThinking()
                }
            }
            velocity.setTo(Vector2(0f))
        }
    }

    fun setSeason(value: String?) {
        season = value
    }

    /**
     * Stores into season, exactly as setSeason does.
     */
    fun setMode(value: String?) = setSeason(value)

    private fun addAutumnActions() {
        // Zero wheel steps plays only wheel start and finish; the slopes clip follows.
        addCommandOf(WheelState::class, 0)
        addCommandOf(PlayAnimation::class, animationNames[12])
    }

    /**
     * Queues each of the four workout clips once, in shuffled order. shuffled() uses Kotlin's
     * default Random, not collider. Each clip is preceded by a turn argument of 0 or 1 from
     * collider.
     */
    private fun addMode0Actions() {
        (0..3).shuffled().forEachIndexed { i, exercise ->
            when (exercise) {
                0 -> {
                    addCommandOf(TurnCommand::class, collider.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[6])
                }
                1 -> {
                    addCommandOf(TurnCommand::class, collider.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[7])
                }
                2 -> {
                    addCommandOf(TurnCommand::class, collider.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[8])
                }
                3 -> {
                    addCommandOf(TurnCommand::class, collider.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[9])
                }
            }
            // Sweat never follows the first exercise; after each later one it is added with a
            // chance of about 0.6, so a run has zero to three sweat clips.
            if (i >= 1 && collider.nextFloat() > 0.4f) {
                addCommandOf(PlayAnimation::class, animationNames[4])
            }
        }
        addCommandOf(PlayAnimation::class, animationNames[17], true)
    }

    private fun addMode1Actions() {
        // Seeded from Clock.now(). It drives turns, repeat counts and sweat, while the exercise
        // order still comes from the default shuffled().
        val rnd = Random(Clock.now())
        (0..6).shuffled().forEachIndexed { i, exercise ->
            when (exercise) {
                0 -> {
                    addCommandOf(TurnCommand::class, rnd.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[15])
                    // nextInt(3, 7) excludes 7, so the press loop repeats 3 to 6 times; the plank
                    // loop below repeats 2 to 5 times.
                    repeat(rnd.nextInt(3, 7)) {
                        addCommandOf(PlayAnimation::class, "fitness/press_anmation", true)
                    }
                    addCommandOf(PlayAnimation::class, animationNames[10], true)
                }
                1 -> {
                    addCommandOf(TurnCommand::class, rnd.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[16])
                    repeat(rnd.nextInt(2, 6)) {
                        addCommandOf(PlayAnimation::class, "fitness/workout_plank_idle", true)
                    }
                    addCommandOf(PlayAnimation::class, animationNames[11], true)
                }
                2 -> {
                    addCommandOf(TurnCommand::class, rnd.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[12])
                }
                3 -> {
                    // s is 1 or 2; the same count is used for both wheel runs between the
                    // TurnCommand switches.
                    val s = rnd.nextInt(1, 3)
                    // With s = 2, each direction queues wheel start, two idle clips and finish.
                    addCommandOf(TurnCommand::class, 1)
                    addCommandOf(WheelState::class, s)
                    addCommandOf(TurnCommand::class, 0)
                    addCommandOf(WheelState::class, s)
                }
                4 -> {
                    addCommandOf(TurnCommand::class, rnd.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[13])
                }
                5 -> {
                    // MoonwalkRightState must come before MoonwalkLeftState because only the right
                    // state sets walkVector.
                    addCommandOf(TurnCommand::class, 0)
                    addCommandOf(MoonwalkRightState::class)
                    addCommandOf(MoonwalkLeftState::class)
                }
                6 -> {
                    addCommandOf(TurnCommand::class, rnd.nextInt(2))
                    addCommandOf(PlayAnimation::class, animationNames[5])
                }
            }
            if (i >= 1 && rnd.nextFloat() > 0.4f) {
                addCommandOf(PlayAnimation::class, animationNames[4])
            }
        }
        addCommandOf(PlayAnimation::class, animationNames[17], true)
    }

    /**
     * Queues both lotus programs once each in shuffled order, since take(2) of two items keeps
     * both. No turns and no closing breath clip are added.
     */
    private fun addMode2Actions() {
        val rnd = Random(Clock.now())
        for (i in (0..1).shuffled().take(2)) {
            when (i) {
                0 -> {
                    addCommandOf(PlayAnimation::class, animationNames[18])
                    // nextInt(4, 6) gives 4 or 5 idle loops.
                    repeat(rnd.nextInt(4, 6)) {
                        addCommandOf(PlayAnimation::class, animationNames[19], true)
                    }
                    addCommandOf(PlayAnimation::class, animationNames[20], true)
                }
                1 -> {
                    addCommandOf(PlayAnimation::class, animationNames[21])
                    repeat(rnd.nextInt(4, 6)) {
                        addCommandOf(PlayAnimation::class, animationNames[22], true)
                    }
                    // nextInt(10) < 8 picks the levitation idle for 8 of 10 outcomes, otherwise
                    // one more plain face idle.
                    if (rnd.nextInt(10) < 8) {
                        addCommandOf(PlayAnimation::class, animationNames[23], true)
                    } else {
                        addCommandOf(PlayAnimation::class, animationNames[22], true)
                    }
                    addCommandOf(PlayAnimation::class, animationNames[3], true)
                }
            }
        }
    }

    override fun onStart() {
        // loc = 1 only in mode 2 when the collider coin flip gives 0, which selects node 8 below.
        val loc = if (mode == 2 && collider.nextInt(2) == 0) 1 else 0
        val segmentIndex: Int
        var start = Vector2(0f)
        // The autumn start is a quarter of node0.pos.between(node2.pos) with x set to 0; if
        // between gives (200, 40), the start is (0, 10).
        if (season == "autumn") {
            val straightRun = routeGraph.node(0).pos.between(routeGraph.node(2).pos)
            start = straightRun.scaledBy(0.25f)
            start[0] = 0f
            segmentIndex = 0
        } else if (loc == 1) {
            segmentIndex = 8
        } else if (collider.nextInt(2) == 0) {
            segmentIndex = 9
        } else {
            val straightRun = routeGraph.node(0).pos.between(routeGraph.node(2).pos)
            // The factor lies in [0.2, 0.5); with between (200, 40) and nextFloat 0.5, the factor
            // is 0.35 and the start is (70, 14).
            start = straightRun.scaledBy(0.2f + collider.nextFloat() * 0.3f)
            segmentIndex = 0
        }
        // The skin actions below are queued after ResetSkelAction, while the autumn skin is set on
        // the skeleton right away.
        addCommandOf(ResetSkelAction::class)
        if (season == "autumn") {
            spineObject.skeleton.setSkin("naked_flowers")
        } else {
            // when is used as a statement here, so a hat style other than these three queues no
            // skin action.
            when (mood.hatStyle()) {
                Mood.HatStyle.NAKED -> addCommandOf(NakedSkinAction::class)
                Mood.HatStyle.HEADBAND -> addCommandOf(SportHeadbandAction::class)
                Mood.HatStyle.WINTER_HAT -> addCommandOf(SportHatAction::class)
            }
        }
        // Flag 1 skips the walk-in and places the actor at the node position plus start, using the
        // vector's second component as world Z.
        if (hasFlag(1)) {
            val t = routeGraph.getNode(segmentIndex).position + start
            glActor.setWorldX(t[0])
            glActor.setWorldZ(t[1])
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 0)
            if (mood.wantsStretch()) {
                if (!hasStretched()) {
                    addCommandOf(StretchAction::class)
                }
            }
            // The walk ends at the node plus the start offset, where flag 1 places him.
            addCommandOf(SetOffset::class, start)
            addCommandOf(SetRouteNodes::class, segmentIndex, true)
        }
        // A mode outside 0 to 2 queues no exercises but still gets the closing delay, rest,
        // ActionStart and idle; the autumn path gets none of these.
        if (season == "autumn") {
            addAutumnActions()
        } else {
            when (mode) {
                0 -> addMode0Actions()
                1 -> addMode1Actions()
                2 -> addMode2Actions()
            }
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
        }
        // Called last, after the whole command queue is built.
        super.onStart()
    }

    /**
     * season and walkVector are left as they are.
     */
    override fun onReset() {

    }




    /**
     * These exercise animations take their duration from exerciseScale, which is derived from
     * baseSpeed at construction.
     */
    override fun getAnimationDuration(trackIndex: Int, name: String): Float {
        // Names must match exactly; every listed clip gets exerciseScale and all others get the
        // base duration.
        return when (name) {
            "fitness/slopes",
            "fitness/wheel",
            "fitness/headstand",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_start",
            "fitness/press_anmation",
            "fitness/sit_up1",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/press_finish",
            "fitness/moon_walk" -> exerciseScale
            else -> super.getAnimationDuration(trackIndex, name)
        }
    }

    override fun isBaseAnimInterruptible(baseAnim: String): Boolean {
        // Every lotus clip, including the face finish at index 3, refuses interruption; other
        // clips defer to super.
        if (baseAnim in setOf(
                animationNames[3],

                animationNames[18],
                animationNames[19],
                animationNames[20],

                animationNames[21],
                animationNames[22],
                animationNames[23])) return false
        return super.isBaseAnimInterruptible(baseAnim)
    }

    override fun getRotationAnimation(walkAnim: String, facingLeft: Boolean): String? {
        // Each clip in animationNames maps to rotation/0 whatever facingLeft is; other walk
        // animations defer to super.
        return if (walkAnim in animationNames) {
            "rotation/0"
        } else {
            super.getRotationAnimation(walkAnim, facingLeft)
        }
    }

    override fun getCurrentSpeed(): Float {
        // Reads track 0, where the wheel clips play; a missing entry or an entry with no name
        // gives 0.
        val t = spineObject.state.getCurrent(0)
        if (t != null) {
            when (t.animationName) {
                null -> return 0f
                animationNames[1] -> {
                    // Wheel start runs at half the walk speed, wheel idle at double.
                    return getWalkSpeed() * 0.5f
                }
                animationNames[0] -> {
                    return 2 * getWalkSpeed()
                }
                animationNames[2] -> {
                    // The finish clip keeps double speed for the first 60% of its duration: in a 2
                    // s clip, trackTime 1.0 gives 0.5 and double speed, while 1.3 gives 0.65 and
                    // 0.
                    if (t.trackTime / t.trackDuration < 0.6f) {
                        return 2 * getWalkSpeed()
                    } else {
                        return 0f
                    }
                }
                else -> return super.getCurrentSpeed()
            }
        }
        return 0f
    }

}
