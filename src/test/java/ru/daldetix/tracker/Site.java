/*
 * Runs stubs/SiteStub.java in a child JVM on a free loopback port with a fresh temp data
 * directory. The constructor blocks until the child prints "ready", and riders reads the live map
 * from it.
 */
package ru.daldetix.tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** The site's stand-in, stubs/SiteStub.java, run as its own program on a free local port. */
final class Site {
    final String url;
    final File dir;
    private final Process process;

    Site() throws IOException {
        int port;
        // Port 0 asks the OS for a free port, which is released again for the child to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        dir = Files.createTempDirectory("site").toFile();
        // Error output is merged, so a failure's first line ends up in the exception.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteStub.java",
            String.valueOf(port), dir.getPath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!"ready".equals(line)) throw new IOException("stub: " + line);
        url = "http://127.0.0.1:" + port + "/live";
    }

    /** The riders on the map. */
    JSONArray riders() throws Exception {
        // A plain GET of the live URL returns the rider list.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("riders");
        }
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waits so the child is gone before stop returns.
        process.waitFor();
    }
}
