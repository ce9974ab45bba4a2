// Stand-in for the host engine: its mutable 3D position/vector (x, y, z in one float array).
package rs.lib.mp.geom;

public class Position3D {
    private final float[] components;

    public Position3D(float v) {
        this(v, v, v);
    }

    public Position3D(float x, float y, float z) {
        components = new float[]{x, y, z};
    }

    // The components, live (writes go to the position). One array under every name the callers use.
    public float[] components() {
        return components;
    }

    public float[] getComponents() {
        return components;
    }

    public float[] getCoords() {
        return components;
    }

    public float[] values() {
        return components;
    }

    public float[] getValues() {
        return components;
    }

    public float length() {
        return (float) Math.sqrt(components[0] * components[0] + components[1] * components[1]
                + components[2] * components[2]);
    }

    @Override
    public String toString() {
        return "(" + components[0] + ", " + components[1] + ", " + components[2] + ")";
    }
}
