// Stand-in for the host engine: a pointer (touch or mouse) event at a point of the screen.
package rs.lib.mp.pixi;

public class PointerEvent {
    private final float globalX;
    private final float globalY;

    public PointerEvent(float globalX, float globalY) {
        this.globalX = globalX;
        this.globalY = globalY;
    }

    public float getGlobalX() { return globalX; }

    public float getGlobalY() { return globalY; }
}
