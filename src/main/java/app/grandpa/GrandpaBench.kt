/*
 * Runs a grandpa sitting on a bench. setup either places him at route node 34 (flag 1) or queues a
 * walk there, then sits him down and plays the start clip for his variant. After that, pickAction
 * keeps queuing batches of FrameAction indices into the animations table, chosen by variant. Each
 * inner Action plays one clip on track 0 in begin and steps the queue in update2. Events received
 * through commandQueue subscriptions edit the queue, and the music field is shared by FrameAction,
 * onUpdate and release.
 */
package app.grandpa

import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.MoveAction
import app.welrivex.actions.RainEffect
import app.welrivex.actions.RestAction
import app.welrivex.actions.SetOffset
import app.welrivex.actions.Thinking
import app.grandpa.UmbrellaGrandpa as BaseActor
import app.scene.ActionEvents.ClickAction as ActionClick
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor
import app.dog.InteractionBehavior
import events.EventBus
import rs.lib.mp.math.Vector2
import app.grandma.SpeechScript
import app.mood.Mood
import rs.lib.mp.gl.actor.GlActor
import app.scene.ActionEvents
import app.scene.CharacterActor
import app.scene.CharacterId
import sound.Sound
import q5.RandomUtil

class GrandpaBench(controller: Controller, actor: Actor, private val variant: Int, private val mood: Mood, flags: Int = 0) : BaseActor("grandpa_bench", controller, actor, flags), EventBus.EventListener {
    /**
     * Set only by the "rain" event and never cleared here; once true, every later pickAction
     * queues the finish-and-get-up sequence instead of idles.
     */
    private var raining = false
    /**
     * Looping instrument sound started by FrameAction 9, 14 or 15 when none is set; it is panned
     * each onUpdate and stopped by frames 11 and 13 or by release.
     */
    private var music : Sound? = null
    /**
     * Plays the sit clip (index 0) once, stepping the queue on track 0 and the actor's clock each
     * update.
     */
    inner class SitAction: Action() {
        override val label = "sit"

        override fun update2(dt: Float) {
            updateCommands(0, dt)
            advanceClock(dt)
        }

        override fun begin() {
            playAnimationOnTrack(0, animations[0], false)
        }
    }

    inner class GetUpAction: Action() {
        override val label = "getup"

        override fun update2(dt: Float) {
            updateCommands(0, dt)
            advanceClock(dt)
        }

        override fun begin() {
            // Reuses the sit clip (index 0) rather than a separate clip, passing three flags to
            // playAnimationOnTrack.
            playAnimationOnTrack(0, animations[0], false, false, true)
        }
    }

    /**
     * Plays animations[frame]; the frame number also selects music side effects, e.g.
     * FrameAction(9) starts the balalaika loop and FrameAction(13) stops the current sound.
     */
    inner class FrameAction(val frame: Int): Action() {
        override val label = "action($frame)"

        override fun update2(dt: Float) {
            updateCommands(0, dt)
            advanceClock(dt)
        }

        override fun begin() {
            if (frame == 10 || frame == 12) {
                // Frames 10 and 12 are the balalaika and guitar start clips; they post music_play
                // before their clip plays.
                commandQueue.post(EventBus.Event("music_play", this@GrandpaBench, 0, true))
            }
            // A loop starts only while music is null, so repeated guitar frames 14/15 in one
            // variant 1 batch do not stack sounds; this branch plays the clip itself and returns.
            if (music == null && frame in 14..15) {
                music = playVillageSound("village_guitar_loop.ogg", true)
                playAnimationOnTrack(0, animations[frame], false)
                return
            }
            else if(music == null && frame == 9) {
                music = playVillageSound("balalaika.ogg",true)
            }
            else if(frame == 13 || frame == 11) {
                // finishing animations stop the music
                commandQueue.cancelEvent("music_play")
                // Frames 13 and 11 are the guitar and balalaika finish clips.
                music?.stop()
            }
            playAnimationOnTrack(0, animations[frame], false)

        }
    }

    inner class BookFearAction: Action() {
        override val label = "bookFear"

        override fun update2(dt: Float) {
            val track = getTracks()[0]
            // The book falls once per run, when the fear clip passes frame 121 at 30 per second
            // (121 / 30 ≈ 4.03 of track time); bookFallen stops book_fall from being posted on
            // every later update.
            if (!bookFallen && track != null && track.trackTime >= 121 / 30f) {
                bookFallen = true
                commandQueue.post(EventBus.Event("book_fall", this@GrandpaBench))
            }
            updateCommands(0, dt)
            advanceClock(dt)

            // Keeps the actor's depth one above the second coordinate of the route point at its
            // current position while the clip plays.
            glActor.worldZ = getRouteGraph().getPointAt(getCurrentPos()).getCoords()[1] + 1
        }

        override fun begin() {
            // Cleared here so this run can post book_fall once.
            bookFallen = false
            playAnimationOnTrack(0, animations[19], false)
        }
    }

