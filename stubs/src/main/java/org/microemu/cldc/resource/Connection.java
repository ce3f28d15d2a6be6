/* Stand-in for the phone runtime's resource:/// scheme (files packed in the application's jar),
 * found by microemu's Connector under this name. It reads class-path resources. */
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, InputConnection {
    private String path;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        path = name.substring("resource:".length()).replaceFirst("^/+", "");
        if (Thread.currentThread().getContextClassLoader().getResource(path) == null) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public InputStream openInputStream() throws IOException {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
