package app.anims

/** The names of grandpa's animations and slots that several scenes share. */
object Names {
    /** Going into the house: in a scene, the usual one, its fallback, happy, sad, and past the pig. */
    fun openAnims() = listOf("home_in_scene", "home_in_45", "home_in", "home_in_happy", "home_in_sad", "home_in_pig")

    /** Coming out of the house: happy, sad, the usual one, and its fallback. */
    fun closeAnims() = listOf("home_out_happy", "home_out_sad", "home_out_45", "home_out")

    /** The snow on his clothes, shown only with the winter skins. */
    fun slotNames() = listOf("snow_hat", "snow_coat", "snow_boots")

    /**
     * The head turn clips, left then right. Each call here returns a new list.
     */
    fun headAnimNames() = listOf("head/to_left", "head/to_right")
}
