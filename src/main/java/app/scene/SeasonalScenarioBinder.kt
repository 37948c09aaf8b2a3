/*
 * Wires per-season actor scenarios (summer, autumn, winter) onto VillageLifePart's actor sources
 * and configures the music track. Each handler follows one pattern: build a script for the actor,
 * run it on the actor, then give it either a scene or a behavior. Any other track id binds nothing
 * but still sets up the music. Every call adds new subscriptions, and nothing here removes earlier
 * ones.
 */
package app.scene

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.cat.behavior.CatBehavior
import app.cat.behavior.CatWalkBehavior as CatPlayBehavior
import app.cat.behavior.CatScript
import app.dog.DiggingBehavior
import app.dog.DogScript
import app.dog.SeatBehavior
import app.dog.SpineActorBehavior
import app.grandma.GrandmaBench
import app.grandma.GrandmaMilkCow
import app.grandma.SpeechScript
import app.grandpa.GrandpaFishing
import app.grandpa.HorseActor as GrandpaScript
import app.grandpa.GrandpaSkiScene
import app.grandpa.GrandpaWorkoutScene
import app.grandpa.SkatingGrandpa
import cow.CowActor as CowBehavior
import cow.CowScript
import horse.HorseActor as HorseBehavior
import horse.HorseScript
import rs.core.task.TaskEvent
import rs.core.task.WaitTask

/**
 * Binds per-track actor scenarios and configures the landscape music track.
 */
class SeasonalScenarioBinder(private val life: VillageLifePart) {

    fun onSceneStart() {
    }

    /** Binds the actor scenarios for [trackId] and configures the music track. */
    fun playTrack(trackId: String) {
        // Winter binds grandpa, grandma, dog, cat and horse, autumn binds grandpa, cow, cat and
        // dog, and summer binds grandpa, grandma, dog and cow.
        when (trackId) {
            "summer" -> bindSummerEvents()
            "autumn" -> bindAutumnEvents()
            "winter" -> bindWinterEvents()
        }
        // The track loops only for autumn; volume 0.16, radius 250 and pan 0.5 are applied for
        // every track id.
        val musicPlayer = getMusicPlayer().getStage().getMusicController().getTrack()
        musicPlayer.setLoop(trackId == "autumn")
        musicPlayer.setVolume(0.16f)
        musicPlayer.setRadius(250f)
        musicPlayer.setPan(0.5f)
    }

    // ── Track-specific scenario binders ───────────────────────────────────

    private fun bindWinterEvents() {
        life.getGrandpaActor().subscribe { actor -> runThroughScene(actor) }
        life.getGrandmaActor().subscribe { actor -> playGrandmaRest(actor) }
        life.getDogActor().subscribe { actor -> playDogDigging(actor) }
        life.getCatActor().subscribe { actor -> playCatIdle(actor) }
        life.getHorseActor().subscribe { actor -> walkFarAway(actor) }
    }

    private fun bindAutumnEvents() {
        life.getGrandpaActor().subscribe { actor-> playAutumnLeaves(actor)}
        life.getCowActor().subscribe { actor-> startCowActor(actor)}
        life.getCatActor().subscribe { actor-> playCatWalk(actor)}
        life.getDogActor().subscribe { actor-> playPetting(actor)}
    }

    private fun bindSummerEvents() {
        life.getGrandpaActor().subscribe { actor-> playGoldenFish(actor)}
        life.getGrandmaActor().subscribe { actor-> playGrandmaBench(actor)}
        life.getDogActor().subscribe { actor-> placeDogByPond(actor)}
        life.getCowActor().subscribe { actor-> playFarGraze(actor)}
    }

    // Actor-specific scenario helpers

    // Summer — grandpa goes fishing
    private fun playGoldenFish(actor: Actor) {
        // The skin is set before the script runs, and the fishing scene in goldenFish mode is
        // started only after that.
        val grandpaScript = GrandpaScript(actor)
        grandpaScript.setSkin("naked_flowers")
        actor.runScript(grandpaScript)
        val fishing = GrandpaFishing(grandpaScript, life.getGrandpaActor())
        fishing.setMode("goldenFish")
        grandpaScript.startScene(fishing)
    }

    // Summer — the dog is placed next to graph node 18
    private fun placeDogByPond(actor: Actor) {

        val dogScript = DogScript(actor)
        actor.runScript(dogScript)

        // The dog is placed relative to node 18 of the landscape map: 180 left and 10 nearer in z,
        // so a node at (270, z) puts it at x = 90.
        val pondNode = life.getLandscapeMap().getNode(18).point
        actor.setWorldX(pondNode.values[0]-180f)
        actor.setWorldZ(pondNode.values[1]-10f)

        actor.setVisible(true)
        // Visibility and facing are set right after placement, before the behavior is attached.
        actor.setDirection(2)
        dogScript.setBehavior(SpineActorBehavior(life.getDogActor()))

    }

