// Stand-in for the landscape engine: a Spine skeleton. Every animation name exists and plays for
// a placeholder duration; nothing is drawn.
package rs.lib.mp.spine

import platform.Ticker
import rs.lib.mp.event.Signal
import rs.lib.mp.math.Vector2
import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.pixi.DisplayObject

class SpineObject : DisplayObject() {
    val state = SpineAnimationState()
    val skeleton = Skeleton()
    val onPreUpdate = Signal<SpineObject>()
    val onPostUpdate = Signal<SpineObject>()
    /** The events keyed in the clips, by name, as they play; the placeholder clips have none. */
    val onEvent = Signal<String>()
    val isLoaded = true
    val texture: Any? = "blank"
    val slots = HashMap<String, SpineObject>()
    private val colorTransform = ColorTransform()
    private val tick: (Long) -> Unit = { update(it / 1000f) }

    fun setPlaying(playing: Boolean) {
        Ticker.remove(tick)
        if (playing) Ticker.add(tick)
    }

    fun setUseCulling(v: Boolean) {}
    /** Culling as a property; nothing is drawn, so it is not kept and reads as off. */
    var isUseCulling: Boolean
        get() = false
        @JvmName("setUseCullingTo") set(v) = setUseCulling(v)
    var isPlaying: Boolean
        get() = Ticker.has(tick)
        @JvmName("setPlayingTo") set(v) = setPlaying(v)
    /** How the skeleton is drawn; nothing is, so it is only kept. */
    var renderMode = 0
        private set
    @JvmName("setRenderModeTo")
    fun setRenderMode(mode: Int) { renderMode = mode }
    fun setColorTransform(ct: ColorTransform) = ct.values.copyInto(colorTransform.values)
    /** The skeleton file shown; the art is blank, so only its name is kept. */
    var skeletonName = ""
    fun setSkeleton(name: String) { skeletonName = name }
    fun setDefaultMix(v: Float) {}
    @JvmName("stateOf")
    fun getState() = state
    fun setAttachment(slot: String, name: String) {}
    /** Nothing is drawn, so a slot's colour transform is only kept. */
    fun setSlotColorTransform(slot: String, ct: ColorTransform, keep: Boolean = false) { slotColors[slot] = ct }
    /** The same from 8 numbers: the red, green, blue and alpha multipliers, then their offsets. */
    fun setSlotColorTransform(slot: String, m: FloatArray) =
        setSlotColorTransform(slot, ColorTransform().also { for (i in 0 until 4) { it[i * 6] = m[i]; it[i * 5 + 4] = m[i + 4] } })
    val slotColors = HashMap<String, ColorTransform>()

    /** Plays the clip at once, or after the clips on the track when queued. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queued: Boolean = false): SpineTrackEntry =
        if (queued) state.addAnimation(track, name, loop, 0f) else state.setAnimation(track, name, loop)
    fun requestColorTransform() = colorTransform
    fun applyColorTransform() {}

    fun update(dt: Float) {
        onPreUpdate(this)
        state.update(dt)
        onPostUpdate(this)
    }

    fun attachSkeletonToSlot(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float,
        x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, obj: SpineObject
    ) {
        slots[slot] = obj
    }

    fun removeSkeletonFromSlot(slot: String) { slots.remove(slot) }

    fun getBonePosition(name: String, time: Float): Vector2 = skeleton.findBone(name).let { Vector2(it.worldX, it.worldY) }
    fun setBonePosition(name: String, p: Vector2) {
        val bone = skeleton.findBone(name)
        bone.worldX = p.x
        bone.worldY = p.y
    }
}

class Skeleton {
    var skin = ""
    @JvmName("setSkinTo")
    fun setSkin(s: String) { skin = s }
    private val bones = HashMap<String, Bone>()

    fun setToSetupPose() = bones.clear()
    /** Every bone exists; a bone other than the root stands a placeholder 100 units above it. */
    fun findBone(name: String): Bone = bones.getOrPut(name) { Bone(if (name == "root") 0f else -100f) }
}

