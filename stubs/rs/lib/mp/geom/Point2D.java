// Stand-in for the host engine: its mutable 2D point/vector (x, y in one float array).
package rs.lib.mp.geom;

public class Point2D {
    private final float[] coords;

    public Point2D() {
        this(0f, 0f);
    }

    public Point2D(float v) {
        this(v, v);
    }

    public Point2D(float x, float y) {
        coords = new float[]{x, y};
    }

    public Point2D(int x, float y) {
        this((float) x, y);
    }

    public Point2D(int x, int y) {
        this((float) x, (float) y);
    }

    public Point2D(Point2D other) {
        this(other.coords[0], other.coords[1]);
    }

    // The components, live (writes go to the point). One array under every name the callers use.
    public float[] coords() {
        return coords;
    }

    public float[] getCoords() {
        return coords;
    }

    public float[] values() {
        return coords;
    }

    public float[] getValues() {
        return coords;
    }

    public float[] toArray() {
        return coords;
    }

    public float[] getData() {
        return coords;
    }

    public float getX() {
        return coords[0];
    }

    public void setX(float x) {
        coords[0] = x;
    }

    public float getY() {
        return coords[1];
    }

    public void setY(float y) {
        coords[1] = y;
    }

    public Point2D copy() {
        return new Point2D(this);
    }

    // Arithmetic returns a new point.
    public Point2D plus(Point2D o) {
        return new Point2D(coords[0] + o.coords[0], coords[1] + o.coords[1]);
    }

    public Point2D add(Point2D o) {
        return plus(o);
    }

    public Point2D minus(Point2D o) {
        return new Point2D(coords[0] - o.coords[0], coords[1] - o.coords[1]);
    }

    public Point2D subtract(Point2D o) {
        return minus(o);
    }

    public Point2D times(float s) {
        return new Point2D(coords[0] * s, coords[1] * s);
    }

    public Point2D scale(float s) {
        return times(s);
    }

    public Point2D multiply(float s) {
        return times(s);
    }

    public Point2D multiply(Point2D o) {
        return new Point2D(coords[0] * o.coords[0], coords[1] * o.coords[1]);
    }

    public Point2D div(float s) {
        return new Point2D(coords[0] / s, coords[1] / s);
    }

    public Point2D negated() {
        return new Point2D(-coords[0], -coords[1]);
    }

    public float length() {
        return (float) Math.sqrt(coords[0] * coords[0] + coords[1] * coords[1]);
    }

    // In place: scales this point to unit length (a zero vector stays zero).
    public Point2D normalize() {
        return normalize(1f);
    }

    // In place: scales this point to the given length (a zero vector stays zero).
    public Point2D normalize(float len) {
        float l = length();
        if (l > 0f) {
            coords[0] = coords[0] / l * len;
            coords[1] = coords[1] / l * len;
        }
        return this;
    }

    // In place: shortens this point to at most the given length.
    public Point2D limit(float max) {
        float l = length();
        if (l > max) {
            normalize(max);
        }
        return this;
    }

    // True when both components hold numbers (not NaN, not infinite).
    public boolean isReady() {
        return Float.isFinite(coords[0]) && Float.isFinite(coords[1]);
    }

    @Override
    public String toString() {
        return "(" + coords[0] + ", " + coords[1] + ")";
    }
}
