/*
 * Decodes a Kerberos EncryptedData, keeping its encryption type and cipher text, and decrypts it
 * through the EncryptionType chosen by that type. reset trims decrypted DER to its outer element.
 * Static tests sort an encryption type number into the DES family, AES128 and AES256.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * EncryptedData ::= SEQUENCE { etype [0] Int32, kvno [1] UInt32 OPTIONAL,
 * cipher [2] OCTET STRING }
 */
public class EncryptedData {
    private int eType;
    private byte[] cipher;

    /**
     * Tag 1, the key version, is skipped. An absent tag leaves eType at 0 or cipher null.
     */
    public EncryptedData(ASN1Encodable der) {
        for (ASN1Encodable e : ASN1Sequence.getInstance(der)) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            if (field.getTagNo() == 0)
                eType = ASN1Integer.getInstance(field.getExplicitBaseObject()).intValueExact();
            else if (field.getTagNo() == 2)
                cipher = ASN1OctetString.getInstance(field.getExplicitBaseObject()).getOctets();
        }
    }

    public int getEType() {
        return eType;
    }

    /**
     * Decrypts the cipher text with the encryption type of its etype.
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        // The EncryptionType comes from eType alone; the key contributes only its bytes, and its
        // own type is not consulted here.
        EncryptionType type = EncryptionType.getInstance(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    /**
     * Drops what follows the DER encoding at the start of the data, such as
     * the padding of a decrypted block cipher.
     */
    public byte[] reset(byte[] data, boolean encoded) {
        // Reads the DER length after a one-byte tag. In short form the length is the byte itself.
        // In long form the low seven bits count the length bytes that follow: 82 01 2C gives n=2
        // and length 0x012C=300, so the copy keeps 4+300 bytes.
        int length = data[1] & 0xff, offset = 2;
        if (length > 0x80) {
            int n = length & 0x7f;
            length = 0;
            for (int i = 0; i < n; i++)
                length = (length << 8) | (data[offset++] & 0xff);
        }
        // Arrays.copyOf keeps the tag, the length octets and the content and drops anything after
        // them; if the data is shorter than that, the copy is padded with zeros.
        return Arrays.copyOf(data, offset + length);
    }

    public boolean isDesEncType() {
        return isDesEncType(eType);
    }

    public boolean isAES128EncType() {
        return isAES128EncType(eType);
    }

    public boolean isAES256EncType() {
        return isAES256EncType(eType);
    }

    // des-cbc-crc, des-cbc-md4, des-cbc-md5 and des3-cbc-sha1-kd
    public static boolean isDesEncType(int eType) {
        return (eType >= 1 && eType <= 3) || eType == 16;
    }

    public static boolean isAES128EncType(int eType) {
        return eType == 17;
    }

    public static boolean isAES256EncType(int eType) {
        return eType == 18;
    }
}
