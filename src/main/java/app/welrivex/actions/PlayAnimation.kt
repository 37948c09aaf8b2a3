package app.welrivex.actions

/**
 * Controls the agent's playback for a list of animations.
 */
open class PlayAnimation
/**
 * @param animations list of animation clips to play
 * @param clearOthers whether to clear existing tracks
 */(
    private val animations: List<String>,
    /**
     * Whether to remove all existing animations.
     */
    private val clearOthers: Boolean, private val loop: Boolean
) : Action() {

    /**
     * Creates a command where the animation is composed of a single clip.
     *
     * @param animName animation to play
     * @param clearOthers whether to clear existing tracks
     */
    constructor(animName: String, clearOthers: Boolean, loop: Boolean) : this(
        listOf(animName), clearOthers, loop
    )

    constructor(animName: String, clearOthers: Boolean) : this(listOf(animName), clearOthers, false)
    constructor(animName: String) : this(listOf(animName), false, false)

    override val label: String = "playAnimation($animations)"

    init {
        require(!animations.isEmpty())
        // Only one clip may loop, because extra clips are queued after the first.
        require(!(animations.size > 1 && loop)) // simultaneous loops not supported
    }

    override fun update2(deltaTime: Float){
        // Looping playback never finishes on its own and must be ended from outside.
        if (loop) return
        stage.simpleStateUpdate(0, deltaTime) {
            stage.velocity.set(0f, 0f, 0f)
        }
    }

    override fun begin() {
        // Only the first clip applies clearOthers; the following ones are queued on track 0.
        stage.playAnim(0, animations[0], loop, clearOthers)
        for (i in 1..<animations.size) {
            stage.playAnim(0, animations[i], loop, true)
        }
    }

}
