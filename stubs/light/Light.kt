// Stand-in for the landscape engine: the landscape's light, as a colour transform.
package light

import landscape.LandscapeContext
import rs.lib.mp.pixi.ColorTransform

fun LandscapeContext.fillColorTransform(ct: ColorTransform, distanceMeters: Float, layer: String) {
    for (i in 0 until 3) ct.values[i * 6] = daylight
}
