/* Stand-in for the phone runtime: a frame of components, laid out by an HTMLLayout or, with none,
 * at their own locations. Up and down move the focus among buttons and links (or scroll where none
 * is in view), select reports the focused one, soft keys go to the SoftKeyListener. */
package com.ixvano.ui;

import java.util.Vector;

public class Panel extends Frame {
    private static final int KEY_UP = 17;
    private static final int KEY_DOWN = 19;
    private static final int KEY_SELECT = 20;
    private static final int KEY_SOFT1 = 21;
    private static final int KEY_SOFT2 = 22;

    final Vector components = new Vector();
    private HTMLLayout layout;
    private ComponentListener componentListener;
    private SoftKeyListener softKeyListener;
    private String title;
    Component focus;
    private int scrollY;

    public void add(Component c) {
        components.addElement(c);
        c.panel = this;
        if (layout != null) {
            layout.items.addElement(c);
        }
    }

    public void setComponentListener(ComponentListener l) {
        componentListener = l;
    }

    public void setSoftKeyListener(SoftKeyListener l) {
        softKeyListener = l;
    }

    public void setLayoutManager(HTMLLayout m) {
        layout = m;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private int titleHeight() {
        return title == null ? 0 : Font.getDefaultFont().getHeight() + 4;
    }

    /** Lays the components out and returns the content height. */
    private int arrange() {
        if (layout != null) {
            return layout.layout(getWidth());
        }
        int bottom = 0;
        for (int i = 0; i < components.size(); i++) {
            Component c = (Component) components.elementAt(i);
            bottom = Math.max(bottom, c.y + c.getHeight());
        }
        return bottom;
    }

    void render(Graphics g) {
        arrange();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(background);
        g.fillRect(0, 0, getWidth(), getHeight());
        int top = titleHeight();
        for (int i = 0; i < components.size(); i++) {
            Component c = (Component) components.elementAt(i);
            if (c.visible) {
                c.paint(g, c.x, c.y - scrollY + top, c == focus);
            }
        }
        if (title != null) {
            g.setColor(0xFF000080);
            g.fillRect(0, 0, getWidth(), top);
            g.setColor(0xFFFFFFFF);
            g.setFont(Font.getDefaultFont());
            g.drawString(title, 2, 2 + Font.getDefaultFont().getAscent());
        }
    }

    void keyEvent(int type, int key) {
        if (key == KEY_SOFT1 || key == KEY_SOFT2) {
            if (softKeyListener != null && type == 0) {
                softKeyListener.softKeyPressed(key - KEY_SOFT1);
            } else if (softKeyListener != null) {
                softKeyListener.softKeyReleased(key - KEY_SOFT1);
            }
        } else if (type == 0 && (key == KEY_UP || key == KEY_DOWN)) {
            move(key == KEY_DOWN ? 1 : -1);
        } else if (type == 0 && key == KEY_SELECT && focus != null && componentListener != null) {
            componentListener.componentAction(focus, 1, 0);
        }
        Display.paint(this);
    }

    /** Focuses the next button or link in the direction when it is in view, else scrolls a step. */
    private void move(int dir) {
        int view = getHeight() - titleHeight();
        int content = arrange();
        Component next = null;
        int i = focus == null ? (dir > 0 ? -1 : components.size()) : components.indexOf(focus);
        for (i += dir; i >= 0 && i < components.size() && next == null; i += dir) {
            Component c = (Component) components.elementAt(i);
            if (c.visible && c.enabled && c.focusable()) {
                next = c;
            }
        }
        boolean inView = next != null && next.y >= scrollY && next.y + next.getHeight() <= scrollY + view;
        int step = dir * Font.getDefaultFont().getHeight() * 2;
        int scrolled = Math.max(0, Math.min(scrollY + step, content - view));
        if (!inView && scrolled != scrollY) {
            scrollY = scrolled;
        } else if (next != null) {
            focus = next;
            scrollY = Math.max(Math.min(scrollY, next.y), next.y + next.getHeight() - view);
        }
    }
}
