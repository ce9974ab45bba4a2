// Stand-in for the host engine: an entry on a Spine track (one animation played for its length,
// scaled by its time scale; it loops or completes and tells its listener).
package rs.lib.mp.spine;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    /** Listener event types, as Spine numbers them here. */
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;

    private final SpineAnimationState state;
    private final int track;
    private final String animationName;
    private final float duration;
    private final boolean isNull;
    private boolean loop;
    private float timeScale = 1f;
    private float trackTime;
    private float delay;
    private float mixDuration;
    private boolean reverse;
    private boolean completed;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private Function0<Unit> onComplete;

    SpineTrackEntry(SpineAnimationState state, int track, String animationName, float duration,
                    boolean loop, boolean isNull) {
        this.state = state;
        this.track = track;
        this.animationName = animationName;
        this.duration = duration;
        this.loop = loop;
        this.isNull = isNull;
    }

    /** True for the entry Spine gives for an unknown animation name. */
    public boolean isNull() { return isNull; }

    public String getAnimationName() { return animationName; }

    public boolean getLoop() { return loop; }

    public void setLoop(boolean value) { loop = value; }

    public float getTimeScale() { return timeScale; }

    public void setTimeScale(float value) { timeScale = value; }

    public float getTrackTime() { return trackTime; }

    public void setTrackTime(float value) {
        trackTime = value;
        // A held entry (see stop) shows this frame as a still pose.
        if (timeScale == 0f) {
            host.Trace.line(state.ownerName(), String.format(java.util.Locale.ROOT,
                    "track %d hold %s at %.2f s", track, animationName, value));
        }
    }

    /** The length of the animation (seconds of track time). */
    public float getTrackDuration() { return duration; }

    /** Track time left to the end of the animation (of this loop, when looping). */
    public float getTrackRemainingTime() {
        if (duration <= 0f) return 0f;
        if (loop) return duration - (trackTime % duration);
        return Math.max(0f, duration - trackTime);
    }

    void setDelay(float value) { delay = value; }

    public float getMixDuration() { return mixDuration; }

    public void setMixDuration(float value) { mixDuration = value; }

    public boolean getReverse() { return reverse; }

    public void setReverse(boolean value) { reverse = value; }

    /** True once the track time has reached the animation's length. */
    public boolean isComplete() { return trackTime >= duration; }

    /** Holds the entry on its current frame. */
    public SpineTrackEntry stop() {
        timeScale = 0f;
        return this;
    }

    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> value) {
        listener = value;
    }

    public void removeListener() {
        listener = null;
        onComplete = null;
    }

    /** Calls the block once, when the entry first completes. */
    public void runOnComplete(Function0<Unit> block) {
        onComplete = block;
    }

    void fire(int type) {
        if (listener != null) listener.invoke(state, type, this, "");
        if (type == COMPLETE && onComplete != null) {
            Function0<Unit> f = onComplete;
            onComplete = null;
            f.invoke();
        }
    }

    /** Advances by dt seconds of real time; returns the track time reached. */
    void advance(float dt) {
        if (delay > 0f) {
            delay -= dt;
            if (delay > 0f) return;
            dt = -delay;
            delay = 0f;
        }
        float prev = trackTime;
        trackTime += dt * timeScale;
        if (duration <= 0f) {
            if (!completed && !loop) {
                completed = true;
                fire(COMPLETE);
            }
            return;
        }
        if (loop) {
            if (Math.floor(trackTime / duration) > Math.floor(prev / duration)) fire(COMPLETE);
        } else if (!completed && trackTime >= duration) {
            completed = true;
            fire(COMPLETE);
        }
    }

    /** Track time at which an entry queued behind this one starts. */
    float trackComplete() {
        if (duration <= 0f) return 0f;
        if (loop) return duration * ((float) Math.floor(trackTime / duration) + 1f);
        // As Spine does: behind an entry that has already completed, the next one starts now.
        return Math.max(duration, trackTime);
    }

    @Override
    public String toString() {
        return "SpineTrackEntry(" + track + ", " + animationName + ")";
    }
}
