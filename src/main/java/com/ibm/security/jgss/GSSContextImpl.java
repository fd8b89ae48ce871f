/*
 * Carries one security context through establishment, per-message protection and export by passing
 * each call to a GSSContextSpi. That context is made at once for an initiator or an imported
 * context, but only when an acceptor reads its first token. The spi field is null before that
 * first token and after dispose or export. While it is null, every passing-on call goes through
 * spi() and throws NO_CONTEXT, and the state getters answer false or 0 instead. The started flag
 * marks that the first context token has passed: the initiator frames only that token with
 * TokenHeader, and the acceptor parses the header only from that token.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The GSSContext contract over the context of one mechanism. The initiator's
 * mechanism is the one asked for; the acceptor's is named by the header of
 * the first token it receives.
 */
public class GSSContextImpl implements GSSContext {
    private final GSSManagerImpl manager;
    /**
     * The acceptor's credential, or null; it is used only when the first token names the mechanism
     * and its element is taken.
     */
    private GSSCredentialImpl myCred;
    private GSSContextSpi spi;
    /**
     * Null for an acceptor until its first token is read, so getMech returns null before then.
     */
    private Oid mech;
    private boolean initiator;
    /**
     * Set after the first init or accept call, and at once for an imported context, which is
     * already past its first token.
     */
    private boolean started;

