package sun.applet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class AppletClassHash {
    protected String jarfile = "";
    protected Hashtable classHash = new Hashtable();

    /**
     * Maps each class name listed in the given text, one entry per line, to a JAR name derived
     * from docBase. Unreadable input ends the scan quietly and keeps the entries already added.
     */
    synchronized public void hashContent(byte[] array, String docBase) throws IOException {
        BufferedReader instream = null;
        try {
            // Get the JAR file name, without the full URL
            jarfile = docBase.substring(docBase.lastIndexOf("/") + 1);
            // The name is cut just after its last dot, so "app.html" becomes "app." and then
            // "app.jar". With no dot the whole name is dropped and only "jar" is left.
            jarfile = jarfile.substring(0, jarfile.lastIndexOf(".") + 1);
            jarfile = jarfile.concat("jar");
            ByteArrayInputStream in = new ByteArrayInputStream(array);
            instream = new BufferedReader(new InputStreamReader(in));
            String line;
            while ( (line = instream.readLine()) != null) {
                hashLine(line);
            }
            instream.close();
        } catch (FileNotFoundException e) {} catch (IOException ie) {
            if (instream != null) {
                instream.close();
            }
        }
    }

    /* Searches the hashtable with the given name. Returns an empty
       string if not found. */
    synchronized public String findJar(String name) {
        if (classHash.isEmpty()) {
            return "";
        } else {
            Object jar = classHash.get(name);
            if (jar != null) {
                return jar.toString();
            } else {
                return "";
            }
        }
    }


    protected void hashLine(String line) {
        if (line == null) {
            return;
        }
        // Strip off the .class suffix and replace all the
        // forward slashes with dots
        if (line.endsWith(".class")) {
            // Six is the length of ".class", so "a/b/C.class" becomes "a.b.C".
            String classname = line.substring(0, line.length() - 6);
            classname = classname.replace('/', '.');

            // Add the class name to the hashtable
            if (classHash.get(classname) == null) {
                classHash.put(classname, jarfile);
            }
        }
    }
}
