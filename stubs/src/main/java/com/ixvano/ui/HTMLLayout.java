/* Stand-in for the phone runtime: a flow layout; components go in lines, br() ends a line, and a
 * line that gets too wide wraps by itself. */
package com.ixvano.ui;

import java.util.Vector;

public class HTMLLayout {
    /** Components in order; null stands for a line break. */
    final Vector items = new Vector();
    String align = "LEFT";

    public void begin(String align) {
        this.align = align;
    }

    public void br() {
        items.addElement(null);
    }

    public void end() {
    }

    /** Sets each component's place and returns the height of the whole. */
    int layout(int width) {
        Vector line = new Vector();
        int y = 0;
        int lineWidth = 0;
        for (int i = 0; i <= items.size(); i++) {
            Component c = i < items.size() ? (Component) items.elementAt(i) : null;
            if (c != null && !line.isEmpty() && lineWidth + c.getWidth() > width) {
                y = place(line, lineWidth, width, y);
                lineWidth = 0;
            }
            if (c != null) {
                line.addElement(c);
                lineWidth += c.getWidth();
            } else if (line.isEmpty()) {
                y += Font.getDefaultFont().getHeight();
            } else {
                y = place(line, lineWidth, width, y);
                lineWidth = 0;
            }
        }
        return y;
    }

    private int place(Vector line, int lineWidth, int width, int y) {
        int x = "CENTER".equals(align) ? (width - lineWidth) / 2 : 0;
        int height = 0;
        for (int i = 0; i < line.size(); i++) {
            Component c = (Component) line.elementAt(i);
            c.x = x;
            c.y = y;
            x += c.getWidth();
            height = Math.max(height, c.getHeight());
        }
        line.removeAllElements();
        return y + height;
    }
}
