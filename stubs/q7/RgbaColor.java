// Stand-in for the host engine: a colour as red, green, blue and alpha floats (0..1).
package q7;

public class RgbaColor {
    public final float r;
    public final float g;
    public final float b;
    public final float a;

    public RgbaColor(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    @Override
    public String toString() {
        return "RgbaColor(" + r + ", " + g + ", " + b + ", " + a + ")";
    }
}
