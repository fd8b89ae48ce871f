/*
 * The constructor stores a received header and the session key, and mode records whether the token
 * was received (2) or is to be sent (1). Subclasses supply unwrapFromStream, and unwrap receives
 * the bytes that follow the header. unwrap checks the header fields, undoes the rotation,
 * decrypts, and compares the encrypted copy of the header with the received one before returning
 * the data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4121 wrap token (section 4.2.6.2). A received token (mode 2) holds
 * its 16-byte header; unwrap takes what follows the header, checks it and
 * decrypts it with the session key.
 */
abstract class MessageTokenBase {
    static final int HEADER_SIZE = 16;
    /**
     * Set by the acceptor on its tokens; compared with localFlag to check the direction a token
     * travelled.
     */
    static final int FLAG_SENT_BY_ACCEPTOR = 0x01;
    static final int FLAG_SEALED = 0x02;
    /**
     * Key usages for sealing, chosen by which side sent the token.
     */
    static final int KG_USAGE_ACCEPTOR_SEAL = 22;
    static final int KG_USAGE_INITIATOR_SEAL = 24;

    int mode;
    private final int tokenID;
    private final byte[] header;
    private final MessageProp prop;
    private final boolean localFlag;
    private final EncryptionKey sessionKey;

    /**
     * @param token the header of a received token, or null for one to send
     * @param localFlag true when this side initiated the context
     */
    MessageTokenBase(int tokenID, byte[] token, MessageProp prop, int time, boolean localFlag,
            EncryptionKey sessionKey) throws GSSException {
        // A received header shorter than 16 bytes is rejected at once, so unwrap can index bytes 0
        // to 15.
        if (token != null && token.length < HEADER_SIZE)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        this.tokenID = tokenID;
        this.header = token;
        // Without a caller's MessageProp, a fresh one receives the results of unwrap.
        this.prop = (prop != null) ? prop : new MessageProp(0, true);
        this.localFlag = localFlag;
        this.sessionKey = sessionKey;
        this.mode = (token != null) ? 2 : 1;
    }

    abstract UnwrappedToken unwrapFromStream() throws GSSException;

    UnwrappedToken unwrap(byte[] body) throws GSSException {
        int flags = header[2] & 0xff;
        // The token ID in bytes 0 and 1, the filler 0xff in byte 3 and the sender flag must all
        // match. A context initiator expects tokens with the acceptor flag set, and an acceptor
        // expects it clear.
        if (((header[0] & 0xff) << 8 | (header[1] & 0xff)) != tokenID
                || header[3] != (byte) 0xff
                || ((flags & FLAG_SENT_BY_ACCEPTOR) != 0) != localFlag)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        // Wrap tokens that are not sealed are refused with UNAVAILABLE.
        if ((flags & FLAG_SEALED) == 0)
            throw new GSSException(GSSException.UNAVAILABLE);
        // EC is the number of filler bytes inside the encrypted data and RRC the rotation count,
        // each a big-endian 16-bit value.
        int ec = (header[4] & 0xff) << 8 | (header[5] & 0xff);
        int rrc = (header[6] & 0xff) << 8 | (header[7] & 0xff);

        // undo the rotation of the last RRC bytes to the front
        byte[] cipherText = new byte[body.length];
        // Rotates left by RRC: for a 5-byte body and RRC 2, cipherText starts with body[2]. An RRC
        // larger than the body wraps through the modulo, and an empty body skips the loop, so
        // there is no division by zero.
        for (int i = 0; i < body.length; i++)
            cipherText[i] = body[(i + rrc) % body.length];

        byte[] plain;
        try {
            EncryptionType etype = EncryptionType.getInstance(sessionKey.getEType());
            etype.decrypt(cipherText, sessionKey.getBytes(),
                    localFlag ? KG_USAGE_ACCEPTOR_SEAL : KG_USAGE_INITIATOR_SEAL);
            plain = etype.decryptedData(cipherText);
        } catch (KrbException e) {
            // The Kerberos return code is kept as the minor status.
            throw new GSSException(GSSException.FAILURE, e.returnCode(), e.getMessage());
        }

        // data | EC filler bytes | a copy of the header, its RRC zero
        int dataLen = plain.length - ec - HEADER_SIZE;
        if (dataLen < 0)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        byte[] copy = Arrays.copyOfRange(plain, plain.length - HEADER_SIZE, plain.length);
        // RRC is the one field allowed to differ between the two copies, so it is copied over
        // before the comparison; any other difference gives BAD_MIC.
        copy[6] = header[6];
        copy[7] = header[7];
        if (!Arrays.equals(copy, Arrays.copyOf(header, HEADER_SIZE)))
            throw new GSSException(GSSException.BAD_MIC);
        // Every token that gets this far is reported as confidential with QOP 0.
        prop.setPrivacy(true);
        prop.setQOP(0);
        return new UnwrappedToken(Arrays.copyOf(plain, dataLen), prop);
    }
}
