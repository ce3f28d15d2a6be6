/*
 * One daemon Timer runs every task, and each task calls fire, which checks under the class lock
 * that it is still the current task for its key, holds it while paused, and only then calls
 * onTick. The tasks table maps each key to its current task, so restarting or cancelling a key
 * makes any older task do nothing.
 */
package com.galsavel.utils;

import com.ixvano.ui.IApplication;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Timers keyed by target and id. Each call runs holding the application's lock, so never beside
 * its event handling. While paused, timers that come due are held and run on resume.
 */
public final class Notifier {
    private static final Timer timer = new Timer(true);
    private static final Hashtable tasks = new Hashtable();
    private static final Vector held = new Vector();
    private static boolean paused;

    private static String key(Tickable target, int id) {
        return System.identityHashCode(target) + ":" + id;
    }

    public static synchronized void start(final Tickable target, final int id, long periodMs, final boolean repeat) {
        cancel(target, id);
        TimerTask task = new TimerTask() {
            public void run() {
                fire(this, target, id, repeat);
            }
        };
        tasks.put(key(target, id), task);
        if (repeat) timer.schedule(task, periodMs, periodMs);
        else timer.schedule(task, periodMs);
    }

    public static synchronized void cancel(Tickable target, int id) {
        TimerTask task = (TimerTask) tasks.remove(key(target, id));
        if (task != null) {
            task.cancel();
            held.removeElement(task);
        }
    }

    public static synchronized void pause() {
        paused = true;
    }

    public static void resume() {
        synchronized (Notifier.class) {
            paused = false;
        }
        // Held tasks run outside the class lock; each run goes through fire, which takes it off
        // held, so the loop drains.
        while (!held.isEmpty()) {
            ((TimerTask) held.elementAt(0)).run();
        }
    }

    private static void fire(TimerTask task, Tickable target, int id, boolean repeat) {
        synchronized (IApplication.getCurrentApp()) {
            synchronized (Notifier.class) {
                held.removeElement(task);
                if (tasks.get(key(target, id)) != task) return;
                if (paused) {
                    if (!held.contains(task)) held.addElement(task);
                    return;
                }
                // A one-shot entry is removed before onTick, so onTick may start the same key
                // again.
                if (!repeat) tasks.remove(key(target, id));
            }
            target.onTick();
        }
    }
}
