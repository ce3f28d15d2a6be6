/* Stand-in for the phone runtime: soft-key events of a panel; key 0 is the left soft key, 1 the right. */
package com.ixvano.ui;

public interface SoftKeyListener {
    void softKeyPressed(int key);

    void softKeyReleased(int key);
}
