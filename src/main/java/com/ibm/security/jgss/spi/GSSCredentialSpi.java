/*
 * Defines one mechanism's credential element, which GSSCredentialImpl keys by getMechanism and
 * combines with others for its usage and lifetime queries.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential element of one mechanism.
 */
public interface GSSCredentialSpi {

    GSSNameSpi getName() throws GSSException;

    int getInitLifetime() throws GSSException;

    int getAcceptLifetime() throws GSSException;

    /** One of GSSCredential.INITIATE_ONLY, ACCEPT_ONLY, INITIATE_AND_ACCEPT. */
    int getUsage();

    /**
     * Used as the map key when GSSCredentialImpl wraps an element on its own.
     */
    Oid getMechanism();

    void dispose() throws GSSException;
}
