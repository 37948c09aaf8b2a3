/*
 * Runs a small flock of one rooster and three or four chickens in the village landscape, and each
 * actor is driven by its ChickenScript. initialize must be called first: it flips a coin to enable
 * animation, places every actor at one shared graze spot, and starts a timer. That timer's
 * listener alternates between putting the flock on short cooldowns and sending it back to graze.
 * updateChickens, feed and scareAtSpot are entry points that re-add actors to the shared container
 * and steer their scripts by weather and distance. disposeAll disposes the actors and drops the
 * timer listeners.
 */
package village.chicken

import app.scene.VillageLandscape
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import rs.lib.mp.math.Vector2
import rs.lib.mp.pixi.DisplayObject
import platform.Platform.random as Random
import landscape.LandscapeView
import time.Timer

class ChickenFlock(private val view: LandscapeView) {
    private var isAnimationEnabled = false
    /**
     * Read lazily, but it resolves to the same villageLife object as landscape below; the actors
     * initializer already reaches its spriteFactory during construction.
     */
    private val villageModel by lazy { (view.root as VillageLandscape).villageLife }
    private val landscape = view.root as VillageLandscape
    private val container = landscape.villageLife.container
    /**
     * Starts with a ten-minute delay; scheduleShowHide later switches it between 7 and 10 minutes
     * per phase.
     */
    private val eventTimer = Timer(10 * 60_000L)
    /**
     * The upper bound is exclusive, so this gives 3 or 4 chickens, or 4 or 5 actors counting the
     * rooster.
     */
    private val chickenCount = Random.nextInt(3, 5)
    private val grazeSpots = listOf(25, 34, 23)
    /**
     * The rooster is always first, and every actor's script is later cast to ChickenScript, so the
     * factory must attach that script type.
     */
    private val actors = mutableListOf<Actor>().apply {
        add(villageModel.spriteFactory.create("rooster"))
        repeat(chickenCount) { add(villageModel.spriteFactory.create("chicken")) }
    }

    private fun isSheltered(): Boolean = landscape.context.weather.isSheltered
    /**
     * Does nothing until initialize has enabled animation; because it walks each child, an actor
     * with several children is added to the container and set up once per child.
     */
    fun updateChickens() {
        if (!isAnimationEnabled) return
        actors.forEach { actor ->
            val script = actor.script as ChickenScript
            actor.forEachChild { setupChicken(this, actor, script, it) }
        }
    }

    /**
     * Sends the actor to spot 25 whatever its current graze spot, so after a hide phase the whole
     * flock gathers there.
     */
    private fun addAndGraze(actor: Actor, script: ChickenScript) {
        container.addChild(actor)
        script.graze(25)
    }

    /**
     * Running chickens are left alone; any other gets a cooldown under half a second, after which
     * ChickenScript.onTick makes it run away.
     */
    private fun addAndStartCooldown(actor: Actor, script: ChickenScript) {
        container.addChild(actor)
        if (!script.isRunMode) {
            script.startCooldown(Random.nextInt(500))
        }
    }

    /**
     * Visits the rooster as well as the chickens.
     */
    fun forEachChicken(callback: (ChickenScript) -> Unit) {
        actors.forEach { actor ->
            val script = actor.script as ChickenScript
            callback(script)
        }
    }
    companion object {
        // Sends a chicken running to the spot when it stands within the radius of the drop position
        private fun scareNear(dropPos: Vector2, radius: Float, spotId: Int, script: ChickenScript) {
            val diff = Vector2(script.actor.worldX, script.actor.worldZ) - dropPos
            // Compares squared lengths to avoid a square root: a chicken 60 across and 80 deep
            // from the drop gives 3600 + 6400 = 10000, which equals 100 squared and still counts.
            if (diff.values[0] * diff.values[0] + diff.values[1] * diff.values[1] <= radius * radius) {
                script.runTo(spotId)
                // Queued after runTo so the peck of 20 to 25 seconds starts once the run has been
                // queued.
                script.addCommand(script.PeckAction(Random.nextInt(20000, 25000)))
            }
        }

        /**
         * In sheltered weather, a chicken settled at its graze spot gets a 20 to 28 second
         * cooldown, unless one is already pending; in clear weather, a running chicken is sent
         * back to graze at 25. In any other state the actor is only re-added to the container.
         */
        private fun setupChicken(flock: ChickenFlock, actor: Actor, script: ChickenScript, child: DisplayObject) {
            flock.container.addChild(actor)
            if (flock.isSheltered()) {
                if (script.isAtFeedSpot()) {
                    script.startCooldown(Random.nextInt(20000, 28000))
                }
            } else if (script.isRunMode) {
                script.graze(25)
            }
        }

        /**
         * scatter must come first: it places the actor and sets grazeSpot to spotId, so graze then
         * finds target equal to grazeSpot and walks with an offset instead of routing.
         */
        private fun initChicken(actor: Actor, spotId: Int, child: DisplayObject) {
            val script = actor.script as ChickenScript
            script.scatter(spotId)
            script.graze(spotId)
        }


    }

    fun feed(spotId: Int) = scareAtSpot(spotId)

    /**
     * The drop point is the graph node's position, and only actors within 100 units of it react.
     */
    fun scareAtSpot(spotId: Int) {
        val dropPos = villageModel.landscapeMap.getNode(spotId).position
        forEachChicken { scareNear(dropPos, 100f, spotId, it) }
    }

    // Alternates the flock between the "show" and "hide" phases on each timer tick
    private fun scheduleShowHide() {
        eventTimer.setPhase("show")
        val dispatcher = eventTimer.dispatcher
        // Clearing first keeps repeated calls from stacking listeners on the shared timer.
        dispatcher.clear()
        dispatcher.addListener { _ ->
            val isSheltered = landscape.context.weather.isSheltered
            // With animation off, the listener still flips phases but touches no actor.
            val activeChickens = if (isAnimationEnabled) actors else emptyList()
            if (eventTimer.phase == "show") {
                // In the show phase every active actor gets a short cooldown, and the next tick
                // comes seven minutes later in the hide phase.
                activeChickens.forEach { actor ->
                    val script = actor.script as ChickenScript
                    actor.forEachChild { chicken ->
                        addAndStartCooldown(actor, script)
                    }
                }
                eventTimer.setPhase("hide")
                eventTimer.setDelay(7 * 60_000L)
            } else {
                // While sheltered, the phase stays "hide" and the check repeats every ten minutes
                // until the weather clears.
                if (!isSheltered) {
                    activeChickens.forEach { actor ->
                        val script = actor.script as ChickenScript
                        actor.forEachChild { addAndGraze(actor, script) }
                    }
                    eventTimer.setPhase("show")
                }
                eventTimer.setDelay(10 * 60_000L)
            }
        }
        eventTimer.start()
    }

    fun disposeAll() {
        // Already disposed actors are skipped; afterwards the list and the timer's listeners are
        // empty, so later ticks reach no actor.
        actors.forEach { actor ->
            if (!actor.isDisposed) {
                actor.dispose()
            }
        }
        actors.clear()
        eventTimer.dispatcher.clear()
    }



    fun initialize() {
        // nextFloat lies in [0, 1), so animation is enabled on about half of initializations.
        isAnimationEnabled = Random.nextFloat() > 0.5f
        if (isAnimationEnabled) {
            // One spot drawn from 25, 34 and 23 is shared by the whole flock.
            val spotId = grazeSpots.random(Random)
            actors.forEach { actor -> actor.forEachChild { chicken -> initChicken(actor, spotId, chicken) } }
        }
        // The timer starts even when animation is off.
        scheduleShowHide()
    }
}
