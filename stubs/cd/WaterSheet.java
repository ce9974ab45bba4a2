// Stand-in for the host engine: one sheet of waves of its water module (a texture, a placement and
// the wave settings; nothing is drawn).
package cd;

public class WaterSheet {
    private final Object texture;
    private float step;
    private long interval;
    private float waveLength;
    private float angle;
    private float height;
    private float x;
    private float width;
    private float minY;
    private float maxY;
    private float amplitude;
    private float alpha = 1f;

    public WaterSheet(Object texture) {
        this.texture = texture;
    }

    // A copy of this sheet's settings on the same texture.
    WaterSheet copy() {
        WaterSheet s = new WaterSheet(texture);
        s.step = step;
        s.interval = interval;
        s.waveLength = waveLength;
        s.angle = angle;
        s.height = height;
        s.x = x;
        s.width = width;
        s.minY = minY;
        s.maxY = maxY;
        s.amplitude = amplitude;
        s.alpha = alpha;
        return s;
    }

    public void setStep(float value) { step = value; }

    public long getInterval() { return interval; }

    public void setInterval(long value) { interval = value; }

    public float getWaveLength() { return waveLength; }

    public void setWaveLength(float value) { waveLength = value; }

    public void setAngle(float value) { angle = value; }

    public void setHeight(float value) { height = value; }

    public void setX(float value) { x = value; }

    public void setWidth(float value) { width = value; }

    public void setMinY(float value) { minY = value; }

    public void setMaxY(float value) { maxY = value; }

    public void setAmplitude(float value) { amplitude = value; }

    public void setAlpha(float value) { alpha = value; }

    float amplitude() { return amplitude; }

    float alpha() { return alpha; }
}
