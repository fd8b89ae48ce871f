/*
 * Decodes a Kerberos Checksum from its ASN.1 form into an integer type and the raw checksum bytes,
 * which callers read through the two getters; nothing is checked or encoded here.
 */
package com.ibm.security.krb5;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Checksum ::= SEQUENCE { cksumtype [0] Int32, checksum [1] OCTET STRING }
 */
public class Checksum {
    private int type;
    private byte[] checksum;

    /**
     * Walks every tagged field of the sequence. A field tagged neither 0 nor 1 is skipped, and a
     * missing field leaves type at 0 or checksum null.
     */
    public Checksum(ASN1Encodable der) {
        for (ASN1Encodable e : ASN1Sequence.getInstance(der)) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            if (field.getTagNo() == 0)
                type = ASN1Integer.getInstance(field.getExplicitBaseObject()).intValueExact();
            if (field.getTagNo() == 1)
                checksum = ASN1OctetString.getInstance(field.getExplicitBaseObject()).getOctets();
        }
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return checksum;
    }
}
