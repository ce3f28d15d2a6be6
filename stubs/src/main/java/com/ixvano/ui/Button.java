/* Stand-in for the phone runtime: a push button; select on it reports componentAction type 1. */
package com.ixvano.ui;

public class Button extends Component {
    String label = "";

    public Button() {
    }

    public Button(String label) {
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    int contentWidth() {
        return font().stringWidth(label) + 8;
    }

    int contentHeight() {
        return font().getHeight() + 8;
    }

    boolean focusable() {
        return true;
    }

    void paint(Graphics g, int x, int y, boolean focused) {
        paint(g, x, y, focused, label, 4);
    }
}
