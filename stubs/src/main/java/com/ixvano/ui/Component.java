/* Stand-in for the phone runtime: a panel component. Without setSize it is as large as its
 * content. */
package com.ixvano.ui;

public class Component {
    Panel panel;
    int x;
    int y;
    int width = -1;
    int height = -1;
    Font font;
    int foreground = 0xFF000000;
    int background = 0xFFFFFFFF;
    boolean visible = true;
    boolean enabled = true;

    public void setFont(Font font) {
        this.font = font;
    }

    public void setForeground(int color) {
        foreground = color;
    }

    public void setBackground(int color) {
        background = color;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width >= 0 ? width : contentWidth();
    }

    public int getHeight() {
        return height >= 0 ? height : contentHeight();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void requestFocus() {
        if (panel != null) {
            panel.focus = this;
        }
    }

    Font font() {
        return font != null ? font : Font.getDefaultFont();
    }

    int contentWidth() {
        return 0;
    }

    int contentHeight() {
        return 0;
    }

    boolean focusable() {
        return false;
    }

    /** Draws the background and the text at (x + inset, y + inset). */
    void paint(Graphics g, int x, int y, boolean focused, String text, int inset) {
        g.setColor(focused ? foreground : background);
        g.fillRect(x, y, getWidth(), getHeight());
        g.setColor(focused ? background : foreground);
        g.setFont(font());
        g.drawString(text, x + inset, y + inset + font().getAscent());
    }

    void paint(Graphics g, int x, int y, boolean focused) {
    }
}
