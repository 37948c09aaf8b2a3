package app.welrivex.actions

import kotlin.reflect.KClass

class ActionFactory() {
    /**
     * Function references that create the action
     */
    private val creators = mutableMapOf<KClass<*>, MutableList<(Array<out Any?>) -> Any>>()

    /**
     * Registers the function used to create an action
     * @param id the key to the creator function
     * @param creatorFunc a function that creates an Action
     */
    fun register(id: KClass<*>, creatorFunc: (Array<out Any?>) -> Any) {
        val facList = creators.getOrPut(id) { mutableListOf() }
        facList.add(creatorFunc)
    }

    /**
     * Invokes the creator function to produce an action
     */
    fun create(id: KClass<*>, vararg args: Any?): Action {
        // Unknown keys fail immediately, while keys whose creators all fail reach the throw at the
        // end.
        val facList = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")
        for (creator in facList) {
            try {
                // Any exception, including a failed cast to Action, moves on to the next creator,
                // so overloads can be told apart by which one accepts the args.
                val action = creator(args) as Action
                // typeKey is set to the registration key, which can differ from the concrete
                // class.
                action.typeKey = id
                return action
            } catch (t: Throwable) {
                continue
            }
        }
        throw NoSuchElementException("Unregistered constructor for $id")
    }

    /**
     * Replaces the creator function for the type key
     */
    fun replace(id: KClass<*>, creatorFunc: (Array<out Any?>) -> Any) {
        if (creators.containsKey(id)) {
            // Discards all earlier creators for the key, not only the first.
            creators[id] = mutableListOf(creatorFunc)
        } else {
            throw NoSuchElementException("$id overrides nothing")
        }
    }

}
