// Stand-in for the host engine: the landscape's sun layer (the band of screen y the sun moves in).
package yo.lib.mp.gl.landscape;

public class SunLayer {
    private float minY = 0f;
    private float maxY = 0f;

    public float getMinY() { return minY; }

    public void setMinY(float value) { minY = value; }

    public float getMaxY() { return maxY; }

    public void setMaxY(float value) { maxY = value; }
}
