// Stand-in for the host engine: the landscape's sound manager (sounds are traced, not heard).
package view;

import sound.SoundEvent;

public class SoundManager {
    /** Creates a sound event for a file; it sounds when played. */
    public SoundEvent create(String path) {
        return new SoundEvent(path);
    }

    public SoundEvent load(String path) {
        return create(path);
    }

    /** Plays a file at once with the given volume and pan. */
    public void play(String path, float volume, float pan) {
        SoundEvent s = create(path);
        s.setVolume(volume);
        s.setPan(pan);
        s.play();
    }
}
