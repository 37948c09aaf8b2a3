package app.scene

import events.VillageEvents
import paths.Path
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.pixi.DisplayObjectContainer
import sound.SoundManager
import app.cat.behavior.CatScript
import app.cat.behavior.CatWalkBehavior
import horse.HorseActor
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
    val path: Path = NavGraphDebugOverlay(landscape).getNavGraph()
    val landscapeMap get() = path
    val events = VillageEvents()
    val effectManager get() = events
    val soundManager = SoundManager()
    val spriteFactory = SpriteFactory()
    var isDisposed = false
        private set
    lateinit var chickens: ChickenFlock
        private set
    /** The route the cat starts on: 0 front, 1 apple tree, 2 bench, 3 backyard. */
    var catRoute = 0
    /** The cow's and the horse's start types; without one, the cow or the horse stays away. */
    var cowType: Int? = null
    var horseType: Int? = null
    /** The road along the front, left to right, its ends off screen. */
    val routeIndex = listOf(24, 5, 0, 23, 1, 21, 22)
    /** The pasture row at the back, left to right, its ends off screen: the cow and the horse graze there. */
    val routeNodes = listOf(39, 38, 37, 43, 15, 10, 11, 42, 29, 30, 31, 32)
    val pastureIndex get() = routeNodes

    /** Puts the life on the stage and creates the characters, whose scripts start there. */
    fun start() {
        landscape.stage.addChild(content)
        chickens = ChickenFlock(landscape.view)
        chickens.initialize()
        chickens.updateChickens()
        content.addChild(spriteFactory.create("cat"))
        for (name in listOf("cow", "horse", "grandma")) content.addChild(spriteFactory.create(name).also { it.visible = false })
        horseType?.let { t -> HorseScript(getHorse()).also { getHorse().runScript(it) }.setBehavior(HorseActor(getHorse(), t)) }
    }

    fun getChickens(): List<ChickenScript> = ArrayList<ChickenScript>().also { list -> chickens.forEachChicken { list.add(it) } }

    fun getCowActor() = actorNamed("cow")
    fun getHorse() = actorNamed("horse")
    fun getHorseActor() = getHorse()
    fun getHorseSpineActor() = getHorse()
    fun getGrandmaActor() = actorNamed("grandma")
    private fun actorNamed(name: String) = content.children.first { it.name == name } as SpineActor

    /** Grandma's partner: grandpa's actor. */
    fun getPartner() = actorNamed("grandpa")

    fun getBias() = Bench

    /** The bench: how far right of its point, node 34, each grandparent sits. */
    object Bench {
        fun offsetFor(actor: GlActor) = if (actor.name == "grandma") 40f else -40f
    }

    /** Creates a character's spine actor with the script that drives it. */
    inner class SpriteFactory {
        private val counts = HashMap<String, Int>()

        fun create(name: String): SpineActor {
            val actor = SpineActor(landscape.view)
            val n = counts.merge(name, 1, Int::plus)
            actor.name = if (n == 1) name else "$name$n"
            actor.setDirectory(name)
            actor.script = when (name) {
                "rooster", "chicken" -> ChickenScript(actor)
                "cat" -> CatScript(actor).apply { setBehavior(CatWalkBehavior(actor, catRoute)) }
                else -> null
            }
            return actor
        }
    }
}
