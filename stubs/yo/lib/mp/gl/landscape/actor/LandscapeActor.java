// Stand-in for the host engine: an actor placed in the landscape's world (x, y, z), shown on the
// screen through the view's camera. It is traced when shown or hidden.
package yo.lib.mp.gl.landscape.actor;

import host.Trace;
import rs.lib.mp.geom.Point2D;
import rs.lib.mp.gl.actor.BaseActor;
import view.Camera;
import view.LandscapeView;
import view.Ticker;

public class LandscapeActor extends BaseActor {
    private final LandscapeView landscapeView;
    private float worldX;
    private float worldY;
    private float worldZ = 1000f;
    private int direction = 1;
    private float scale = 1f;
    private float rotation;
    private float vx;
    private boolean zOrderUpdateEnabled;
    private boolean active = true;
    private boolean hudVisible;
    private boolean disposed;
    private int zOrder;
    private boolean seenVisible;
    private boolean traceQueued;
    /** Width in world units (placeholders draw nothing; this is what the layout reads). */
    private float width = 100f;

    public LandscapeActor(LandscapeView landscapeView) {
        this.landscapeView = landscapeView;
        // A new actor is hidden until shown.
        super.setVisible(false);
    }

    public LandscapeView getLandscapeView() { return landscapeView; }

    private Camera camera() { return landscapeView.getCamera(); }

    @Override
    public void setVisible(boolean value) {
        if (value == isVisible()) return;
        super.setVisible(value);
        if (traceQueued) return;
        // Traced as the viewer sees it: at the end of the step, where the actor is then.
        Ticker ticker = Ticker.main;
        if (ticker == null) {
            traceVisibility();
        } else {
            traceQueued = true;
            ticker.runAtFrameEnd(this::traceVisibility);
        }
    }

    private void traceVisibility() {
        traceQueued = false;
        if (isVisible() == seenVisible) return;
        seenVisible = isVisible();
        if (seenVisible) {
            Trace.line(getName(), String.format(java.util.Locale.ROOT, "shown at x=%.0f z=%.0f", worldX, worldZ));
        } else {
            Trace.line(getName(), "hidden");
        }
    }

    public float getWorldX() { return worldX; }

    public void setWorldX(float value) { worldX = value; }

    public float getWorldY() { return worldY; }

    public void setWorldY(float value) { worldY = value; }

    public float getWorldZ() { return worldZ; }

    public void setWorldZ(float value) { worldZ = value; }

    /** Sets worldX and worldZ from a ground point (x, z). */
    public void setWorldPositionXZ(Point2D p) {
        worldX = p.coords()[0];
        worldZ = p.coords()[1];
    }

    /** Sets the world position from a point (x, y, z). */
    public void setWorldPosition(rs.lib.mp.geom.Position3D p) {
        worldX = p.components()[0];
        worldY = p.components()[1];
        worldZ = p.components()[2];
    }

    /** The ground point (worldX, worldZ). */
    public Point2D getWorldPositionXZ() {
        return new Point2D(worldX, worldZ);
    }

    /** The width on the screen. */
    public float getScreenWidth() { return width * getScreenScale(); }

    /** Sets worldX and worldY from a point (x, y). */
    public void setWorldPositionXY(Point2D p) {
        worldX = p.coords()[0];
        worldY = p.coords()[1];
    }

    public float getScreenX() { return camera().screenX(worldX, worldZ); }

    public void setScreenX(float value) { worldX = camera().unprojectX(value, worldZ); }

    public float getScreenY() { return camera().screenY(worldY, worldZ); }

    /** Screen pixels per world unit at the actor's depth, times its scale. */
    public float getScreenScale() { return camera().scaleAt(worldZ) * scale; }

    /** A depth to sort by instead of worldZ; NaN means off. */
    private float pseudoZ = Float.NaN;

    /** The depth the actor is sorted by: the pseudo depth when set, else worldZ. */
    public float getPseudoZ() { return Float.isNaN(pseudoZ) ? worldZ : pseudoZ; }

    public void setPseudoZ(float value) { pseudoZ = value; }

    public float getDistanceMeters() { return worldZ / 100f; }

    /** Facing: 1 left, 2 right. */
    public int getDirection() { return direction; }

    public void setDirection(int value) { direction = value; }

    public float getScale() { return scale; }

    public void setScale(float value) { scale = value; }

    public void setRotation(float value) { rotation = value; }

    public float getVx() { return vx; }

    public void setVx(float value) { vx = value; }

    public boolean getZOrderUpdateEnabled() { return zOrderUpdateEnabled; }

    public void setZOrderUpdateEnabled(boolean value) { zOrderUpdateEnabled = value; }

    public void setZOrder(int value) { zOrder = value; }

    public void setActive(boolean value) { active = value; }

    public void setBHUDVisible(boolean value) { hudVisible = value; }

    public float getWidth() { return width; }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        disposed = true;
        if (getParent() != null) getParent().removeChild(this);
    }

    /** The worldX that puts the actor just off the viewport: side 1 left, side 2 right. */
    public float getCenterXOffViewport(int side) {
        return getCenterXOffViewport(side, worldZ);
    }

    /** The same at the depth z (the walk levels ask for it at other depths than the actor's). */
    public float getCenterXOffViewport(int side, float z) {
        float half = width * camera().scaleAt(z) * scale / 2f;
        float sx = side == 1 ? -half : landscapeView.getViewWidth() + half;
        return camera().unprojectX(sx, z);
    }
}
