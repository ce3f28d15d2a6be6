/* Stand-in for the phone runtime: a full-screen frame with two soft-key labels. */
package com.ixvano.ui;

public abstract class Frame {
    final String[] softLabels = new String[2];
    int background = 0xFFFFFFFF;

    /** Key 0 is the left soft key, 1 the right; null clears the label. */
    public void setSoftLabel(int key, String label) {
        softLabels[key] = label;
    }

    public void setBackground(int color) {
        background = color;
    }

    public int getWidth() {
        return Display.getWidth();
    }

    public int getHeight() {
        return Display.getHeight();
    }

    abstract void render(Graphics g);

    /** type 0 pressed, 1 released. */
    abstract void keyEvent(int type, int key);
}
