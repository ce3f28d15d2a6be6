package com.galsavel.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One recorded terrain edit (0 circle, 1 bush, 2 line) that can be sent and played again.
 */
public interface DrawEvent {
    /**
     * Kind 0.
     */
    public void setCircle(int x, int y, int r, int color);

    /**
     * Kind 1.
     */
    public void setBush(int x, int y, int r);

    /**
     * Kind 2.
     */
    public void setLine(int x1, int y1, int x2, int y2, int color);

    public void play();

    public void readState(DataInputStream stream) throws IOException;

    /**
     * writeState and readState carry an edit to another phone.
     */
    public void writeState(DataOutputStream stream) throws IOException;
}
