package app.scene

import events.VillageEvents
import paths.Path
import rs.lib.mp.pixi.DisplayObjectContainer
import sound.SoundManager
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

    /** Puts the life on the stage and creates the characters, whose scripts start there. */
    fun start() {
        landscape.stage.addChild(content)
        chickens = ChickenFlock(landscape.view)
        chickens.initialize()
        chickens.updateChickens()
    }

    fun getChickens(): List<ChickenScript> = ArrayList<ChickenScript>().also { list -> chickens.forEachChicken { list.add(it) } }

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
                else -> null
            }
            return actor
        }
    }
}
