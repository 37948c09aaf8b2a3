package app.scene

/** The humans of the village, as the dog and the bench pairs tell them apart. */
enum class CharacterId {
    /**
     * HumanSizes.Default seats these two: grandpa at -40, grandma at 40.
     */
    GRANDPA,
    GRANDMA
}
