// Stand-in for the host engine: a display node that holds other display nodes.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public DisplayObject addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        child.parent = this;
        children.add(child);
        return child;
    }

    public DisplayObject removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
        return child;
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.getName())) return c;
        }
        return null;
    }

    // A point in this container's space to the global space (the offsets of this node and its parents).
    public rs.lib.mp.geom.Point2D localToGlobal(rs.lib.mp.geom.Point2D p) {
        float gx = p.getX();
        float gy = p.getY();
        for (DisplayObject n = this; n != null; n = n.getParent()) {
            gx += n.getX();
            gy += n.getY();
        }
        return new rs.lib.mp.geom.Point2D(gx, gy);
    }

    public rs.lib.mp.geom.Point2D globalToLocal(rs.lib.mp.geom.Point2D p) {
        return globalToLocal(p, new rs.lib.mp.geom.Point2D());
    }

    // Global space to this container's space, written into out (and returned).
    public rs.lib.mp.geom.Point2D globalToLocal(rs.lib.mp.geom.Point2D p, rs.lib.mp.geom.Point2D out) {
        float lx = p.getX();
        float ly = p.getY();
        for (DisplayObject n = this; n != null; n = n.getParent()) {
            lx -= n.getX();
            ly -= n.getY();
        }
        out.setX(lx);
        out.setY(ly);
        return out;
    }
}
