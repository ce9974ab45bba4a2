// Stand-in for the host engine: one sound, traced with its name, volume, pan and loops when played.
package sound;

import host.Trace;

public class SoundEvent {
    private final String name;
    private float volume = 1f;
    private float pan = 0f;
    private int loops = 0;
    private boolean playing;

    public SoundEvent(String name) {
        this.name = name;
    }

    public void setVolume(float value) { volume = value; }

    public void setPan(float value) { pan = value; }

    public void setLoops(int value) { loops = value; }

    public void play() {
        playing = true;
        Trace.line("sound", String.format(java.util.Locale.ROOT,
                "play %s volume=%.2f pan=%.2f loops=%d", name, volume, pan, loops));
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        Trace.line("sound", "stop " + name);
    }
}
