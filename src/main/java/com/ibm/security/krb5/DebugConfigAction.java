/*
 * Returns, as a privileged action, the value of the debug system property named after this
 * package, or null when it is not set.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the system property com.ibm.security.krb5.debug, the Kerberos tracing options.
 */
class DebugConfigAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty(DebugConfigAction.class.getPackage().getName() + ".debug");
    }
}
