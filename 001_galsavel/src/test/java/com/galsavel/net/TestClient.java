package com.galsavel.net;

import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Test helper: a client of a hosted session, on an emulated Bluetooth device of its own. It keeps
 * replicas of the objects the host sends.
 */
public class TestClient {
    final PacketConnection connection;
    /**
     * Keyed by the object id from create records. Removal records take entries out.
     */
    public final Map<Integer, SyncObject> replicas = new HashMap<>();

    TestClient(PacketConnection connection) {
        this.connection = connection;
    }

    /** The btspp URL of the host's service; called on the host's device. */
    public static String url(ObjectSyncSession host) throws Exception {
        // The URL asks for no authentication or encryption, and master false.
        return LocalDevice.getLocalDevice().getRecord(host.transport.notifier)
                .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    /** Connects to the host's URL from another device and sends the handshake. */
    public static TestClient join(String url, String name) throws Exception {
        return join(url, -1, name);
    }

    /** The same, with the id of an earlier link to take up again, or -1 for a new client. */
    public static TestClient join(String url, int id, String name) throws Exception {
        PacketConnection[] opened = new PacketConnection[1];
        // PacketConnection.open runs on a new emulated stack and join() waits for it. The array
        // carries the result out of the lambda.
        EmulatorTestsHelper.runNewEmulatorStack(() -> opened[0] = PacketConnection.open(url)).join();
        TestClient client = new TestClient(opened[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Handshake: byte 1 for a new client, or 2 followed by the int id to take up again. Then
        // the name and "test client", each as UTF.
        out.writeByte(id == -1 ? 1 : 2);
        if (id != -1) {
            out.writeInt(id);
        }
        out.writeUTF(name);
        out.writeUTF("test client");
        client.connection.send(bytes.toByteArray(), true);
        return client;
    }

    /** Sends a one-byte message: 4 disconnect, 5 pause, 6 resume. */
    public void send(int message) throws Exception {
        connection.send(new byte[] {(byte) message}, true);
    }

    /** Sends a packet the host sent, followed by a one-byte message. */
    public void send(byte[] packet, int message) throws Exception {
        // The copy is one byte longer and the message goes last. A 10-byte packet becomes 11
        // bytes, with the message at index 10.
        byte[] both = Arrays.copyOf(packet, packet.length + 1);
        both[packet.length] = (byte) message;
        connection.send(both, true);
    }

    /** The last packet received from the host. */
    public byte[] last;

    /** Waits for the next packet from the host and returns its messages, applied to the replicas. */
    public List<String> receive(ObjectSyncSession host) throws Exception {
        // The host is polled before each try so it can send. 200 tries 25 ms apart is about 5
        // seconds.
        for (int i = 0; i < 200; i++) {
            host.poll();
            byte[] packet = connection.receive();
            if (packet != null) {
                last = packet;
                List<String> messages = new ArrayList<>();
                read(new DataInputStream(new ByteArrayInputStream(packet)), messages);
                return messages;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no packet from the host");
    }

    /**
     * A packet holds records back to back. The EOFException at the end of the bytes ends the loop.
     */
    private void read(DataInputStream in, List<String> messages) throws Exception {
        try {
            while (true) {
                int type = in.readByte();
                switch (type) {
                    // Type 0 is a data blob, and only its length is kept.
                    case 0:
                        messages.add("data " + blob(in).length);
                        break;
                    case 3:
                        messages.add((in.readBoolean() ? "accepted " : "refused ") + in.readInt());
                        break;
                    // Type 7 is a create: id, class name, full state blob, then delta blob. The
                    // class needs a no-argument constructor.
                    case 7: {
                        int id = in.readInt();
                        String name = in.readUTF();
                        SyncObject o = (SyncObject) Class.forName(name).getDeclaredConstructor().newInstance();
                        o.readFull(new DataInputStream(new ByteArrayInputStream(blob(in))));
                        o.readDelta(new DataInputStream(new ByteArrayInputStream(blob(in))));
                        replicas.put(id, o);
                        messages.add("create " + id + " " + name);
                        break;
                    }
                    // Type 8 applies to an existing replica. An unknown id throws
                    // NullPointerException.
                    case 8: {
                        int id = in.readInt();
                        replicas.get(id).readDelta(new DataInputStream(new ByteArrayInputStream(blob(in))));
                        messages.add("delta " + id);
                        break;
                    }
                    // Type 9 is a count followed by that many ids.
                    case 9:
                        for (int n = in.readInt(); n > 0; n--) {
                            int id = in.readInt();
                            replicas.remove(id);
                            messages.add("remove " + id);
                        }
                        break;
                    // Any other type is a one-byte message, such as 5 for pause or 6 for resume.
                    default:
                        messages.add("message " + type);
                        break;
                }
            }
        } catch (EOFException end) {
        }
    }

    /**
     * An int length followed by that many bytes. readFully throws EOFException if fewer are left.
     */
    private static byte[] blob(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    public void close() throws Exception {
        // The disconnect message (4) goes out before the link closes, so the host learns of it.
        send(4);
        connection.close();
    }
}