    private fun playGrandmaBench(actor: Actor) {
        val grandmaScript = SpeechScript(actor)
        actor.runScript(grandmaScript)
        grandmaScript.startScene(GrandmaBench(grandmaScript, life.getGrandmaActor(), 0))
    }

    private fun playFarGraze(actor: Actor) {
        val cowScript = CowScript(actor)
        actor.runScript(cowScript)

        val graze = CowBehavior(life.getCowActor(), 0)
        graze.setGrazeMode("far_graze")
        cowScript.setBehavior(graze)
    }

    // Winter — grandpa runs through, then jumps after a delay
    private fun runThroughScene(actor: Actor) {
        val grandpaScript = GrandpaScript(actor)
        actor.runScript(grandpaScript)
        // The ski scene reuses the script's current mood.
        val ski = GrandpaSkiScene(grandpaScript, actor, grandpaScript.getMood())
        ski.setMode("run_through")
        // The wait starts just before the ski scene, so the jump follows 2700 after the
        // run-through begins, on the same script and actor.
        val watcher = WaitTask(2700L)
        watcher.onFinishCallbackFun = { e -> jumpAfterRunThrough(grandpaScript, actor, e)}
        watcher.start()
        grandpaScript.startScene(ski)
    }

    private fun jumpAfterRunThrough(script: GrandpaScript, actor: Actor, e: TaskEvent) {
        // The jump scene is built with the script's mood as it is when the wait ends.
        val jumpScene = SkatingGrandpa(script, actor, script.getMood())
        jumpScene.setMode("jump")
        script.startScene(jumpScene)
    }

    // Winter — grandma rests
    private fun playGrandmaRest(grandmaActor: Actor) {
        val script = SpeechScript(grandmaActor)
        grandmaActor.runScript(script)
        script.rest(3.toUInt())
    }

    // Winter — dog digging
    private fun playDogDigging(dogActor: Actor) {
        val script = DogScript(dogActor)
        dogActor.runScript(script)
        script.setBehavior(DiggingBehavior(life.getDogActor(), 0))

    }

    // Winter — cat
    private fun playCatIdle(catActor: Actor) {
        val script = CatScript(catActor)
        catActor.runScript(script)
        script.setBehavior(CatBehavior(catActor))
    }

    // Winter — horse walks far away
    private fun walkFarAway(horseActor: Actor) {
        val script = HorseScript(horseActor)
        horseActor.runScript(script)
        // The horse behavior gets 6 where the cow and dog behaviors get 0; it is switched to
        // far_walk before it is attached.
        val farWalk = HorseBehavior(life.getHorseActor(), 6)
        farWalk.setWalkMode("far_walk")
        script.setBehavior(farWalk)
    }

    // Autumn — the cow runs its script; the grandma milks it once she is available
    private fun startCowActor(cowActor: Actor) {
        val script = CowScript(cowActor)
        cowActor.runScript(script)
        // The cow's script runs no behavior of its own: the cow comes in from the right edge, to be milked.
        script.setBehavior(CowBehavior(cowActor, 0))

        // This grandma subscription is made only once a cow actor arrives, so milking is never
        // wired up without a cow, and each cow delivery adds another subscription.
        life.getGrandmaActor().subscribe { grandmaActor -> instantMilk(grandmaActor)}
    }

    private fun instantMilk(grandmaActor: Actor) {
        val grandmaScript = SpeechScript(grandmaActor)
        grandmaActor.runScript(grandmaScript)
        // Milking is created with a count of 3 and run in instant_milk mode.
        val milkCow = GrandmaMilkCow(grandmaScript, life.getGrandmaActor(), 3.toUInt())
        milkCow.setMode("instant_milk")
        grandmaScript.startScene(milkCow)
    }

    // Autumn — cat
    private fun playCatWalk(catActor: Actor) {

        val script = CatScript(catActor)
        catActor.runScript(script)

        script.setBehavior(CatPlayBehavior(catActor))
    }

    // Autumn — dog
    private fun playPetting(dogActor: Actor) {
        val script = DogScript(dogActor)
        dogActor.runScript(script)
        script.setBehavior(SeatBehavior(life.getDogActor()))
    }

    // Autumn — grandpa
    private fun playAutumnLeaves(grandpaActor: Actor) {
        val grandpaScript = GrandpaScript(grandpaActor)
        grandpaActor.runScript(grandpaScript)
        // The workout scene is created with argument 1 and the script's current mood, then set to
        // autumn mode before it starts.
        val blowLeaves = GrandpaWorkoutScene(grandpaScript, life.getGrandpaActor(), 1, grandpaScript.getMood())
        blowLeaves.setMode("autumn")
        grandpaScript.startScene(blowLeaves)
    }

    /**
     * The scene from VillageLifePart supplies the stage whose music controller playTrack
     * configures.
     */
    fun getMusicPlayer() = life.getScene()

}
