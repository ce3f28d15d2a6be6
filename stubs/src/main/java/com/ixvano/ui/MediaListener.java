/* Stand-in for the phone runtime: told of playback events; type 3 means the sound finished. */
package com.ixvano.ui;

public interface MediaListener {
    void mediaAction(MediaPresenter source, int type, int param);
}
