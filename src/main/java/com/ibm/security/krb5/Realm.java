/*
 * Wraps a realm name string; toString returns it unchanged, so a null name prints as null.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos realm name.
 */
public class Realm {
    /** Whether a realm deduced from the configuration needs no permission check. */
    public static final boolean AUTODEDUCEREALM = false;

    private final String name;

    public Realm(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
