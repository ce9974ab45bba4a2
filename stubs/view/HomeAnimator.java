// Stand-in for the host engine: the animated house of the landscape (its door clips are traced).
package view;

import host.Trace;

public class HomeAnimator {
    public void playOnce(String name, float timeScale) {
        Trace.line("home", "animation " + name + " once");
    }

    public void setAnimation(String name, float timeScale, boolean loop) {
        Trace.line("home", "animation " + name + (loop ? " loop" : ""));
    }
}