    inner class BookSurpriseAction: Action() {
        override val label = "bookSurprise"

        override fun update2(dt: Float) {
            // Unlike the other actions, this one does not call advanceClock.
            updateCommands(0, dt)
        }

        override fun begin() {
            // Picks one of two voice clips from the ru folder at random.
            playSound("ru/${RandomUtil.pick(arrayOf("nu_i_nu", "yo_mayo"))}.ogg")
            playAnimationOnTrack(0, animations[20], false)
        }
    }

    inner class BookLeafAction: Action() {
        override val label = "bookLeafThrough"

        override fun update2(dt: Float) {
            updateCommands(0, dt)
        }

        override fun begin() {
            val sound = RandomUtil.pick(arrayOf("leaf_through1"))
            // The leaf sound is scheduled 1200 after the clip starts, not at once.
            playSoundDelayed(1200, "$sound.ogg")
            playAnimationOnTrack(0, animations[22], false)
        }
    }

    /**
     * Starts true, so no fall counts as pending before the first BookFearAction.begin clears it.
     */
    private var bookFallen = true

    /**
     * FrameAction numbers, canPlay, wakeUpFor and isIdleFrame all index this table, so reordering
     * it changes which clip each of them means.
     */
    private val animations = arrayOf(
        "bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_3",
        "bench/bench_idle_apple", "bench/bench_idle_feed_chicken", "bench/bench_sleep_start",
        "bench/bench_sleep_finish", "bench/bench_sleep", "balalayika/balalayka", "balalayika/balalayka_start",
        "balalayika/balalayka_finish", "guitar/guitar_start", "guitar/guitar_finish", "guitar/guitar",
        "guitar/guitar2", "reading/book_start", "reading/book_finish", "reading/book_idle",
        "reading/reaction_fear", "reading/reaction_surprise", "reading/reaction_thought",
        "reading/leaf_through", "bench/bench_sleep_reaction", "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3", "bench/bench_sleep_reaction4", "bench/pet_dog"
    )

    init {
        setGravityEnabled(false)
        setWalkAnimSpeed(0.65f)
        targets.add(villageDirector.getGrandma())
        // Factories let addCommandOf(Class, args) build these inner actions; FrameAction takes its
        // frame from the first argument, which must be an Int.
        cmdFactory.register(FrameAction::class) {
            FrameAction(it[0] as Int)
        }
        cmdFactory.register(SitAction::class) {
            SitAction()
        }
        cmdFactory.register(GetUpAction::class) {
            GetUpAction()
        }
        cmdFactory.register(BookFearAction::class) {
            BookFearAction()
        }
        cmdFactory.register(BookLeafAction::class) {
            BookLeafAction()
        }
        cmdFactory.register(BookSurpriseAction::class) {
            BookSurpriseAction()
        }
    }

    // idle frames that are dropped from the queue when rain starts
    private fun isIdleFrame(a: Action): Boolean {
        // Covers idles 0–5, the sleep loop 8, music loops 9, 14 and 15, and reading frames 18–20
        // when queued as FrameAction; start and finish clips stay in the queue.
        return a is FrameAction && (a.frame in 0..5 || a.frame in listOf(8, 9, 14, 15, 18, 19, 20))
    }

    // wakes up and looks at the actor while sleeping
    private fun wakeUpFor(b: GlActor) {
        // Acts only while track 0 holds the sleep start (6) or sleep loop (8) clip; otherwise the
        // call does nothing.
        if (listOf(animations[6], animations[8])
                .contains(trackAnims[0])
        ) {
            // Looks at b for 8000, then replaces the whole queue with the wake clip 7, three idle
            // 1 frames and a Thinking action.
            setTarget(ActionEvents.ActorTarget.TARGET, b, 8000)
            clearCommands()
            addCommandOf(FrameAction::class, 7)
            addCommandOf(FrameAction::class, 1)
            addCommandOf(FrameAction::class, 1)
            addCommandOf(FrameAction::class, 1)
            addCommandOf(Thinking::class)
        }
    }

