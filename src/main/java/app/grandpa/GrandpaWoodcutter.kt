/*
 * Runs a grandpa's woodcutting routine as a queue of commands. buildSchedule places the view near
 * route node 2 and, unless flag 1 is set, rests, handles a click and walks to node 35. It then
 * queues a start animation, a mood-driven run of chop, fail, idle and sweat steps, a finish
 * animation, wood collection and a walk back to node 2. initActor builds a hidden firewood
 * skeleton that CollectAction later shows. After scheduling, the class listens for "rain" on the
 * command queue to drop pending chop and animation commands; reset removes that listener and the
 * firewood child.
 */
package app.grandpa

import app.grandpa.UmbrellaGrandpa as BaseActor
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import events.EventBus
import rs.lib.mp.math.Vector2
import app.mood.Mood
import q5.RandomUtil as RandomUtils
import app.scene.ActionEvents
import app.welrivex.actions.Action
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.PlayAnimation
import core.Clock
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.sqrt

class GrandpaWoodcutter(controller: Controller, actor: Actor, mood: Mood, flags: Int = 0) : BaseActor("grandpa_woodcutter", controller, actor, flags), EventBus.EventListener {
  private val mood: Mood
  private val animNames = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")
  /**
   * Derived as 1 / baseSpeed, for example 0.5 when baseSpeed is 2, and used as the duration of the
   * chop, fail and collect animations.
   */
  private var chopInterval: Float

  init {
    this.mood = mood
    chopInterval = 1f / baseSpeed
    // These factories let addCommandOf build the two inner actions; a chop expects its arguments
    // in the order animation name, then sound name.
    cmdFactory.register(CollectAction::class) { x -> newCollectAction(x) }
    cmdFactory.register(ChopAction::class) { x -> newChopAction(x) }
  }

  private fun attachActor(child: Actor) {
    val svd = getVillageDirector()
    // The firewood is attached to the landscape only when the director is not fake, so under a
    // fake director it never joins the scene.
    if (!svd.isFake) {
      val container = svd.getLandscape()
      container.addChild(child)
    }
  }

  override fun clearState() {
  }

  override fun initActor() {
    super.initActor()
    val firewood = Actor(landscape)
    firewood.setVisible(false)
    firewood.setName("firewood")
    firewood.setPath("grandpa")
    firewood.setAtlasName("grandpa")
    firewood.setSkeletons(arrayOf("firewood.skel"))
    firewood.setAnimationName("animation")
    firewood.setScale(1f)
    firewood.onReady { _ -> attachActor(firewood) }
  }

  override fun getRotationAnimation(walkAnim: String, reverse: Boolean): String? {
    // animNames[1] is the finish animation, so both finishing and collecting use rotation
    // "rotation/0".
    if (walkAnim == animNames[1] || walkAnim == "woodcutter/choop_wood_collect") {
      return "rotation/0"
    }
    else {
      return super.getRotationAnimation(walkAnim, reverse)
    }
  }

  override fun getAnimationDuration(trackIndex: Int, name: String): Float {
    // "woodcutter/choop_wood_fail_2" is not listed here, so it keeps the duration from super.
    return when (name) {
      "woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_collect" -> this.chopInterval
      else -> super.getAnimationDuration(trackIndex, name)
    }
  }

  fun onRainEvent(event: EventBus.Event) {
    // Events of any other type are ignored.
    if (event.getType() == "rain") removeCmdIf { e -> isDroppedByRain(e as Action) }
  }

  override fun reset() {
    super.reset()
    commandQueue.removeListener(this)
    removeChildActor("firewood")
  }

  private fun isDroppedByRain(e: Action): Boolean {
    return e is PlayAnimation || e is ChopAction
  }

