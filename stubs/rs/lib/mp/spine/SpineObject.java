// Stand-in for the host engine: a Spine display object (skeleton, animation state, slot colour
// transforms, skeletons attached to slots, pre/post-update signals). It shows a blank placeholder
// skeleton: names and lengths only, nothing drawn.
package rs.lib.mp.spine;

import host.Trace;
import java.util.HashMap;
import java.util.Map;
import rs.core.event.Signal;
import rs.lib.mp.geom.Point2D;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private final Skeleton skeleton = new Skeleton(this);
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final Signal onPreUpdate = new Signal();
    private final Signal onPostUpdate = new Signal();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();
    private SkeletonData data;
    private boolean playing = true;
    private boolean useCulling;
    private float alpha = 1f;
    private String traceName;

    public SpineObject() {
    }

    /** The name this skeleton has in the trace (its actor's name). */
    public void setTraceName(String value) { traceName = value; }

    String traceName() {
        if (traceName != null) return traceName;
        return getName() != null ? getName() : (data != null ? data.getName() : "spine");
    }

    public SkeletonData getData() { return data; }

    /** Gives the skeleton its (placeholder) data; from now on it is loaded. */
    public void setData(SkeletonData value) {
        data = value;
        skeleton.setData(value);
    }

    public boolean isLoaded() { return data != null; }

    /** The texture of the skeleton; placeholders have their data in its place once loaded. */
    public Object getTexture() { return data; }

    public Skeleton getSkeleton() { return skeleton; }

    public SpineAnimationState getState() { return state; }

    public boolean isPlaying() { return playing; }

    public boolean getPlaying() { return playing; }

    public void setPlaying(boolean value) { playing = value; }

    public boolean getUseCulling() { return useCulling; }

    public void setUseCulling(boolean value) { useCulling = value; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float value) { alpha = value; }

    public Signal getOnPreUpdate() { return onPreUpdate; }

    public Signal getOnPostUpdate() { return onPostUpdate; }

    /** Advances the animation state by dt seconds (0 applies the current pose). */
    public void update(float dt) {
        onPreUpdate.dispatch(this);
        state.update(dt);
        onPostUpdate.dispatch(this);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        return queue ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    /** The colour transform of the whole skeleton, live (8 floats; identity at first). */
    public float[] requestColorTransform() {
        float[] ct = getColorTransform();
        if (ct == null) {
            ct = new float[]{1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
            setColorTransform(ct);
        }
        return ct;
    }

    public void setSlotColorTransform(String slot, float[] ct) {
        setSlotColorTransform(slot, ct, false);
    }

    /** Sets a slot's colour transform (8 floats); combine multiplies it with the skeleton's. */
    public void setSlotColorTransform(String slot, float[] ct, boolean combine) {
        slotColorTransforms.put(slot, ct == null ? null : ct.clone());
    }

    public void setAttachment(String slot, String attachment) {
        skeleton.setAttachment(slot, attachment);
    }

    public Bone findBone(String name) {
        return skeleton.findBone(name);
    }

    /** The bone's position in the skeleton (placeholders have no bone travel: time is not used). */
    public Point2D getBonePosition(String bone, float time) {
        Bone b = skeleton.findBone(bone);
        return b == null ? new Point2D(0f, 0f) : new Point2D(b.getWorldX(), b.getWorldY());
    }

    public Point2D getBonePosition(String bone) {
        return getBonePosition(bone, 0f);
    }

    public void setBonePosition(String bone, Point2D p) {
        Bone b = skeleton.findBone(bone);
        if (b != null) b.setPosition(p.coords()[0], p.coords()[1]);
    }

    /** Attaches another skeleton to a slot of this one, placed by the bone and transform given. */
    public void attachSkeletonToSlot(String slot, String bone, float scale, float rotation, float y,
                                     float targetX, float targetY, float intermediateX, float intermediateY,
                                     float effectScale, boolean discardSlot, SpineObject child) {
        slotSkeletons.put(slot, child);
        Trace.line(traceName(), "attach " + (child == null ? "null" : child.traceName()) + " to slot " + slot);
    }

    public void removeSkeletonFromSlot(String slot) {
        SpineObject child = slotSkeletons.remove(slot);
        if (child != null) Trace.line(traceName(), "detach " + child.traceName() + " from slot " + slot);
    }
}
