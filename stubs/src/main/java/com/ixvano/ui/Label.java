/* Stand-in for the phone runtime: a line of text. */
package com.ixvano.ui;

public class Label extends Component {
    final String text;
    int alignment;

    public Label(String text) {
        this.text = text;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    int contentWidth() {
        return font().stringWidth(text);
    }

    int contentHeight() {
        return font().getHeight();
    }

    void paint(Graphics g, int x, int y, boolean focused) {
        paint(g, x, y, false, text, 0);
    }
}
