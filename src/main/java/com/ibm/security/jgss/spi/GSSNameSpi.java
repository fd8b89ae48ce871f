/*
 * Defines a mechanism's own name element, which GSSContextImpl and GSSCredentialImpl turn into a
 * GSSName through the manager.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one mechanism holds it (a mechanism name).
 */
public interface GSSNameSpi {

    /** The mechanism's own flat form of this name, without the RFC 2743 header. */
    byte[] export() throws GSSException;

    Oid getMechanism();

    Oid getStringNameType();

    /**
     * Reports whether the element is an anonymous name.
     */
    boolean isAnonymousName();

    /** Whether the two elements name the same entity. */
    boolean equals(GSSNameSpi other) throws GSSException;
}
