/*
 * Gives a loader a class list instead of JARs: hashContent takes the list's bytes and the page
 * URL. A cold loader asking for app.Hello gets page.jar once and defines both app classes itself,
 * while a class not on the list is still loaded loose from the code base. A second loader with the
 * same list then loads app.Hello with no new send.
 */
package sun.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoadOnDemandTest {

    static AppletClassLoader listed(AppletServer server) throws Exception {
        AppletClassLoader loader = new AppletClassLoader(server.base);
        // One entry per line, including non-class entries such as the manifest and readme.
        String list = "META-INF/MANIFEST.MF\napp/Hello.class\napp/World.class\napp/readme.txt\n";
        loader.getResourceLoader().getClassHash().hashContent(list.getBytes(), server.base + "page.html");
        return loader;
    }

    @Test
    public void listedClassesComeWithTheirJarColdAndWarm() throws Exception {
        System.setProperty("cache.directory", Files.createTempDirectory("cache").toString());
        AppletServer server = new AppletServer();
        server.jar("page.jar", AppletServer.applet("Hello"));
        File loose = AppletServer.compile("Name.java", "public class Name {}");
        Files.copy(new File(loose, "Name.class").toPath(), new File(server.root, "Name.class").toPath());

        AppletClassLoader cold = listed(server);
        assertEquals("Hello world", AppletServer.greet(cold.loadCode("app.Hello")));
        assertSame(cold, cold.loadClass("app.World").getClassLoader());
        // Loading World after Hello needed no second send.
        assertEquals(1, server.sent("page.jar"));
        // Name is not on the list, so it comes from the loose Name.class on the code base.
        assertSame(cold, cold.loadClass("Name").getClassLoader());

        AppletClassLoader warm = listed(server);
        Class c = warm.loadClass("app.Hello");
        assertSame(warm, c.getClassLoader());
        assertEquals("Hello world", AppletServer.greet(c));
        // The warm loader got app.Hello without a new download.
        assertEquals(1, server.sent("page.jar"));
        server.stop();
    }
}
