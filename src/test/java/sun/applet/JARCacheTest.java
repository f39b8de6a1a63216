/*
 * Tests the JAR cache end to end. A miss writes an index (.i00) and a data file (.d00) and logs to
 * the log file, and a hit reuses them with no new send. A JAR changed on the server, a cut-down
 * cache file, or a read-only index each lead to a fresh download. Class setup turns on hit
 * messages, sends the log to a file, and captures System.out. clear empties the cache before each
 * test, and each test uses its own JAR name so the send counts don't mix.
 */
package sun.applet;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JARCacheTest {

    static AppletServer server;
    static File cache;
    static File log;
    static ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        cache = Files.createTempDirectory("cache").toFile();
        // The log sits beside the cache folder, not inside it, so clear() and cacheFile() never
        // touch it.
        log = new File(cache.getParentFile(), cache.getName() + ".log");
        System.setProperty("cache.directory", cache.getPath());
        System.setProperty("cache.verbose.hit", "true");
        System.setProperty("cache.logfile", log.getPath());
        // Captured for the whole class, so tests can check which cache messages go to standard
        // output.
        System.setOut(new PrintStream(out, true));
        server = new AppletServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void clear() {
        File files[] = cache.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    static Class load(String jar) throws Exception {
        // A new loader each time, so classes come from the cache or the server, never from an
        // earlier loader.
        AppletClassLoader loader = server.loaderWith(jar);
        Class c = loader.loadCode("app.Hello");
        assertSame(loader, c.getClassLoader());
        return c;
    }

    static File cacheFile(String ext) {
        File files[] = cache.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(ext)) {
                return files[i];
            }
        }
        // Null when the cache holds no file with that ending.
        return null;
    }

    @Test
    public void missThenHit() throws Exception {
        server.jar("hit.jar", AppletServer.applet("Hello"));
        load("hit.jar");
        assertNotNull(cacheFile(".i00"));
        assertNotNull(cacheFile(".d00"));
        String logged = Files.readString(log.toPath());
        assertTrue(logged.contains("JAR caching enabled."));
        assertTrue(logged.contains("Cache miss for " + server.base + "hit.jar"));
        // A miss is written to the log file only; with cache.verbose.hit set, a hit is printed to
        // standard output with a "Cache: " prefix.
        assertFalse(out.toString().contains("Cache miss"));

        Class c = load("hit.jar");
        assertEquals("Hello world", AppletServer.greet(c));
        assertEquals("read me", new String(c.getClassLoader().getResourceAsStream("app/readme.txt").readAllBytes()));
        // The second load was served from the cache, so the JAR was sent only once.
        assertEquals(1, server.sent("hit.jar"));
        assertTrue(out.toString().contains("Cache: Cache hit for " + server.base + "hit.jar"));
    }

    @Test
    public void jarChangedOnServerIsDownloadedAgain() throws Exception {
        // Just after midnight GMT, where an hour written as 24 would pass for the next day
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        server.jar("changed.jar", AppletServer.applet("Old")).setLastModified(date.parse("2026-12-01 00:10").getTime());
        assertEquals("Old world", AppletServer.greet(load("changed.jar")));
        // Stamped ten minutes later, the new JAR is newer at second precision, so the server
        // answers 200. The third load is not sent in full again, and the count stays at 2.
        server.jar("changed.jar", AppletServer.applet("New")).setLastModified(date.parse("2026-12-01 00:20").getTime());
        assertEquals("New world", AppletServer.greet(load("changed.jar")));
        assertEquals("New world", AppletServer.greet(load("changed.jar")));
        assertEquals(2, server.sent("changed.jar"));
    }

    @Test
    public void unreadableCacheFileIsDownloadedAgain() throws Exception {
        server.jar("broken.jar", AppletServer.applet("Hello"));
        load("broken.jar");
        // The index keeps its header (version, URL, dates) only; the data file is emptied
        String exts[] = {".i00", ".d00"};
        // The index length depends on the length of the JAR's URL.
        long lengths[] = {19 + (server.base + "broken.jar").length(), 0};
        for (int i = 0; i < exts.length; i++) {
            RandomAccessFile f = new RandomAccessFile(cacheFile(exts[i]), "rw");
            f.setLength(lengths[i]);
            f.close();
            assertEquals("Hello world", AppletServer.greet(load("broken.jar")));
            // Each damaged file costs one more download: 2 after the index, 3 after the data file.
            assertEquals(i + 2, server.sent("broken.jar"));
        }
        load("broken.jar");
        // The download rebuilt the cache, so this load is a hit and the count stays at 3.
        assertEquals(3, server.sent("broken.jar"));
    }

    @Test
    public void readOnlyIndexIsDownloadedAgain() throws Exception {
        server.jar("readonly.jar", AppletServer.applet("Hello"));
        load("readonly.jar");
        cacheFile(".i00").setReadOnly();
        // Skips the test where the file stays writable, for example when running as root.
        assumeFalse("root writes a read-only file", cacheFile(".i00").canWrite());
        // The loader still gets the classes, from a second download.
        assertEquals("Hello world", AppletServer.greet(load("readonly.jar")));
        assertEquals(2, server.sent("readonly.jar"));
    }
}
