/*
 * Defines what a mechanism context provides to GSSContextImpl, which forwards each GSSContext call
 * to it one to one, with plain byte arrays in place of offsets and streams. GSSContextImpl calls
 * the request methods and the operations only while the context exists. The state getters declare
 * no GSSException, because GSSContextImpl returns their value directly and answers false or 0
 * itself when there is no context. After export or dispose, GSSContextImpl drops the context and
 * never calls it again.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A security context of one mechanism. The framework frames the initiator's
 * first token with the RFC 2743 header and strips it from the acceptor's
 * first token; the mechanism sees its own tokens only.
 */
public interface GSSContextSpi {

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestLifetime(int lifetime) throws GSSException;

    void setChannelBinding(ChannelBinding cb) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean getConfState();

    boolean getIntegState();

    int getLifetime();

    /**
     * GSSContextImpl's isEstablished depends on this result alone.
     */
    boolean isEstablished();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    /**
     * May return null, in which case GSSContextImpl returns no credential.
     */
    GSSCredentialSpi getDelegCred() throws GSSException;

    /** Returns the next token to send, or null when there is none. */
    byte[] initSecContext(byte[] inToken) throws GSSException;

    /** Returns the next token to send, or null when there is none. */
    byte[] acceptSecContext(byte[] inToken) throws GSSException;

    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    byte[] wrap(byte[] message, MessageProp msgProp) throws GSSException;

    byte[] unwrap(byte[] token, MessageProp msgProp) throws GSSException;

    byte[] getMIC(byte[] message, MessageProp msgProp) throws GSSException;

    /**
     * Failure can only be reported by throwing, since nothing is returned.
     */
    void verifyMIC(byte[] token, byte[] message, MessageProp msgProp) throws GSSException;

    /** The mechanism's part of an inter-process token. */
    byte[] export() throws GSSException;

    /**
     * GSSContextImpl calls this at most once, because it clears its reference afterwards.
     */
    void dispose() throws GSSException;
}
