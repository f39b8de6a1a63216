package sun.applet;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The host's part, as an example: makes the class loader for a code base,
  * hands it the applet's archives (or, to load on demand, its document base
  * and class list) and loads the applet's class.
  * <pre>
  * java sun.applet.RunApplet codebase classname [archive ...]
  * java sun.applet.RunApplet codebase classname -classlist docbase listfile
  * </pre>
  */
public
class RunApplet {

    public static void main(String args[]) throws Exception {
        URL codeBase = new URL(args[0]);
        AppletClassLoader loader = new AppletClassLoader(codeBase);
        AppletResourceLoader resources = loader.getResourceLoader();
        // Only exactly five arguments with -classlist third select load on demand; otherwise every
        // argument after the class name is taken as an archive.
        if (args.length == 5 && args[2].equals("-classlist")) {
            // The class list is read from a local file and hashed against the document base.
            resources.getClassHash().hashContent(Files.readAllBytes(Paths.get(args[4])), args[3]);
        } else {
            for (int i = 2; i < args.length; i++) {
                resources.loadJar(codeBase, args[i]);
            }
        }
        Class c = loader.loadCode(args[1]);
        // loadCode gives null, rather than throwing, for a class it cannot find.
        if (c == null) {
            System.out.println(args[1] + " not loaded");
            return;
        }
        System.out.println("class:   " + c.getName());
        System.out.println("loader:  " + c.getClassLoader());
        Object signers[] = c.getSigners();
        // An unsigned class has null signers.
        for (int i = 0; signers != null && i < signers.length; i++) {
            System.out.println("signer:  " + signers[i]);
        }
    }
}
