/* Stand-in for the phone runtime: a frame the application paints itself. */
package com.ixvano.ui;

public abstract class Canvas extends Frame {
    public abstract void paint(Graphics g);

    /** type 0 key pressed, 1 key released; param is the key code. */
    public void processEvent(int type, int param) {
    }

    /** Paints into the screen at once, so the screen shows even while the caller then blocks. */
    public void repaint() {
        Display.paint(this);
    }

    void render(Graphics g) {
        paint(g);
    }

    void keyEvent(int type, int key) {
        processEvent(type, key);
    }
}
