// Stand-in for the host engine: a polyline display node (points joined by lines, one colour a point).
package rs.lib.mp.pixi;

import q7.RgbaColor;
import rs.lib.mp.geom.Point2D;

public class PolyLine extends DisplayObject {
    private Point2D[] points = new Point2D[0];
    private RgbaColor[] colors = new RgbaColor[0];

    public void setPoints(Point2D[] value) { points = value; }

    public void setColors(RgbaColor[] value) { colors = value; }

    // Releases the line: it leaves its parent and holds no points.
    public void dispose() {
        points = new Point2D[0];
        colors = new RgbaColor[0];
        Container p = getParent();
        if (p != null) p.removeChild(this);
    }
}
