// Stand-in for the host engine: the Spine animation state (tracks of entries; set, queue, empty,
// clear). Mixing is bookkeeping only; unknown names give a null entry, as Spine does.
package rs.lib.mp.spine;

import host.Trace;
import java.util.ArrayList;
import java.util.List;

public class SpineAnimationState {
    public static final String EMPTY = "<empty>";

    private final SpineObject owner;
    private final List<Track> tracks = new ArrayList<>();

    private static class Track {
        SpineTrackEntry current;
        final List<Queued> queue = new ArrayList<>();
    }

    private static class Queued {
        final SpineTrackEntry entry;
        final float startAt;

        Queued(SpineTrackEntry entry, float startAt) {
            this.entry = entry;
            this.startAt = startAt;
        }
    }

    SpineAnimationState(SpineObject owner) {
        this.owner = owner;
    }

    /** The name the trace gives the skeleton's actor. */
    String ownerName() {
        return owner.traceName();
    }

    /** True while the skeleton has no data (not loaded). */
    public boolean isNull() {
        return owner.getData() == null;
    }

    private Track track(int index) {
        while (tracks.size() <= index) tracks.add(new Track());
        return tracks.get(index);
    }

    public boolean hasAnimation(String name) {
        SkeletonData data = owner.getData();
        return data != null && data.getAnimations().containsKey(name);
    }

    /** The animation's length in seconds (0 for an unknown name). */
    public float getAnimationDuration(String name) {
        SkeletonData data = owner.getData();
        if (data == null) return 0f;
        Float d = data.getAnimations().get(name);
        return d == null ? 0f : d;
    }

    public SpineTrackEntry getCurrent(int index) {
        if (index >= tracks.size()) return null;
        return tracks.get(index).current;
    }

    private SpineTrackEntry newEntry(int index, String name, boolean loop) {
        if (!hasAnimation(name)) return new SpineTrackEntry(this, index, name, 0f, loop, true);
        return new SpineTrackEntry(this, index, name, getAnimationDuration(name), loop, false);
    }

    private void replaceCurrent(Track t, SpineTrackEntry entry) {
        SpineTrackEntry old = t.current;
        t.current = entry;
        if (old != null) {
            old.fire(SpineTrackEntry.INTERRUPT);
            // End follows interrupt at once in this stub; Spine fires end only after the mix out
            // of the old entry is done.
            old.fire(SpineTrackEntry.END);
        }
        if (entry != null) entry.fire(SpineTrackEntry.START);
    }

    public SpineTrackEntry setAnimation(int index, String name, boolean loop) {
        SpineTrackEntry entry = newEntry(index, name, loop);
        if (entry.isNull()) return entry;
        Track t = track(index);
        t.queue.clear();
        Trace.line(owner.traceName(), "track " + index + " set " + name + (loop ? " loop" : ""));
        replaceCurrent(t, entry);
        return entry;
    }

    public SpineTrackEntry addAnimation(int index, String name, boolean loop, float delay) {
        SpineTrackEntry entry = newEntry(index, name, loop);
        if (entry.isNull()) return entry;
        Track t = track(index);
        Trace.line(owner.traceName(), "track " + index + " queue " + name + (loop ? " loop" : "")
                + (delay > 0f ? String.format(java.util.Locale.ROOT, " delay=%.2f", delay) : ""));
        if (t.current == null) {
            entry.setDelay(Math.max(delay, 0f));
            replaceCurrent(t, entry);
            return entry;
        }
        SpineTrackEntry previous = t.queue.isEmpty() ? t.current : t.queue.get(t.queue.size() - 1).entry;
        // No mix duration is taken off the start here, unlike Spine, which subtracts the new
        // entry's mix duration when the delay is zero or less.
        float startAt = delay > 0f ? delay : Math.max(0f, previous.trackComplete() + delay);
        t.queue.add(new Queued(entry, startAt));
        return entry;
    }

    /** Ends the track's animation; the mix is bookkeeping only. */
    public SpineTrackEntry setEmptyAnimation(int index, float mixDuration) {
        Track t = track(index);
        t.queue.clear();
        SpineTrackEntry entry = new SpineTrackEntry(this, index, EMPTY, 0f, false, false);
        entry.setMixDuration(mixDuration);
        replaceCurrent(t, entry);
        return entry;
    }

    public void setEmptyAnimations(float mixDuration) {
        // Every track index gets an empty entry here, even one with no current entry, unlike
        // Spine, which skips such tracks.
        for (int i = 0; i < tracks.size(); i++) setEmptyAnimation(i, mixDuration);
    }

    public void clearTrack(int index) {
        if (index >= tracks.size()) return;
        Track t = tracks.get(index);
        t.queue.clear();
        // This stub fires interrupt and then end, unlike Spine's clearTrack, which fires only end.
        replaceCurrent(t, null);
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) clearTrack(i);
    }

    /** Advances every track by dt seconds; queued entries start when their time has come. */
    void update(float dt) {
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            if (t.current == null) continue;
            t.current.advance(dt);
            while (!t.queue.isEmpty() && t.current != null && t.current.getTrackTime() >= t.queue.get(0).startAt) {
                Queued next = t.queue.remove(0);
                float over = t.current.getTimeScale() > 0f
                        ? (t.current.getTrackTime() - next.startAt) / t.current.getTimeScale() : 0f;
                replaceCurrent(t, next.entry);
                if (over > 0f) next.entry.advance(over);
            }
        }
    }
}
