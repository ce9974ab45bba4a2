package app.render

import view.Lighting

/** Lighting of the village actors; the work is the view's lighting (the host's). */
object LightingUtils {
    /** Lights the colour transform [ct] as seen at [distanceMeters] on the layer [layer] ("ground", "light"). */
    fun applyLight(lighting: Lighting, ct: FloatArray, distanceMeters: Float, layer: String) {
        // Forwards only; the distance and layer reach the view's lighting as given.
        lighting.applyLight(ct, distanceMeters, layer)
    }
}
