/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. A phone's tone player is a
 * device, so this one plays nothing: a sound is never left playing.
 */
package com.nokia.mid.sound;

public class Sound {

    /** The API's state for a sound that is playing. */
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
