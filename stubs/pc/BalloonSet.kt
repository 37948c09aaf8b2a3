// Stand-in for the landscape engine: balloons flying over a clip of the art.
package pc

import kc.PathActor

class BalloonSet(val name: String, val clipName: String) : PathActor() {
    var width = 0f
        private set

    fun setWidth(w: Float) { width = w }
}
