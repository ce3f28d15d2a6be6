/*
 * Runs a Bluetooth serial-port server for one service UUID, accepting clients on a background
 * thread. Each accepted stream is wrapped in a PacketConnection and handed to the listener. Call
 * start first to open the notifier and launch the thread; stop closes the notifier and nulls the
 * field. The accept loop ends once that field is null or accepting throws.
 */
package com.galsavel.net;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer implements Runnable {

    /**
     * Volatile so that stop clearing it on another thread is seen by the accept loop's check.
     */
    protected volatile StreamConnectionNotifier notifier;
    protected ConnectionListener listener;
    protected String serviceUuid;
    protected Thread thread;
    protected int state;

    public static BluetoothServer create(ConnectionListener listener, String id) {
        return new BluetoothServer(listener, id);
    }

    public final boolean start() {
        try {
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + serviceUuid);
            thread = new Thread(this);
            // Zero makes run take the accept-loop branch.
            state = 0;
            thread.start();
            return true;
        } catch (Exception e) {
            if (notifier != null) {
                notifier = null;
            }
            return false;
        }
    }

    public final void stop() {
        if (notifier != null) {
            try {
                notifier.close();
            } catch (Exception e) {
            }
            notifier = null;
        }
    }

    private BluetoothServer(ConnectionListener l, String id) {
        listener = l;
        // The UUID is stored lowercased before it goes into the server URL.
        serviceUuid = id.toLowerCase();
    }

    public final void run() {
        switch (state) {
        case 0:
            acceptLoop();
            break;
        case 1:
            clearThread();
            break;
        }
    }

    private void acceptLoop() {
        try {
            while (notifier != null) {
                StreamConnection c;
                PacketConnection connection = null;
                try {
                    c = notifier.acceptAndOpen();
                    connection = new PacketConnection(c);
                    try {
                        // Listener exceptions are swallowed, so one failing handler does not stop
                        // further accepts.
                        listener.onConnection(connection);
                    } catch (Exception e) {
                    }
                } catch(Exception e) {
                    // A failure in accepting or wrapping a client ends the loop for good, so the
                    // server stops accepting until start is called again.
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println("server.run E "+e);
        }
    }

    private void clearThread() {
        thread = null;
    }
}
