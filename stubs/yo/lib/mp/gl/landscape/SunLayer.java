// Stand-in for the host engine: the landscape's sun layer (the band of screen y the sun moves in).
// Each change is traced, as the viewer sees it.
package yo.lib.mp.gl.landscape;

import host.Trace;

public class SunLayer {
    private float minY = 0f;
    private float maxY = 0f;

    public void setMinY(float value) {
        minY = value;
        Trace.line("sun", "min y=" + value);
    }

    public void setMaxY(float value) {
        maxY = value;
        Trace.line("sun", "max y=" + value);
    }
}
