/*
 * Drives one spine actor through an endless chain of scene scripts, each picked by weighted random
 * draw and filtered by season, weather and hour rules. runNextAction draws a candidate, checks it
 * against its SpawnRule in isActionAllowed and starts it. Every scene it starts finishes into
 * onDoneReset, which starts an IdleScript, whose onDoneNext callback calls runNextAction again.
 * The schedule methods skip the draw: each stops a busy script, refreshes the season and starts
 * one named scene with the same reset callback. The herd Mood object is passed to most scenes,
 * advanced in doTick and refreshed whenever the weather changes.
 */
package app.grandpa

import q5.Sequencer as WeightedChoice
import core.Clock
import platform.Debug
import math.Easing
import hashing.NameHash
import horse.HorseScript
import app.mood.Mood
import rs.lib.mp.gl.actor.ActorScript
import script.IdleScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.scene.ActionRegistry
import app.scene.SpawnRule
import village.Village
import village.getVillage
import app.scene.VillageLandscape
import app.scene.VillageLifePart
import app.grandpa.UmbrellaGrandpa as BaseActor
import app.grandpa.GrandpaDiggingActor as GrandpaGardenScene
import rs.lib.mp.math.MathUtil
import app.welrivex.actions.IdleAction
import app.welrivex.actions.IdleTask
import app.welrivex.actions.PauseAction
import landscape.Weather
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

class HorseActor(private val spineActor: Actor) : ActorScript(spineActor), Controller {
    private val landscapeView = spineActor.landscapeView

    /**
     * The cast throws at construction if the view holds any landscape other than a
     * VillageLandscape.
     */
    private val landscape: VillageLandscape = landscapeView.getLandscape() as VillageLandscape

    /**
     * The life part is only fetched on first use, not while the actor is being constructed.
     */
    private val lifePartLazy = lazy { createLifePart() }

    private val lifePart: VillageLifePart
        get() = lifePartLazy.value

    /**
     * The rules are built on the first isActionAllowed call and then kept for the actor's
     * lifetime.
     */
    private val stateMapLazy = lazy { loadStateMap() }
    private val stateMap: Map<String, SpawnRule>
        get() = stateMapLazy.value

    /**
     * The fixed seed 1 makes the variants drawn in scheduleRandomStroll repeat in the same order
     * on every run, unlike rng below.
     */
    private val random = Random(1)

    /**
     * This generator is seeded from the clock, so idle lengths and the ArtistScene variant differ
     * from run to run.
     */
    private val rng = Random(Clock.now())

    private val herd = Mood(landscapeView)

    /**
     * This list only supplies the initial season; updateSeason builds its own list for the same
     * fallback.
     */
    private val seasons = listOf("holiday", "normal")

    /**
     * Starts random, then updateSeason overwrites it before nearly every script start.
     */
    override var season: String = seasons.random()
        private set

    /**
     * stopScript does nothing while this is false, so a script only gets cancelled by the schedule
     * methods after setBusy(true).
     */
    override var busy = false

    /**
     * Consulted by updateSeason only outside winter and outside the WEST region.
     */
    private var skin: String? = null

    /**
     * Attached only to idle scripts, so the end of an idle gap triggers the next random pick.
     */
    private val onDoneNext = object : Script.Callback {
        override fun onFinish(s: Script) {
            runNextAction()
        }
    }

    /**
     * Held in a field so that doFinish can remove the same lambda instance that doStart added.
     */
    private val onWeatherChange = { _: Weather -> updateHerd() }

    /**
     * Attached to every scene. It passes 1000 to the same update that doTick feeds with elapsed
     * seconds, then starts an idle gap.
     */
    private val onDoneReset = object : Script.Callback {
        override fun onFinish(s: Script) {
            getHerd().update(1000f)
            scheduleIdle()
        }
    }

    private fun createLifePart(): VillageLifePart {
        return landscape.getLifePart()
    }

    private fun loadStateMap(): Map<String, SpawnRule> {
        return ActionRegistry.createRules()
    }

    private fun getContainer() = lifePart.getContainer()

    private fun getHorseActor(): Actor? {
        return lifePart.getHorseSpineActor()
    }

    /**
     * On success no action is returned, so runNextAction treats the pick as handled and starts
     * nothing. It fails when the horse has no HorseScript or is already riding.
     */
    private fun startHorseRide(): Pair<ActionStatus, BaseActor?> {
        val horseScript = getHorseScript() ?: return Pair(ActionStatus.FAILED, null)
        if (horseScript.isRiding()) {
            return Pair(ActionStatus.FAILED, null)
        }
        horseScript.setRiding(true)
        return Pair(ActionStatus.SUCCESS, null)
    }

