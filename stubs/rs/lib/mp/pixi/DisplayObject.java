// Stand-in for the host engine: the base node of the display tree.
package rs.lib.mp.pixi;

public class DisplayObject {
    private String name;
    private int nameHash;
    Container parent;
    private boolean visible = true;
    private float x;
    private float y;
    private float[] colorTransform;
    private float[] appliedColorTransform;

    public String getName() { return name; }

    public void setName(String value) {
        name = value;
        nameHash = value == null ? 0 : v5.NameHasher.hash(value);
    }

    public int getNameHash() { return nameHash; }

    public Container getParent() { return parent; }

    public Container requireParent() {
        if (parent == null) throw new IllegalStateException("no parent: " + name);
        return parent;
    }

    public boolean isVisible() { return visible; }

    public boolean getVisible() { return visible; }

    public void setVisible(boolean value) { visible = value; }

    public float getX() { return x; }

    public void setX(float value) { x = value; }

    public float getY() { return y; }

    public void setY(float value) { y = value; }

    // The colour transform: 8 floats, multipliers r, g, b, a then offsets r, g, b, a.
    public float[] getColorTransform() { return colorTransform; }

    public void setColorTransform(float[] value) { colorTransform = value; }

    // Takes the current colour transform into use (a copy, so later writes need another apply).
    public void applyColorTransform() {
        appliedColorTransform = colorTransform == null ? null : colorTransform.clone();
    }
}
