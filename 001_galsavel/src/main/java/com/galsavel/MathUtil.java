/*
 * Sine scaled by 128 is tabled for 0 to 90 degrees at class load; sin folds any angle into that
 * quarter by symmetry, and cos is sin shifted by 90.
 */
package com.galsavel;

import com.ixvano.ui.Graphics;

/**
 * Integer trigonometry on degrees, scaled by 128 (angles wrap past 360), and circle helpers.
 */
public final class MathUtil {
    private static final int[] SIN = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            SIN[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 128);
        }
    }

    public static int sin(int deg) {
        deg %= 360;
        if (deg < 0) deg += 360;
        if (deg <= 90) return SIN[deg];
        if (deg <= 180) return SIN[180 - deg];
        if (deg <= 270) return -SIN[deg - 180];
        // Example: sin(-30) wraps to 330, past 270, so it returns -SIN[30], which is -64.
        return -SIN[360 - deg];
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    public static void drawCircle(Graphics g, int cx, int cy, int r) {
        g.drawArc(cx - r, cy - r, r << 1, r << 1, 0, 360);
    }

    public static void fillCircle(Graphics g, int cx, int cy, int r) {
        g.fillArc(cx - r, cy - r, r << 1, r << 1, 0, 360);
    }
}
