/*
 * Stand-in for the platform's former sun.security.provider.SystemIdentity,
 * which java.base no longer has: an identity of the system identity scope.
 * It is compiled into the java.base module with --patch-module.
 */
package sun.security.provider;

import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;

/**
 * Unlike the former platform class, this stub has no trust flag and no isTrusted method.
 */
public class SystemIdentity extends Identity {

    public SystemIdentity(String name, IdentityScope scope)
        throws KeyManagementException {
        super(name, scope);
    }
}
