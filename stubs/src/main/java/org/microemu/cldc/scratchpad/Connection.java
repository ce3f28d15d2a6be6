/* Stand-in for the phone runtime's scratchpad:/// scheme (the phone's persistent storage), found by
 * microemu's Connector under this name. scratchpad:///NAME is the file NAME in the folder that the
 * setting ixvano.scratchpad names (default: scratchpad in the working folder). */
package org.microemu.cldc.scratchpad;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, StreamConnection {
    private File file;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        file = new File(System.getProperty("ixvano.scratchpad", "scratchpad"),
                name.substring("scratchpad:".length()).replaceFirst("^/+", ""));
        return this;
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }
}
