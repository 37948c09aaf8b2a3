package app.scene

/**
 * When a scene may start: the season and the hour must match, the weather kind must be one of
 * clouds (empty: any) and the temperature and the felt one must lie in their ranges (both ends
 * included); tiredness, rain and a thunderstorm refuse it unless allowed.
 */
data class SpawnRule(
    private val seasons: Collection<String>,
    private val hours: IntRange = 7..20,
    private val clouds: Collection<String> = emptyList(),
    private val temperature: ClosedFloatingPointRange<Float> = -50f..50f,
    private val feelsLike: ClosedFloatingPointRange<Float> = temperature,
    private val allowsTired: Boolean = false,
    private val allowsRain: Boolean = false,
    private val allowsThunderstorm: Boolean = false
) {
    fun getSeasons() = seasons
    /**
     * Both ends count: 7..20 admits hours 7 and 20, and 0..23 admits every hour.
     */
    fun getHours() = hours
    fun getClouds() = clouds
    /**
     * Each call wraps the range in a new Bounds.
     */
    fun getTemperature() = Bounds(temperature)
    /**
     * By default this is the temperature range given, so temperature = 18f..45f bounds the felt
     * one the same.
     */
    fun getFeelsLike() = Bounds(feelsLike)
    fun allowsTired() = allowsTired
    fun allowsRain() = allowsRain
    fun allowsThunderstorm() = allowsThunderstorm

    /** A temperature range's ends, both included. */
    class Bounds(private val range: ClosedFloatingPointRange<Float>) {
        fun getMin() = range.start
        fun getMax() = range.endInclusive
    }
}

/**
 * Keys are the scenes' rule ids, and an id without an entry has no rule. Named arguments keep the
 * defaults before them: "grandpa_swimming" keeps no cloud limit, so any weather. "grandpa_workout"
 * takes every default: warm seasons, 7 to 20, -50 to 50, refusing tiredness, rain and
 * thunderstorm.
 */
object ActionRegistry {
    /**
     * Season names are plain strings, matched as written; WARM is every season but winter.
     */
    private val ALL = listOf("spring", "summer", "autumn", "winter")
    private val WARM = listOf("spring", "summer", "autumn")
    private val WINTER = listOf("winter")

    /** One rule for each scene's rule id (the scene's id), from what the scene itself shows. */
    fun createRules(): Map<String, SpawnRule> = mapOf(
        // At the door, at any time and in any weather
        "grandpa_single_action" to SpawnRule(ALL, 0..23, allowsTired = true, allowsRain = true, allowsThunderstorm = true),
        "grandpa_single_animation" to SpawnRule(ALL, 0..23, allowsTired = true, allowsRain = true, allowsThunderstorm = true),
        // Under his umbrella when it rains
        "grandpa_wander" to SpawnRule(ALL, 7..21, allowsRain = true),
        "grandpa_walk_around_house" to SpawnRule(ALL, 7..21, allowsTired = true, allowsRain = true),
        // Sitting down suits a tired grandpa
        "grandpa_bench" to SpawnRule(WARM, 8..21, allowsTired = true),
        "grandpa_bench_chicken_feed" to SpawnRule(WARM, 7..19, allowsTired = true),
        "grandpa_coffee" to SpawnRule(WARM, 7..20, allowsTired = true),
        "grandpa_fishing" to SpawnRule(WARM, 5..20, allowsTired = true),
        "grandpa_sunbathe" to SpawnRule(listOf("summer"), 10..17, listOf("clear"), 20f..45f, allowsTired = true),
        // Work and play in the warm seasons
        "grandpa_workout" to SpawnRule(WARM),
        "grandpa_swimming" to SpawnRule(listOf("summer"), 9..19, temperature = 18f..45f),
        "grandpa_well" to SpawnRule(WARM),
        "grandpa_dog_play" to SpawnRule(WARM, 8..20),
        "grandpa_mow" to SpawnRule(listOf("spring", "summer"), 8..19),
        "grandpa_shaman" to SpawnRule(WARM, 10..20),
        "grandpa_mushrooms" to SpawnRule(listOf("summer", "autumn"), 8..18),
        "grandpa_artist" to SpawnRule(WARM, 9..19),
        "grandpa_digging" to SpawnRule(WARM, 8..19),
        // The apple tree and the wood have a scene in every season
        "grandpa_apple_tree" to SpawnRule(ALL, 8..19),
        "grandpa_woodcutter" to SpawnRule(ALL, 8..19),
        // Snow and ice
        "grandpa_ski" to SpawnRule(WINTER, 9..17, temperature = -40f..5f),
        "grandpa_ice_skating" to SpawnRule(WINTER, 9..19, temperature = -40f..0f),
        "grandpa_snowman" to SpawnRule(WINTER, 9..17, temperature = -30f..2f),
        "grandpa_pig_sledding" to SpawnRule(WINTER, 9..18),
        "grandpa_winter_fishing" to SpawnRule(WINTER, 7..17),
        "grandpa_testbed" to SpawnRule(ALL, 0..23, allowsTired = true, allowsRain = true, allowsThunderstorm = true)
    )
}
