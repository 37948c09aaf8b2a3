package gh

import app.scene.CharacterId

/**
 * Where each human sits on the bench: how far right of the bench point (route node 34), in world
 * units, as VillageLifePart's bench seats them. The dog lies down just right of that.
 */
class HumanSizes(private val sizes: Map<CharacterId, Number>) {
    /**
     * Returns the map it was given, not a copy.
     */
    fun build(): Map<CharacterId, Number> = sizes

    companion object {
        /**
         * Grandpa sits left of the bench point and grandma right, as in VillageLifePart.Bench.
         */
        val Default = HumanSizes(mapOf(CharacterId.GRANDPA to -40, CharacterId.GRANDMA to 40))
    }
}
