/*
 * Points the cache at a folder that doesn't exist. Loading still works, but each load downloads
 * the JAR again, a single notice goes to System.out, and the folder is never created.
 */
package sun.applet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class JARCacheDisabledTest {

    @Test
    public void unusableCacheDirectoryDisablesCaching() throws Exception {
        File missing = new File(Files.createTempDirectory("cache").toFile(), "missing");
        System.setProperty("cache.directory", missing.getPath());
        AppletServer server = new AppletServer();
        server.jar("app.jar", AppletServer.applet("Hello"));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures standard output with autoflush; the finally block restores it and stops the
        // server even when an assertion fails.
        System.setOut(new PrintStream(buf, true));
        try {
            for (int i = 1; i <= 2; i++) {
                assertEquals("Hello world", AppletServer.greet(server.loaderWith("app.jar").loadCode("app.Hello")));
                // Each new loader adds one full send, because nothing was cached.
                assertEquals(i, server.sent("app.jar"));
            }
        } finally {
            System.setOut(out);
            server.stop();
        }
        // Exactly one line after two loads, so the notice is printed once and not once per load.
        assertEquals("Cache directory " + missing + " not found or not usable.  JAR caching disabled."
                     + System.lineSeparator(), buf.toString());
        assertFalse(missing.exists());
    }
}
