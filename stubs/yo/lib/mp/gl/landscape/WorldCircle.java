// Stand-in for the host engine: the round patch of world the landscape is drawn on (its radius).
// A change is traced, as the viewer sees it.
package yo.lib.mp.gl.landscape;

import host.Trace;

public class WorldCircle {
    private float radius = 100f;

    public void setRadius(float value) {
        radius = value;
        Trace.line("world_circle", "radius=" + value);
    }
}
