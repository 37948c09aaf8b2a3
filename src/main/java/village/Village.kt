package village

import landscape.Landscape
import kotlinx.serialization.json.jsonPrimitive

/** Where the village stands, from the landscape's settings ("region"); a western village dresses grandpa its own way. */
class Village(landscape: Landscape) {
    /**
     * A missing "region" means EAST. Any other value must be exactly "WEST" or "EAST", or valueOf
     * throws IllegalArgumentException.
     */
    val region = Region.valueOf(landscape.landscapeInfo.customJson["region"]?.jsonPrimitive?.content ?: "EAST")
    /**
     * Renamed on the JVM: the region property's getter already takes the name getRegion.
     */
    @JvmName("regionOf")
    fun getRegion() = region

    enum class Region {
        WEST,
        EAST
    }
}

/** The village that the landscape shows. */
fun Landscape.getVillage() = Village(this)
