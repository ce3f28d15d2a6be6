/* Stand-in for the phone runtime: the application the launcher starts. The source URL comes from
 * the setting ixvano.sourceURL. */
package com.ixvano.ui;

public class IApplication {
    static IApplication current;
    String[] args = new String[0];
    int suspendInfo;
    /** The last URL given to the browser stand-in. */
    public static String launchedURL;

    public void start() {
    }

    public void resume() {
    }

    public static IApplication getCurrentApp() {
        return current;
    }

    public String[] getArgs() {
        return args;
    }

    public String getSourceURL() {
        String url = System.getProperty("ixvano.sourceURL", "http://127.0.0.1:8000/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** Nonzero while the application is, or has just been, suspended. */
    public int getSuspendInfo() {
        return suspendInfo;
    }

    /** Ends the application; nothing after the call runs on. */
    public void terminate() {
        throw new Launcher.Terminated();
    }

    /** Type 1 opens the browser on args[0]; there is no browser here, so the URL is printed. */
    public void launch(int type, String[] args) {
        launchedURL = args[0];
        System.out.println("[browser] " + args[0]);
    }
}
