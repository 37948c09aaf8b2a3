// Stand-in for the landscape engine: a group of landscape parts, and a flock of birds.
package nc

import kc.DisplayObject
import kc.PathActor
import rs.core.p

/** A part holding parts, drawn in the order they are added, on one layer of its landscape. */
open class ChildGroup : PathActor() {
    private var layer = 0

    fun attach(landscape: DisplayObject, layer: Int) {
        owner = landscape
        this.layer = layer
    }

    fun addPart(part: PathActor) {
        p("layer $layer: ${part.javaClass.simpleName}")
        part.start(getLandscape())
    }
}

/** Birds flying at a height over a clip of the art. */
class BirdFlock(val height: Float, val name: String, val clipName: String) : PathActor() {
    var birdType = ""
    var flockSize = 0f
        private set

    fun setFlockSize(n: Float) { flockSize = n }
}
