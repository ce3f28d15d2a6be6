/* Stand-in for the phone runtime: the launcher, the host's part and no more. It builds the named
 * IApplication, makes it current, calls start() and delivers key events on one thread, holding the
 * application's lock. With a display the screen is shown in a window with the soft-key labels under
 * it: arrows are keys 16-19, Enter 20 (select), F1/F2 21/22 (soft keys), digits 0-9, '*' 10, '#' 11.
 * Iconifying the window suspends the application, restoring it resumes.
 * Usage: Launcher <IApplication class> [app parameters...] */
package com.ixvano.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class Launcher {
    /** Thrown by IApplication.terminate(); the launcher catches it and ends the application. */
    public static class Terminated extends Error {
    }

    private static final int SCALE = 2;
    private static IApplication app;
    private static boolean terminated;
    private static JFrame window;

    public static IApplication start(String className, String[] args) throws Exception {
        terminated = false;
        IApplication created = (IApplication) Class.forName(className).getDeclaredConstructor().newInstance();
        created.args = args;
        app = created;
        IApplication.current = created;
        run(created::start);
        return created;
    }

    /** Runs r as an event of the application; a terminate() inside ends the application. */
    static void run(Runnable r) {
        synchronized (app) {
            if (terminated) {
                return;
            }
            try {
                r.run();
            } catch (Terminated t) {
                terminated = true;
                System.out.println("[launcher] application terminated");
                if (window != null) {
                    window.dispose();
                    System.exit(0);
                }
            }
        }
    }

    public static boolean isTerminated() {
        return terminated;
    }

    public static void press(int key) {
        run(() -> Display.getCurrent().keyEvent(0, key));
    }

    public static void release(int key) {
        run(() -> Display.getCurrent().keyEvent(1, key));
    }

    /** A key pressed and released. */
    public static void key(int key) {
        press(key);
        release(key);
    }

    /** The phone is folded or the application put in the background. */
    public static void suspend() {
        PhoneSystem.setAttribute(2, 0);
        app.suspendInfo = 1;
    }

    /** Back from suspension: the application's resume() is called. */
    public static void restore() {
        PhoneSystem.setAttribute(2, 1);
        run(app::resume);
        app.suspendInfo = 0;
    }

    static int keyCode(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT: return 16;
            case KeyEvent.VK_UP: return 17;
            case KeyEvent.VK_RIGHT: return 18;
            case KeyEvent.VK_DOWN: return 19;
            case KeyEvent.VK_ENTER: return 20;
            case KeyEvent.VK_F1: return 21;
            case KeyEvent.VK_F2: return 22;
            default:
                break;
        }
        char c = e.getKeyChar();
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        return c == '*' ? 10 : c == '#' ? 11 : -1;
    }

    public static void main(String[] args) throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("no display: the launcher needs a window");
            System.exit(1);
        }
        ExecutorService events = Executors.newSingleThreadExecutor();
        window = new JFrame(args[0]);
        JComponent screen = new JComponent() {
            protected void paintComponent(java.awt.Graphics g) {
                int w = Display.getWidth() * SCALE;
                int h = Display.getHeight() * SCALE;
                g.drawImage(Display.getScreen(), 0, 0, w, h, null);
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, h, w, 24);
                g.setColor(Color.WHITE);
                String left = Display.getSoftLabel(0);
                String right = Display.getSoftLabel(1);
                if (left != null) {
                    g.drawString("F1 " + left, 4, h + 17);
                }
                if (right != null) {
                    g.drawString(right + " F2", w - 4 - g.getFontMetrics().stringWidth(right + " F2"), h + 17);
                }
            }
        };
        screen.setPreferredSize(new Dimension(Display.getWidth() * SCALE, Display.getHeight() * SCALE + 24));
        Display.onPaint = screen::repaint;
        window.add(screen);
        window.pack();
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int key = keyCode(e);
                if (key >= 0) {
                    events.execute(() -> press(key));
                }
            }

            public void keyReleased(KeyEvent e) {
                int key = keyCode(e);
                if (key >= 0) {
                    events.execute(() -> release(key));
                }
            }
        });
        window.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
                events.execute(Launcher::suspend);
            }

            public void windowDeiconified(WindowEvent e) {
                events.execute(Launcher::restore);
            }
        });
        window.setVisible(true);
        events.execute(() -> {
            try {
                start(args[0], Arrays.copyOfRange(args, 1, args.length));
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }
}
