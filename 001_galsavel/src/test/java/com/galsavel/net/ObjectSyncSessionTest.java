/*
 * Runs an ObjectSyncSession on the BlueCove emulator, with a launched App as its listener and a
 * TestClient on a second emulated device as the other end. The tests check the create, delta and
 * remove records, the host reading a create record, pause, resume, disconnect and rejoin, and that
 * PacketConnection reports a failed flush. TestClient.receive polls the session itself, so the
 * host advances while the test waits for a packet.
 */
package com.galsavel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galsavel.App;
import com.galsavel.Monster;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.io.StreamConnection;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectSyncSessionTest {
    static final String UUID = "6a1d3c0e2b7f4e5d9c8b7a6f5e4d3c2b";

    @BeforeClass
    public static void bluetooth() throws Exception {
        // Picks the emulator stack and runs its server inside this JVM. The thread-local emulator
        // gives each thread a device of its own, which TestClient.join uses to dial from a second
        // device.
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // the session's own threads (accepting, reading) run on this device, the host's
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    static App app() throws Exception {
        // Each call gets a fresh scratchpad directory, so options saved in one test do not reach
        // the next.
        System.setProperty("ixvano.scratchpad", java.nio.file.Files.createTempDirectory("scratchpad").toString());
        return (App) com.ixvano.ui.Launcher.start("com.galsavel.App", new String[] {"1.0"});
    }

    static TestClient join(ObjectSyncSession session, App app) throws Exception {
        TestClient client = TestClient.join(TestClient.url(session), "guest");
        // The host answers a new client with a single record: accepted, with id 1.
        assertEquals(Arrays.asList("accepted 1"), client.receive(session));
        assertTrue(app.game.connected);
        return client;
    }

    @Test
    public void clientReceivesTheAttachedObjectsThenDeltasThenRemovals() throws Exception {
        App app = app();
        ObjectSyncSession session = new ObjectSyncSession();
        assertTrue(session.start(UUID, 1, app.game));
        TestClient client = join(session, app);

        Monster unit = new Monster();
        unit.setPosition(40, 70);
        unit.attach(session);
        // After attach, the first snapshot creates the replica from its id and class name. The raw
        // packet is kept in create to send back later.
        session.sendSnapshot();
        int id = unit.getObjectId();
        assertEquals(Arrays.asList("create " + id + " com.galsavel.Monster"), client.receive(session));
        assertEquals(70, ((Monster) client.replicas.get(id)).getY());
        byte[] create = client.last;

        // A changed position on the next snapshot gives only a delta for that id.
        unit.setPosition(40, 90);
        session.sendSnapshot();
        assertEquals(Arrays.asList("delta " + id), client.receive(session));
        assertEquals(90, ((Monster) client.replicas.get(id)).getY());

        // After detach, the next snapshot lists the id as removed.
        unit.detach();
        session.sendSnapshot();
        assertEquals(Arrays.asList("remove " + id), client.receive(session));
        assertEquals(Collections.emptyMap(), client.replicas);

        // the host's own reader takes a create record whole, its delta block included, and reads
        // on to the pause after it
        client.send(create, 5);
        // The client gets message 5 back, and the host's own syncObjects now hold the object read
        // from the create record, at y 70.
        assertEquals(Arrays.asList("message 5"), client.receive(session));
        assertEquals(70, ((Monster) session.syncObjects.get(id)).getY());
        session.stop();
    }

    @Test
    public void pauseAndResumeFromTheClientReachTheAppClosingDisconnectsAndTheClientRejoins() throws Exception {
        App app = app();
        ObjectSyncSession session = new ObjectSyncSession();
        session.start(UUID, 1, app.game);
        TestClient client = join(session, app);

        // Message 5 asks for a pause. Either the listener or the session may report it, and the
        // options file under the scratchpad must then exist. Message 6 clears the session's remote
        // pause.
        client.send(5);
        assertEquals(Arrays.asList("message 5"), client.receive(session));
        assertTrue(app.game.isRemotePaused() || session.isRemotePaused());
        assertTrue("event 1006 saves the options",
                new File(System.getProperty("ixvano.scratchpad"), "Options/1").exists());
        client.send(6);
        assertEquals(Arrays.asList("message 6"), client.receive(session));
        assertFalse(session.isRemotePaused());

        // close sends message 4 before closing. The loop polls up to 200 times at 25 ms, about 5
        // s, for the disconnect to reach the app.
        client.close();
        for (int i = 0; i < 200 && app.game.connected; i++) {
            session.poll();
            Thread.sleep(25);
        }
        assertFalse(app.game.connected);

        // Rejoining with id 1 sends handshake type 2 with that id. The host accepts it as 1 again
        // and leaves no pending client.
        TestClient again = TestClient.join(TestClient.url(session), 1, "guest");
        assertEquals(Arrays.asList("accepted 1"), again.receive(session));
        assertTrue(app.game.connected);
        assertEquals(0, session.pendingClients.size());
        session.stop();
    }

    @Test
    public void aSendWhoseFlushFailsThrows() throws Exception {
        // This stream's flush always throws, so send with its flag true must pass the IOException
        // on. fail raises an AssertionError, which the catch does not take.
        PacketConnection connection = new PacketConnection(new StreamConnection() {
            public InputStream openInputStream() {
                return new ByteArrayInputStream(new byte[0]);
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(openInputStream());
            }

            public OutputStream openOutputStream() {
                return new ByteArrayOutputStream() {
                    public void flush() throws IOException {
                        throw new IOException("the link is gone");
                    }
                };
            }

            public DataOutputStream openDataOutputStream() {
                return new DataOutputStream(openOutputStream());
            }

            public void close() {
            }
        });
        try {
            connection.send(new byte[] {5}, true);
            fail("the send reported success");
        } catch (IOException expected) {
        }
    }
}