    override fun pickAction() {
        // Variant 2 ends once animTime passes 30, the others after 180; rain ends any variant on
        // the next pick.
        val maxTime = if (variant == 2) 30f else 180f
        if (raining || animTime > maxTime) {
            // Finish clip per variant: 7 sleep, 13 guitar, 11 balalaika, 17 book. Then get-up, a
            // delay of 2, rest, ActionStart and rest follow in that order.
            when(variant) {
                0 -> addCommandOf(FrameAction::class, 7)
                1 -> addCommandOf(FrameAction::class, 13)
                2 -> addCommandOf(FrameAction::class, 11)
                3 -> addCommandOf(FrameAction::class, 17)
            }
            addCommandOf(GetUpAction::class)
            addCommandOf(DelayAction::class, 2)
            addCommandOf(RestAction::class)
            addCommandOf(ActionEvents.ActionStart::class)
            addCommandOf(RestAction::class)
            return
        }
        when (variant) {
            0 -> {
                // One pick in five (nextInt(5) == 0) sleeps: start clip 6, then n + 1 sleep loops
                // because 0..n is inclusive, e.g. n = 8 gives 9 loops, then finish clip 7.
                if (collider.nextInt(5) == 0) {
                    addCommandOf(FrameAction::class, 6)
                    val n = collider.nextInRange(8, 12)
                    for (i in 0..n) {
                        addCommandOf(FrameAction::class, 8)
                    }
                    addCommandOf(FrameAction::class, 7)
                } else {
                    // Otherwise a single frame from nextInRange(1, 5), drawn from the idle, apple
                    // and chicken clips.
                    val n = collider.nextInRange(1, 5)
                    addCommandOf(FrameAction::class, n)
                }
            }
            1 -> {
                // The frame is 12 + a, e.g. a = 2 gives 14 (guitar) and a = 3 gives 15 (guitar2),
                // repeated n + 1 times.
                val a = collider.nextInRange(2, 4)
                val n = collider.nextInRange(2, 5)
                for (i in 0..n) {
                    addCommandOf(FrameAction::class, 12 + a)
                }
            }

            2 -> {
                val n = collider.nextInRange(2, 5)
                for (i in 0..n) {
                    addCommandOf(FrameAction::class, 9)
                }
            }
            3 -> {
                val n = collider.nextInRange(7, 10)
                for (i in 0..n) {
                    addCommandOf(FrameAction::class, 18)
                    addCommandOf(BookLeafAction::class)
                    // Each of the n + 1 rounds plays idle 18 and a leaf-through, then rolls 16: 0
                    // is fear (1 in 16), 1–2 surprise, 3–4 thought clip 21, and 5–15 add nothing;
                    // this local shadows the variant property only inside the loop.
                    val variant: Int = (collider.nextInt(16))
                    when(variant) {
                        0 -> addCommandOf(BookFearAction::class)
                        1,2 -> addCommandOf(BookSurpriseAction::class)
                        3,4 -> addCommandOf(FrameAction::class, 21)
                    }
                }
            }
        }
    }

    override fun getSpeedScale(trackIndex: Int, name: String): Float {
        // Bench clips are scaled by the inverse of getBaseSpeed; any other name uses the parent's
        // scale.
        return if (name in animations) 1f / getBaseSpeed() else super.getSpeedScale(
            trackIndex,
            name
        )
    }

    override fun getRotationAnimation(walkAnim: String, up: Boolean): String? {
        return when (walkAnim) {
            // Only the sit clip has a rotation, and only when going up.
            animations[0] -> if (up) "rotation/0" else null
            else -> super.getRotationAnimation(walkAnim, up)
        }
    }

    override fun onApproachUpdate(data: CharacterActor.ApproachData) {
        // cachedActor must be set when an approach fires; only the grandma approach added in setup
        // leads to wakeUpFor.
        val f = checkNotNull(data.cachedActor)
        when (f.name) {
            "grandma" -> wakeUpFor(f)
        }
    }

    override fun canPlay(baseAnim: String): Boolean {
        // Sleep clips 6–8, reading clips 18–21 and sleep reactions 23–26 are refused; every other
        // name goes to the parent check.
        if (listOf(
                animations[6],
                animations[7],
                animations[8],
                animations[18],
                animations[19],
                animations[20],
                animations[21],
                animations[23],
                animations[24],
                animations[25],
                animations[26]
            )
                .contains(baseAnim)
        ) {
            return false
        }
        return super.canPlay(baseAnim)
    }

