package com.ixvano.ui;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: the app's web folder served by python3 -m http.server, and what a panel shows. */
public class TestHost {
    private Process server;
    public final Path web;

    /** Copies the folder to a temporary one, so a test can change what is served. */
    public TestHost(String folder) throws Exception {
        web = Files.createTempDirectory("web");
        for (File f : new File(folder).listFiles()) {
            Files.copy(f.toPath(), web.resolve(f.getName()));
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("ixvano.sourceURL", "http://127.0.0.1:" + port + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        startServer();
    }

    public void startServer() throws Exception {
        int port = Integer.parseInt(System.getProperty("ixvano.sourceURL").replaceAll(".*:(\\d+)/", "$1"));
        server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "" + port,
                "--directory", web.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }

    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** The texts of the visible labels, buttons and links of the current panel, one a line. */
    public static String shown() {
        StringBuilder b = new StringBuilder();
        Panel p = (Panel) Display.getCurrent();
        for (Object o : p.components) {
            Component c = (Component) o;
            String t = c instanceof Label ? ((Label) c).text : c instanceof Button ? ((Button) c).label
                    : c instanceof AnchorButton ? ((AnchorButton) c).label : null;
            if (t != null && c.visible) {
                b.append(t).append('\n');
            }
        }
        return b.toString();
    }
}
