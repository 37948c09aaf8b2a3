package app.welrivex.actions

import kotlin.reflect.KClass

class ActionFactory() {
    /**
     * Function references that create the action
     */
    private val creators = mutableMapOf<KClass<*>, MutableList<(Array<Any?>) -> Any>>()

    /**
     * Registers the function used to create an action
     * @param id the key to the creator function
     * @param creatorFunc a function that creates an Action
     */
    fun register(id: KClass<*>, creatorFunc: (Array<Any?>) -> Any) {
        val facList = creators.getOrPut(id) { mutableListOf() }
        facList.add(creatorFunc)
    }
    fun add(id: KClass<*>, creatorFunc: (Array<Any?>) -> Any) = register(id, creatorFunc)
    /** register, with the creator named as some callers name it. */
    @JvmName("registerOf")
    fun <T : Any> register(id: KClass<T>, newInstance: (Array<Any?>) -> Any) = register(id, creatorFunc = newInstance)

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
                val action = creator(arrayOf(*args)) as Action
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
    fun replace(id: KClass<*>, creatorFunc: (Array<Any?>) -> Any) {
        if (creators.containsKey(id)) {
            // Discards all earlier creators for the key, not only the first.
            creators[id] = mutableListOf(creatorFunc)
        } else {
            throw NoSuchElementException("$id overrides nothing")
        }
    }

}
