/*
 * Returns the value of one system property, or null when it is unset, as a PrivilegedAction;
 * subclasses supply other property names.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads a system property: by default javax.security.auth.useSubjectCredsOnly.
 */
class SubjectCredsAction implements PrivilegedAction<String> {
    private final String property;

    SubjectCredsAction() {
        this("javax.security.auth.useSubjectCredsOnly");
    }

    SubjectCredsAction(String property) {
        this.property = property;
    }

    public String run() {
        return System.getProperty(property);
    }
}
