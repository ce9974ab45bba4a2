// Stand-in for the host engine: the view's ticker, the one clock. The start advances it in fixed
// steps of 1/60 s; scripts, delays, posted tasks and the Spine state all run from it.
package view;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Ticker {
    public static final int FPS = 60;

    /** The ticker of the running view; the trace and the free-standing timers read it. */
    public static Ticker main;

    private long frames;
    private final List<Function1<Long, Unit>> listeners = new ArrayList<>();
    private final List<Runnable> frameEnd = new ArrayList<>();

    public Ticker() {
        main = this;
    }

    /** Milliseconds since the start. */
    public long getTime() {
        return frames * 1000L / FPS;
    }

    public double getSeconds() {
        return frames / (double) FPS;
    }

    /** Adds a listener called every step with the step length in milliseconds. */
    public void add(Function1<Long, Unit> listener) {
        listeners.add(listener);
    }

    public void remove(Function1<Long, Unit> listener) {
        listeners.remove(listener);
    }

    /** Runs the task once, at the end of the current step (when the frame is drawn). */
    public void runAtFrameEnd(Runnable task) {
        frameEnd.add(task);
    }

    /** Advances one step of 1/60 s. */
    public void step() {
        long before = getTime();
        frames++;
        long delta = getTime() - before;
        for (Function1<Long, Unit> l : new ArrayList<>(listeners)) {
            if (listeners.contains(l)) l.invoke(delta);
        }
        while (!frameEnd.isEmpty()) frameEnd.remove(0).run();
    }

    /** Advances by whole steps covering the given seconds. */
    public void advance(double seconds) {
        long n = Math.round(seconds * FPS);
        for (long i = 0; i < n; i++) step();
    }
}
