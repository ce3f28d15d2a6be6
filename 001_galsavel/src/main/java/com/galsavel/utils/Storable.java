package com.galsavel.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object kept in the phone's persistent storage; read must consume what write writes, in order.
 */
public abstract class Storable {
    public abstract void write(DataOutputStream stream) throws IOException;

    /**
     * Util.loadRecord may leave the object partly filled when reading fails.
     */
    public abstract void read(DataInputStream stream) throws IOException;
}
