/*
 * Names the useAllCreds property, under this package's name, for SubjectCredsAction to read.
 */
package com.ibm.security.jgss;

/**
 * Reads the system property com.ibm.security.jgss.useAllCreds.
 */
class AllCredsAction extends SubjectCredsAction {
    AllCredsAction() {
        super(AllCredsAction.class.getPackage().getName() + ".useAllCreds");
    }
}
