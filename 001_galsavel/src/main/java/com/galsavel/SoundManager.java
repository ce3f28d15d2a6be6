/*
 * Plays MIDI sounds through one shared AudioPresenter, caching each loaded sound by its index in
 * Resources.soundNames. Nothing plays until setEnabled(true). play stops the current sound, starts
 * the new one and records its id and remaining loops. onSoundEnded, fed by GameCanvas.mediaAction,
 * restarts the sound to carry out those loops.
 */
package com.galsavel;

import com.ixvano.ui.AudioPresenter;
import com.ixvano.ui.MediaListener;
import com.ixvano.ui.MediaSound;

import com.galsavel.utils.ResourceManager;

public final class SoundManager {
    private static boolean enabled=false;
    private static AudioPresenter presenter;
    private static MediaSound[] sounds;
    private static int playingId;
    private static int loopsLeft;

    static {
        presenter=null;
        sounds=new MediaSound[Resources.soundNames.length];
        playingId=-1;
        loopsLeft=0;
        presenter=AudioPresenter.getAudioPresenter();
    }

    public static void setEnabled(boolean enabled) {
        SoundManager.enabled=enabled;
        if (!enabled) stop();
    }

    /**
     * A failed load leaves null, so play tries to load again on its next call.
     */
    private static void loadSound(final int id) {
        try {
            final String name=Resources.soundNames[id]+".mid";
            sounds[id]=ResourceManager.getInstance().load(name);
        } catch (Exception ex) {
            sounds[id]=null;
        }
    }

    /**
     * Registers the listener on the shared presenter and preloads every sound.
     */
    public static void setListener(MediaListener listener) {
        presenter.setMediaListener(listener);
        for (int i=0;i<Resources.soundNames.length;i++) {
            loadSound(i);
        }
    }

    public static void play(final int id,final int loops) {
        if (!enabled) return;
        if (sounds[id]==null) loadSound(id);
        if (sounds[id]!=null) {
            stop();
            try {
                presenter.setSound(sounds[id]);
                presenter.play();
                // The id and loop count are recorded only after playback starts without an
                // exception.
                playingId=id;
                // Three loops give loopsLeft 2, then 1, then 0, so the sound plays three times; a
                // count of 0 or -1 makes loopsLeft negative, which onSoundEnded treats as endless.
                loopsLeft=loops-1;
            } catch (Exception ignored) {
            }
        }
    }

    public static void stop() {
        try {
            presenter.stop();
        } catch (Exception ignored) {
        }
    }

    // Restarts the current sound on completion; a negative count loops forever
    public static void onSoundEnded(final int action) {
        // Only media event type 3 triggers a replay.
        if (action==3) {
            if (loopsLeft>0) play(playingId,loopsLeft);
            else if (loopsLeft<0) play(playingId,-1);
        }
    }
}
