/*
 * Runs a scene in which grandpa walks to a point between two route nodes, performs a shaman dance
 * with a drum actor named buben, and reacts to rain. onBeforeRun prepares the hidden drum actor.
 * onStart positions grandpa or walks him there, queues the dance animations and then registers for
 * rain events. A rain event during any of the scene's animations replaces the queue with a
 * finish-and-jump sequence and raises the mood. onDetach unregisters again.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.grandpa.Controller
import app.mood.Mood
import events.EventBus
import rs.lib.mp.math.Vector2
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import app.welrivex.actions.SetOffset
import kotlin.random.Random

class ShamanScene(controller: Controller, actor: Actor, private val mood: Mood, skipFlags: Int = 0) : UmbrellaGrandpa("grandpa_shaman", controller, actor, skipFlags), EventBus.EventListener {
    private val inverseSpeed = 1f / this.baseSpeed
    /**
     * The index order matters: 0 start, 1 finish, 2 idle, 3 dance, 4 joy jump. The commands below
     * pick animations by index.
     */
    private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")
    override fun onReset() {
        addCommandOf(PlayAnimation::class, animations[1])
        addCommandOf(DelayAction::class, 2)
        addCommandOf(RestAction::class)
        addCommandOf(ActionStart::class)
        addCommandOf(IdleAction::class)
    }
    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        if (animations.any { it == name }) return inverseSpeed
        return super.getSpeedScale(trackIndex, name)
    }

    companion object {
        private fun addActorToStage(shaman: ShamanScene, actor: Actor, loaded: Actor) {
            val director = shaman.villageDirector
            if (!director.isDisposed) {
                director.container.addChild(actor)
            }
        }
    }
    override fun onBeforeRun() {
        super.onBeforeRun()
        val buben = Actor(landscape)
        buben.isVisible = false
        buben.setName("buben")
        buben.setSkin("grandpa")
        buben.setAtlas("grandpa")
        buben.setSkeletonFiles(arrayOf("buben.skel"))
        buben.setDefaultAnimation("animation")
        buben.setScale(1.0f)
        buben.addListener { addActorToStage(this, buben, it) }
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Rain is ignored unless track 0 is playing one of this scene's animations, so rain
            // before the dance starts, or after it has moved on, changes nothing.
            if (trackAnims[0] !in animations) return
            clearAnimations()
            addCommandOf(PlayAnimation::class, animations[1])
            addCommandOf(PlayAnimation::class, animations[4])
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionStart::class)
            addCommandOf(IdleAction::class)
            mood.addIntensity(0.5f)
        }
    }

    override fun getRotationAnimation(walkAnim: String, flipped: Boolean): String? {
        // Scene animations use rotation/0 only when flipped and no rotation otherwise. Other walk
        // animations fall back to the base rule.
        if (walkAnim in animations)  return if (flipped) "rotation/0" else null
        return super.getRotationAnimation(walkAnim, flipped)
    }
    override fun onDetach() {
        super.onDetach()
        commandQueue.unregister(this)
    }
    override fun onStart() {
        val nodes = mapOf(2 to 0, 3 to 1).entries
        val selected = nodes.random(Random)
        // offsetK lies in [0.4, 0.6). The displacement is offsetK of the vector from the key node
        // to the value node. Subtracting it from the value node gives a point offsetK of the way
        // back toward the key node; for example, 0.5 is the midpoint of nodes 2 and 0.
        val offsetK = 0.4f + 0.2f * collider.nextFloat()
        val displacement = routeGraph.getNode(selected.value).getPosition().minus(routeGraph.getNode(selected.key).getPosition()).scaled(offsetK)
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        if (hasFlag(1)) {
            val point = routeGraph.getNode(selected.value).getPosition().minus(displacement)
            glActor.setWorldX(point.x)
            glActor.setWorldZ(point.y)
        }
        else {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 0)
            if (mood.isActive() && !isPaused()) addCommandOf(StretchAction::class)
            // For the pair 3 to 1, grandpa first walks to node 3, then on to the point between
            // nodes 1 and 3.
            if (selected.value == 1) addCommandOf(MoveAction::class, 3, MoveAction.MoveType.MOVE)
            // MoveAction adds the offset to the end node, so it goes back by the displacement.
            addCommandOf(SetOffset::class, -displacement)
            addCommandOf(MoveAction::class, selected.value, MoveAction.MoveType.MOVE_OFFSET)
        }
        addCommandOf(PlayAnimation::class, animations[0])
        addCommandOf(PlayAnimation::class, animations[2])
        addCommandOf(PlayAnimation::class, animations[3])
        if (collider.isReversed()) addCommandOf(PlayAnimation::class, animations[2])
        spawnActor(1, 0, "buben", null, 0.0f, 1.0f, Vector2(0.0f, -25.0f))
        super.onStart()
        // Registration happens only after super.onStart(), and onDetach removes it.
        commandQueue.register("rain", this)
    }

    override fun onEvent(e: Any?) {
        onRainEvent(e as EventBus.Event)
    }

}
