// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves.
// A device's tone player: it keeps the tone data and its state and tells its listener, but
// synthesises no sound.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    /** Events passed to the listener. */
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;
    private int gain;
    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
