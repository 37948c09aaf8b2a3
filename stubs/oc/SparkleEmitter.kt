// Stand-in for the landscape engine: sparkles that appear in a box and fade.
package oc

import kc.PathActor
import rs.lib.mp.math.Vector2

class SparkleEmitter : PathActor() {
    var spawnMin = Vector2()
    var spawnMax = Vector2()
    var lifeMs = 0f
    var density = 0f
    var color = 0
}
