// Stand-in for the host engine: a Spine skeleton (bones, slots, skin and slot attachments).
package rs.lib.mp.spine;

import host.Trace;
import java.util.LinkedHashMap;
import java.util.Map;

public class Skeleton {
    private final SpineObject owner;
    private final Map<String, Bone> bones = new LinkedHashMap<>();
    private final Map<String, String> attachments = new LinkedHashMap<>();
    private String skin = "default";

    public Skeleton(SpineObject owner) {
        this.owner = owner;
    }

    void setData(SkeletonData data) {
        bones.clear();
        if (data == null) return;
        for (Map.Entry<String, float[]> e : data.getBones().entrySet()) {
            bones.put(e.getKey(), new Bone(e.getKey(), e.getValue()[0], e.getValue()[1]));
        }
    }

    public Bone findBone(String name) {
        return bones.get(name);
    }

    public void setToSetupPose() {
        for (Bone b : bones.values()) b.setToSetupPose();
    }

    /**
     * Any skin name is taken in this stub, unlike Spine, which throws for a skin the skeleton data
     * lacks.
     */
    public void setSkin(String name) {
        if (name.equals(skin)) return;
        skin = name;
        Trace.line(owner.traceName(), "skin " + name);
    }

    /** Shows the named attachment in the slot (null hides the slot). */
    public void setAttachment(String slot, String attachment) {
        // Unknown slots and attachments are taken too; Spine throws for them.
        String old = attachments.put(slot, attachment);
        if (attachment == null ? old != null : !attachment.equals(old)) {
            Trace.line(owner.traceName(), "slot " + slot + " = " + attachment);
        }
    }
}
