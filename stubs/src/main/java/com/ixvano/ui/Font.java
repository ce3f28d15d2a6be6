/* Stand-in for the phone runtime: a font over java.awt. Codes are bit words: size bits 0x400 small,
 * 0x100 medium (default), 0x200 large; style bit 0x100000 bold. */
package com.ixvano.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {
    private static final java.awt.Graphics2D METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    final java.awt.Font awt;
    private final FontMetrics metrics;

    private Font(java.awt.Font awt) {
        this.awt = awt;
        metrics = METRICS.getFontMetrics(awt);
    }

    public static Font getFont(int code) {
        int px = (code & 0x400) != 0 ? 12 : (code & 0x200) != 0 ? 16 : 14;
        int style = (code & 0x100000) != 0 ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
        return new Font(new java.awt.Font(java.awt.Font.SANS_SERIF, style, px));
    }

    public static Font getDefaultFont() {
        return getFont(0x100);
    }

    public int stringWidth(String s) {
        return metrics.stringWidth(s);
    }

    public int getBBoxWidth(String s) {
        return stringWidth(s);
    }

    public int getAscent() {
        return metrics.getAscent();
    }

    public int getDescent() {
        return metrics.getDescent();
    }

    public int getHeight() {
        return getAscent() + getDescent();
    }

    /** Index where the line that starts at off ends: the most characters that fit, at least one. */
    public int getLineBreak(String text, int off, int len, int width) {
        int end = off + 1;
        while (end < off + len && stringWidth(text.substring(off, end + 1)) <= width) {
            end++;
        }
        return end;
    }
}
