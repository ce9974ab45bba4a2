// Stand-in for the host engine: the Spine-backed display actor. It holds one SpineObject (its
// content), loads the blank placeholder skeleton named by its skeleton files, plays the default
// animation, and runs one script at a time.
package rs.lib.mp.gl.actor;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.geom.Point2D;
import rs.lib.mp.script.Script;
import rs.lib.mp.spine.Bone;
import rs.lib.mp.spine.Skeleton;
import rs.lib.mp.spine.SkeletonData;
import rs.lib.mp.spine.SpineObject;
import rs.lib.mp.pixi.DisplayObject;
import view.LandscapeView;
import view.Ticker;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;

public class Actor extends LandscapeActor {
    private final SpineObject spine = new SpineObject();
    private final List<Function1<? super Actor, Unit>> readyCallbacks = new ArrayList<>();
    private final Function1<Long, Unit> spineTicker;
    private String ownerName;
    private String atlasName;
    private String[] skeletonFiles = new String[0];
    private String defaultAnimation;
    private boolean loading;
    private boolean loaded;
    private Script script;

    public Actor(LandscapeView view) {
        super(view);
        addChild(spine);
        spineTicker = delta -> {
            if (spine.isPlaying() && !isDisposed()) spine.update(delta / 1000f);
            return Unit.INSTANCE;
        };
        Ticker ticker = view.getContext().getTicker();
        ticker.add(spineTicker);
    }

    @Override
    public void setName(String value) {
        super.setName(value);
        spine.setTraceName(value);
    }

    public void setOwnerName(String value) { ownerName = value; }

    public void setAtlasName(String value) { atlasName = value; }

    public void setAtlasDir(String value) { atlasName = value; }

    public void setSkeletonDir(String value) { }

    public void setAnimationDir(String value) { }

    public void setSpineDir(String value) { }

    public void setSkeletonFiles(String[] files) { skeletonFiles = files; }

    public void setDefaultAnimation(String value) { defaultAnimation = value; }

    /** The Spine object the actor shows. */
    public DisplayObject getContent() { return spine; }

    public SpineObject getSpineObject() { return spine; }

    public SpineObject getSpine() { return spine; }

    public Skeleton getSkeleton() { return spine.getSkeleton(); }

    public Bone findBone(String name) { return spine.findBone(name); }

    public Point2D getBonePosition(String name) { return spine.getBonePosition(name); }

    /** Where a slot is in the world (x, height): the actor's position plus its bone of the slot's name, scaled. */
    public Point2D getSlotPosition(String slot) {
        Point2D bone = spine.getBonePosition(slot);
        return new Point2D(getWorldX() + bone.coords()[0] * getScale(), getWorldY() + bone.coords()[1] * getScale());
    }

    public boolean isLoaded() { return loaded; }

    /** The pivot marker is a debug drawing; placeholders draw nothing. */
    public boolean isPivotVisible() { return false; }

    public boolean isDebug() { return false; }

    public Skeleton getDebugData() { return spine.getSkeleton(); }

    private String skeletonName() {
        if (skeletonFiles.length == 0) return getName();
        String f = skeletonFiles[0];
        int slash = f.lastIndexOf('/');
        if (slash >= 0) f = f.substring(slash + 1);
        int dot = f.lastIndexOf('.');
        return dot > 0 ? f.substring(0, dot) : f;
    }

    /** Loads the skeleton on the next tick, then calls back (as the host's loader does). */
    public void load(Function1<? super Actor, Unit> onLoaded) {
        if (onLoaded != null) readyCallbacks.add(onLoaded);
        if (loaded || loading) {
            if (loaded) flushReady();
            return;
        }
        loading = true;
        getLandscapeView().getContext().getThreadController().post(() -> {
            finishLoad();
            return Unit.INSTANCE;
        });
    }

    public void whenLoaded(Function1<? super Actor, Unit> onLoaded) {
        load(onLoaded);
    }

    public void onLoaded(Function0<Unit> onLoaded) {
        load(a -> onLoaded.invoke());
    }

    /** Calls back once the skeleton is loaded (at once when it is). */
    public void whenReady(Function1<? super Actor, Unit> callback) {
        readyCallbacks.add(callback);
        if (loaded) flushReady();
    }

    private void finishLoad() {
        String name = skeletonName();
        SkeletonData data = name == null ? null : SkeletonData.load(name);
        // A skeleton without a file stays empty (every animation unknown); the host error line says so.
        spine.setData(data != null ? data : new SkeletonData(name == null ? "?" : name));
        loaded = true;
        loading = false;
        if (defaultAnimation != null && spine.getState().hasAnimation(defaultAnimation)) {
            spine.getState().setAnimation(0, defaultAnimation, true);
        } else if (defaultAnimation != null) {
            host.Trace.hostError("spine " + name + ": no default animation \"" + defaultAnimation + "\"");
        }
        flushReady();
    }

    private void flushReady() {
        while (!readyCallbacks.isEmpty()) {
            Function1<? super Actor, Unit> cb = readyCallbacks.remove(0);
            cb.invoke(this);
        }
    }

    public Script getScript() { return script; }

    /** Runs the script as this actor's script, cancelling the one that ran before. */
    public void runScript(Script value) {
        Script old = script;
        script = value;
        if (old != null && old != value && old.isRunning()) old.cancel();
        value.start();
    }

    @Override
    public void dispose() {
        getLandscapeView().getContext().getTicker().remove(spineTicker);
        if (script != null && script.isRunning()) script.cancel();
        super.dispose();
    }
}
