/* Stand-in for the phone runtime: device attributes. Attribute 1 is the vibrator (1 on, 0 off);
 * attribute 2 is 1 while the phone is open and active, 0 while suspended. */
package com.ixvano.ui;

public class PhoneSystem {
    private static final int[] attributes = new int[8];

    static {
        attributes[2] = 1;
    }

    public static int getAttribute(int attr) {
        return attributes[attr];
    }

    public static void setAttribute(int attr, int value) {
        attributes[attr] = value;
    }
}
