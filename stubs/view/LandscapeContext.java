// Stand-in for the host engine: the landscape context (ticker, threads, sound, mixer, lighting,
// tint and the weather model).
package view;

import p9.Mixer;

public class LandscapeContext {
    private final Ticker ticker = new Ticker();
    private final ThreadController threadController = new ThreadController(ticker);
    private final SoundManager soundManager = new SoundManager();
    private final Mixer mixer = new Mixer();
    private final LandscapeModel model = new LandscapeModel();
    private final Lighting lighting = new Lighting(model);
    private final Tint tint = new Tint();
    private final Stage stage;

    public LandscapeContext(LandscapeView view) {
        stage = new Stage(view);
    }

    public Ticker getTicker() { return ticker; }

    public ThreadController getThreadController() { return threadController; }

    public ThreadController getMainThread() { return threadController; }

    public SoundManager getSoundManager() { return soundManager; }

    public Mixer getMixer() { return mixer; }

    public Lighting getLighting() { return lighting; }

    public Tint getTint() { return tint; }

    /** The weather model: wind speed, light level, season. */
    public LandscapeModel getModel() { return model; }

    /** The same model, as the landscape state (state.season.getId()). */
    public LandscapeModel getState() { return model; }

    public Stage getStage() { return stage; }

    /** Writes the lighting for the distance and layer into the colour transform ct. */
    public void applyLighting(float[] ct, float distanceMeters, String layer) {
        lighting.applyLight(ct, distanceMeters, layer);
    }
}
