/* Stand-in for the phone runtime: a modal message. show() returns once it is dismissed; with no
 * display it is printed and dismissed at once. */
package com.ixvano.ui;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class Dialog {
    /** Title and text of the last dialog shown. */
    public static String lastShown;
    private final String title;
    private String text = "";

    public Dialog(int type, String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void show() {
        lastShown = title + ": " + text.trim();
        System.out.println("[dialog] " + lastShown);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, text, title, JOptionPane.PLAIN_MESSAGE);
        }
    }
}
