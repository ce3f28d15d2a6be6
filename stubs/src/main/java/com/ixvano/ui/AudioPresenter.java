/* Stand-in for the phone runtime: the one audio player. There is no audio device here, so it only
 * records what it was asked to play. */
package com.ixvano.ui;

public class AudioPresenter implements MediaPresenter {
    private static final AudioPresenter shared = new AudioPresenter();
    private MediaSound sound;
    private boolean playing;

    public static AudioPresenter getAudioPresenter() {
        return shared;
    }

    public void setMediaListener(MediaListener listener) {
    }

    public void setSound(MediaSound sound) {
        this.sound = sound;
    }

    public void play() {
        playing = sound != null;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public MediaSound getSound() {
        return sound;
    }
}