    override fun release() {
        // Stops the music before the parent release, then cancels the music_play and grandpa_bench
        // events posted by FrameAction and setup, and unsubscribes from the events setup
        // subscribed to.
        music?.stop()
        super.release()
        commandQueue.cancelEvent("music_play")
        commandQueue.cancelEvent("grandpa_bench")
        commandQueue.unsubscribe(this)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // A repeated sit clip chains after 0.1, and moving into the apple idle (4) has no delay.
        if (cur == next && cur == animations[0]) return 0.1f
        when (next) {
            animations[4] -> return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun setup() {
        addCommandOf(ResetSkelAction::class)
        addCommandOf(DefaultSkinAction::class)
        // The x part comes from the director's bias for this actor, with 65 on the second axis; it
        // is used both for direct placement and for the exact-offset move to node 34.
        val d = Vector2(villageDirector.getBias().offsetFor(glActor), 65f)
        // Flag 1 puts him on the bench at once; otherwise he rests, handles a click, stretches if
        // cheerful with no dog nearby, then moves to node 34.
        if (hasFlag(1)) {
            val p = getRouteGraph().getNode(34).getPosition()
            glActor.setWorldPositionXZ(p.add(d))
        } else {
            addCommandOf(RestAction::class)
            addCommandOf(ActionClick::class, 0)
            if (mood.isCheerful() && !this.isDogNearby()) {
                addCommandOf(StretchAction::class)
            }

            addCommandOf(SetOffset::class, d)
            addCommandOf(
                MoveAction::class,
                34,
                MoveAction.MoveType.MOVE_OFFSET_EXACT
            )

        }

        addCommandOf(SitAction::class)
        // Start clips per variant: 12 guitar, 10 balalaika, 16 book; variant 0 starts from the sit
        // alone.
        when (variant) {
            1 -> addCommandOf(FrameAction::class, 12)
            2 -> addCommandOf(FrameAction::class, 10)
            3 -> addCommandOf(FrameAction::class, 16)
        }

        super.setup()
        commandQueue.subscribe("rain", this)
        commandQueue.subscribe("appear", this)
        commandQueue.subscribe("disappear", this)
        commandQueue.subscribe("dog_bark", this)
        commandQueue.subscribe("beware_road", this)
        commandQueue.subscribe("interaction_request", this)
        // Registers the grandma approach that onApproachUpdate reacts to.
        addApproach(CharacterActor.ApproachData("grandma", null, 100f, 0, false))
        // Posted here and cancelled by name in release.
        commandQueue.post(EventBus.Event("grandpa_bench", this, 0, true))
    }

    override fun onUpdate(now: Long) {
        super.onUpdate(now)
        // Pans the music on every update while a sound is held.
        music?.also {
            updateSoundPan(it)
        }
    }

    override fun onEvent(event: Any?) {
        // Casts without a check, so only EventBus.Event instances may be delivered.
        handleEvent(event as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        when (event.name) {
            "rain" -> {
                raining = true
                // Dropping idle frames lets the queue empty sooner, so pickAction can queue the
                // rain get-up sequence.
                removeCmdIf { isIdleFrame(it) }
                addCommandOf(RainEffect::class)
            }
            "appear" -> {
                val e = checkNotNull(event.data)
                // A tractor that appears becomes the look target.
                if (e.glActor.name == "tractor") {
                    setTarget(ActionEvents.ActorTarget.TARGET, e.glActor)
                }
            }
            "disappear" -> {
                val e = checkNotNull(event.data)
                // The target is cleared only if it is still that tractor, so a target set
                // meanwhile by wakeUpFor is kept.
                if (e.glActor.name == "tractor" && e.glActor == target) {
                    setTarget(ActionEvents.ActorTarget.RANDOM)
                }
            }
            "dog_bark", "beware_road" -> {
                val b = checkNotNull(event.data?.glActor)
                wakeUpFor(b)
            }
            "interaction_request" -> {
                val e = checkNotNull(event.data)
                val script = checkNotNull(e.glActor.script)
                // Grandma gets 1 only when her script is ready and the current command is
                // FrameAction 6 or 8 (sleep start or loop), else 0; a dog interaction for GRANDPA
                // gets 1.
                if (e.glActor == villageDirector.getGrandma() && script is SpeechScript) {
                    val a = getCurrentCmd()
                    val readyFlag =
                        if (script.isReadyForInteraction() && a is FrameAction) {
                            a.frame == 6 || a.frame == 8
                        } else false
                    commandQueue.post(
                        EventBus.Event("interaction_response", this, if (readyFlag) 1 else 0)
                    )
                } else if (e.glActor == villageDirector.getDog() && e is InteractionBehavior && e.getHuman() == CharacterId.GRANDPA) {
                    commandQueue.post(EventBus.Event("interaction_response", this, 1))
                }
            }
        }
    }

    companion object
}
