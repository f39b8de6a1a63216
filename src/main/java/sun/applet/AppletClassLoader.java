package sun.applet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import sun.net.www.protocol.http.HttpURLConnection;

/** This class loads all of its code, resources, and images from
  * the specified base URL.
  */
public
class AppletClassLoader extends ClassLoader {

    private static final boolean debug = false;

    Vector archives = new Vector();

    /** verbose class loading messages */
    private static final boolean verboseClassLoading = false;

    /** base URL */
    URL base;

    /** A resource loader to load resources for the applet */
    AppletResourceLoader resources;

    AppletThreadGroup threadGroup;
    private final Object threadGroupSynchronizer = new Object();

    protected Hashtable rawClasses = new Hashtable();

    /** Message handler for error messages */
    private static AppletMessageHandler amh = new AppletMessageHandler("appletclassloader");

    protected AppletClassLoader(URL u) {
        super();
            base = u;
        resources = new AppletResourceLoader(this);

    }

    protected AppletClassLoader(URL u, AppletResourceLoader arl) {
        super();
        base = u;
        resources = arl;
    }


    protected URL getCodeBase() {
        return base;
    }


    private Class loadClass(String name, URL u) throws IOException {
        Thread t = Thread.currentThread();
        InputStream in = null;

        try {
            URLConnection conn = u.openConnection();
            conn.setAllowUserInteraction(false);
            in = HttpURLConnection.openConnectionCheckRedirects(conn);
            int length = conn.getContentLength();
            // The buffer starts at the content length, or at 4096 when the length is unknown or
            // larger than that, and it grows as reading goes on.
            byte data[] = new byte[(length < 0 || length > 4096) ? 4096 : length];
            int offset, count;
            for (offset = 0;
                 (count = in.read(data, offset, data.length - offset)) >= 0;
                 ) {
                // The interrupt is checked on every read, so a stopped applet thread gives up the
                // download instead of finishing it.
                if (t.isInterrupted()) {
                    throw new AppletIOException("loadclass.throw.interrupted", u);
                }
                offset += count;
                if (length >= 0 && offset >= length) {  // if content length known,
                    break;                              //   we have everything
                }
                if (offset == data.length) {
                    // Doubling keeps copies rare. A known length caps the new size, so the final
                    // array holds exactly the content.
                    int newLength = offset * 2;  // else, grow
                    if (length >= 0 && newLength > length) {
                        newLength = length;
                    }
                    byte newdata[] = new byte[newLength];
                    System.arraycopy(data, 0, newdata, 0, offset);
                    data = newdata;
                }
            }

            if (t.isInterrupted()) {
                throw new AppletIOException("loadclass.throw.interrupted", u);
            }

            return defineClass(name, data, 0, offset);
            } catch (IOException e) {
                throw e;
            } catch (Throwable e) {
                throw new AppletIOException("loadclass.throw.notloaded", u);
            } finally {
                if (in != null) {
                    in.close();
            }
            }
    }

    /**
     * Resolves relativeUrl against base and accepts the result only when protocol, host and port
     * all match base. A null host only matches another null host.
     */
    static URL makeRelativeURLWithSecurity(URL base, String relativeUrl)
        throws MalformedURLException {

        URL codebaseURL = new URL(base, relativeUrl);

        // getHost may return null, which when compared is
        // not equal to the empty string.
        String baseHost = base.getHost();
        String codeHost = codebaseURL.getHost();
        if ( base.getProtocol().equals(codebaseURL.getProtocol()) &&
             (((baseHost == null) && (codeHost == null)) ||
              ((baseHost != null) && (baseHost.equals(codeHost))) ) &&
             base.getPort() == codebaseURL.getPort() ) {
            return codebaseURL;
        } else {
            throw new SecurityException("illegal relative URL");
        }
    }