class Bone(var worldY: Float) {
    var worldX = 0f
    var scaleX = 1f
    var scaleY = 1f
    val scale get() = scaleY
}

class SpineAnimationState {
    val isNull = false
    @JvmName("isNullNow")
    fun isNull() = isNull
    private val tracks = HashMap<Int, ArrayDeque<SpineTrackEntry>>()

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]?.firstOrNull()
    fun hasAnimation(name: String) = name.isNotEmpty()

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val entry = SpineTrackEntry(name, loop, 0f)
        tracks[track] = ArrayDeque(listOf(entry))
        return entry
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val entry = SpineTrackEntry(name, loop, delay)
        tracks.getOrPut(track) { ArrayDeque() }.addLast(entry)
        return entry
    }

    fun setEmptyAnimation(track: Int, mix: Float) {
        tracks[track] = ArrayDeque(listOf(SpineTrackEntry(null, false, 0f)))
    }

    fun setEmptyAnimations(mix: Float) = tracks.keys.toList().forEach { setEmptyAnimation(it, mix) }
    fun clearTracks() = tracks.clear()
    fun clearTrack(track: Int) = tracks.remove(track)

    fun update(dt: Float) {
        for (queue in tracks.values) {
            val entry = queue.firstOrNull() ?: continue
            entry.advance(dt)
            val next = queue.getOrNull(1) ?: continue
            // A queued entry starts once the current one has played to its end and the delay.
            if (entry.trackTime >= entry.trackDuration + next.delay) {
                queue.removeFirst()
            }
        }
    }
}

class SpineTrackEntry(val animationName: String?, val loop: Boolean, val delay: Float) {
    var trackTime = 0f
    val trackDuration = if (animationName == null) 0f else PLACEHOLDER_DURATION
    val isNull = false
    var timeScale = 1f
        private set
    var mixDuration = 0f
        private set
    var reverse = false
        private set
    val isComplete get() = trackTime >= trackDuration
    /** The part of the clip that plays: all of it. */
    val animationStart get() = 0f
    val animationEnd get() = trackDuration
    @JvmName("animationStartOf")
    fun getAnimationStart() = animationStart
    @JvmName("animationEndOf")
    fun getAnimationEnd() = animationEnd
    private val listeners = mutableListOf<() -> Unit>()

    fun setTimeScale(v: Float) { timeScale = v }
    fun setMixDuration(v: Float) { mixDuration = v }
    fun setReverse(v: Boolean) { reverse = v }
    fun runOnComplete(f: () -> Unit) { listeners.add(f) }
    fun removeListener() = listeners.clear()
    var alpha = 1f
    /** Hears the clip's events (type 5, with the event's name); the placeholder clips have none. */
    var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null
    @JvmName("isCompleteNow")
    fun isComplete() = isComplete
    @JvmName("trackTimeOf")
    fun getTrackTime() = trackTime
    @JvmName("trackDurationOf")
    fun getTrackDuration() = trackDuration
    fun getTrackRemainingTime() = trackDuration - trackTime
    @get:JvmName("trackRemainingTimeOf")
    val trackRemainingTime get() = getTrackRemainingTime()
    @JvmName("animationNameOf")
    fun getAnimationName() = animationName
    @JvmName("timeScaleOf")
    fun getTimeScale() = timeScale
    @JvmName("setListenerTo")
    fun setListener(l: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) { listener = l }

    internal fun advance(dt: Float) {
        val wasComplete = isComplete
        trackTime += dt * timeScale
        if (!wasComplete && isComplete) {
            val done = listeners.toList()
            listeners.clear()
            done.forEach { it() }
        }
    }

    companion object {
        const val PLACEHOLDER_DURATION = 1f

        /** Whether track time t falls in the frames (30 a second) of the range. */
        fun isInFrames(t: Float, frames: IntRange) = (t * 30f).toInt() in frames
    }
}
