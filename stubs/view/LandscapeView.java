// Stand-in for the host engine: the view that shows a landscape.
//
// How the start uses it (VillageHost):
//   val view = LandscapeView()                 // makes its context, ticker, camera, sound ...
//   view.landscape = VillageLandscape(view)    // or whatever the landscape needs; attach it here
//   view.context.model.windSpeed = 5f          // weather: windSpeed, light.level, season.id
//   view.advance(2.0)                          // ticks the one clock for 2 s in steps of 1/60 s
// Scripts, DelayScript, LoadTask, postDelayed and the Spine state all run from view.context.ticker;
// host.Trace prints what is seen and heard with the ticker's time.
package view;

import rs.lib.mp.pixi.Rectangle;

public class LandscapeView {
    private final LandscapeContext context;
    private final Camera camera;
    private final Viewport viewport;
    private final HomeAnimator homeAnimator = new HomeAnimator();
    private final BackgroundLayer backgroundLayer;
    private Object landscape;
    private int viewWidth = 1920;
    private int viewHeight = 1080;
    private float pixelRatio = 1f;

    public LandscapeView() {
        context = new LandscapeContext(this);
        camera = new Camera(this);
        viewport = new Viewport(this);
        backgroundLayer = new BackgroundLayer(this);
    }

    /** The landscape attached to this view (the host loads it; here the start attaches it). */
    public Object getLandscape() { return landscape; }

    public void setLandscape(Object value) { landscape = value; }

    public LandscapeContext getContext() { return context; }

    public LandscapeContext getLandscapeContext() { return context; }

    /** Advances the ticker by the given seconds, in fixed steps of 1/60 s. */
    public void advance(double seconds) {
        context.getTicker().advance(seconds);
    }

    public Camera getCamera() { return camera; }

    public Camera getProjector() { return camera; }

    public Viewport getViewport() { return viewport; }

    public int getViewWidth() { return viewWidth; }

    public int getViewHeight() { return viewHeight; }

    public float getWidth() { return viewWidth; }

    public Rectangle getBounds() { return new Rectangle(0f, 0f, viewWidth, viewHeight); }

    /** The view itself, for callers that reach it as landscape.getView(). */
    public LandscapeView getView() { return this; }

    public float getPixelRatio() { return pixelRatio; }

    public float getPixelScale() { return pixelRatio; }

    public Lighting getLighting() { return context.getLighting(); }

    public Lighting getLightSources() { return context.getLighting(); }

    public SoundManager getSounds() { return context.getSoundManager(); }

    public HomeAnimator getHomeAnimator() { return homeAnimator; }

    public BackgroundLayer getBackgroundLayer() { return backgroundLayer; }
}
