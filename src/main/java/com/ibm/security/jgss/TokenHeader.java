/*
 * Parses and builds the RFC 2743 initial-token header. The constructor consumes the tag, the DER
 * length and the OID from a stream, and keeps the mechanism and the length left for its token.
 * encode writes the same framing around a mechanism token.
 */
package com.ibm.security.jgss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token (RFC 2743, section 3.1): the tag
 * 0x60, a DER length, the mechanism's OID, then the mechanism's token.
 */
public class TokenHeader {
    private static final int TAG = 0x60;

    private final Oid mechanism;
    private final int mechTokenLen;

    /**
     * Reads the header, leaving the stream at the mechanism's token.
     */
    public TokenHeader(InputStream is) throws GSSException {
        try {
            if (is.read() != TAG)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            int length = readLength(is);
            mechanism = new Oid(is);
            // The DER length covers both the OID and the mechanism token, so the token's length is
            // what remains after the OID's encoded size.
            mechTokenLen = length - mechanism.getDER().length;
        } catch (IOException | GSSException e) {
            // A wrong tag, a failed read and an OID that does not parse are all reported the same
            // way.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        // A length of -1 from end of stream, a length too short for the OID, or a four-byte length
        // above Integer.MAX_VALUE, which turns negative, all end negative here and are rejected.
        if (mechTokenLen < 0)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    /**
     * Frames a mechanism's initial token.
     */
    static byte[] encode(Oid mechanism, byte[] mechToken) throws GSSException {
        byte[] oid = mechanism.getDER();
        int length = oid.length + mechToken.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TAG);
        // Lengths under 0x80 take one byte. Larger ones take 0x80 plus the count of big-endian
        // length bytes that follow: for 300, n is 2 and the bytes are 0x82, 0x01, 0x2C.
        if (length >= 0x80) {
            int n = (length > 0xffffff) ? 4 : (length > 0xffff) ? 3 : (length > 0xff) ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(length >>> (8 * i));
        } else {
            out.write(length);
        }
        out.writeBytes(oid);
        out.writeBytes(mechToken);
        return out.toByteArray();
    }

    private static int readLength(InputStream is) throws IOException {
        int b = is.read();
        // A short-form length, or -1 at end of stream, which the constructor then rejects through
        // a negative token length.
        if (b < 0x80)
            return b < 0 ? -1 : b;
        int n = b & 0x7f, length = 0;
        // n == 0 is the indefinite form, which DER forbids; more than four bytes would not fit an
        // int.
        if (n == 0 || n > 4)
            throw new IOException();
        for (int i = 0; i < n; i++) {
            b = is.read();
            if (b < 0)
                throw new IOException();
            length = (length << 8) | b;
        }
        return length;
    }
}
