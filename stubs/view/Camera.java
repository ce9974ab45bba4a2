// Stand-in for the host engine: the landscape camera and projector (a pinhole camera looking along
// +z from a fixed height; world y points up, screen y down).
package view;

import rs.lib.mp.geom.Point2D;
import rs.lib.mp.geom.Position3D;

public class Camera {
    private final LandscapeView view;
    /** Focal length in pixels. */
    public float focal = 1000f;
    /** Height of the camera above the ground (world units). */
    public float height = 300f;
    /** Screen y of the horizon. */
    public float horizonY = 360f;

    public Camera(LandscapeView view) {
        this.view = view;
    }

    private float centerX() {
        return view.getViewWidth() / 2f;
    }

    /** Pixels per world unit at depth z. */
    public float scaleAt(float z) {
        return focal / Math.max(z, 1e-6f);
    }

    public float getScale(float z) {
        return scaleAt(z);
    }

    public float screenX(float x, float z) {
        return centerX() + x * scaleAt(z);
    }

    public float screenY(float y, float z) {
        return horizonY + (height - y) * scaleAt(z);
    }

    public Point2D project(Position3D p) {
        float[] c = p.components();
        return new Point2D(screenX(c[0], c[2]), screenY(c[1], c[2]));
    }

    /** Depth of the ground seen at screen y. */
    public float depthAt(float screenY) {
        return focal * height / Math.max(screenY - horizonY, 1e-3f);
    }

    public float unprojectX(float screenX, float z) {
        return (screenX - centerX()) / scaleAt(z);
    }

    public float unprojectY(float screenY, float z) {
        return height - (screenY - horizonY) / scaleAt(z);
    }
}
