package app

import app.dog.SpineActorBehavior
import app.grandma.GrandmaBench
import app.grandma.GrandmaCoffee
import app.grandma.GrandmaMilkCow
import app.grandma.GrandmaWander
import app.grandma.SpeechScript
import app.scene.CharacterActor
import app.scene.VillageLandscape
import game.GameRoot
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import landscape.LandscapeContext
import landscape.LandscapeView
import landscape.Weather
import platform.Debug
import platform.Platform
import platform.Ticker
import rs.core.p
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberFunctions

/** The fixed step of the simulated clock, in ms. */
const val STEP_MS = 40L

/** The start's options, each given as `--name value`. */
class Options(args: Array<String>) {
    /**
     * Tokens pair by position, so a stray token shifts every later pair, and a trailing name with
     * no value is dropped. `--tap 1:2:3 --tap 4:5:6` gives tap → [1:2:3, 4:5:6].
     */
    private val values = args.toList().chunked(2).filter { it.size == 2 }
        .groupBy({ it[0].removePrefix("--") }, { it[1] })

    /**
     * A repeated name keeps its last value; a missing one gives def.
     */
    fun get(name: String, def: String) = values[name]?.last() ?: def
    /**
     * Every value of the name, in the order given; an empty list when it is absent.
     */
    fun all(name: String) = values[name].orEmpty()
}

/**
 * Builds the stage and the landscape view with the options' settings, creates the village and
 * starts its life; the taps are scheduled on the simulated clock.
 */
fun startVillage(o: Options): VillageLandscape {
    // The clock is reset with the seed before anything is built; the seed defaults to 0.
    Ticker.reset(o.get("seed", "0").toLong())
    Debug.enabled = true
    Debug.verbose = true
    val weather = Weather(o.get("weather", "clear"), o.get("temperature", "20").toFloat())
    weather.wind = o.get("wind", "0").toFloat()
    val context = LandscapeContext(o.get("season", "summer"), o.get("hour", "12").toFloat(), weather)
    val village = VillageLandscape(LandscapeView(context))
    GameRoot.getInstance().setView(village.view)
    if (o.get("nav-graph", "off") == "on") {
        // A new JsonObject replaces customJson, holding the old entries plus showNavGraph; an
        // existing showNavGraph key is overwritten.
        village.landscapeInfo.customJson = JsonObject(village.landscapeInfo.customJson + ("showNavGraph" to JsonPrimitive(true)))
    }
    village.life.events.subscribeAll { e ->
        if (e.type == "appear" || e.type == "disappear") {
            // Every appear or disappear target must be a CharacterActor, or the cast throws.
            val actor = (e.target as CharacterActor).actor
            p("${e.type}: ${actor.name} at screen (%.0f, %.0f)".format(actor.screenX, actor.screenY))
        }
    }
    // toInt throws on text that is not a number, while cow and horse take null when missing or
    // unreadable.
    village.life.catRoute = o.get("cat", "0").toInt()
    village.life.cowType = o.get("cow", "").toIntOrNull()
    village.life.horseType = o.get("horse", "").toIntOrNull()
    // The cat route and the animal types are all set before start().
    village.life.start()
    val grandma = village.life.getGrandmaActor()
    // Grandma's script must be a SpeechScript, or the cast throws.
    val speech = grandma.script as SpeechScript
    // A missing or unknown value starts no scene of hers here.
    when (o.get("grandma", "")) {
        "bench" -> speech.startScene(GrandmaBench(speech, grandma, 0))
        "coffee" -> speech.startScene(GrandmaCoffee(speech, grandma))
        "wander" -> speech.startScene(GrandmaWander(speech, grandma))
        "milk" -> speech.startScene(GrandmaMilkCow(speech, grandma, 0u))
        "rest" -> speech.rest(0u)
    }
    // Throws IllegalStateException when the partner has no script.
    val brain = checkNotNull(village.life.getPartner().script)
    // Each `--grandpa` call runs at start, in the order given.
    o.all("grandpa").forEach { callPublic(brain, it) }
    // A dog value that is not a number plays no action.
    o.get("dog", "").toIntOrNull()?.let { (village.life.getDogActor().script as SpineActorBehavior).playAction(it) }
    o.all("track").forEach { village.life.tracks.playTrack(it) }
    // Rain comes t seconds in, at the same temperature; 2.5 schedules it at 2500 ms. Nothing is
    // scheduled without a main thread.
    o.get("rain-at", "").toFloatOrNull()?.let { t ->
        Platform.getMainThread()?.schedule({ village.life.setWeather(Weather("rain", weather.temperature)) }, (t * 1000).toLong())
    }
    scheduleTaps(o) { x, y -> village.stage.onMotion(RsMotionEvent(x, y)) }
    return village
}

/**
 * Calls the object's public method `NAME[=V1,V2…]`, the values converted to its parameters' types;
 * a callback parameter gets one that does nothing.
 */
fun callPublic(target: Any, call: String) {
    // The values after "=", with empty entries dropped. "walkTo=3,true" gives ["3", "true"], and
    // "stop" or "stop=" gives none.
    val values = call.substringAfter("=", "").split(",").filter { it.isNotEmpty() }
    // parameters include the receiver, so a function of n parameters takes up to n values. The
    // first match in memberFunctions order is used, and first throws NoSuchElementException when
    // none matches.
    val f = target::class.memberFunctions.first {
        it.name == call.substringBefore("=") && it.visibility == KVisibility.PUBLIC && it.parameters.size > values.size
    }
    // zip pairs values with parameters in order. Parameters left without a value take their
    // defaults in callBy, and a required one left over makes the call throw. Any Function1
    // parameter gets a callback that does nothing, overriding a value given for it.
    val args = f.parameters.drop(1).zip(values).associate { (param, v) ->
        param to when (param.type.classifier) {
            Int::class -> v.toInt()
            Boolean::class -> v.toBoolean()
            Float::class -> v.toFloat()
            // An actor is named: the village actor of that name (tryRunAction's animal)
            SpineActor::class -> (target as ActorScript).actor.parent?.getChildByName(v)
            else -> v
        }
    } + f.parameters.filter { it.type.classifier == Function1::class }.associateWith { { _: Any? -> } }
    // The call is printed before it runs. The receiver goes in as parameter 0, and a null or Unit
    // result is not printed.
    p("grandpa: $call")
    // What a try… method returns is printed: SUCCESS with the scene, or FAILED where the rule refuses it
    f.callBy(mapOf(f.parameters[0] to target) + args)?.takeIf { it != Unit }?.let { p("grandpa: $call -> $it") }
}

/**
 * Runs the chosen landscape on the simulated clock, then returns.
 */
fun main(args: Array<String>) {
    val o = Options(args)
    when (o.get("landscape", "village")) {
        "pelsalix" -> startPelsaLix(o)
        "street" -> startStreet(o)
        else -> startVillage(o)
    }
    // The run ends once the clock reaches seconds × 1000 ms. From 0, 60 s takes 1500 steps of
    // STEP_MS.
    val end = (o.get("seconds", "60").toFloat() * 1000).toLong()
    while (Platform.getTime() < end) {
        Ticker.advance(STEP_MS)
    }
}
