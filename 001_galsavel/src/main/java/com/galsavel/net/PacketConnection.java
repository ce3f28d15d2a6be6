/*
 * Sends and receives length-prefixed byte packets over a stream connection. Each frame is a 4-byte
 * big-endian length followed by that many bytes. A connection comes either from open with a
 * connection string or from the server wrapping an accepted stream, and both paths start a reader
 * thread running run. That thread appends each packet to a shared queue, and receive polls the
 * queue without blocking. When reading fails, the reader appends null to mark the disconnect.
 */
package com.galsavel.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class PacketConnection implements Runnable {

    protected StreamConnection connection;
    protected DataInputStream input;
    protected DataOutputStream output;
    /**
     * FIFO of received packets shared by the reader thread and callers, guarded by its own
     * monitor.
     */
    protected Vector received = new Vector();
    protected Thread readerThread;

    /**
     * Returns null rather than throwing when the connection cannot be opened.
     */
    public static PacketConnection open(String connSpec) {
        PacketConnection connection = new PacketConnection();

        if (!connection.connect(connSpec)) {
            return null;
        }

        return connection;
    }

    /**
     * Each step swallows its own exception, so a failing stream close still lets the connection
     * close run.
     */
    public final void close() {
        synchronized (input) {
            try {
                input.close();
                input = null;
            } catch (Exception e) {
            }
        }
        synchronized (output) {
            try {
                output.close();
                output = null;
            } catch (Exception e) {
            }
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the oldest packet, or null. A null means either that the queue is empty or that it
     * has reached the disconnect marker; in the second case that marker is removed.
     */
    public final byte[] receive() {
        // キューによるデータの読み取り
        synchronized (received) {
            if (received.size() == 0) {
                return null;
            } else {
                byte[] data = (byte[]) received.firstElement();
                received.removeElement(data);
                return data;
            }
        }
    }

    /**
     * Sends a data buffer, prefixed with its length.
     * 
     * @param data
     *            The data buffer.
     * @param flush
     *            Whether to flush after writting
     * @throws IOException
     *             Every network failure.
     */
    public final void send(byte[] data, boolean flush) throws IOException {
        // 通信バッファへ書き込み
        try {
            synchronized (output) {
                // A 10-byte payload goes out as 00 00 00 0A followed by the 10 bytes, matching
                // what run reads back.
                output.writeInt(data.length);
                output.write(data);
                // Without a flush, the frame may stay buffered until a later send asks for one.
                if (flush) {
                    flush();
                }
            }
        } catch (Exception e) {
            // The cause is replaced by a fixed message, so callers see only IOException.
            throw new IOException("Error while writing data.");
        }
    }

    /**
     * Flusing the output buffer
     */
    private void flush() throws IOException {
        try {
            // The lock is reentrant, so calling this from inside send's synchronized block does
            // not deadlock.
            synchronized (output) {
                output.flush();
            }
        } catch (Exception e) {
            throw new IOException("Error while flushing data.");
        }
    }

    protected PacketConnection() {
    }

    /**
     * The reader thread starts only after both streams open; on failure, the fields are reset and
     * false is returned.
     */
    private boolean connect(String connSpec) {
        try {
            connection = (StreamConnection) Connector.open(connSpec);
            input = ((InputConnection) connection).openDataInputStream();
            output = ((OutputConnection) connection).openDataOutputStream();
        } catch (IOException e) {
            try {
                input.close();
            } catch (Exception ex) {
            }
            output = null;
            input = null;
            try {
                connection.close();
            } catch (Exception ex) {
            }
            connection = null;
            return false;
        }
        readerThread = new Thread(this);
        readerThread.start();
        return true;
    }

    /**
     * Used by the server for already-accepted streams; it starts the reader immediately.
     */
    PacketConnection(StreamConnection c) throws IOException {
        this.connection = c;
        this.input = ((InputConnection) connection).openDataInputStream();
        this.output = ((OutputConnection) connection).openDataOutputStream();
        this.readerThread = new Thread(this);
        this.readerThread.start();
    }

    public final void run() {
        try {
            while (true) {
                // Blocking read
                int len = input.readInt();
                // A negative length is rejected here; the exception ends the loop like a
                // disconnect.
                if (len < 0) {
                    throw new IOException("Invalid packet length.");
                }
                byte[] data = readPacket(len);
                synchronized (received) {
                    received.addElement(data);
                }
            }
        } catch (Exception e) {
            // Null "marks" the end of the queue in case of a disconnection
            synchronized (received) {
                // Queuing null lets a polling caller see the disconnect after draining earlier
                // packets.
                received.addElement(null);
            }
            readerThread = null;
        }
    }

    /**
     * Reads a packet body of the given length, growing the buffer only as
     * data actually arrives.
     */
    private byte[] readPacket(int len) throws IOException {
        // The chunk is capped at 4096 bytes, so a large claimed length is not allocated up front.
        // For example, a length of 10000 reads at most 4096, 4096 and 1808 bytes, and short reads
        // add more passes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(len, 4096)];
        int remaining = len;
        while (remaining > 0) {
            int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            // The stream ended partway through a packet body.
            if (n == -1) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }
}
