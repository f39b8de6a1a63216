/*
 * Caps the cache at 3K and downloads the same applet three times under three names. Loading a.jar
 * and c.jar again then shows which JAR was pushed out.
 */
package sun.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JARCacheCleanupTest {

    @Test
    public void oldestJarIsDeletedOverTheCeiling() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        System.setProperty("cache.directory", cache.getPath());
        System.setProperty("cache.size", "3K");
        AppletServer server = new AppletServer();
        File classes = AppletServer.applet("Hello");
        String jars[] = {"a.jar", "b.jar", "c.jar"};
        for (int i = 0; i < jars.length; i++) {
            server.jar(jars[i], classes);
            server.loaderWith(jars[i]);
            // Spaces out the modification times of the cache files, so that one of them is clearly
            // the oldest.
            Thread.sleep(50);
        }
        // Each cached JAR keeps an index and a data file, so 4 files means two JARs remain.
        assertEquals(4, cache.list().length);
        // a.jar, index and data file, made room for c.jar
        server.loaderWith("a.jar");
        server.loaderWith("c.jar");
        // a.jar had to be fetched again, but c.jar came from the cache.
        assertEquals(2, server.sent("a.jar"));
        assertEquals(1, server.sent("c.jar"));
        server.stop();
    }
}
