/*
 * Is the entry point a provider offers for one mechanism. MechanismRegistry makes one instance for
 * each advertised entry and uses getNameTypes to match name types to mechanisms. The other methods
 * build the mechanism's names, credentials and contexts.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the elements of one mechanism. A java.security.Provider advertises
 * the mechanism with the property GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX
 * + oid, whose value names the factory class; it needs a public no-argument
 * constructor.
 */
public interface MechanismFactory {

    /** The name types that the mechanism supports. */
    Oid[] getNameTypes();

    GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred,
            int lifetime) throws GSSException;

    GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) throws GSSException;

    /**
     * A variant of the acceptor context that also receives a parent GSSContext.
     */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext parentContext)
            throws GSSException;

    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
