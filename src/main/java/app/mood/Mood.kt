package app.mood

import landscape.LandscapeView
import platform.Platform
import kotlin.math.exp
import kotlin.math.min

/**
 * Grandpa's mood: how tired the hour makes him, how cheerful the weather makes him, and a little
 * chance, which his brain and his scenes read to pick and pace what he does.
 */
class Mood(private val landscapeView: LandscapeView) {
    /** 0 fresh to 1 worn out; it follows the tiredness of the hour. */
    private var fatigue = 0.3f

    /** 0 gloomy to 1 cheerful: set by the weather, raised by joyful moments. */
    var level = 0.5f
        private set

    /** A chance from 0 to 1, drawn anew after each scene, for the scenes' small variations. */
    var noise = 0.5f
        private set
    private var isRain = false

    val energy get() = 1f - fatigue
    @JvmName("energyOf")
    fun getEnergy() = energy
    val isHappy get() = level > 0.6f
    fun isCheerful() = isHappy
    val isBored get() = level < 0.4f

    /**
     * Lets dt seconds pass: fatigue nears the hour's tiredness with a time constant of ten minutes,
     * so a long step, such as the one after a scene, lands on it; such a step also draws a new noise.
     */
    fun update(dt: Float) {
        val hour = landscapeView.context.hour
        // Night (before 6, or from 22 on) aims at 0.9, evening (18 to 22) at 0.6, the day at 0.2.
        val target = if (hour < 6f || hour >= 22f) 0.9f else if (hour >= 18f) 0.6f else 0.2f
        // The step closes 1 - e^(-dt/600) of the gap, so it never overshoots and dt 0 changes
        // nothing. Example: 600 s from 0.3 toward 0.9 closes 63% of the gap, reaching about 0.68.
        fatigue += (target - fatigue) * (1f - exp(-dt / 600f))
        // Only steps of a second or more redraw it, so per-frame updates leave it steady within a
        // scene.
        if (dt >= 1f) noise = Platform.random.nextFloat()
    }

    /** Reads the weather again: rain and storms make him gloomy, a clear sky cheerful. */
    fun refresh() {
        val kind = landscapeView.context.weather.kind
        isRain = kind == "rain" || kind == "thunderstorm"
        // Any kind that is neither rain, thunderstorm nor clear gives 0.5; this overwrites
        // whatever addIntensity raised.
        level = if (isRain) 0.3f else if (kind == "clear") 0.7f else 0.5f
    }

    @JvmName("levelOf")
    fun getLevel() = level
    fun getFatigue() = fatigue

    fun setFatigue(value: Float) {
        // Not clamped; the next update pulls it back toward the hour's target.
        fatigue = value
    }

    /** How many things he feels up to: none when more than two thirds tired. */
    fun getActivityCount() = (energy * 3f).toInt()

    fun isTired() = fatigue > 0.7f

    fun wantsToSit() = fatigue > 0.5f

    fun wantsToWork() = fatigue < 0.3f && !isRain

    /** Stiff enough to stretch before a scene. */
    fun wantsStretch() = fatigue > 0.4f
    fun needsStretch() = wantsStretch()
    fun isActive() = wantsStretch()
    fun isGood() = wantsStretch()
    fun isSleepy() = wantsStretch()

    fun isRainy() = isRain

    fun isExcited() = level > 0.8f && fatigue < 0.5f
    val isCalm get() = !isExcited()

    /** The scene's pace: 1.2 when fresh down to 0.8 when worn out. */
    fun getTempo() = 1.2f - 0.4f * fatigue

    fun addIntensity(value: Float) {
        // Capped at 1.
        level = min(1f, level + value)
    }

    /** What he wears for sport: nothing on his head in the heat, a warm hat in the cold. */
    fun hatStyle(): HatStyle {
        val temperature = landscapeView.context.weather.temperature
        // Exactly 25 or exactly 5 still gives the headband.
        return if (temperature > 25f) HatStyle.NAKED else if (temperature < 5f) HatStyle.WINTER_HAT else HatStyle.HEADBAND
    }

    enum class HatStyle {
        NAKED,
        HEADBAND,
        WINTER_HAT
    }
}
