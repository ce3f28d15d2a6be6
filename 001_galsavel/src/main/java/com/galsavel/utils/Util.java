package com.galsavel.utils;

import com.ixvano.ui.Image;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Random numbers, the key table, string splitting, image loading and records kept in the phone's
 * persistent storage.
 */
public final class Util {
    private static final Random random = new Random();
    private static int[][] keyTable;

    /**
     * 0 to n-1; 0 when n is 0 or less.
     */
    public static int nextInt(int n) {
        // Random.nextInt throws for n of 0 or less, hence the guard.
        if (n <= 0) return 0;
        return random.nextInt(n);
    }

    public static void setKeyTable(int[][] table) {
        keyTable = table;
    }

    /**
     * Index of the key table row that holds the key code, or -1.
     */
    public static int keyAction(int keyCode) {
        // setKeyTable must be called first. When a code is in several rows, the first row wins.
        for (int i = 0; i < keyTable.length; i++) {
            for (int j = 0; j < keyTable[i].length; j++) {
                if (keyTable[i][j] == keyCode) return i;
            }
        }
        return -1;
    }

    /**
     * Splits at every sep; always at least one element.
     */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        // Adjacent separators give empty parts: "a,,b" gives "a", "", "b". A string with no
        // separator comes back whole.
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Loads name.gif, or null when it cannot be loaded.
     */
    public static Image loadImage(String name) {
        try {
            return ResourceManager.getInstance().loadImage(name + ".gif");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads record n of the store name into s; false on any failure, when s may be partly read.
     */
    public static boolean loadRecord(String name, Storable s, int n) {
        try {
            DataInputStream in = Connector.openDataInputStream("scratchpad:///" + name + "/" + n);
            try {
                s.read(in);
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * False on any failure, when the record may be partly written.
     */
    public static boolean saveRecord(String name, Storable s, int n) {
        try {
            DataOutputStream out = Connector.openDataOutputStream("scratchpad:///" + name + "/" + n);
            try {
                s.write(out);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
