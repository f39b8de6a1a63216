/*
 * Signs the applet JAR with an EC key, using keytool and jarsigner from the running JDK. It checks
 * that app.Hello's signer carries the certificate's subject name and public key, both after a
 * download and when read back from the cache. It then alters the cached index so a class named in
 * it can't be loaded, and expects the loader to download the JAR again.
 */
package sun.applet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Identity;
import java.security.KeyStore;
import java.security.PublicKey;

import org.junit.Test;

public class SignedJarTest {

    static void run(String... command) throws Exception {
        // The tools are taken from java.home/bin of the JVM running the test; their output is
        // shown, and they must exit with 0.
        command[0] = System.getProperty("java.home") + "/bin/" + command[0];
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static Identity signer(AppletServer server) throws Exception {
        // A new loader on each call; there is one signer because the JAR was signed once.
        Object signers[] = server.loaderWith("signed.jar").loadClass("app.Hello").getSigners();
        assertEquals(1, signers.length);
        return (Identity) signers[0];
    }

    @Test
    public void signersSurviveTheCache() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        System.setProperty("cache.directory", cache.getPath());
        AppletServer server = new AppletServer();
        File jar = server.jar("signed.jar", AppletServer.applet("Hello"));
        File keys = new File(Files.createTempDirectory("keys").toFile(), "keystore");
        run("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret",
            "-alias", "signer", "-dname", "CN=Tester", "-keyalg", "EC", "-validity", "30");
        run("jarsigner", "-keystore", keys.getPath(), "-storepass", "secret", jar.getPath(), "signer");
        // The public key is read back from the keystore to compare against the loaded identities.
        PublicKey key = KeyStore.getInstance(keys, "secret".toCharArray()).getCertificate("signer").getPublicKey();

        Identity downloaded = signer(server);
        assertEquals("CN=Tester", downloaded.getName());
        assertEquals(key, downloaded.getPublicKey());
        Identity cached = signer(server);
        assertEquals("CN=Tester", cached.getName());
        assertEquals(key, cached.getPublicKey());
        // The second signer came from the cache, with no second send.
        assertEquals(1, server.sent("signed.jar"));

        // A signer whose key class can't be loaded: the cached copy is not used
        File index = cache.listFiles((dir, name) -> name.endsWith(".i00"))[0];
        // ISO-8859-1 maps each byte to one char and back, so every other byte of the index
        // survives the replace unchanged.
        String bytes = new String(Files.readAllBytes(index.toPath()), "ISO-8859-1");
        // The new name is as long as the old one, so the index's lengths and offsets stay the
        // same.
        Files.write(index.toPath(), bytes.replace("java.security.KeyRep", "java.security.KeyReX").getBytes("ISO-8859-1"));
        assertEquals(key, signer(server).getPublicKey());
        // The cached copy was not used; the JAR was sent a second time.
        assertEquals(2, server.sent("signed.jar"));
        server.stop();
    }
}
