// Stand-in for the host engine: the stage of the landscape (its size, thread controller and sky).
package view;

import host.Trace;

public class Stage {
    private final LandscapeView view;
    private final Sky sky = new Sky();

    public Stage(LandscapeView view) {
        this.view = view;
    }

    public float getWidth() { return view.getViewWidth(); }

    public Sky getSky() { return sky; }

    public static class Sky {
        private final EffectSettings effectSettings = new EffectSettings();

        public EffectSettings getEffectSettings() { return effectSettings; }
    }

    /** The sky effect; each change is traced, as the viewer sees it. */
    public static class EffectSettings {
        private boolean enabled;
        private float intensity;
        private float distance;
        private float speed;

        public void setEnabled(boolean value) {
            enabled = value;
            Trace.line("sky", "effect " + (value ? "on" : "off"));
        }

        public void setIntensity(float value) {
            intensity = value;
            Trace.line("sky", "effect intensity=" + value);
        }

        public void setDistance(float value) {
            distance = value;
            Trace.line("sky", "effect distance=" + value);
        }

        public void setSpeed(float value) {
            speed = value;
            Trace.line("sky", "effect speed=" + value);
        }
    }
}
