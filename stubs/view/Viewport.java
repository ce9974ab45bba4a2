// Stand-in for the host engine: the view's viewport (its size in pixels).
package view;

public class Viewport {
    private final LandscapeView view;

    public Viewport(LandscapeView view) {
        this.view = view;
    }

    public float getWidth() { return view.getViewWidth(); }
}
