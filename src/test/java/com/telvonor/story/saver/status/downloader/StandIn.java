package com.telvonor.story.saver.status.downloader;

import java.io.IOException;
import java.net.Socket;

/**
 * Starts the Instagram stand-in (stubs/instagram) as its own process, once, on 127.0.0.1:443; the
 * JVM reaches it by name through surefire's hosts file and truststore settings.
 */
final class StandIn {

    static final String SESSION = "sessionid=standin-alice";
    private static Process server;

    private StandIn() {
    }

    static synchronized void start() throws Exception {
        if (server != null || reachable())
            return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/instagram/InstagramStandIn.java", "target/standin.p12", "standin").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !reachable(); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops the stand-in, as a lost connection would; the next start brings it back. */
    static synchronized void stop() throws Exception {
        server.destroy();
        server.waitFor();
        server = null;
    }

    private static boolean reachable() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
