/*
 * Plays a scene in which grandpa builds a snowman, with a second skeleton loaded beside him whose
 * clips run in step with his snowman clips. onActivate either reuses a snowman already in the
 * container or queues the way to route node 8 and then seven SnowmanAction steps: ids 0 to 3, then
 * id 4 three times. Those steps show and place the snowman and start its look loops. From id 2 on,
 * they hand the snowman to villageDirector and store the build time in the landscape's custom
 * JSON. keepActor records that hand-off so that onDispose leaves the snowman alive.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.SetOffset
import app.mood.Mood
import json.JsonUtil
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.math.Vector2
import hashing.NameHash
import q5.RandomUtil
import rs.lib.mp.spine.SpineObject

class GrandpaSnowmanScene(controller: Controller, actor: Actor, mood: Mood, flags: Int) : UmbrellaGrandpa("grandpa_snowman", controller, actor, flags) {
    private val mood: Mood
    private var snowmanActor: Actor? = null
    /**
     * Set once the snowman is handed over, either reused from the stage or built to id 2 or later.
     * While it is false, onDispose disposes the snowman.
     */
    private var keepActor = false
    private val timeScale: Float

    init {
        this.mood = mood
        // Every snowman clip reports 1 / baseSpeed as its duration; a baseSpeed of 2 gives 0.5.
        timeScale = 1 / baseSpeed
        // builds the queued actions from their class and arguments
        commandFactory.register(SnowmanAction::class) { SnowmanAction(it[0] as Int) }
        commandFactory.register(RestAction::class) { RestAction() }
    }

    override fun addBehaviors() {
        addCommandOf(IdleAction::class)
    }

    override fun getAnimationDuration(trackIndex: Int, animName: String): Float {
        if (animName in ANIMATIONS_SNOWMAN) return timeScale
        return super.getAnimationDuration(trackIndex, animName)
    }

    override fun initActor() {
        super.initActor()
        if (snowmanActor == null) {
            // Loaded only once; the callback starts the playIdle blink loop on the loaded
            // snowman's spine object.
            snowmanActor = loadSkeleton("snowman", "idle", 1f) { snowman -> playIdle(snowman.spineObject) }
            if (snowmanActor != null) snowmanActor!!.name = "snowman_spn"
        }
    }

    override fun onDispose() {
        super.onDispose()
        if (!keepActor) {
            snowmanActor?.dispose()
        }
    }

    override fun onActivate() {
        // reuse a snowman that is already on the stage, in place of the one initActor loaded
        val snowmanNameHash = NameHash.fromName("snowman_spn")
        // Matches the hash of the name that initActor gives its snowman, but skips this scene's
        // own instance.
        val standing = container.children.firstOrNull { it.nameHash == snowmanNameHash && it !== snowmanActor } as? Actor
        // The snowman this scene loaded is disposed, and the one already standing takes its place.
        if (standing != null) snowmanActor?.dispose().also { snowmanActor = standing }
        // Without flag 2, an existing snowman ends the scene at once, and keepActor stops
        // onDispose from disposing the reused actor.
        if (standing != null && !hasFlag(2)) {
            keepActor = true
            finish()
            return
        }
        val snowmanOffset = Vector2(90f, 0f)
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        if (hasFlag(1)) {
            // The node's 2D vector goes to worldX and worldZ, shifted 90 units along x by
            // snowmanOffset.
            val nodePoint = routeGraph.getNodeAt(8).toVector().plus(snowmanOffset)
            character.worldX = nodePoint.xy[0]
            character.worldZ = nodePoint.xy[1]
            setFacing(1)
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ClickAction::class, 0)
            if (mood.isHappy && !isOutside) {
                addCommandOf(StretchAction::class)
            }
            addCommandOf(SetOffset::class, snowmanOffset)
            // Walks to node 8 moved by the offset set just before.
            addCommandOf(MoveAction::class, 8, MoveAction.MoveType.MOVE_OFFSET)
        }
        addCommandOf(SnowmanAction::class, 0)
        addCommandOf(SnowmanAction::class, 1)
        addCommandOf(SnowmanAction::class, 2)
        addCommandOf(SnowmanAction::class, 3)
        // Id 4 (joy/joy_jump) is queued three times, giving seven SnowmanAction steps in all.
        for (i in 0..2) {
            addCommandOf(SnowmanAction::class, 4)
        }
        addCommandOf(DelayAction::class, 2)
        addCommandOf(RestAction::class)
        addCommandOf(ActionStart::class)
        addCommandOf(IdleAction::class)
        super.onActivate()
        spineObject.isUseCulling = false
    }

    private fun getSnowmanSpineObject(): SpineObject? {
        return snowmanActor?.spineObject
    }

    private fun saveSnowmanBuildTime() {
        val timestamp = landscape.timeline.clock.now()
        val info = landscapeContext.landscapeInfo
        // Copies the current custom JSON, overwrites only snowman_build_timestamp and writes a new
        // JsonObject back before apply, so other keys survive. It runs for each step with id 2 or
        // more, and the last call's time is the one kept.
        val map = JsonUtil.toMutableMap(info.customJson)
        JsonUtil.setLong(map, "snowman_build_timestamp", timestamp)
        info.customJson = JsonObject(map)
        info.apply()
    }

    /**
     * One build step; id indexes ANIMATIONS_SNOWMAN, so it must be 0 to 4.
     */
    inner class SnowmanAction(private val id: Int) : Action() {
        private val myLabel: String

        init {
            myLabel = "action(" + this.id + ")"
        }

        override val label: String
            get() = myLabel

        override fun begin() {
            val d = this@GrandpaSnowmanScene
            val velocity = d.velocity
            // Zeroes grandpa's velocity so he stands still for the clip.
            velocity.xyz[0] = 0f
            velocity.xyz[1] = 0f
            velocity.xyz[2] = 0f
            d.playAnimation(0, ANIMATIONS_SNOWMAN[id], false)
            // the first four parts are also played by the snowman
            if (id < 4) {
                d.snowmanActor?.isVisible = true
                d.getSnowmanSpineObject()?.isUseCulling = false
                // Only the first step places the snowman, with grandpa's scale and direction and
                // one unit further along z.
                if (id == 0) {
                    d.snowmanActor?.scale = d.character.scale
                    d.snowmanActor?.worldX = d.character.worldX
                    d.snowmanActor?.worldY = d.character.worldY
                    d.snowmanActor?.worldZ = d.character.worldZ + 1f
                    d.snowmanActor?.direction = d.character.direction
                }
                // Ids 0 to 3 play part_1, part_2, part_3 and snow_appear on the snowman's track 0.
                d.getSnowmanSpineObject()?.setAnimation(0, LOOK_ANIMATIONS[id], false)
            }
        }

        override fun update2(dt: Float) {
            val d = this@GrandpaSnowmanScene
            // The block is handed to simpleStateUpdate for track 0; ids 0 and 1 do nothing in it.
            d.simpleStateUpdate(0, dt) {
                if (id == 2) {
                    // checkNotNull throws if no snowman skeleton is present; otherwise the
                    // head-turn loop starts on track 2.
                    playSpeak(checkNotNull(d.getSnowmanSpineObject()))
                    d.setFacing(2)
                    d.stopMovement()
                }
                // From id 2 on, the snowman belongs to villageDirector, and keepActor keeps
                // onDispose from disposing it.
                if (id >= 2) {
                    d.keepActor = true
                    d.villageDirector.attach(d.getSnowmanSpineObject())
                    d.saveSnowmanBuildTime()
                }
            }
        }
    }

    abstract inner class SnowmanActionBase : Action()

    companion object SnowmanAnimations {
        private val ANIMATIONS_SNOWMAN: Array<String> = arrayOf<String>("snowman/part_1", "snowman/part_2", "snowman/part_3", "mini_scene/look_in_the_sky", "joy/joy_jump")
        private val LOOK_ANIMATIONS: Array<String> = arrayOf<String>("part_1", "part_2", "part_3", "snow_appear", "eye/blink", "head/to_left", "head/to_right")

        fun playIdle(snowman: SpineObject) {
            // Queues a blink on track 1 after a random 1.5 to 4 second delay and calls itself
            // again when each blink completes, so the loop keeps going.
            val animName = LOOK_ANIMATIONS[4]
            val intervalSec = RandomUtil.range(1.5f, 4f)
            snowman.state.addAnimation(1, animName, false, intervalSec)
                .runOnComplete { playIdle(snowman) }
        }

        fun playSpeak(snowman: SpineObject) {
            val intervalSec = RandomUtil.range(4f, 6f)
            val currentName = snowman.state.getCurrent(2)?.animationName
            // Alternates head turns on track 2. If head/to_right is current, head/to_left (index
            // 5) comes next; otherwise head/to_right (index 6) does, each after a 4 to 6 second
            // delay.
            val animName = LOOK_ANIMATIONS[if (currentName == LOOK_ANIMATIONS[6]) 5 else 6]
            snowman.state.addAnimation(2, animName, false, intervalSec)
                .runOnComplete { playSpeak(snowman) }
        }
    }
}
