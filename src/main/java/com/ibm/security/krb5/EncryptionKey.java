/*
 * Holds a Kerberos key's type, bytes and optional version number. It is built either directly from
 * keytab or session data, or by decoding the ASN.1 EncryptionKey form, which carries no version.
 */
package com.ibm.security.krb5;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * A Kerberos key: its encryption type, its bytes and its version number.
 */
public class EncryptionKey {
    private int keyType;
    private byte[] keyValue;
    /**
     * Boxed so that a key without a version, such as one decoded from ASN.1, returns null rather
     * than 0.
     */
    private Integer kvno;

    /**
     * The array is stored by reference, so later changes by the caller show through getBytes.
     */
    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue;
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /**
     * EncryptionKey ::= SEQUENCE { keytype [0] Int32, keyvalue [1] OCTET STRING }
     */
    public EncryptionKey(ASN1Encodable der) {
        // Fields other than tags 0 and 1 are ignored, and kvno stays null.
        for (ASN1Encodable e : ASN1Sequence.getInstance(der)) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            if (field.getTagNo() == 0)
                keyType = ASN1Integer.getInstance(field.getExplicitBaseObject()).intValueExact();
            else if (field.getTagNo() == 1)
                keyValue = ASN1OctetString.getInstance(field.getExplicitBaseObject()).getOctets();
        }
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