  override fun buildSchedule() {
    val woodcutterNode = this.routeGraph.getNode(2)
    val pos = woodcutterNode.getPosition()
    this.view.setWorldX(pos.getCoordinates()[0])
    // The view starts 2 units along z past node 2.
    this.view.setWorldZ(pos.getCoordinates()[1] + 2f)
    this.view.setVisible(false)
    this.addCommandOf(BaseActor.ResetSkelAction::class)
    this.addCommandOf(BaseActor.DefaultSkinAction::class)
    // With flag 1 the actor is placed straight at node 35, which skips the rest, click, stretch
    // and walk there.
    if (this.hasFlag(1)) {
      val targetNode = this.routeGraph.getNode(35)
      val targetPos = targetNode.getPosition()
      this.view.setWorldX(targetPos.getCoordinates()[0])
      this.view.setWorldZ(targetPos.getCoordinates()[1])
    }
    else {
      this.addCommandOf(RestAction::class)
      this.addCommandOf(ActionEvents.ClickAction::class, 0)
      if (mood.isTired() && !isBusy()) this.addCommandOf(BaseActor.StretchAction::class)
      this.addRouteToNodeDirect(2, 35)
    }
    this.addCommandOf(PlayAnimation::class, this.animNames[0])
    val rnd = RandomUtils.create(Clock.now())
    // Capped at 8; energy 0.3 gives 5 chops, energy 0.5 gives 9, which is capped to 8, and energy
    // 0 queues none.
    val numChops = minOf((mood.energy * 18f).toInt(), 8)
    // chop a few times, with random failures and sweat breaks
    for (i in 0..<numChops) {
      // A draw of 0 or 1 queues one of two failure variants; any other value queues a successful
      // chop.
      when (rnd.nextInt(0, 5)) {
        0 -> this.addCommandOf(ChopAction::class, "woodcutter/choop_wood_fail", "chop_fail.ogg")
        1 -> this.addCommandOf(ChopAction::class, "woodcutter/choop_wood_fail_2", "chop_fail.ogg")
        else -> {
          this.addCommandOf(ChopAction::class, "woodcutter/choop_wood", "chop.ogg")
          // After a successful chop, an idle pause always follows at an activity count of 1,
          // follows about a third of the time at 2, and never follows otherwise.
          if (mood.getActivityCount() == 1 || (mood.getActivityCount() == 2 && rnd.nextFloat() < 0.33f)) {
            this.addCommandOf(PlayAnimation::class, "woodcutter/choop_wood_idle")
          }
        }
      }
      // Energy 0.19 gives 0.5 × 0.9 = 0.45; full energy gives 0, so the actor never sweats.
      val sweatChance = 0.5f * sqrt(1f - mood.getEnergy())
      if (rnd.nextFloat() < sweatChance) {
        this.addCommandOf(PlayAnimation::class, this.animNames[2])
      }
    }
    this.addCommandOf(PlayAnimation::class, this.animNames[1])
    this.addCommandOf(CollectAction::class)
    this.addCommandOf(ActionEvents.TurnCommand::class, 1)
    this.addRouteToNodeDirect(35, 2)
    this.addCommandOf(MoveAction::class, 2, MoveAction.MoveType.MOVE)
    this.addCommandOf(RestAction::class)
    this.addCommandOf(ActionEvents.ActionStart::class)
    this.addCommandOf(IdleAction::class)
    super.buildSchedule()
    // Registered after the whole schedule is queued, and removed again in reset.
    commandQueue.addListener("rain", this)
  }

  override fun onEvent(event: Any?) {
    onRainEvent(event as EventBus.Event)
  }

  private fun newCollectAction(args: Array<out Any?>): Action {
    return CollectAction()
  }

  private fun newChopAction(args: Array<out Any?>): Action {
    // These positions match the addCommandOf calls in buildSchedule.
    val animName = args[0] as String
    val soundName = args[1] as String
    return ChopAction(animName, soundName)
  }

  companion object {
  }

  inner class CollectAction() : Action() {
    private val actionName = "collect"

    override val label: String get() {
      return actionName
    }

    override fun update2(delta: Float) {
      simpleStateUpdate(0, delta) { showWoodPile() }
    }

    fun showWoodPile() {
      // Reveals the firewood child created in initActor at offset (-10, -91).
      showProp(0, 2, "firewood", null, 0.0f, 1f, Vector2(0f), Vector2(-10f, -91f), 0.5f)
    }

    override fun begin() {
      setAnimation(0, "woodcutter/choop_wood_collect", false)
    }
  }

  inner class ChopAction(private val animName: String, private val soundName: String) : PlayAnimation(animName) {
    override fun begin() {
      val entry = setAnimation(0, this.animName, false)
      // The listener is attached only to the entry that setAnimation returns; a null entry means
      // no chop sound plays.
      entry?.setListener { state: SpineAnimationState, index: Int, e: SpineTrackEntry, type: String -> onChopEvent(state, index, e, type) }
    }

    private fun onChopEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
      // Only events reported on track 5 play sound; a "snd" event creates this action's sound and
      // updates its pan.
      if (trackIndex != 5) return
      when (eventName) {
        "snd" -> updateSoundPan(createSound(this.soundName))
      }
    }
  }
}
