/*
 * Runs a grandpa scene at a tree: he kicks and shakes it, looks at the sky, and in summer collects
 * apples and then juggles or eats them, with season-specific animations. addActions queues
 * TreeAction and ShakeMegaAction steps according to flag 1 and the season. Each step plays a
 * grandpa animation on track 0 and a matching animation on the tree's own spine. Some steps also
 * play an extra "tree_add" layer, picked by the three index helpers. A "rain" event replaces the
 * scene with an umbrella sequence, and once onReset runs, onUpdate fades the extra layer out.
 */
package app.grandpa

import rs.lib.mp.pixi.ColorTransform
import events.EventBus
import math.Easing
import rs.lib.mp.math.Vector2
import app.mood.Mood
import app.welrivex.actions.Action
import app.welrivex.actions.DelayAction
import app.welrivex.actions.IdleAction
import app.welrivex.actions.RestAction
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class GrandpaAppleTree(controller: Controller, actor: SpineActor, private val mood: Mood, flags: Int = 0) :
    UmbrellaGrandpa("grandpa_apple_tree", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    /**
     * Grandpa animations, indexed by TreeAction: 0 kick, 1 shake, 2 mega shake, 3 juggle, 4 look
     * at the sky, 7 collection, 8 eat. Entries 5 and 6 are reached only through
     * winterAdjustedIndex.
     */
    private val animationNames = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat"
    )
    /**
     * Animations for the tree's own spine. Entry 8, "idle", is set looping once a step's
     * animations finish. Entry 3 is used only by ShakeMegaAction outside autumn and winter.
     */
    private val shortAnimationNames = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )
    /**
     * Animations for the extra "tree_add" layer. Entry 2 is also the one it starts with in
     * initActor.
     */
    private val treeAnimationNames = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega"
    )
    private val treeSpine: SpineObject get() = treeActor.spine
    private val treeAddSpineObject: SpineObject? get() = treeAddActor?.spine
    /**
     * Looked up by name on every access rather than cached. The cast throws if the child is
     * missing or is not a SpineActor.
     */
    private val treeActor: SpineActor get() = container.getChildByName("tree_spn") as SpineActor
    private val summerSeasons = listOf("summer")
    private var fadeEnabled = false
    /**
     * Computed once, at construction, from speedScale. getAnimationDuration returns it for every
     * scene animation whatever speed is asked.
     */
    private var speedFactor = 1f / speedScale
    private var treeAddActor: SpineActor? = null

    init {
        actionFactories.add(TreeAction::class) {
            TreeAction(it[0] as Int)
        }

        actionFactories.add(ShakeMegaAction::class) {
            ShakeMegaAction()
        }
    }

    // Index into animationNames, switched to the winter variant where one exists
    private fun winterAdjustedIndex(index: Int): Int {
        var index = index
        // Only 2 and 0 change, and only in winter: 2 becomes 6 (the winter mega shake) and 0
        // becomes 5 (the winter kick). All other indices and seasons pass through.
        when (index) {
            2 -> if (landscape.context.seasonState.seasonId == "winter") {
                index = 6
            }
            0 -> if (landscape.context.seasonState.seasonId == "winter") {
                index = 5
            }
        }
        return index
    }

    // Index into shortAnimationNames for the tree reacting to the given action
    private fun seasonalAnimIndex(index: Int): Int {
        var index = index
        // Example: kick 0 becomes 4 in autumn and 6 in winter; 2 or 3 becomes 5 in autumn and 7 in
        // winter. Index 1 is never changed, so the plain shake uses "shake_apple_tree" in every
        // season.
        when (index) {
            0 -> when (landscape.context.seasonState.seasonId) {
                "autumn" -> index = 4
                "winter" -> index = 6
            }
            in 2..3 -> when (landscape.context.seasonState.seasonId) {
                "autumn" -> index = 5
                "winter" -> index = 7
            }
        }
        return index
    }

    // Index into treeAnimationNames for the extra tree layer, or -1 when it is not shown
    private fun seasonalShakeIndex(index: Int): Int {
        // Winter maps 0 and 1 to "kick_winter_tree". For 2 or 3, autumn maps to 1 and winter to 2.
        // Every other case, summer included, falls through to -1.
        when (index) {
            0 -> if (landscape.context.seasonState.seasonId == "winter") {
                return 0
            }
            1 -> if (landscape.context.seasonState.seasonId == "winter") {
                return 0
            }
            in 2..3 -> when (landscape.context.seasonState.seasonId) {
                "autumn" -> return 1
                "winter" -> return 2
            }
        }
        return -1
    }

    override fun onReset() {
        // Fading of the extra layer is turned on here, before the delay, rest, start and idle
        // steps are queued.
        fadeEnabled = true

        addAction(DelayAction::class, 2)
        addAction(RestAction::class)
        addAction(ActionStart::class)
        addAction(IdleAction::class)
    }

    override fun getAnimationDuration(speed: Int, name: String): Float {
        return when {
            animationNames.contains(name) -> speedFactor
            else -> super.getAnimationDuration(speed, name)
        }
    }

    override fun initActor() {
        super.initActor()

        playUmbrellaAnimation()

        // The layer is kept in treeAddActor so the actions can reposition, show and animate it,
        // and so onUpdate can fade it.
        treeAddActor = attachActor("tree_add", treeAnimationNames[2], 1f)
    }

    /**
     * For scene animations, 8-direction players turn with "rotation/0" and other players get no
     * rotation animation. Other walk animations are handled by the parent class.
     */
    override fun getRotationAnimation(walkAnim: String, isFor8DirPlayer: Boolean) = when {
        !animationNames.contains(walkAnim) -> super.getRotationAnimation(
            walkAnim,
            isFor8DirPlayer
        )
        isFor8DirPlayer -> "rotation/0"
        else -> null
    }

    override fun onHide() {
        super.onHide()

        // Stops "rain" events, which addActions subscribed to, from reaching this grandpa while
        // hidden.
        commandQueue.removeListener(this)

        treeAddSpineObject?.visible = false
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        return when (next) {
            // Juggling and eating start with no transition delay. Other animations use the
            // parent's delay.
            animationNames[3], animationNames[8] -> 0f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    override fun addActions() {
        addAction(DefaultSkinAction::class)
        addAction(ResetSkelAction::class)
        // With flag 1, grandpa is placed at route node 8 at once and starts by looking at the sky.
        // Without it, he rests, reacts to clicks, maybe stretches and waits, then walks there
        // while TreeAction eases him toward the node.
        if (hasFlag(1)) {
            var p = routeGraph.getNode(8).position()
            glActor.worldX = p[0]
            glActor.worldZ = p[1]
            addAction(TreeAction::class, 4)
        } else {
            addAction(RestAction::class)
            addAction(ClickAction::class, 0)
            if (mood.isCalm && !isBusy) {
                addAction(StretchAction::class)
            }
            addAction(DelayAction::class, 8)
        }
        // nextInt(1, 3) gives the count, and the loop 0..count runs count+1 times, so at least
        // two kicks are queued.
        val count = collider.nextInt(1, 3)
        for (i in 0..count) {
            addAction(TreeAction::class, 0)
            // A random look at the sky may follow each kick.
            if (collider.chance()) {
                addAction(TreeAction::class, 4)
            }
        }
        // Winter, spring and "naked" apply the same color transform to both apple slots. Only
        // winter goes on to queue shakes: winterCount+1 plain shakes, then one mega shake, which
        // winterAdjustedIndex turns into the winter mega animation.
        if (landscape.context.seasonState.seasonId == "winter") {
            treeSpine.setSlotColorTransform("apple_1", ColorTransform.create(0f))
            treeSpine.setSlotColorTransform("apple_2", ColorTransform.create(0f))
            val winterCount = collider.nextInt(1, 3)
            for (i in 0..winterCount) {
                addAction(TreeAction::class, 1)
            }
            addAction(TreeAction::class, 2)
        } else {
            if (listOf("spring", "naked")
                    .contains(landscape.context.seasonState.seasonId)
            ) {
                treeSpine.setSlotColorTransform("apple_1", ColorTransform.create(0f))
                treeSpine.setSlotColorTransform("apple_2", ColorTransform.create(0f))
            } else {
                // The loop runs shakeCount+1 times. The plain shake (pick 0) is kept only in
                // summer. In autumn, for example, a pick of 0 becomes 1, so every pick there is
                // TreeAction(2) or ShakeMegaAction.
                val shakeCount = collider.nextInt(3, 6)
                for (i in 0..shakeCount) {
                    var pick = collider.randomIndex(3)
                    if (pick == 0 && !summerSeasons.contains(landscape.context.seasonState.seasonId)) {
                        pick = 1
                    }
                    when (pick) {
                        0 -> addAction(TreeAction::class, 1)
                        1 -> addAction(TreeAction::class, 2)
                        2 -> addAction(ShakeMegaAction::class)
                    }
                }
                // Only summer ends with collecting the apples, followed by either juggling or
                // eating them.
                if (summerSeasons.contains(landscape.context.seasonState.seasonId)) {
                    addAction(TreeAction::class, 7)
                    if (collider.chance()) {
                        addAction(TreeAction::class, 3)
                    } else {
                        addAction(TreeAction::class, 8)
                    }
                }
            }
        }
        // The tree-shake event is posted before the parent's actions are added. The rain listener
        // is registered only after both.
        commandQueue.post(EventBus.Event("tree_shake", this, sticky = true))
        super.addActions()
        commandQueue.addListener("rain", this)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)

        // Converts the tick from milliseconds to seconds for the fade below.
        val dt = dt / 1000f

        val treeAddSpineObject = treeAddSpineObject
        if (fadeEnabled && treeAddSpineObject != null) {
            // The extra tree layer fades by 1/12 of full alpha per second once onReset has set
            // fadeEnabled. Starting at alpha 1, it is gone after 12 seconds.
            val alpha = treeAddSpineObject.alpha - dt / 12f
            treeAddSpineObject.alpha = alpha
        }
    }

    override fun onEvent(event: EventBus.Event) {
        when (event.name) {
            "rain" -> {
                // During ActionStart or IdleAction, rain is ignored. Otherwise animations stop and
                // an umbrella open, wait and close sequence is queued, ending with the same rest,
                // start and idle tail as onReset.
                val type = currentCmdType

                if (!listOf(ActionStart::class, IdleAction::class).contains(type)) {
                    stopAllAnimations()
                    addAction(UmbrellaOpenAction::class)
                    addAction(DelayAction::class, 2)
                    addAction(UmbrellaCloseAction::class)
                    addAction(RestAction::class)
                    addAction(ActionStart::class)
                    addAction(IdleAction::class)
                }
            }
        }
    }

    /**
     * Holds an index into animationNames, taken before any winter adjustment. update2 keeps
     * grandpa easing toward route node 8 at rate 2 and multiplies his velocity by 0.7 on each
     * update.
     */
    inner class TreeAction(private val index:Int) : Action() {
        override val label = "action($index)"

        override fun update2(dt: Float) {
            var p = routeGraph.getNode(8).position()
            glActor.worldX = Easing.towards(glActor.worldX, p[0], 2f, dt)
            glActor.worldZ = Easing.towards(glActor.worldZ, p[1], 2f, dt)
            velocity = velocity * 0.7f
            // The block returns false while grandpa's track 0 or the tree's track 0 is still
            // running. Once both are complete, it sets the tree to looping "idle" and returns
            // true.
            advanceTime(dt) {
                val track0 = tracks[0]
                val currentTrack = treeSpine.state.getCurrent(0)
                if (track0 != null && !track0.isComplete || currentTrack != null && !currentTrack.isComplete) return@advanceTime false
                treeSpine.setAnimation(0, shortAnimationNames[8], true, false)
                true
            }
            // The extra layer follows grandpa's position, one unit lower in z.
            treeAddActor?.worldX = glActor.worldX
            treeAddActor?.worldY = glActor.worldY
            treeAddActor?.worldZ = glActor.worldZ - 1
        }

        override fun begin() {
            velocity.set(Vector2(0f))
            val index2 = winterAdjustedIndex(index)
            val entry = playAnimation(0, animationNames[index2], false)
            // Sounds fire on spine events of type 5 named "snd": a kick for 0 and 5, a shake for
            // 1. Indices 3, 4, 7 and 8 get no listener.
            when (index2) {
                0, 5 -> entry?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                    if (type == 5 && eventName == "snd") {
                        updatePan(playSound("kick.ogg"))
                    }
                }
                1 -> entry?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                    if (type == 5 && eventName == "snd") {
                        updatePan(playSound("treeshake.ogg"))
                    }
                }
                // The mega shake and its winter version, 2 and 6, play "treeshake2.ogg".
                2, 6 -> entry?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                    if (type == 5 && eventName == "snd") {
                        updatePan(playSound("treeshake2.ogg"))
                    }
                }
            }
            // The tree reacts only to the kicks and shakes, 0 to 2, tested on the unadjusted
            // index. Example: autumn TreeAction(2) plays grandpa's "apple/shake_apple_tree_mega",
            // the tree's "shake_autumn_tree_mega" and the layer's "shake_autumn_tree_mega".
            if (index < 3) {
                val index2 = seasonalAnimIndex(index)
                val seasonAnimationName = shortAnimationNames[index2]
                val entry2 = treeSpine.setAnimation(0, seasonAnimationName, false, false)
                entry2.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                    if (type == 5 && eventName == "snd") {
                        updatePan(playSound("kick2.ogg"))
                    }
                }
                val shakeIndex = seasonalShakeIndex(index)
                // The layer is shown and scaled to grandpa only when a seasonal layer animation
                // exists. In summer it is left as it was.
                if (shakeIndex >= 0) {
                    treeAddActor?.visible = true
                    treeAddActor?.scale = glActor.scale

                    val addSpine = treeAddSpineObject
                    addSpine?.setAnimation(0, treeAnimationNames[shakeIndex], false, false)
                }
            }
        }
    }


    /**
     * Has the same update as TreeAction and mirrors TreeAction(2). The one difference: outside
     * autumn and winter, the tree plays "shake_apple_tree_mega2" instead of
     * "shake_apple_tree_mega".
     */
    inner class ShakeMegaAction() : Action() {
        override val label = "shakeMega2"

        override fun update2(dt: Float) {
            var p = routeGraph.getNode(8).position()
            glActor.worldX = Easing.towards(glActor.worldX, p[0], 2f, dt)
            glActor.worldZ = Easing.towards(glActor.worldZ, p[1], 2f, dt)
            velocity = velocity * 0.7f
            advanceTime(dt) {
                val track0 = tracks[0]
                val currentTrack = treeSpine.state.getCurrent(0)
                if (track0 != null && !track0.isComplete || currentTrack != null && !currentTrack.isComplete) return@advanceTime false
                treeSpine.setAnimation(0, shortAnimationNames[8], true, false)
                true
            }
            treeAddActor?.worldX = glActor.worldX
            treeAddActor?.worldY = glActor.worldY
            treeAddActor?.worldZ = glActor.worldZ - 1
        }

        override fun begin() {
            velocity.set(Vector2(0f))
            val ownIndex = winterAdjustedIndex(2)
            val entry = playAnimation(0, animationNames[ownIndex], false)
            entry?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                if (type == 5 && eventName == "snd") {
                    updatePan(playSound("treeshake2.ogg"))
                }
            }
            // Example: in summer, spring or "naked", i is 3, the second mega variant of the tree.
            val i = when (landscape.context.seasonState.seasonId) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val shortName = shortAnimationNames[i]
            val entry2 = treeSpine.setAnimation(0, shortName, false, false)
            entry2.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                if (type == 5 && eventName == "snd") {
                    updatePan(playSound("kick2.ogg"))
                }
            }
            val shakeIndex = seasonalShakeIndex(2)
            if (shakeIndex >= 0) {
                treeAddActor?.visible = true
                treeAddActor?.scale = glActor.scale

                val addSpine = treeAddSpineObject
                addSpine?.setAnimation(0, treeAnimationNames[shakeIndex], false, false)
            }
        }
    }

    companion object
}