    /**
     * Initiator constructor. A null mech means the Kerberos V5 mechanism. The peer name is
     * canonicalized to that mechanism, and the caller's credential is reduced to that mechanism's
     * element, so a credential without one fails here with BAD_MECH.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential cred,
            int lifetime) throws GSSException {
        this.manager = manager;
        this.mech = (mech == null) ? GSSManagerImpl.getKrb5MechType() : mech;
        this.initiator = true;
        GSSNameImpl peerName = (GSSNameImpl) peer.canonicalize(this.mech);
        GSSCredentialSpi credSpi = (cred == null) ? null
                : ((GSSCredentialImpl) cred).getElement(this.mech);
        spi = manager.createMechContext(peerName.getMechName(this.mech), credSpi, lifetime,
                this.mech);
    }

    /**
     * Acceptor constructor: no mechanism context exists until acceptSecContext reads the first
     * token's header, so request methods throw NO_CONTEXT until then.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) {
        this.manager = manager;
        this.myCred = (GSSCredentialImpl) myCred;
    }

    /**
     * Import constructor. It reads back, in the same order, what export wrote: a role byte (1
     * means initiator), the DER OID, then the remaining bytes as the mechanism's part.
     */
    GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
        this.manager = manager;
        ByteArrayInputStream in = new ByteArrayInputStream(interProcessToken);
        initiator = in.read() == 1;
        started = true;
        mech = new Oid(in);
        spi = manager.createMechContext(in.readAllBytes(), mech);
    }

    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
        byte[] token = spi().initSecContext(Arrays.copyOfRange(inputBuf, offset, offset + len));
        // Only the first token gets the RFC 2743 header. started becomes true after the first call
        // even when that call yields no token, so a token produced by a later call is never
        // framed.
        if (!started && token != null)
            token = TokenHeader.encode(mech, token);
        started = true;
        return token;
    }

    public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        byte[] in = readAll(inStream);
        // Returns the number of bytes written, which is 0 when the mechanism has no token to send.
        return write(outStream, initSecContext(in, 0, in.length));
    }

    public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
        ByteArrayInputStream in = new ByteArrayInputStream(inToken, offset, len);
        // On the first token only, the header chooses the mechanism and the credential element,
        // and the stream is left at the mechanism's own token. A header that fails to parse throws
        // DEFECTIVE_TOKEN while started is still false and no context exists, so the next call
        // parses a header again.
        if (!started) {
            mech = new TokenHeader(in).getMechanism();
            GSSCredentialSpi credSpi = (myCred == null) ? null : myCred.getElement(mech);
            spi = manager.createMechContext(credSpi, mech);
            started = true;
        }
        // Later tokens reach the mechanism whole, because nothing has been consumed from the
        // stream.
        return spi().acceptSecContext(in.readAllBytes());
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream)
        throws GSSException {
        byte[] in = readAll(inStream);
        write(outStream, acceptSecContext(in, 0, in.length));
    }

    public boolean isEstablished() {
        return spi != null && spi.isEstablished();
    }

    /**
     * A second call does nothing, since spi is already null; afterwards every passing-on method
     * throws NO_CONTEXT.
     */
    public void dispose() throws GSSException {
        if (spi != null)
            spi.dispose();
        spi = null;
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
        throws GSSException {
        return spi().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
        return spi().wrap(Arrays.copyOfRange(inBuf, offset, offset + len), msgProp);
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException {
        write(outStream, spi().wrap(readAll(inStream), msgProp));
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
        return spi().unwrap(Arrays.copyOfRange(inBuf, offset, offset + len), msgProp);
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException {
        write(outStream, spi().unwrap(readAll(inStream), msgProp));
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
        throws GSSException {
        return spi().getMIC(Arrays.copyOfRange(inMsg, offset, offset + len), msgProp);
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp)
        throws GSSException {
        write(outStream, spi().getMIC(readAll(inStream), msgProp));
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
            int msgLen, MessageProp msgProp) throws GSSException {
        spi().verifyMIC(Arrays.copyOfRange(inTok, tokOffset, tokOffset + tokLen),
                Arrays.copyOfRange(inMsg, msgOffset, msgOffset + msgLen), msgProp);
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp)
        throws GSSException {
        spi().verifyMIC(readAll(tokStream), readAll(msgStream), msgProp);
    }

    /**
     * The inter-process token: the role, the mechanism's DER OID, then the
     * mechanism's own part. The context is no longer usable here afterwards.
     */
    public byte[] export() throws GSSException {
        // The role and OID are written before spi() is consulted, so a context that is already
        // gone throws NO_CONTEXT and returns nothing. For example, an initiator whose OID encodes
        // to 11 DER bytes and whose mechanism part is 50 bytes gives 1 + 11 + 50 = 62 bytes. spi
        // is cleared only after the mechanism's part has been obtained.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(initiator ? 1 : 0);
        out.writeBytes(mech.getDER());
        out.writeBytes(spi().export());
        spi = null;
        return out.toByteArray();
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        // Like the other request methods, this throws NO_CONTEXT on an acceptor that has not read
        // its first token, since no mechanism context exists yet.
        spi().requestMutualAuth(state);
    }

    public void requestReplayDet(boolean state) throws GSSException {
        spi().requestReplayDet(state);
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        spi().requestSequenceDet(state);
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        spi().requestCredDeleg(state);
    }

    public void requestAnonymity(boolean state) throws GSSException {
        spi().requestAnonymity(state);
    }

    public void requestConf(boolean state) throws GSSException {
        spi().requestConf(state);
    }

    public void requestInteg(boolean state) throws GSSException {
        spi().requestInteg(state);
    }

    public void requestLifetime(int lifetime) throws GSSException {
        spi().requestLifetime(lifetime);
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        spi().setChannelBinding(cb);
    }

    public boolean getCredDelegState() {
        // The state getters answer false rather than throw when there is no context.
        return spi != null && spi.getCredDelegState();
    }

    public boolean getMutualAuthState() {
        return spi != null && spi.getMutualAuthState();
    }

    public boolean getReplayDetState() {
        return spi != null && spi.getReplayDetState();
    }

    public boolean getSequenceDetState() {
        return spi != null && spi.getSequenceDetState();
    }

    public boolean getAnonymityState() {
        return spi != null && spi.getAnonymityState();
    }

    public boolean isTransferable() throws GSSException {
        return spi().isTransferable();
    }

    public boolean isProtReady() {
        return spi != null && spi.isProtReady();
    }

    public boolean getConfState() {
        return spi != null && spi.getConfState();
    }

    public boolean getIntegState() {
        return spi != null && spi.getIntegState();
    }

    public int getLifetime() {
        // 0 when there is no context: before an acceptor's first token, or after dispose or
        // export.
        return (spi == null) ? 0 : spi.getLifetime();
    }

    public GSSName getSrcName() throws GSSException {
        // The mechanism's name element is turned back into a GSSName through the manager.
        return manager.createName(spi().getSrcName());
    }

    public GSSName getTargName() throws GSSException {
        return manager.createName(spi().getTargName());
    }

    public Oid getMech() throws GSSException {
        // Null for an acceptor that has not yet read a token.
        return mech;
    }

    public GSSCredential getDelegCred() throws GSSException {
        // A delegated element, when the mechanism returns one, becomes a one-mechanism credential;
        // otherwise null is returned.
        GSSCredentialSpi cred = spi().getDelegCred();
        return (cred == null) ? null : manager.createCredentialImpl(cred);
    }

    public boolean isInitiator() throws GSSException {
        return initiator;
    }

    private GSSContextSpi spi() throws GSSException {
        // Every method that passes a call to the mechanism context goes through this check.
        if (spi == null)
            throw new GSSException(GSSException.NO_CONTEXT);
        return spi;
    }

    // Reads the bytes that the stream has available now
    private static byte[] readAll(InputStream in) throws GSSException {
        try {
            // Only one read is made, of at most available() bytes, so data the stream has not yet
            // made available is left unread. A read returning -1 at end of stream becomes an empty
            // array through Math.max.
            byte[] buf = new byte[in.available()];
            return Arrays.copyOf(buf, Math.max(in.read(buf), 0));
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    private static int write(OutputStream out, byte[] token) throws GSSException {
        // A null token means there is nothing to send, so nothing is written and 0 is returned.
        if (token == null)
            return 0;
        try {
            out.write(token);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE);
        }
        return token.length;
    }
}
