// Stand-in for the host engine: the round patch of world the landscape is drawn on (its radius).
package yo.lib.mp.gl.landscape;

public class WorldCircle {
    private float radius = 100f;

    public float getRadius() { return radius; }

    public void setRadius(float value) { radius = value; }
}
