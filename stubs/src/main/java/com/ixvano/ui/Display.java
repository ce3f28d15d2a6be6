/* Stand-in for the phone runtime: holds the current frame and the screen image it is drawn into.
 * The size is 240x240 unless the setting ixvano.screen (WxH) says otherwise. */
package com.ixvano.ui;

import java.awt.image.BufferedImage;

public class Display {
    private static final int WIDTH;
    private static final int HEIGHT;
    private static final BufferedImage SCREEN;
    private static Frame current;
    /** Told after each paint; the launcher's window uses it. */
    static Runnable onPaint;

    static {
        String[] size = System.getProperty("ixvano.screen", "240x240").split("x");
        WIDTH = Integer.parseInt(size[0]);
        HEIGHT = Integer.parseInt(size[1]);
        SCREEN = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    }

    public static void setCurrent(Frame frame) {
        current = frame;
        paint(frame);
    }

    public static Frame getCurrent() {
        return current;
    }

    public static int getWidth() {
        return WIDTH;
    }

    public static int getHeight() {
        return HEIGHT;
    }

    public static BufferedImage getScreen() {
        return SCREEN;
    }

    public static String getSoftLabel(int key) {
        return current == null ? null : current.softLabels[key];
    }

    static void paint(Frame frame) {
        if (frame == null || frame != current) {
            return;
        }
        Graphics g = new Graphics(SCREEN);
        frame.render(g);
        g.dispose();
        if (onPaint != null) {
            onPaint.run();
        }
    }
}
