/* Stand-in for the phone runtime: sound data (MIDI). */
package com.ixvano.ui;

public class MediaSound {
    final byte[] data;

    public MediaSound(byte[] data) {
        this.data = data;
    }
}
