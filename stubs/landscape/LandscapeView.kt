// Stand-in for the landscape engine: the view of a landscape, its context (season, time of day,
// weather), its camera and its stage.
package landscape

import kotlinx.serialization.json.JsonObject
import platform.Platform
import rs.lib.mp.math.Vector2
import rs.lib.mp.math.Vector3
import rs.lib.mp.pixi.Stage

class LandscapeView(val context: LandscapeContext) {
    val stage = Stage()
    val viewport = Viewport(1920f, 1080f)
    val camera = Camera(viewport)
    /** The landscape shown; set by the landscape when it is created. */
    lateinit var landscape: Landscape
    val root: Landscape get() = landscape
    val width get() = viewport.width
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
}

class LandscapeInfo {
    var customJson = JsonObject(emptyMap())
}

class Viewport(val width: Float, val height: Float)

/**
 * A pinhole camera looking along +z from 400 units above the ground (world y grows downward):
 * a point at depth z is drawn at F / z pixels per unit, with F = 650.
 */
class Camera(private val viewport: Viewport) {
    private val focal = 650f
    private val height = 400f
    private val horizon = 200f

    fun getScale(z: Float) = focal / z
    fun project(p: Vector3) = Vector2(projectX(p.x, p.z), projectY(p.y, p.z))
    fun projectX(x: Float, z: Float) = viewport.width / 2f + x * getScale(z)
    fun projectY(y: Float, z: Float) = horizon + (height + y) * getScale(z)
    fun getZByScreenY(y: Float) = height * focal / (y - horizon)
    fun unprojectX(x: Float, z: Float) = (x - viewport.width / 2f) / getScale(z)
    fun unprojectY(y: Float, z: Float) = (y - horizon) / getScale(z) - height
}

class Weather(val kind: String, val temperature: Float) {
    /** Rain, snow and thunderstorms send the characters under shelter. */
    val isSheltered get() = kind == "rain" || kind == "snow" || kind == "thunderstorm"
}

class LandscapeContext(val season: String, private val startHour: Float, var weather: Weather) {
    val model get() = this
    /** The hour of the day on the simulated clock. */
    val hour: Float get() = (startHour + Platform.getTime() / 3_600_000f) % 24f
    val daylight: Float get() = if (hour in 6f..20f) 1f else 0.3f
}
