package app.scene

import events.VillageEvents
import paths.Path
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Vector2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject
import sound.SoundManager
import app.cat.behavior.CatScript
import clock.ClockScene
import platform.Ticker
import rs.core.p
import app.cat.behavior.CatWalkBehavior
import app.dog.SpineActorBehavior
import app.grandma.SpeechScript
import cow.CowActor
import cow.CowScript
import events.EventBus
import horse.HorseActor
import landscape.Weather
import app.grandpa.HorseActor as GrandpaBrain
import horse.HorseScript
import village.chicken.ChickenFlock
import village.chicken.ChickenScript
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * The life of the village: the container the characters stand in, the route graph they walk, the
 * bus they talk over, and the characters themselves.
 */
class VillageLifePart(private val landscape: VillageLandscape) {
    val content = DisplayObjectContainer()
    val container get() = content
    /**
     * Renamed on the JVM because the getter of the container property already takes the name
     * getContainer.
     */
    @JvmName("containerOf")
    fun getContainer() = content
    val layer get() = content
    fun getLandscape() = content
    private val navGraphOverlay = NavGraphDebugOverlay(landscape)
    /**
     * The characters walk the same graph object that the debug overlay hands out.
     */
    val path: Path = navGraphOverlay.getNavGraph()
    /**
     * The state last logged, so that applyNavGraphFlag logs only when visibility changes.
     */
    private var navGraphShown = false
    /** The pond grandpa swims in, at node 18, and the clock whose hands show the landscape time. */
    val pond = PondWaterPart()
    val clock = ClockScene("clock", landscape.view.getScale())
    val landscapeMap get() = path
    val routes get() = path
    val pathGraph get() = path
    val events = VillageEvents()
    val effectManager get() = events
    val soundManager = SoundManager()
    val spriteFactory = SpriteFactory()
    var isDisposed = false
        private set
    val isFake get() = isDisposed
    /**
     * Set only in start(). Calling setWeather or getChickens before start() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chickens: ChickenFlock
        private set
    /** The route the cat starts on: 0 front, 1 apple tree, 2 bench, 3 backyard. */
    var catRoute = 0
    /** The cow's and the horse's start types; without one, the cow or the horse stays away. */
    var cowType: Int? = null
    /**
     * Read only in start(), so set both before it. A later change has no effect.
     */
    var horseType: Int? = null
    /** The road along the front, left to right, its ends off screen. */
    val routeIndex = listOf(24, 5, 0, 23, 1, 21, 22)
    /** The road's nodes, the route of the graph that a warned character steps off. */
    val currentNodeId get() = routeIndex
    /** The pasture row at the back, left to right, its ends off screen: the cow and the horse graze there. */
    val routeNodes = listOf(39, 38, 37, 43, 15, 10, 11, 42, 29, 30, 31, 32)
    val pastureIndex get() = routeNodes
    /** The pig's names for the two rows: the pasture row at the back and the road in front. */
    val treeSpawnIds get() = routeNodes
    val plantSpawnIds get() = routeIndex
    /**
     * Renamed on the JVM: the landscapeMap getter already takes the name getLandscapeMap.
     */
    @JvmName("landscapeMapOf")
    fun getLandscapeMap() = path
    /** The seasonal tracks that the host plays: each binds a scene to some of the characters. */
    val tracks = SeasonalScenarioBinder(this)
    fun getScene() = landscape

    /** The road node nearest to p on the side it faces (1 left, 2 right) within dist, or -1. */
    fun findNodeAhead(p: Vector2, facing: Int, dist: Float): Int = path.route(routeIndex).getNodes().values
        .filter { (it.position.x - p.x) * MathUtil.toSign(facing) > 0f }
        .filter { it.position.sub(p).length() <= dist }
        .minByOrNull { it.position.sub(p).length() }?.id ?: -1

    /** Puts the life on the stage and creates the characters, whose scripts start there. */
    fun start() {
        landscape.stage.addChild(content)
        // The flock must exist before setWeather, which updates it.
        chickens = ChickenFlock(landscape.view)
        chickens.initialize()
        chickens.updateChickens()
        // The cat is created first and visible. Its behavior reads catRoute here, so set catRoute
        // before start().
        content.addChild(spriteFactory.create("cat"))
        // After these, actorNamed finds all five. Before start() each getter throws.
        for (name in listOf("cow", "horse", "grandma", "grandpa", "dog")) content.addChild(spriteFactory.create(name).also { it.visible = false })
        getDogActor().scale = 0.09374999f
        // Grandpa and grandma live in the house, whose door is at node 2.
        listOf(getPartner(), getGrandmaActor()).forEach { it.worldPositionXZ = path.getNode(2).position }
        // The apple tree (node 8) and the well (node 33), which play along with grandpa's scenes.
        listOf("tree_spn" to 8, "well_spn" to 33).forEach { (name, nodeId) -> villageActor(name, true).worldPositionXZ = path.getNode(nodeId).position }
        // runScript comes before setBehavior, so the behavior starts inside a running script.
        cowType?.let { t -> CowScript(getCowActor()).also { getCowActor().runScript(it) }.setBehavior(CowActor(getCowActor(), t)) }
        getGrandmaActor().runScript(SpeechScript(getGrandmaActor()))
        getPartner().runScript(GrandpaBrain(getPartner()))
        // After grandpa's brain: the cart and the sleigh carry grandpa through it.
        horseType?.let { t -> HorseScript(getHorse()).also { getHorse().runScript(it) }.setBehavior(HorseActor(getHorse(), t)) }
        getDogActor().runScript(SpineActorBehavior(getDogActor()))
        // Attach the pond before placing it. When its content is null, the pond stays unplaced.
        pond.attach(landscape.view, content)
        pond.content?.setWorldPositionXZ(path.getNode(18).position)
        clock.attach(landscape, content)
        // Applied once now, then on every frame, so a change to the flag shows one frame later.
        applyNavGraphFlag()
        Ticker.add { applyNavGraphFlag() }
    }

