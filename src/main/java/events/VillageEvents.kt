package events

/**
 * The village-wide bus: characters post "appear" and "disappear" here, and scenes hear one
 * another through it.
 */
class VillageEvents : EventBus() {
    /**
     * For example, "rain" is posted with the landscape as its source.
     */
    class Event(name: String, source: Any) : EventBus.Event(name, source)
}