    /**
     * Example: season id "winter" in Region.WEST gives "winter_american", and winter elsewhere
     * gives "winter2". Any other season in WEST gives "american". Everywhere else it uses skin, or
     * a fresh random "holiday" or "normal" on each call while skin is null.
     */
    private fun updateSeason() {
        val region = landscape.getVillage().getRegion()
        season = if (landscapeView.getLandscapeContext().getSeasonState().getSeasonId() == "winter") {
            if (region == Village.Region.WEST) {
                "winter_american"
            } else {
                "winter2"
            }
        } else if (region == Village.Region.WEST) {
            "american"
        } else {
            skin ?: listOf("holiday", "normal").random()
        }
    }

    /**
     * checkNotNull throws IllegalStateException when the action's rule id has no rule. The ranges
     * are inclusive. For example, a rule with temperature -5..10 rejects a reading of 12 but
     * accepts 10.
     */
    private fun isActionAllowed(action: BaseActor): Boolean {
        val rule = checkNotNull(stateMap[action.getRuleId()])
        val temperatureRange = rule.getTemperature().getMin()..rule.getTemperature().getMax()
        val feelsLikeRange = rule.getFeelsLike().getMin()..rule.getFeelsLike().getMax()
        val context = landscapeView.getLandscapeContext()
        val weather = context.getWeather()
        // Flooring makes a local hour of 14.7 count as 14 for rule.getHours().
        val hour = MathUtil.floor(context.moment.getLocalHour())
        val sky = context.getWeather().sky
        val clouds = sky.clouds.getValue()
        val precipitation = sky.precipitation
        // Prefer the felt temperature when it is known
        val feelsLike = if (weather.feelsLike.temperature.isProvided()) {
            weather.feelsLike.temperature
        } else {
            weather.temperature
        }
        // The season must be listed in the rule. An empty cloud list accepts any cloud value, and
        // a temperature that is not provided skips its range check.
        if (rule.getSeasons().contains(context.getSeasonState().getSeasonId()) &&
            (rule.getClouds().isEmpty() || rule.getClouds().contains(clouds)) &&
            (!weather.temperature.isProvided() || weather.temperature.getValue() in temperatureRange) &&
            (!feelsLike.isProvided() || feelsLike.getValue() in feelsLikeRange)
        ) {
            // The rule must list the hour, and each allows flag waives only its own condition:
            // tiredness, rain or thunderstorm.
            if (hour in rule.getHours() &&
                (rule.allowsTired() || !herd.isTired()) &&
                (rule.allowsRain() || !precipitation.isRain()) &&
                (rule.allowsThunderstorm() || !sky.isThunderstorm())
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Expects the horse's script to be a HorseScript; the unchecked cast throws otherwise. After
     * cancelling, it clears the script and busy, then releases the horse.
     */
    private fun stopScript() {
        if (!busy) {
            return
        }
        script?.cancel()
        script = null
        busy = false
        (lifePart.getHorse().script as HorseScript).release()
    }

    /**
     * A paused clock, no child with the "chicken" name hash, a child that is not an Actor, or an
     * unloaded spine all return false.
     */
    private fun isChickenReady(): Boolean {
        if (isPaused()) {
            return false
        }
        val container = getContainer()
        val chickenHash = NameHash.get("chicken")
        val chicken = container.children.firstOrNull { it.nameHash == chickenHash } as? Actor
            ?: return false
        return chicken.getSpine().isLoaded
    }

    /**
     * An empty chicken list leaves counts empty, so maxByOrNull returns null and the pick fails.
     */
    private fun pickChickenAction(): Pair<ActionStatus, BaseActor?> {
        if (!isChickenReady()) {
            return Pair(ActionStatus.FAILED, null)
        }
        // Count the chickens per activity and react to the most common one
        val counts = LinkedHashMap<Int, Int>()
        lifePart.getChickens().forEach { chicken ->
            counts[chicken.grazeSpot] = counts[chicken.grazeSpot]?.let { count -> 1 + count } ?: 1
        }
        // On ties maxByOrNull keeps the first maximum in insertion order. For example, spots [3,
        // 25, 25, 3] count {3:2, 25:2} and select 3.
        val entry = counts.entries.maxByOrNull { it.value } ?: return Pair(ActionStatus.FAILED, null)
        return if (entry.key == 25) {
            Pair(ActionStatus.SUCCESS, GrandpaSingleActionScene(this, spineActor, 1))
        } else {
            Pair(ActionStatus.SUCCESS, GrandpaBenchChickenFeedScene(this, spineActor, herd))
        }
    }

    private fun getHorseScript(): HorseScript? {
        return lifePart.getHorse().script as? HorseScript
    }

    private fun isPaused(): Boolean {
        return spineActor.context.clock.isPaused()
    }

    private fun updateHerd() {
        herd.refresh()
    }

    private fun pickNextAction(): Pair<ActionStatus, BaseActor?> {
        // With no herd activity, only the two calm single-action scenes can be drawn.
        return if (herd.getActivityCount() == 0) pickCalmAction() else pickActiveAction()
    }

    private fun pickCalmAction(): Pair<ActionStatus, BaseActor?> {
        // Both entries carry weight 1.
        return when (WeightedChoice(arrayOf(Pair(1f, 0), Pair(1f, 1))).pick()) {
            0 -> Pair(ActionStatus.SUCCESS, GrandpaSingleActionScene(this, spineActor, 0))
            1 -> Pair(ActionStatus.SUCCESS, GrandpaSingleActionScene(this, spineActor, 3))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * With wantsToSit and wantsToWork both false, the weights sum to 126.5, and 100 of that sits
     * on index 23, the chicken pick.
     */
    private fun pickActiveAction(): Pair<ActionStatus, BaseActor?> {
        // Weight and action index pairs
        val weights = arrayOf(
            Pair(1f, 0),
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(1f, 3),
            Pair(1f, 4),
            Pair(1f, 5),
            Pair(1f, 6),
            Pair(1f, 7),
            Pair(1f, 8),
            Pair(1f, 9),
            Pair(0.4f, 10),
            Pair(if (herd.wantsToSit()) 9f else 1f, 11),
            Pair(1f, 12),
            Pair(1f, 13),
            Pair(1f, 14),
            Pair(1f, 15),
            Pair(1f, 16),
            Pair(1f, 17),
            Pair(1f, 18),
            Pair(1f, 19),
            Pair(if (!herd.wantsToWork()) 0.1f else 9f, 20),
            Pair(1f, 21),
            Pair(1f, 22),
            Pair(100f, 23),
            Pair(1f, 24),
            Pair(1f, 25),
            Pair(1f, 26),
            Pair(1f, 27),
            Pair(1f, 28)
        )
        // Indices 7, 19, 21, 23 and 24 go through helpers. These helpers may return FAILED, or
        // SUCCESS with no action, instead of a fresh scene.
        return when (WeightedChoice(weights).pick()) {
            0 -> Pair(ActionStatus.SUCCESS, GrandpaWorkoutScene(this, spineActor, 0, herd))
            1 -> Pair(ActionStatus.SUCCESS, GrandpaWorkoutScene(this, spineActor, 1, herd))
            2 -> Pair(ActionStatus.SUCCESS, GrandpaSwimming(this, spineActor, false, herd))
            3 -> Pair(ActionStatus.SUCCESS, GrandpaSwimming(this, spineActor, true, herd))
            4 -> Pair(ActionStatus.SUCCESS, WellActor(this, spineActor))
            5 -> Pair(ActionStatus.SUCCESS, GrandpaWoodcutter(this, spineActor, herd))
            6 -> Pair(ActionStatus.SUCCESS, GrandpaWanderScene(this, spineActor, herd))
            // The horse actor is only checked for null; the action built is a DogFetchState that
            // has already been started if it passed its rule.
            7 -> tryRunAction(getHorseActor(), 0) { it.setTempo(herd.getTempo()) }
            8 -> Pair(ActionStatus.SUCCESS, GrandpaWalkAroundHouseScene(this, spineActor))
            9 -> Pair(ActionStatus.SUCCESS, GrandpaMowScene(this, spineActor, herd))
            10 -> Pair(ActionStatus.SUCCESS, PigSleddingScene(this, spineActor, herd))
            11 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, spineActor, 0, herd))
            12 -> Pair(ActionStatus.SUCCESS, GrandpaAppleTree(this, spineActor, herd))
            13 -> Pair(ActionStatus.SUCCESS, ShamanScene(this, spineActor, herd))
            14 -> Pair(ActionStatus.SUCCESS, GrandpaMushroomsScene(this, spineActor, herd))
            15 -> Pair(ActionStatus.SUCCESS, ArtistScene(this, spineActor, rng.nextInt(2)))
            16 -> Pair(ActionStatus.SUCCESS, GrandpaSkiScene(this, spineActor, herd))
            17 -> Pair(ActionStatus.SUCCESS, GrandpaCoffeeScene(this, spineActor, herd))
            18 -> Pair(ActionStatus.SUCCESS, GrandpaBenchChickenFeedScene(this, spineActor, herd))
            19 -> tryRunTimedAction(0) { it.setTempo(herd.getTempo()) }
            20 -> Pair(ActionStatus.SUCCESS, GrandpaGardenScene(this, spineActor, herd))
            21 -> startHorseRide()
            22 -> Pair(ActionStatus.SUCCESS, SkatingGrandpa(this, spineActor, herd))
            23 -> pickChickenAction()
            24 -> createSeasonalScript()
            25 -> Pair(ActionStatus.SUCCESS, GrandpaWorkoutScene(this, spineActor, 2, herd))
            26 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, spineActor, 3, herd))
            27 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, spineActor, 1, herd))
            28 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, spineActor, 2, herd))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Same pattern as the other schedule methods: stop a busy script, refresh the season, then
     * start the scene so that it finishes into an idle gap.
     */
    fun scheduleMove(value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaMowScene(this, spineActor, herd, value), onDoneReset)
    }

    /**
     * stopScript runs before the rule check, so a busy script is cancelled even when this returns
     * FAILED. beforeRun sees the action only after it passes and before it starts.
     */
    fun tryRunAction(
        animal: Actor?, value: Int,
        beforeRun: (BaseActor) -> Unit,
    ): Pair<ActionStatus, BaseActor?> {
        if (animal == null) {
            return Pair(ActionStatus.FAILED, null)
        }
        stopScript()
        updateSeason()
        val action = DogFetchState(this, spineActor, herd, value)
        if (!isActionAllowed(action)) {
            return Pair(ActionStatus.FAILED, null)
        }
        beforeRun(action)
        startScript(action, onDoneReset)
        return Pair(ActionStatus.SUCCESS, action)
    }

    /**
     * Returns without doing anything while busy, and unlike the schedule methods it never calls
     * stopScript.
     */
    fun scheduleRandomAction() {
        if (busy) {
            return
        }
        updateSeason()
        val action: BaseActor = if (herd.getActivityCount() == 0) {
            if (Easing.map(herd.getFatigue(), 0.1f, 0f) > 0.5f) {
                GrandpaSingleActionScene(this, spineActor, 3)
            } else {
                GrandpaSingleActionScene(this, spineActor, 0)
            }
        } else if (landscapeView.context.daylight < 1f) {
            GrandpaSingleActionScene(this, spineActor, 5)
        } else {
            GrandpaSingleActionScene(this, spineActor, 4)
        }
        // Example: with activity, a fatigue of 0.4 becomes 0.3, and 0.12 becomes 0.05 because of
        // the floor. Without activity it is reset to 0.05.
        if (herd.getActivityCount() == 0) {
            herd.setFatigue(0.05f)
        } else {
            herd.setFatigue(max(0.05f, herd.getFatigue() - 0.1f))
        }
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    /**
     * The status from createSeasonalScript is ignored; only its script is run.
     */
    fun playAnimationIndex(value: Int = 0) {
        runScript(createSeasonalScript(value).second)
    }

    fun schedulePeck(value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaBenchChickenFeedScene(this, spineActor, herd, value), onDoneReset)
    }

    /**
     * startScene delegates here, so any script it starts also finishes into onDoneReset.
     */
    fun runScript(script: Script) {
        stopScript()
        updateSeason()
        startScript(script, onDoneReset)
    }

    fun scheduleSit(value: Int = 0) {
        stopScript()
        updateSeason()
        startScript(SunbatheActor(this, spineActor, value), onDoneReset)
    }

    fun scheduleEat(value: Int = 0) {
        stopScript()
        updateSeason()
        startScript(GrandpaMushroomsScene(this, spineActor, herd, value), onDoneReset)
    }

    fun scheduleRoll(value: Int) {
        stopScript()
        updateSeason()
        startScript(PigSleddingScene(this, spineActor, herd, value), onDoneReset)
    }

    fun scheduleDrink() {
        stopScript()
        updateSeason()
        startScript(SkatingGrandpa(this, spineActor, herd), onDoneReset)
    }

    fun scheduleStretch(value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaSkiScene(this, spineActor, herd, value), onDoneReset)
    }

    fun scheduleSpin(value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaAppleTree(this, spineActor, herd, value), onDoneReset)
    }

    /**
     * Does not call stopScript, so busy and the horse are left as they are.
     */
    override fun playAnimation(animation: String, direction: Int) {
        updateSeason()
        startScript(SingleAnimGrandpa(this, spineActor, animation, direction), onDoneReset)
    }

    /**
     * Returns true only while busy is false and the current script is a running IdleScript, that
     * is, during an idle gap between scenes.
     */
    fun isBusyNow(): Boolean {
        if (busy) {
            return false
        }
        val current = script ?: return false
        return current is IdleScript && current.isRunning
    }

    fun scheduleHide(value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaCoffeeScene(this, spineActor, herd, value), onDoneReset)
    }

    /**
     * Works like tryRunAction with a GrandpaSnowmanScene and no actor check; a failed rule still
     * leaves any busy script cancelled.
     */
    fun tryRunTimedAction(value: Int, beforeRun: (BaseActor) -> Unit): Pair<ActionStatus, BaseActor?> {
        stopScript()
        updateSeason()
        val action = GrandpaSnowmanScene(this, spineActor, herd, value)
        if (!isActionAllowed(action)) {
            return Pair(ActionStatus.FAILED, null)
        }
        beforeRun(action)
        startScript(action, onDoneReset)
        return Pair(ActionStatus.SUCCESS, action)
    }

    fun schedulePorch(value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaWalkAroundHouseScene(this, spineActor), onDoneReset)
    }

    /**
     * unit is passed straight to GrandpaSwimming, which is what pickActiveAction varies between
     * indices 2 and 3.
     */
    fun scheduleTurn(unit: Boolean, value: Int = 0) {
        stopScript()
        updateSeason()
        val action = GrandpaSwimming(this, spineActor, unit, herd, value)
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    fun scheduleHop(value: Int = 0) {
        stopScript()
        updateSeason()
        startScript(GrandpaMowScene(this, spineActor, herd, value), onDoneReset)
    }

    fun scheduleGroom() {
        stopScript()
        updateSeason()
        val action = GrandpaTestbedScene(this, spineActor, herd)
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    fun scheduleSlide(value: Int = 0) {
        stopScript()
        updateSeason()
        val action = WellActor(this, spineActor, value)
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    fun isScriptInterruptibleOrBusy(): Boolean {
        return busy
    }

    fun scheduleFlap(value: Int) {
        stopScript()
        updateSeason()
        val action = GrandpaWanderScene(this, spineActor, herd, value)
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    fun scheduleBob(value: Int = 0) {
        stopScript()
        updateSeason()
        val action = GrandpaWoodcutter(this, spineActor, herd, value)
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    /**
     * Only the exact season id "winter" selects WinterFishingScene. The result is always SUCCESS.
     */
    fun createSeasonalScript(value: Int = 0): Pair<ActionStatus, BaseActor> {
        return if (landscapeView.getLandscapeContext().getSeasonState().getSeasonId() == "winter") {
            Pair(ActionStatus.SUCCESS, WinterFishingScene(this, spineActor, value))
        } else {
            Pair(ActionStatus.SUCCESS, GrandpaFishing(this, spineActor, value))
        }
    }

    /**
     * The variant is 0, 1 or 2 from the fixed-seed generator.
     */
    fun scheduleRandomStroll(value: Int) {
        stopScript()
        updateSeason()
        val variant = random.nextInt(3)
        val action = GrandpaWorkoutScene(this, spineActor, variant, herd, value)
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    fun scheduleStroll(value: Int) {
        stopScript()
        updateSeason()
        val action = GrandpaWorkoutScene(this, spineActor, 2, herd, value)
        action.setTempo(herd.getTempo())
        startScript(action, onDoneReset)
    }

    /**
     * Does nothing after disposal, before start or while Debug.isFrozen is set. While busy, it
     * only waits through another idle gap.
     */
    fun runNextAction() {
        if (!isDisposed && isStarted && !Debug.isFrozen) {
            if (busy) {
                scheduleIdle()
                return
            }
            updateSeason()
            // The post-decrement makes the loop body run exactly 64 times before it falls through
            // to scheduleIdle.
            var tryCounter = 64
            while (tryCounter-- > 0) {
                val result = pickNextAction()
                val action = result.second
                if (action == null) {
                    // A SUCCESS with no action means a helper such as startHorseRide already
                    // handled the pick. FAILED draws again.
                    if (result.first == ActionStatus.SUCCESS) {
                        return
                    }
                } else {
                    if (isActionAllowed(action)) {
                        // Helpers like tryRunAction return actions that are already running, so
                        // they must not be started a second time.
                        if (!action.isRunning) {
                            action.setTempo(herd.getTempo())
                            startScript(action, onDoneReset)
                        }
                        return
                    }
                    // A rejected action may already have been started by a helper, so it is
                    // cancelled before the next draw.
                    if (action.isRunning) {
                        action.cancel()
                    }
                }
            }
            scheduleIdle()
        }
    }

    /**
     * Mode 4 uses the long range. Outside debug both ranges are 20000..30000, inclusive at both
     * ends for nextInt(IntRange).
     */
    override fun scheduleIdle() {
        if (!isDisposed && isStarted) {
            val length = if (landscapeView.getLandscapeContext().mode == 4) {
                rng.nextInt(SCRIPT_LONG_IDLE_RANGE)
            } else {
                rng.nextInt(SCRIPT_IDLE_RANGE)
            }
            val idleScript = IdleScript(length)
            // The ticker is set before starting, so the idle length counts down with the stage.
            idleScript.setTicker(landscapeView.getStage().ticker)
            startScript(idleScript, onDoneNext)
        }
    }

    /**
     * Removes the weather listener that doStart registered.
     */
    override fun doFinish() {
        super.doFinish()
        landscapeView.context.onWeatherChange.remove(onWeatherChange)
    }

    fun getHerd(): Mood {
        return herd
    }

    /** The names the seasonal tracks use. */
    fun getMood() = herd
    fun startScene(script: Script) = runScript(script)

    /**
     * Takes effect at the next updateSeason, and only in the non-winter, non-WEST case.
     */
    fun setSkin(value: String?) {
        skin = value
    }

    /**
     * The JvmName avoids a JVM signature clash with the getter generated for the season property;
     * setBusy below needs it for the same reason.
     */
    @JvmName("seasonOf")
    fun getSeason(): String {
        return season
    }

    @JvmName("setBusyTo")
    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun getCurrentScript(): Script? {
        return script
    }

    /**
     * The listener is added and the herd refreshed before the first pick. Mode 4 or debug starts
     * with an idle gap instead of an immediate action.
     */
    override fun doStart() {
        landscapeView.context.onWeatherChange.add(onWeatherChange)
        updateHerd()
        if (landscapeView.getLandscapeContext().mode != 4 && !Debug.isDebug) {
            runNextAction()
        } else {
            scheduleIdle()
        }
        super.doStart()
    }

    /**
     * Returns false during an idle gap and for any script that is not a BaseActor. Otherwise it
     * compares the action's getState() to the listed action classes.
     */
    fun isScriptInterruptible(): Boolean {
        if (isBusyNow()) {
            return false
        }
        val current = script ?: return false
        val action = current as? BaseActor ?: return false
        if (action is GrandpaSingleActionScene && action.getState() in listOf(
                IdleAction::class
            )
        ) {
            return true
        }
        return listOf(IdleTask::class, PauseAction::class).contains(action.getState())
    }

    override fun doTick(timeDelta: Long) {
        super.doTick(timeDelta)
        // Example: a timeDelta of 16 reaches herd.update as 0.016.
        val deltaSeconds = timeDelta / 1000f
        herd.update(deltaSeconds)
    }

    fun scheduleYard(value: Int) {
        stopScript()
        updateSeason()
        startScript(ShamanScene(this, spineActor, herd, value), onDoneReset)
    }

    fun scheduleGallop(type: Int, value: Int = 0) {
        stopScript()
        updateSeason()
        startScript(ArtistScene(this, spineActor, type, value), onDoneReset)
    }

    fun scheduleJump(type: Int, value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaBench(this, spineActor, type, herd, value), onDoneReset)
    }

    fun scheduleGarden(value: Int) {
        stopScript()
        updateSeason()
        startScript(GrandpaGardenScene(this, spineActor, herd, value), onDoneReset)
    }

    /**
     * SUCCESS with a null action means the pick was handled without starting a new script.
     */
    enum class ActionStatus {
        SUCCESS,
        FAILED
    }

    companion object {
        /**
         * In debug builds the normal idle range shrinks to 8000..8001, while the long range stays
         * the same.
         */
        private val SCRIPT_IDLE_RANGE: IntRange = if (Debug.isDebug) IntRange(8000, 8001) else IntRange(20000, 30000)
        private val SCRIPT_LONG_IDLE_RANGE: IntRange = IntRange(20000, 30000)
    }
}
