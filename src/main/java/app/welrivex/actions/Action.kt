package app.welrivex.actions

import app.scene.CharacterActor
import kotlin.reflect.KClass

/**
 * Base for commands run on a CharacterActor; stage must be assigned before begin or update2, or
 * the lateinit access throws.
 */
abstract class Action {
    /**
     * The character this action runs on.
     */
    lateinit var stage: CharacterActor

    /**
     * The key that points to the factory that created this action.
     */
    var typeKey: KClass<*> = this::class

    /**
     * Instantly switches to thinking command.
     */
    protected open fun switchToThinking() {
        // Pushes a new Thinking command rather than calling it directly, so the queue decides what
        // runs next.
        stage.pushCommand(Thinking::class)
    }

    /**
     * The text describing this action
     */
    abstract val label: String

    /**
     * Does any setup that is required when the action starts.
     */
    abstract fun begin()

    /**
     * Does the core behaviour of the action applied once per frame.
     * Make sure switchToThinking() is called at the end if the action
     * is completed.
     * @param deltaTime the time elapsed during this frame.
     */
    open fun update2(deltaTime: Float) {}

}
