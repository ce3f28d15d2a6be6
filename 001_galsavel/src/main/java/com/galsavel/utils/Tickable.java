package com.galsavel.utils;

/**
 * Target of a Notifier timer.
 */
public interface Tickable {
    /**
     * Called when the timer fires, never beside the application's own event handling.
     */
    public void onTick();
}