    /** The weather turns: the characters hear of it, rain on the bus, and the flock looks for shelter. */
    fun setWeather(weather: Weather) {
        // The context holds the new weather before its listeners hear of the change.
        landscape.context.weather = weather
        landscape.context.onWeatherChange(weather)
        // Only the kind "rain" is posted on the bus. Other kinds only reach the context and the
        // chickens.
        if (weather.kind == "rain") events.post(EventBus.Event("rain", landscape))
        chickens.updateChickens()
    }

    /** Shows or hides the nav graph view by the custom JSON flag `showNavGraph`, and tells when it does. */
    private fun applyNavGraphFlag() {
        navGraphOverlay.applyDebugVisibility()
        val shown = landscape.stage.root.children.filter { it.visible && it.name?.startsWith("debug_") == true }
        // Nothing changed since the last log. For example, overlay nodes are still visible and
        // navGraphShown is already true.
        if (shown.isNotEmpty() == navGraphShown) return
        navGraphShown = !navGraphShown
        // Every visible debug_ child that is not "debug_edge" counts as a node. Three edges and
        // four others log "3 edges, 4 nodes".
        val edges = shown.count { it.name == "debug_edge" }
        p(if (navGraphShown) "nav graph shown: $edges edges, ${shown.size - edges} nodes" else "nav graph hidden")
    }

    /**
     * A new list on every call. Later changes to the flock do not reach it.
     */
    fun getChickens(): List<ChickenScript> = ArrayList<ChickenScript>().also { list -> chickens.forEachChicken { list.add(it) } }

    fun getCowActor() = actorNamed("cow")
    fun getDogActor() = actorNamed("dog")
    fun getHorse() = actorNamed("horse")
    fun getHorseActor() = getHorse()
    fun getHorseSpineActor() = getHorse()
    fun getGrandmaActor() = actorNamed("grandma")
    fun getGrandma() = getGrandmaActor()
    fun getDog() = content.getChildByName("dog")
    /**
     * Throws NoSuchElementException when no child has the name, and ClassCastException when the
     * child is not a SpineActor.
     */
    private fun actorNamed(name: String) = content.children.first { it.name == name } as SpineActor

    /** Grandma's partner: grandpa's actor. */
    fun getPartner() = actorNamed("grandpa")
    val grandpaActor get() = getPartner()
    /**
     * Renamed on the JVM: the grandpaActor getter already takes the name getGrandpaActor.
     */
    @JvmName("grandpaActorOf")
    fun getGrandpaActor() = getPartner()
    fun getCatActor() = actorNamed("cat")

    fun getBias() = Bench
    fun getSlots() = Bench
    /** The village graph, whose create gives the graph of some of its nodes. */
    fun getGraphFactory() = path
    val benchLayout get() = Bench

    /** The pig that lives in grandpa's house, created hidden when first asked for. */
    val pigActor get() = villageActor("pig", false)
    val house get() = villageActor("house", true)

    /** The named actor on the stage, or a new one, created with the given visibility and added. */
    fun villageActor(name: String, visible: Boolean) =
        content.children.firstOrNull { it.name == name } as? SpineActor
            ?: spriteFactory.create(name).also {
                it.visible = visible
                // A new actor starts its skeleton playing at once, hidden or not.
                it.spineObject.setPlaying(true)
                content.addChild(it)
            }

    /** Puts the actor that shows the skeleton among the characters. */
    fun attach(obj: SpineObject?) {
        (obj?.parent as? GlActor)?.let { content.addChild(it) }
    }

    /** The bench: how far right of its point, node 34, each grandparent sits. */
    object Bench {
        /**
         * Every actor not named "grandma" gets -40, the same seats as HumanSizes.Default.
         */
        fun offsetFor(actor: GlActor) = if (actor.name == "grandma") 40f else -40f
        fun getOffset(actor: GlActor) = offsetFor(actor)
        fun getSeatX(actor: GlActor) = offsetFor(actor)
    }

    /** Creates a character's spine actor with the script that drives it. */
    inner class SpriteFactory {
        private val counts = HashMap<String, Int>()

        fun create(name: String): SpineActor {
            val actor = SpineActor(landscape.view)
            // The count after this call. The first chicken is named "chicken", the second
            // "chicken2", the third "chicken3", and actorNamed finds only the first.
            val n = counts.merge(name, 1, Int::plus)
            actor.name = if (n == 1) name else "$name$n"
            actor.setDirectory(name)
            // Only chickens, roosters and the cat get a script here. Every other actor starts with
            // none.
            actor.script = when (name) {
                "rooster", "chicken" -> ChickenScript(actor)
                "cat" -> CatScript(actor).apply { setBehavior(CatWalkBehavior(actor, catRoute)) }
                else -> null
            }
            return actor
        }
    }
}
