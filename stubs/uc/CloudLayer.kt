// Stand-in for the landscape engine: clouds drifting at a height.
package uc

import kc.PathActor

class CloudLayer(val height: Float) : PathActor() {
    var rangeMin = 0f
    var rangeMax = 0f
    var opacity = 1f
}
