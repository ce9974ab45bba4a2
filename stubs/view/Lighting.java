// Stand-in for the host engine: the landscape lighting, which darkens a colour transform by the
// light level of the weather model (and a little with distance).
package view;

public class Lighting {
    private final LandscapeModel model;

    public Lighting(LandscapeModel model) {
        this.model = model;
    }

    /** Writes the light for an object at the distance (metres) on the layer into ct (8 floats). */
    public void applyLight(float[] ct, float distanceMeters, String layer) {
        float level = (float) model.getLight().getLevel();
        float haze = Math.min(Math.max(distanceMeters, 0f) / 1000f, 0.2f);
        float m = level * (1f - haze);
        if ("light".equals(layer)) m = 1f;
        ct[0] = m;
        ct[1] = m;
        ct[2] = m;
        ct[3] = 1f;
        ct[4] = 0f;
        ct[5] = 0f;
        ct[6] = 0f;
        ct[7] = 0f;
    }
}
