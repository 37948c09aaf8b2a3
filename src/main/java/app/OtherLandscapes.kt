package app

import app.pelsalix.PelsaLixLandscape
import app.welrivex.symbols.CarriageSymbol
import creature.BounceCreature
import creature.StreetCreatureContext
import creature.StreetCreatureScript
import landscape.LandscapeContext
import landscape.LandscapeView
import landscape.Weather
import platform.Platform
import platform.Ticker
import rg.Street
import rs.core.p
import rs.lib.mp.pixi.RsMotionEvent
import street.StreetLife
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

/** A creature as the street hands it in: it hops with its sound once a second. */
class Hopper(context: StreetCreatureContext) : BounceCreature(context) {
    /**
     * Ms of ticks since the last hop.
     */
    private var sinceHop = 0L

    override fun tick(delta: Long) {
        super.tick(delta)
        sinceHop += delta
        // The rest of a long tick is dropped on a hop. Ticks of 40 hop on the 25th, and one tick
        // of 1500 hops once and loses 500.
        if (sinceHop < 1000) return
        sinceHop = 0
        startBounce()
        playSound()
    }
}

/** The context with the options' season, hour, weather and temperature. */
private fun contextOf(o: Options) = LandscapeContext(o.get("season", "summer"), o.get("hour", "12").toFloat(),
    Weather(o.get("weather", "clear"), o.get("temperature", "20").toFloat()))

/** Schedules each `--tap T:X:Y` on the simulated clock. */
fun scheduleTaps(o: Options, f: (Float, Float) -> Unit) {
    for (tap in o.all("tap")) {
        // Each of T, X and Y must parse as a float, and fewer than three parts throws. "2:100:300"
        // taps (100, 300) at 2000 ms.
        val (t, x, y) = tap.split(":").map { it.toFloat() }
        // Without a main thread no tap is scheduled.
        Platform.getMainThread()?.schedule({
            p("tap at (%.0f, %.0f)".format(x, y))
            f(x, y)
        }, (t * 1000).toLong())
    }
}

/**
 * Builds the egg hint landscape, with the egg hint on and a model of three eggs, and plays it;
 * each tap pauses or resumes it, as the host's play button does.
 */
fun startPelsaLix(o: Options): PelsaLixLandscape {
    Ticker.reset(o.get("seed", "0").toLong())
    val context = contextOf(o)
    // The egg hint is switched on before init reads the context.
    context.config.enabled = true
    val landscape = PelsaLixLandscape()
    landscape.init(context, PelsaLixModel(3))
    landscape.setPlay(true)
    // The tap's position is ignored; every tap toggles play.
    scheduleTaps(o) { _, _ -> landscape.setPlay(!landscape.isPlay()) }
    return landscape
}

/** A hopper on a street as wide as the view at depth 1000, heard in full at depth 650. */
fun hopper(view: LandscapeView) = Hopper(StreetCreatureContext(view,
    Street(view.camera.unprojectX(0f, 1000f), view.camera.unprojectX(view.width, 1000f), 650f))).apply {
    // The street spans the screen's left to right edge, unprojected at depth 1000.
    name = "hopper"
    worldZ = 1000f
    width = 80f
    sounds = arrayOf("hop1", "hop2")
}

/** Stages a carriage symbol on the street life and sends a hopper across the street; taps go to the stage. */
fun startStreet(o: Options): StreetLife {
    Ticker.reset(o.get("seed", "0").toLong())
    val view = LandscapeView(contextOf(o))
    val life = StreetLife(view.stage)
    // The carriage is placed at (960, 700).
    life.add(CarriageSymbol(life), 960f, 700f)
    val h = hopper(view)
    // The script walks the hopper along the street it was built with.
    StreetCreatureScript(h, h.getStreet()).start()
    scheduleTaps(o) { x, y -> view.stage.onMotion(RsMotionEvent(x, y)) }
    return life
}
