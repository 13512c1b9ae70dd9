/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. A phone's tone player is a
 * device, so this one plays nothing: a sound is never left playing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    /** 1, stopped; the API's 0 would mean playing. */
    public int getState() {
        return 1;
    }
}
