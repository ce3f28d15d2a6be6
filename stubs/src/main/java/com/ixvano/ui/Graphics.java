/* Stand-in for the phone runtime: drawing over a java.awt image. Colours are 0xAARRGGBB ints. */
package com.ixvano.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics {
    private final BufferedImage target;
    private final Graphics2D g;
    private int flipMode;

    Graphics(BufferedImage target) {
        this.target = target;
        g = target.createGraphics();
    }

    public static int getColorOfRGB(int r, int g, int b) {
        return 0xFF000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    public void setColor(int color) {
        g.setColor(new Color(color));
    }

    public void setFont(Font font) {
        g.setFont(font.awt);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        g.fillArc(x, y, w, h, start, arc);
    }

    public void drawArc(int x, int y, int w, int h, int start, int arc) {
        g.drawArc(x, y, w, h, start, arc);
    }

    /** y is the baseline. */
    public void drawString(String s, int x, int y) {
        g.drawString(s, x, y);
    }

    /** Flip mode 1 mirrors the image left to right. */
    public void setFlipMode(int mode) {
        flipMode = mode;
    }

    public void drawImage(Image image, int x, int y) {
        int w = image.getWidth();
        if (flipMode == 1) {
            g.drawImage(image.img, x + w, y, -w, image.getHeight(), null);
        } else {
            g.drawImage(image.img, x, y, null);
        }
    }

    /** Draws the w x h part of the image at (sx, sy) with its top-left corner at (dx, dy). */
    public void drawImage(Image image, int dx, int dy, int sx, int sy, int w, int h) {
        g.drawImage(image.img, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
    }

    public int getRGBPixel(int x, int y) {
        return target.getRGB(x, y);
    }

    public int[] getRGBPixels(int x, int y, int w, int h, int[] buf, int off) {
        return target.getRGB(x, y, w, h, buf, off, w);
    }

    public void setRGBPixels(int x, int y, int w, int h, int[] buf, int off) {
        target.setRGB(x, y, w, h, buf, off, w);
    }

    void dispose() {
        g.dispose();
    }
}
