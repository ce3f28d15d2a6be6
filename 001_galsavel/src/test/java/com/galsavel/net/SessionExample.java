package com.galsavel.net;

import com.galsavel.App;
import com.galsavel.Monster;
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.ixvano.ui.Launcher;

/**
 * The README's example: hosts a session on the emulated Bluetooth stack (its EmuServer already
 * running), lets a client on another emulated device join, sends it a unit, and drops it.
 */
public class SessionExample {
    public static void main(String[] args) throws Exception {
        // This thread becomes the host's emulated device, and the default one for the session's
        // own threads, as in ObjectSyncSessionTest.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        App app = (App) Launcher.start("com.galsavel.App", new String[] {"1.0"});
        ObjectSyncSession host = new ObjectSyncSession();
        host.start("6a1d3c0e2b7f4e5d9c8b7a6f5e4d3c2b", 1, app.game);
        String url = TestClient.url(host);
        System.out.println("host: hosting at " + url);

        // join opens its connection from a new emulated device.
        TestClient client = TestClient.join(url, "guest");
        System.out.println("client: " + client.receive(host) + ", host: connected=" + app.game.connected);

        Monster unit = new Monster();
        unit.setPosition(40, 70);
        unit.attach(host);
        host.sendSnapshot();
        System.out.println("client: " + client.receive(host) + ", replica at y=" + ((Monster) client.replicas.get(unit.getObjectId())).getY());

        client.close();
        // This polls until the host sees the closed link. Unlike the tests, there is no time limit
        // here.
        while (app.game.connected) {
            host.poll();
            Thread.sleep(25);
        }
        System.out.println("host: client gone, connected=" + app.game.connected);
        host.stop();
        // System.exit ends the JVM without waiting for the app's or the stack's other threads.
        System.exit(0);
    }
}
