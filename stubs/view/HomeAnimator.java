// Stand-in for the host engine: the animated house of the landscape (its door clips are traced).
package view;

import host.Trace;

public class HomeAnimator {
    private String animation = "idle";

    public void playOnce(String name, float timeScale) {
        animation = name;
        Trace.line("home", "animation " + name + " once");
    }

    public void setAnimation(String name, float timeScale, boolean loop) {
        animation = name;
        Trace.line("home", "animation " + name + (loop ? " loop" : ""));
    }

    public String getAnimation() { return animation; }
}