    /** Loads and resolves the class with the given name.
      */
    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, true);
    }

    protected Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
    {

        Class c = findLoadedClass(name);
        if (c == null) {

            // The standard security check. We don't allow an
            // applet to access restricted packages.
            SecurityManager s = System.getSecurityManager();
            if (s != null) {
                int i = name.lastIndexOf('.');
                if (i >= 0) {
                    s.checkPackageAccess(name.substring(0, i));
                }
            }

            try {
                return findSystemClass(name);
            } catch (ClassNotFoundException e) {

                // Look in the jar cache.
                String entryName = name.replace('.', '/') + ".class";
                loadClassFromCache(name, entryName);

                if (!resources.loadOnDemand()) {
                    c = findClass(name);
                }
            }
        }

        // In load-on-demand mode the class hash names the JAR that holds the class. That JAR is
        // fetched only when the class has no raw bytes stored yet.
        if ((c == null) && resources.loadOnDemand()) {
            String jarName = resources.getClassHash().findJar(name);

            if (!jarName.equals("")) {
                try {
                    if (!isClassLoadable(name)) {
                        resources.loadJar(getCodeBase(), jarName);
                        loadClassFromCache(name, name.replace('.', '/') + ".class");
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name);
                } finally {
                    c = findClass(name);
                }
            } else {
                c = findClass(name);
            }
        }

        if (c == null) {
            throw new ClassNotFoundException(name);
        }

        if (resolve) {
            resolveClass(c);
        }
        return c;
    }


    /**
     * Defines the class from its stored raw bytes if any exist. The entry is removed whether or
     * not definition succeeds, so each stored buffer is tried once.
     */
    private synchronized boolean isClassLoadable(String name) {

        AppletClassEntry ace = (AppletClassEntry) rawClasses.get(name);
        if (ace != null) {
            try {
                Class newClass = super.defineClass(ace.classBuf, ace.start, ace.len);
                if (ace.ids != null) {
                    setSigners(newClass, ace.ids);
                }
                return true;
            } finally {
                rawClasses.remove(name);
            }
        }
        return false;
    }
    /** Loads a class from the cache, the system class loader
      * or the applet host.
      */
    private synchronized Class
    loadCode(String prefix, String suffix, String classname)
         throws ClassNotFoundException, IOException {
        URL u;

        Class c = findLoadedClass(classname);
        if (c != null) {
            return c;
        }

        // Look in applet cache
        String entryName = prefix+suffix;
        loadClassFromCache(classname, entryName);
        AppletClassEntry ace = (AppletClassEntry) rawClasses.get(classname);
        if (ace != null) {
            try {
                Class newClass = super.defineClass(ace.classBuf, ace.start, ace.len);
                if (ace.ids != null) {
                    setSigners(newClass, ace.ids);
                }
                return newClass;
            } finally {
                rawClasses.remove(classname);
            }
        }

        // The standard security check. We don't allow an applet to
        // access restricted packages.
        SecurityManager s = System.getSecurityManager();
        if (s != null) {
            int i = classname.lastIndexOf('.');
            if (i >= 0) {
                s.checkPackageAccess(classname.substring(0, i));
            }
        }

        // Try the system class loader first.
        try {return findSystemClass(classname);} catch (ClassNotFoundException e) {}

        // Else not loaded - we must load the class now. Construct the
        // URL that references the class file.
        try {
            u = new URL(base, entryName);
            if (resources.loadOnDemand()) {
                c = loadClass(classname);
            }

            if (c == null) {
                c = loadClass(classname, u);
            }
        } catch (FileNotFoundException e) {
            errorMsg("filenotfound", classname);
        } catch (ClassFormatError e) {
            errorMsg("fileformat", classname);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            errorMsg("fileexception", e.toString(), classname);
        } catch (ThreadDeath td) {
            errorMsg("filedeath", classname);
            throw td;
        } catch (Error er) {
            errorMsg("fileerror", er.toString(), classname);
        }
        if (c != null) {
            resolveClass(c);
        }

        return c;
    }

    /** Loads the code with a given classname from the base URL of the applet.
     */
    Class loadCode(String classname) throws ClassNotFoundException {
        String SUFFIX_CLASS = ".class";
        String SUFFIX_JAVA = ".java";
        int lastDot = classname.lastIndexOf('.');
        String suffix = "";

        if (lastDot != -1) {
            suffix = classname.substring(lastDot);
        }

        // A name containing '/' with a dot is treated as a path, and the text after the last dot
        // is used as the suffix.
        if ( (lastDot != -1) && (classname.indexOf('/') != -1)) {
            String prefix = classname.substring(0, lastDot);
            String newclassname = prefix.replace('/','.');
            try {
                return loadCode(prefix, suffix, newclassname);
            } catch(IOException ioe) {
                throw new ClassNotFoundException(newclassname);
            }
        }
        else if ((suffix.equals(SUFFIX_JAVA)) || (suffix.equals(SUFFIX_CLASS))) {
            // 1. straight case: classname.java
            // 2. straight case: classname.class
            String prefix = classname.substring(0, lastDot).replace('.', '/');
            String newclassname = prefix.replace('/', '.');
            try {
                return loadCode(prefix, SUFFIX_CLASS, newclassname);
            } catch (IOException ioe) {
                throw new ClassNotFoundException(newclassname);
            }
        }

        // 3. package case: package/classname.class
        String prefix = classname.replace('.', '/');
        String newclassname = prefix.replace('/', '.');
        Class cl = null;
        int errNum = 0;
        try {
            cl = loadCode(prefix, SUFFIX_CLASS, newclassname);
        } catch (IOException ioe1) {
            errNum++;
        } catch (ClassNotFoundException cnfe1) {
            errNum++;
        }

        if ( errNum > 0) {
            // Without a dot, the whole name is taken as the prefix
            if (lastDot < 0) {
                lastDot = classname.length();
            }
            // 4. dotted package name case:
            //    package.classname.class/classname.class
            prefix = classname.substring(0, lastDot).replace('.', '/');
            suffix = classname.substring(lastDot);
            newclassname = prefix.replace('/', '.');
            try {
                cl = loadCode(prefix, suffix, newclassname);
            } catch(IOException ioe2) {
                errNum++;
            } catch(ClassNotFoundException cnfe2) {
                errNum++;
            }
        }
        if (errNum > 1) {
            // 5. class name case
            prefix = classname.substring(0, lastDot).replace('.', '/');
            suffix = classname.substring(lastDot);
            newclassname = classname.replace('/', '.');
            try {
                cl = loadCode(prefix, suffix, newclassname);
            } catch(IOException ioe3) {
                throw new ClassNotFoundException(newclassname);
            }
        }
        return cl;
    }

    /**
     *  Stores the class bytes for later definition by this AppletClassLoader.
     */
    public AppletClassEntry
    defineClassFromBytes(String classname, byte data[], int offset, int length) {
        String pkg = "";

        SecurityManager s = System.getSecurityManager();
        int index = classname.lastIndexOf('.');
        if (index >= 0) {
            pkg = classname.substring(0, index);
        }
        if (s != null) {
            s.checkPackageDefinition(pkg);
        }
        AppletClassEntry ace = new AppletClassEntry(data,
                                                    offset,
                                                    length,
                                                    classname,
                                                    null);
        // Each entry is stored under both itself and its class name. Only the name key is removed
        // once the class is defined.
        rawClasses.put(ace, ace);
        rawClasses.put(classname, ace);
        return ace;
    }

    void errorMsg(String m, String arg) {
        System.err.println(amh.getMessage(m, arg));
    }

    void errorMsg(String m, String arg, String arg_two) {
        System.err.println(amh.getMessage(m, arg, arg_two));
    }

    /* findClass is invoked as the result of a call to loadClass.
     */
    protected synchronized Class findClass(String name) {
        Class c = findLoadedClass(name);
        if (c != null) {
            return c;
        }

        AppletClassEntry ace = (AppletClassEntry) rawClasses.get(name);
        if (ace != null) {
            try {
                Class newClass = super.defineClass(ace.classBuf, ace.start, ace.len);
                if (ace.ids != null) {
                    setSigners(newClass, ace.ids);
                }
                return newClass;
            } finally {
                rawClasses.remove(name);
            }
        }

        // The standard security check. We don't allow an
        // applet to define classes in restricted packages.
        SecurityManager s = System.getSecurityManager();
        if (s != null) {
            int i = name.lastIndexOf('.');
            if (i >= 0) {
                s.checkPackageDefinition(name.substring(0, i));
            }
        }

        // Construct the URL that references the class file.
        String entryName = name.replace('.', '/') + ".class";
        try {
            URL u = new URL(base, entryName);
            c = loadClass(name, u);
        } catch (Exception e) {
        } catch (ThreadDeath d) {
            throw d;
        } catch (Error er) {
        }
        return c;
    }

    /** Stores a class found in the JAR cache for later definition. */
    private void loadClassFromCache(String classname, String entryname) {
        JARCache jarcache = resources.getJARCache();
        JARCacheEntry je = jarcache.load(entryname);
        if (je != null) {
            byte[] buf = je.getData();
            String type = AppletResourceLoader.processJAREntry(entryname,
                                                            je.getBaseURL(),
                                                            buf);
            // Only entries whose type is a Java class are stored for definition, along with their
            // signers.
            if (type.startsWith("application/java-vm") ||
                type.startsWith("application/x-java-vm")) {
                AppletClassEntry ace = defineClassFromBytes(classname, buf, 0, buf.length);

                ace.ids = je.getSigners();
            }
        }
    }

    /** Returns the applet resource loader. */
    public AppletResourceLoader getResourceLoader() {
        return resources;
    }

    /*  Checks whether the resource can be reached. HTTP responses other
     *  than OK or an error count as existing.
     */
    private boolean resourceExists(URL u) {
        try {
            URLConnection conn = u.openConnection();

            if (conn instanceof java.net.HttpURLConnection) {
                int response = ((java.net.HttpURLConnection) conn).getResponseCode();

                if (response == java.net.HttpURLConnection.HTTP_OK) {
                    return true;
                } else if (response >= 400) {
                    return false;
                }
            } else {
                InputStream in = u.openStream();
                in.close();
            }
        }
        catch (Exception exc) {
            return false;
        }

        return true;
    }

    /** Finds a resource with a given name. The name of a resource is a
     * "/"-separated path name that identifies the resource.
     */
    public URL getResource(String name) {

        // Check the system domain
        URL m = ClassLoader.getSystemResource(name);
        if (m != null)
            return m;

        // Ask the resource loader for the resource's name and
        // convert it to a URL.
        name = resources.getResourceAsName(name);

        try {
            URL u = new URL(name);
                        if (resourceExists(u)) {
                return u;
            }
        } catch (Exception e) {
        }

        // Else, we simply don't have the resource available.
        return null;
    }

    /** Returns an input stream for the resource name provided.  */
    public InputStream getResourceAsStream(String name) {
        // Check the system domain
        InputStream in = ClassLoader.getSystemResourceAsStream(name);
        if (in != null) {
            return in;
        }

        // Check jar files.
        return resources.getResourceAsStream(name);
    }


    protected ThreadGroup getThreadGroup() {
        synchronized(threadGroupSynchronizer) {
            // A fresh daemon group replaces one that was never made or has been destroyed. The
            // lock stops two threads from each building a group.
            if ( (threadGroup == null) || threadGroup.isDestroyed()) {
                threadGroup =
                    new AppletThreadGroup(base+"-threadGroup");
                threadGroup.setDaemon(true);
            }
        }
        return threadGroup;
    }

    private void debug(String s) {
    }

    private void verbose(String s) {
    }
}
