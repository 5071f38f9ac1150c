package com.garrotro.bonjovi;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Starts the local stand-in server, stubs/LocalServer.java, once for the test run, on the port the
 * playlists' remote entries name, unless one already listens there.
 */
final class StandIn {
    static final String BASE = "http://127.0.0.1:8642";
    /**
     * Set after the first call whether or not this class started the process, so later calls do no
     * check at all.
     */
    private static boolean started;

    static synchronized String base() {
        // An open connection on the port counts as a server already running, and nothing is
        // started then.
        if (!started && !listening()) {
            try {
                Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                        "stubs/LocalServer.java", "8642", "stubs/media").redirectErrorStream(true).start();
                // The shutdown hook ends the server process when the test JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Blocks until the server prints its ready line, echoing earlier output; if the
                // output ends first, the loop stops too.
                for (String line; (line = out.readLine()) != null && !line.startsWith("LocalServer listening"); )
                    System.out.println(line);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        started = true;
        return BASE;
    }

    static File media(String name) {
        return new File("stubs/media", name);
    }

    private static boolean listening() {
        // A connection that opens means something listens on the port; any failure counts as
        // nothing listening.
        try (Socket socket = new Socket("127.0.0.1", 8642)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
