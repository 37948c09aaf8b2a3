package app.scene

import landscape.Landscape
import landscape.LandscapeView

/**
 * The village landscape: its depth planes, its projector and the life part where the characters
 * live.
 */
class VillageLandscape(view: LandscapeView) : Landscape(view) {
    val life = VillageLifePart(this)
    val villageLife get() = life
    fun getLifePart() = life
    /**
     * Renamed on the JVM: the getter would otherwise clash with getProjector() below.
     */
    @get:JvmName("projectorValue")
    val projector get() = view.camera

    fun getProjector() = projector

    /**
     * Plane depths from near to far. The house front at 700 lies just beyond the middle plane at
     * 650.
     */
    companion object {
        fun getNearZ() = 300f
        fun getMiddleZ() = 650f
        fun getFarZ() = 1300f

        /** The depth of the house front, which no character walks behind between nodes 9 and 3. */
        fun getBorderZ() = 700f
    }
}
