/*
 * Keeps the dog beside a grandparent, asking the scene for a shared interaction every 10 to 19
 * seconds. Each request is an "interaction_request" event. A listener registered in onAttach and
 * removed in onDetach stores the "interaction_response" code and responder. The script finishes
 * once animTime reaches 30.
 */
package app.dog

import app.scene.CharacterActor
import app.scene.CharacterId
import app.welrivex.actions.DelayTask
import app.seltatia.GrandparentPair
import events.EventBus
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor as Actor

/**
 * Object holding the definition of the script play by the dog when it interacts with a human.
 */
class InteractionBehavior(
    actor: Actor,
    val human: CharacterId
) : DogActor(actor), EventBus.EventListener {

    private var responder: CharacterActor? = null
    private var responseCode = 0

    @JvmName("humanOf")
    fun getHuman() = human

    init {
        setShowing(false)
    }

    private fun waitRandomTime() {
        addCommand(DelayTask((random.nextInt(10, 20) * 1000L).toInt()))
    }

    private fun requestInteraction(): Boolean {
        // Resetting to 0 means only a response delivered during this dispatch call counts. A late
        // reply is wiped by the next request.
        responseCode = 0
        commandQueue.dispatch(EventBus.Event("interaction_request", this, variant))
        if (responseCode == 1) {
            // Throws IllegalStateException when code 1 arrives without a responder.
            val responder = responder ?: error("Required value was null.")
            thinkingPair = GrandparentPair(this, responder, human)
        }
        return thinkingPair != null
    }

    override fun onStart() {
        waitRandomTime()
    }

    override fun onIdle() {
        if (animTime >= 30f) {
            finish()
            return
        }

        if (requestInteraction()) {
            return
        }
        waitRandomTime()
    }

    override fun onEvent(obj: Any?) {
        // Any object that is not an EventBus.Event throws ClassCastException here.
        handleFetchEvent(obj as EventBus.Event)
    }

    override fun handleFetchEvent(event: EventBus.Event) {
        // The stage is updated before the base handler runs, and the response fields are stored
        // after it.
        landscapeView.stage.update()
        super.handleFetchEvent(event)
        if (event.label == "interaction_response") {
            responseCode = event.code
            responder = event.responder
        }
    }

    override fun onAttach() {
        super.onAttach()
        commandQueue.listen("interaction_response", this)
    }

    override fun onDetach() {
        super.onDetach()
        commandQueue.unlisten("interaction_response", this)
    }

    override fun onEnter() {
        setFacing(actor.direction)
        actor.visible = true
        super.onEnter()
    }
}
