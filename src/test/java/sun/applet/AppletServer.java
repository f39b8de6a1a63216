/*
 * Each request maps its path to a file under root. The server answers 404 when there is no such
 * file, 304 when the file is no newer than If-Modified-Since, and otherwise 200 with Last-Modified
 * set. Only the 200 answers are counted, so tests can tell a download from a cache hit. The static
 * helpers compile sources with the system Java compiler, build the test applet, and pack a folder
 * into a JAR inside the served folder. loaderWith then prepares a loader the way a host does.
 */
package sun.applet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** An applet's code base for the tests: a folder served over HTTP on
  * loopback, answering If-Modified-Since with 304, that counts the files
  * it sends.
  */
class AppletServer {

    final File root;
    /**
     * Ends in "/" so that names such as "app.jar" resolve under the served folder.
     */
    final URL base;
    private final HttpServer server;
    /**
     * Maps each path to the number of full sends. The handler thread writes it and the test thread
     * reads it, and Hashtable synchronizes both.
     */
    private final Hashtable sent = new Hashtable();

    AppletServer() throws IOException {
        root = Files.createTempDirectory("codebase").toFile();
        // Port 0 takes any free port; base is built from the port actually bound, after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void serve(HttpExchange x) throws IOException {
        // Drops the leading slash so the path is relative to root; for example, "/pkg/Name.class"
        // becomes "pkg/Name.class".
        String path = x.getRequestURI().getPath().substring(1);
        File f = new File(root, path);
        String since = x.getRequestHeaders().getFirst("If-Modified-Since");
        // The HTTP date form, in GMT with US day and month names. A new SimpleDateFormat is made
        // per request because the class is not thread-safe.
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (!f.isFile()) {
                x.sendResponseHeaders(404, -1);
            } else if (since != null && f.lastModified() / 1000 <= date.parse(since).getTime() / 1000) {
                x.sendResponseHeaders(304, -1);
            } else {
                byte data[] = Files.readAllBytes(f.toPath());
                x.getResponseHeaders().set("Last-Modified", date.format(f.lastModified()));
                // The length is given so the body goes out with Content-Length; the other answers
                // pass -1, which means no body.
                x.sendResponseHeaders(200, data.length);
                x.getResponseBody().write(data);
                sent.put(path, sent(path) + 1);
            }
        } catch (java.text.ParseException e) {
            // An If-Modified-Since value that can't be parsed gets a 400.
            x.sendResponseHeaders(400, -1);
        }
        // Closing ends the exchange on every branch, including the 404, 304 and 400 answers.
        x.close();
    }

    /** How many times the file has been sent in full. */
    int sent(String path) {
        Integer n = (Integer) sent.get(path);
        return (n == null) ? 0 : n.intValue();
    }

    void stop() {
        server.stop(0);
    }

    /** Compiles sources, given as pairs of file name and text, into a new
      * folder kept off the class path.
      */
    static File compile(String... sources) throws IOException {
        File src = Files.createTempDirectory("src").toFile();
        File classes = Files.createTempDirectory("classes").toFile();
        // Two slots for "-d" and the output folder, then one per name and text pair; two pairs
        // give 4 entries.
        String args[] = new String[sources.length / 2 + 2];
        args[0] = "-d";
        args[1] = classes.getPath();
        for (int i = 0; i < sources.length; i += 2) {
            File f = new File(src, sources[i]);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), sources[i + 1]);
            // Pair i starts at index i, so its file takes slot i / 2 + 2.
            args[i / 2 + 2] = f.getPath();
        }
        // Null streams mean the compiler's defaults; a nonzero result means compilation errors.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
            throw new IOException("compilation failed");
        }
        return classes;
    }

    /** The test applet: app.Hello, which uses app.World, and the resource
      * app/readme.txt.
      */
    static File applet(String greeting) throws IOException {
        // The greeting is spliced into Hello's source, so applets built with different greetings
        // differ. "Old" makes toString return "Old world".
        File classes = compile(
            "app/Hello.java", "package app; public class Hello { public String toString() { return \"" + greeting + " \" + new World(); } }",
            "app/World.java", "package app; public class World { public String toString() { return \"world\"; } }");
        // Written into the compiled folder, so jar() packs it as the resource app/readme.txt.
        Files.writeString(new File(classes, "app/readme.txt").toPath(), "read me");
        return classes;
    }

    static String greet(Class c) throws Exception {
        // Builds the class through its public no-argument constructor and returns its toString.
        return c.getDeclaredConstructor().newInstance().toString();
    }

    /** A new class loader for the code base, handed the JAR as a host does. */
    AppletClassLoader loaderWith(String jar) throws IOException {
        AppletClassLoader loader = new AppletClassLoader(base);
        loader.getResourceLoader().loadJar(base, jar);
        return loader;
    }

    /** Writes a JAR with every file of a folder into the served folder. */
    File jar(String name, File folder) throws IOException {
        File jar = new File(root, name);
        // try-with-resources closes the JAR, which finishes the archive before it can be served.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The empty prefix gives entry names relative to the folder, such as app/Hello.class;
            // no manifest is added.
            add(out, folder, "");
        }
        return jar;
    }

    private static void add(JarOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                add(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
    }
}
