/*
 * Lets grandpa wander between random route nodes and play short clips at each stop until animTime
 * passes 90 (1.5 * 60). After that he goes to node 2, rests, and is queued ActionStart and
 * IdleAction. onActivate picks the node list from collider.isClear, and each call to addBehaviors
 * draws from that list. A "rain" event from commandQueue replaces the queue with an umbrella
 * sequence that ends the same way. Clip durations follow the mood level and are recomputed on
 * every update.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.PlayAnimation
import app.mood.Mood
import events.EventBus
import kotlin.reflect.KClass
import kotlin.random.Random as RandomGenerator

class GrandpaWanderScene(controller: Controller, actor: Actor, mood: Mood, flags: Int = 0) :
    UmbrellaGrandpa("grandpa_wander", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    private val mood: Mood
    private lateinit var points: List<Int>
    private val rng: RandomGenerator
    private var clipDuration = 1f
    private val ANIMATIONS_WANDER: Array<String> = arrayOf(
        "mini_scene/forgot_something", "mini_scene/it_seemed", "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard", "mini_scene/scratch_head", "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve", "mini_scene/sweat"
    )

    init {
        // The fixed seed 2 makes every instance draw the same sequence of clip indices.
        rng = RandomGenerator(2)
        this.mood = mood
        walkAnimSpeed = .65f
    }

    override fun addBehaviors() {
        // Past 90 on animTime the wander ends, and no more random stops are queued.
        if (animTime > 1.5f * 60) {
            goTo(2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
            return
        }
        // pick random points until one of them can be reached
        do {
            val point = points.random()
            val walkResult = goTo(point)
        } while (walkResult == 0)

        // Each bored check draws its own collider ratio, so the sweat clip can come before the
        // random clips, after them, both or neither.
        if (mood.isBored && collider.getRatio() > 0.7f) {
            addCommandOf(PlayAnimation::class, ANIMATIONS_WANDER[7])
        }

        val animCount = collider.getRandomInt(2, 5)
        var i = 0
        while (i < animCount) {
            // nextInt(7) gives indices 0 to 6, so sweat (index 7) only comes from the bored
            // checks.
            addCommandOf(PlayAnimation::class, ANIMATIONS_WANDER[rng.nextInt(7)])

            i++
        }
        if (mood.isBored && collider.getRatio() > 0.7f) {
            addCommandOf(PlayAnimation::class, ANIMATIONS_WANDER[7])
        }
    }

    override fun onDispose() {
        super.onDispose()
        // Undoes the "rain" subscription made at the end of onActivate.
        commandQueue.unsubscribe(this)
    }

    override fun onActivate() {
        // A coin toss chooses one set of route nodes or the other; points must be set
        // before hasFlag(1) picks a start node from it.
        points = if (collider.isClear) {
            listOf(8, 9, 34, 2, 3, 18)
        } else {
            listOf(1, 23, 0, 5)
        }

        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        if (hasFlag(1)) {
            // With flag 1, grandpa starts on a random node from the chosen list, and the rest,
            // click and stretch steps are skipped.
            val nodePoint = routeGraph.getNodeAt(points.random()).toVector()
            character.worldX = nodePoint.xy[0]
            character.worldZ = nodePoint.xy[1]
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 0)
            if (mood.isHappy && !isOutside) {
                addCommandOf(StretchAction::class)
            }
        }
        super.onActivate()
        // Subscribed only after super.onActivate, so rain can reach onEvent only once the scene is
        // active.
        commandQueue.subscribe("rain", this)
    }

    override fun onEvent(event: EventBus.Event) {
        if (event._type == "rain") {
            // Rain is ignored while ActionStart or IdleAction is the current command; otherwise
            // the queued commands are interrupted and replaced.
            if (listOf<KClass<*>>(ActionStart::class, IdleAction::class).contains(currentCmdType)) return
            interruptCommands()
            addCommandOf(UmbrellaOpenAction::class)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(UmbrellaCloseAction::class)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
        }
    }

    override fun getRotationAnimation(walkAnim: String, rotated: Boolean): String? {
        // Wander clips turn through "rotation/0" whenever rotated is true.
        if (walkAnim in ANIMATIONS_WANDER && rotated) {
            return "rotation/0"
        }
        return super.getRotationAnimation(walkAnim, rotated)
    }

    override fun getAnimationDuration(trackIndex: Int, animName: String): Float {
        // Every wander clip takes the current clipDuration.
        if (animName in ANIMATIONS_WANDER) return clipDuration
        return super.getAnimationDuration(trackIndex, animName)
    }

    override fun onUpdate(elapsed: Long) {
        // goes from 0.7 down to 0.5 as the mood level rises
        clipDuration = 0.7f + (0.5f - 0.7f) * mood.getLevel()
        super.onUpdate(elapsed)
    }

    override fun initActor() {
        super.initActor()
        playUmbrellaAnimation()
    }

    companion object
}
