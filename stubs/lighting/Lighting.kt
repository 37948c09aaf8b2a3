// Stand-in for the landscape engine: the light model, which lights a colour transform by the daylight.
package lighting

import landscape.LandscapeContext
import light.fillColorTransform
import rs.lib.mp.pixi.ColorTransform

class LightModel(private val context: LandscapeContext) {
    val ambient = Ambient()

    fun applyTo(ct: ColorTransform, distanceMeters: Float, layer: String) = context.fillColorTransform(ct, distanceMeters, layer)
    fun applyToTransform(ct: ColorTransform, distanceMeters: Float, layer: String) = applyTo(ct, distanceMeters, layer)

    inner class Ambient {
        fun getIntensity() = context.daylight
    }
}

fun applyLight(model: LightModel, ct: ColorTransform, distanceMeters: Float, layer: String) = model.applyTo(ct, distanceMeters, layer)
