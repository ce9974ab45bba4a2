// Stand-in for the host engine: the landscape's overall tint colour.
package view;

public class Tint {
    private int color = 0xffffff;

    public void setColor(int value) {
        if (value != color) host.Trace.line("sky", String.format("tint #%06x", value));
        color = value;
    }
}
