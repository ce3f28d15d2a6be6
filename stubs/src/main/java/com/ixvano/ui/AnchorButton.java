/* Stand-in for the phone runtime: a link; select on it reports componentAction type 1. */
package com.ixvano.ui;

public class AnchorButton extends Component {
    final String label;

    public AnchorButton(String label) {
        this.label = label;
    }

    int contentWidth() {
        return font().stringWidth(label);
    }

    int contentHeight() {
        return font().getHeight() + 1;
    }

    boolean focusable() {
        return true;
    }

    void paint(Graphics g, int x, int y, boolean focused) {
        paint(g, x, y, focused, label, 0);
        g.drawLine(x, y + getHeight() - 1, x + getWidth(), y + getHeight() - 1);
    }
}
