/*
 * Reads AP-REQ option flags from a BIT STRING.
 */
package com.ibm.security.krb5.internal;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;

/**
 * APOptions ::= KerberosFlags (a BIT STRING; bit 0 is the first one).
 */
public class APOptions {
    private final byte[] bits;

    APOptions(ASN1Encodable der) {
        bits = ASN1BitString.getInstance(der).getBytes();
    }

    /**
     * Bits count from the high bit of the first byte: index 10 tests byte 1 with mask 0x20. An
     * index past the data reads as false.
     */
    public boolean get(int index) {
        return index / 8 < bits.length && (bits[index / 8] & (0x80 >> (index % 8))) != 0;
    }
}
