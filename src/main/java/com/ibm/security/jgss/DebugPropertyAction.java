/*
 * Names the debug property, qualified by this package's name, so that SubjectCredsAction's run
 * method reads it.
 */
package com.ibm.security.jgss;

/**
 * Reads the system property com.ibm.security.jgss.debug, the tracing options.
 */
class DebugPropertyAction extends SubjectCredsAction {
    DebugPropertyAction() {
        super(DebugPropertyAction.class.getPackage().getName() + ".debug");
    }
}
