// Stand-in for the host engine: the background layer of the view (anchor and size of its picture).
package view;

import rs.lib.mp.geom.Point2D;

public class BackgroundLayer {
    private final LandscapeView view;
    private Point2D anchor = new Point2D(0f, 0f);
    private float size = 100f;

    public BackgroundLayer(LandscapeView view) {
        this.view = view;
    }

    public float getWidth() { return view.getViewWidth(); }

    public float getHeight() { return view.getViewHeight(); }

    public Point2D getAnchor() { return anchor; }

    public void setAnchor(Point2D value) { anchor = value; }

    public float getSize() { return size; }

    public void setSize(float value) { size = value; }

    public void applyLayout() {
    }

    public void invalidate() {
    }
}
