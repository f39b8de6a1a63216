package sun.applet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import sun.security.provider.SystemIdentity;

/** Loads an applet's JAR archives, and the resources they hold, for
  * its class loader.
  */
public
class AppletResourceLoader {

    /** The bytes of the resources read from JAR archives, by URL */
    private static Hashtable jarResources = new Hashtable();

    private AppletClassLoader loader;
    private JARCache jarCache = new JARCache();
    private AppletClassHash classHash = new AppletClassHash();

    public AppletResourceLoader(AppletClassLoader loader) {
        this.loader = loader;
    }

    JARCache getJARCache() {
        return jarCache;
    }

    public AppletClassHash getClassHash() {
        return classHash;
    }

    /** Classes are loaded on demand once the class hash holds a class list. */
    boolean loadOnDemand() {
        return !classHash.classHash.isEmpty();
    }

    /** Loads the JAR archive with the given name, from the cache when
      * the cached copy is up to date.
      */
    public void loadJar(URL codeBase, String name) throws IOException {
        URL url = AppletClassLoader.makeRelativeURLWithSecurity(codeBase, name);
        if (jarCache.isCached(url, codeBase, this)) {
            return;
        }
        // doneStoring runs only after every entry was read. An exception still closes the stream
        // but skips doneStoring.
        InputStream in = jarCache.beginStoring(url);
        try {
            loadJar(codeBase, in);
        } finally {
            in.close();
        }
        jarCache.doneStoring();
    }

    /** Reads each entry of a JAR archive into the cache, and hands its
      * classes to the class loader.
      */
    void loadJar(URL codeBase, InputStream in) throws IOException {
        JarInputStream jar = new JarInputStream(in);
        JarEntry entry;
        while ((entry = jar.getNextJarEntry()) != null) {
            // Directory entries hold no bytes and are neither cached nor defined.
            if (entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            // Reads only the current entry, since JarInputStream ends each entry's data at its
            // end.
            byte data[] = jar.readAllBytes();
            // A JarEntry knows its signers only once its bytes have been read to the end, so this
            // must follow readAllBytes.
            Identity signers[] = getSigners(entry);
            jarCache.store(name, data, signers);
            if (processJAREntry(name, codeBase, data).startsWith("application/java-vm")) {
                // Drops the six characters of ".class": "app/Hello.class" gives "app.Hello".
                String classname = name.substring(0, name.length() - 6).replace('/', '.');
                loader.defineClassFromBytes(classname, data, 0, data.length).ids = signers;
            }
        }
    }

    /** Returns the identities of the system scope that signed a JAR entry
      * that has been read, making those the scope doesn't know yet.
      */
    private static Identity[] getSigners(JarEntry entry) throws IOException {
        CodeSigner cs[] = entry.getCodeSigners();
        IdentityScope scope = IdentityScope.getSystemScope();
        // An unsigned entry, or a platform without a system scope, gives null signers.
        if (cs == null || scope == null) {
            return null;
        }
        Identity ids[] = new Identity[cs.length];
        for (int i = 0; i < cs.length; i++) {
            // The first certificate of the path is the signer's own.
            X509Certificate cert = (X509Certificate)
                cs[i].getSignerCertPath().getCertificates().get(0);
            // An identity already holding this key is reused, so repeated loads of a signed JAR
            // share one identity.
            ids[i] = scope.getIdentity(cert.getPublicKey());
            if (ids[i] == null) {
                try {
                    // Named by the subject's distinguished name, such as "CN=Tester".
                    ids[i] = new SystemIdentity(cert.getSubjectX500Principal().getName(), scope);
                    ids[i].setPublicKey(cert.getPublicKey());
                } catch (KeyManagementException e) {
                    // Only e.toString() survives as the message.
                    throw new IOException(e.toString());
                }
            }
        }
        return ids;
    }

    /** Returns the content type of a JAR entry, and keeps the bytes of
      * an entry that is not a class for getResourceAsStream.
      */
    static String processJAREntry(String name, URL base, byte data[]) {
        // Class bytes are never put in jarResources, so getResourceAsStream does not return them.
        if (name.endsWith(".class")) {
            return "application/java-vm";
        }
        jarResources.put(base + name, data);
        String type = URLConnection.guessContentTypeFromName(name);
        // Never null, so the caller's startsWith test is always safe.
        return (type == null) ? "content/unknown" : type;
    }

    /** Returns a resource from the applet's JAR archives, or null. */
    public InputStream getResourceAsStream(String name) {
        String url = getResourceAsName(name);
        byte data[] = (byte[]) jarResources.get(url);
        if (data == null) {
            try {
                // Falls back to the JAR cache; a name that makes no valid URL gives null.
                JARCacheEntry je = JARCache.load(new URL(url));
                if (je != null) {
                    data = je.getData();
                }
            } catch (MalformedURLException e) {
            }
        }
        // A new stream for each call, over the stored array.
        return (data == null) ? null : new ByteArrayInputStream(data);
    }

    /** Returns the URL of a resource on the code base, as a string. */
    public String getResourceAsName(String name) {
        return loader.getCodeBase() + name;
    }
}
