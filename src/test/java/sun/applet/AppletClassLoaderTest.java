/*
 * Tests AppletClassLoader against two kinds of code base: one served over HTTP by AppletServer,
 * and a plain folder reached through a file URL. The class setup compiles Name and pkg.Name,
 * copies both class files and page.txt into the served folder, and publishes the test applet as
 * app.jar. Each test makes its own loaders, so a class defined by one loader never answers for
 * another. The server is stopped once every test has run.
 */
package sun.applet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppletClassLoaderTest {

    static AppletServer server;
    static File loose;

    @BeforeClass
    public static void start() throws Exception {
        // Set before any loader is made, so JARs downloaded by these tests are cached in an empty
        // temporary folder.
        System.setProperty("cache.directory", Files.createTempDirectory("cache").toString());
        server = new AppletServer();
        // compile writes to a folder off the class path, so the system loader can't find Name; the
        // assertSame checks below rely on that.
        loose = AppletServer.compile("Name.java", "public class Name {}",
                                     "pkg/Name.java", "package pkg; public class Name {}");
        copy(loose, server.root, "Name.class");
        copy(loose, server.root, "pkg/Name.class");
        Files.writeString(new File(server.root, "page.txt").toPath(), "page");
        server.jar("app.jar", AppletServer.applet("Hello"));
    }

    /**
     * Creates the parent folders first, because pkg/Name.class needs a pkg folder in the target.
     */
    static void copy(File from, File to, String name) throws Exception {
        new File(to, name).getParentFile().mkdirs();
        Files.copy(new File(from, name).toPath(), new File(to, name).toPath());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void loadCodeTakesEveryNameFormOverHttp() throws Exception {
        // Each pair is the name handed to loadCode and the class name expected back. Dotted names,
        // slash paths and names ending in .class or .java are all accepted; for example,
        // "pkg/Name.class" gives pkg.Name.
        String forms[][] = {{"Name", "Name"}, {"Name.class", "Name"}, {"Name.java", "Name"},
                            {"pkg.Name", "pkg.Name"}, {"pkg/Name.class", "pkg.Name"}};
        for (int i = 0; i < forms.length; i++) {
            // A fresh loader for each form, so every form is resolved on its own and not found
            // among classes defined for an earlier form.
            AppletClassLoader loader = new AppletClassLoader(server.base);
            Class c = loader.loadCode(forms[i][0]);
            assertEquals(forms[i][0], forms[i][1], c.getName());
            assertSame(loader, c.getClassLoader());
        }
        AppletClassLoader loader = new AppletClassLoader(server.base);
        // loadClass also defines classes from the code base with this loader, not only loadCode.
        assertSame(loader, loader.loadClass("pkg.Name").getClassLoader());
    }

    @Test
    public void loadsFromFileCodeBase() throws Exception {
        // The compile folder itself is the code base here, so classes are read through a file URL
        // with no HTTP.
        AppletClassLoader loader = new AppletClassLoader(loose.toURI().toURL());
        assertSame(loader, loader.loadCode("pkg/Name.class").getClassLoader());
        assertSame(loader, loader.loadClass("Name").getClassLoader());
    }

    @Test
    public void missingClassIsReported() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Swaps in an autoflushing stream so every reported line reaches the buffer; the finally
        // block restores System.err even when an assertion fails.
        System.setErr(new PrintStream(buf, true));
        try {
            assertNull(new AppletClassLoader(server.base).loadCode("Missing"));
            assertNull(new AppletClassLoader(loose.toURI().toURL()).loadCode("Missing.class"));
        } finally {
            System.setErr(err);
        }
        // Both failures give the same line, so "Missing.class" is reported without its suffix.
        String line = "File not found when looking for: Missing" + System.lineSeparator();
        assertEquals(line + line, buf.toString());
        // Unlike loadCode, which prints and returns null, loadClass throws ClassNotFoundException.
        try {
            new AppletClassLoader(server.base).loadClass("Missing");
            fail();
        } catch (ClassNotFoundException e) {
        }
    }

    @Test
    public void loadsClassesAndResourcesFromJar() throws Exception {
        // The JAR is handed over before any class is asked for, as a host would do it.
        AppletClassLoader loader = server.loaderWith("app.jar");
        Class c = loader.loadCode("app.Hello");
        assertSame(loader, c.getClassLoader());
        // The greeting needs both Hello and World, so it shows that both came from the JAR.
        assertEquals("Hello world", AppletServer.greet(c));
        assertSame(loader, loader.loadClass("app.World").getClassLoader());
        assertNull(c.getSigners());
        // A non-class JAR entry can be read as a resource, and a name that is in no JAR gives
        // null.
        assertEquals("read me", new String(loader.getResourceAsStream("app/readme.txt").readAllBytes()));
        assertNull(loader.getResourceAsStream("app/none.txt"));

        byte data[] = Files.readAllBytes(new File(loose, "pkg/Name.class").toPath());
        // Nothing is served under elsewhere/, so the class can only come from the bytes that are
        // defined directly.
        AppletClassLoader other = new AppletClassLoader(new URL(server.base, "elsewhere/"));
        other.defineClassFromBytes("pkg.Name", data, 0, data.length);
        assertSame(other, other.loadClass("pkg.Name").getClassLoader());
    }

    @Test
    public void getResourceFindsSystemAndCodeBaseResources() throws Exception {
        AppletClassLoader loader = new AppletClassLoader(server.base);
        // For a system resource, getResource gives the same URL as the system loader. A name not
        // in the system gives the URL on the code base, and a file the server lacks gives null.
        assertEquals(ClassLoader.getSystemResource("java/lang/Object.class"),
                     loader.getResource("java/lang/Object.class"));
        assertEquals(new URL(server.base, "page.txt"), loader.getResource("page.txt"));
        assertNull(loader.getResource("none.txt"));
    }

    @Test
    public void threadGroupIsRenewedOnceDestroyed() throws Exception {
        // Expects a daemon group named after the code base, reused while it exists and replaced
        // once it has been destroyed.
        AppletClassLoader loader = new AppletClassLoader(server.base);
        ThreadGroup group = loader.getThreadGroup();
        assertTrue(group.isDaemon());
        assertEquals(server.base + "-threadGroup", group.getName());
        assertSame(group, loader.getThreadGroup());
        group.destroy();
        assertNotSame(group, loader.getThreadGroup());
    }
}
