/*
 * Stand-in for the platform's former system identity scope, which java.base
 * no longer has: an in-memory IdentityScope. The platform loads it by the
 * name that the security property system.scope gives (see
 * system-scope.security beside this folder), and it then makes itself the
 * system scope. It is compiled into the java.base module with --patch-module.
 */
package sun.security.provider;

import java.security.Identity;
import java.security.IdentityScope;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

public class MemoryIdentityScope extends IdentityScope {

    private Vector identities = new Vector();

    static {
        setSystemScope(new MemoryIdentityScope());
    }

    private MemoryIdentityScope() {
        super("system");
    }

    public synchronized int size() {
        return identities.size();
    }

    public synchronized Identity getIdentity(String name) {
        for (int i = 0; i < identities.size(); i++) {
            Identity id = (Identity) identities.elementAt(i);
            if (id.getName().equals(name)) {
                return id;
            }
        }
        return null;
    }

    public synchronized Identity getIdentity(PublicKey key) {
        for (int i = 0; i < identities.size(); i++) {
            Identity id = (Identity) identities.elementAt(i);
            if (key.equals(id.getPublicKey())) {
                return id;
            }
        }
        return null;
    }

    /**
     * Adds even on a name clash, where the IdentityScope contract has addIdentity throw
     * KeyManagementException.
     */
    public synchronized void addIdentity(Identity identity) {
        identities.addElement(identity);
    }

    public synchronized void removeIdentity(Identity identity) {
        identities.removeElement(identity);
    }

    public synchronized Enumeration identities() {
        return identities.elements();
    }
}
