package com.galsavel.utils;

import com.ixvano.ui.IApplication;
import com.ixvano.ui.Image;
import com.ixvano.ui.MediaSound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * Resource files from the application's server. A file is fetched the first time and kept on the
 * phone, so later loads need no network.
 */
public final class ResourceManager {
    private static ResourceManager instance;

    public static synchronized ResourceManager getInstance() {
        if (instance == null) instance = new ResourceManager();
        return instance;
    }

    /**
     * Makes sure the file is on the phone; a .mid file is returned as a sound, others as null.
     */
    public final MediaSound load(String name) throws IOException {
        byte[] data = bytes(name);
        // Other files are still fetched and kept.
        return name.endsWith(".mid") ? new MediaSound(data) : null;
    }

    public final Image loadImage(String name) throws IOException {
        byte[] data = bytes(name);
        return Image.createImage(data, 0, data.length);
    }

    private byte[] bytes(String name) throws IOException {
        // The copy kept on the phone.
        String kept = "scratchpad:///res/" + name;
        try {
            // Any read failure counts as not kept, and the file is fetched.
            return read(kept);
        } catch (IOException notKept) {
        }
        // The server address is the application's source URL followed by the name.
        byte[] data = read(IApplication.getCurrentApp().getSourceURL() + name);
        // Written only after the whole file has been read.
        OutputStream out = Connector.openOutputStream(kept);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return data;
    }

    private static byte[] read(String url) throws IOException {
        InputStream in = Connector.openInputStream(url);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 at the end; 0 also stops.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
