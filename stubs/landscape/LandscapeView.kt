// Stand-in for the landscape engine: the view of a landscape, its context (season, time of day,
// weather), its camera and its stage.
package landscape

import kotlinx.serialization.json.JsonObject
import lighting.LightModel
import nc.ChildGroup
import platform.Platform
import rs.lib.mp.event.Signal
import rs.lib.mp.math.Vector2
import rs.lib.mp.math.Vector3
import rs.lib.mp.pixi.Stage
import sound.SoundManager

class LandscapeView(val context: LandscapeContext) {
    val stage = Stage()
    val viewport = Viewport(1920f, 1080f)
    val camera = Camera(viewport)
    /** The landscape shown; set by the landscape when it is created. */
    lateinit var landscape: Landscape
    val root: Landscape get() = landscape
    val scene get() = landscape
    @JvmName("landscapeOf")
    fun getLandscape() = landscape
    fun getLandscapeContext() = context
    val width get() = viewport.width
    val bounds get() = viewport
    fun getView() = this
    val frame get() = viewport
    /** The landscape's thread, which runs posted calls at the start of the next frame. */
    val thread get() = context.threadController
    fun getScreenWidth() = width
    val soundManager = SoundManager()
    /** The light that falls on what the view shows. */
    val lightModel get() = LightModel(context)
    fun getLight() = lightModel
    /** The view draws itself: its renderer's viewport is its own. */
    @JvmName("rendererOf")
    fun getRenderer() = this
    /** The landscape's time line, which runs on the simulated clock. */
    val timeline get() = Timeline
    /** The view's pages: their renderer is the sound manager here. */
    val pages get() = this
    val renderer: SoundManager? get() = soundManager
    /** The parts shown, and the settings a landscape gives its view. */
    val layers = ChildGroup()
    var parallax = 0f
        private set
    var horizonHeight = 0f
        private set
    private var frontScale = 1f

    constructor(landscape: kc.DisplayObject) : this(landscape.getContext()) {
        layers.attach(landscape, 0)
    }

    fun setParallax(v: Float) { parallax = v }
    fun setHorizonHeight(v: Float) { horizonHeight = v }
    fun setFrontScale(v: Float) { frontScale = v }
    fun getScale() = frontScale
    @JvmName("stageOf")
    fun getStage() = stage
}

/** The base of a landscape: it is shown by a view and lives on the view's stage. */
open class Landscape(val view: LandscapeView) {
    val context get() = view.context
    val stage get() = view.stage
    val landscapeInfo = LandscapeInfo()

    init {
        view.landscape = this
    }

    fun requireStage(): Stage = view.stage
    fun getLandscapeView() = view
    @JvmName("stageOf")
    fun getStage() = stage
}

class LandscapeInfo {
    var customJson = JsonObject(emptyMap())
    @JvmName("customJsonOf")
    fun getCustomJson() = customJson

    /** Stores the info; the stand-in keeps it in memory only. */
    fun apply() {}
}

class Viewport(val width: Float, val height: Float) {
    @JvmName("widthOf")
    fun getWidth() = width
}

/**
 * A pinhole camera looking along +z from 400 units above the ground (world y grows downward):
 * a point at depth z is drawn at F / z pixels per unit, with F = 650.
 */
class Camera(private val viewport: Viewport) {
    private val focal = 650f
    private val height = 400f
    private val horizon = 200f

    /** The screen point of the view's top left corner; the stand-in's camera does not scroll. */
    val position = Vector2(0f, 0f)

    fun getScale(z: Float) = focal / z
    fun project(p: Vector3) = Vector2(projectX(p.x, p.z), projectY(p.y, p.z))
    fun projectX(x: Float, z: Float) = viewport.width / 2f + x * getScale(z)
    fun projectY(y: Float, z: Float) = horizon + (height + y) * getScale(z)
    fun getZByScreenY(y: Float) = height * focal / (y - horizon)
    fun unprojectX(x: Float, z: Float) = (x - viewport.width / 2f) / getScale(z)
    fun unprojectY(y: Float, z: Float) = (y - horizon) / getScale(z) - height
}

/** Whether the landscape's optional part (the egg hint) is on. */
class LandscapeConfig {
    var enabled = false
    fun isEnabled() = enabled
}

class Weather(val kind: String, val temperature: Float) {
    /** Rain, snow and thunderstorms send the characters under shelter. */
    val isSheltered get() = kind == "rain" || kind == "snow" || kind == "thunderstorm"
    /** The wind, in m/s. */
    var wind = 0f
}

/** The weather as the engine's model gives it. The stand-in knows every value; the felt temperature is the measured one. */
class WeatherModel(weather: Weather) {
    val temperature = ModelValue(weather.temperature)
    val feelsLike get() = this
    val sky = Sky(weather.kind)
}

/** A model value that may be unknown: the stand-in's are all known. */
class ModelValue<T>(private val value: T) {
    fun isProvided() = true
    fun getValue() = value
}

/** The sky: the weather's kind stands for its clouds and its precipitation. */
class Sky(private val kind: String) {
    val clouds = ModelValue(kind)
    val precipitation get() = this
    fun isRain() = kind == "rain"
    fun isThunderstorm() = kind == "thunderstorm"
}

class LandscapeContext(val season: String, private val startHour: Float, var weather: Weather) {
    val model get() = this
    val seasonState get() = SeasonState(season)
    @JvmName("seasonStateOf")
    fun getSeasonState() = seasonState
    fun getWeather() = WeatherModel(weather)
    /** The hour of the day on the simulated clock. */
    val hour: Float get() = (startHour + Platform.getTime() / 3_600_000f) % 24f
    val daylight: Float get() = if (hour in 6f..20f) 1f else 0.3f
    fun isNight() = daylight < 1f
    /** The moment of the day, and the clock, which the host's debug freeze pauses. */
    val moment get() = this
    fun getLocalHour() = hour
    val clock get() = core.Clock
    val config = LandscapeConfig()
    /** The landscape's thread: the stand-in runs all on the main thread. */
    val threadController get() = checkNotNull(Platform.getMainThread())
    /** The host's display mode; in mode 4 the characters rest longer between scenes. */
    var mode = 0
    /** Told when the weather changes. */
    val onWeatherChange = Signal<Weather>()
}

object Timeline {
    val clock get() = core.Clock
}

/** The season, as the landscape's season state names it. */
class SeasonState(val seasonId: String) {
    @JvmName("seasonIdOf")
    fun getSeasonId() = seasonId
}
