// Stand-in for the host engine: a Spine bone (its setup position and scale; placeholders have no
// bone hierarchy, so world and local positions are the same).
package rs.lib.mp.spine;

import rs.lib.mp.geom.Point2D;

public class Bone {
    private final float setupX;
    private final float setupY;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public Bone(String name, float x, float y) {
        this.setupX = x;
        this.setupY = y;
        this.x = x;
        this.y = y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getWorldX() { return x * scaleX; }

    public float getWorldY() { return y * scaleY; }

    public Point2D getLocalPosition() { return new Point2D(x, y); }

    public void setScaleX(float value) { scaleX = value; }

    public void setScaleY(float value) { scaleY = value; }

    public float getScale() { return scaleX; }

    public void setToSetupPose() {
        x = setupX;
        y = setupY;
        scaleX = 1f;
        scaleY = 1f;
    }
}
