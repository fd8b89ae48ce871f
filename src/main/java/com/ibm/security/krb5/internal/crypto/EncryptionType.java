/*
 * Abstract base for Kerberos encryption types. getInstance maps an etype number to a fresh
 * subclass, which then supplies its sizes, checksum and key parameters, and encrypt and decrypt in
 * four forms, with or without an IV and a key usage. Decrypt returns nothing, so the caller calls
 * decrypt and then reads decryptedData on the same instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961). A decrypt keeps its plain text for
 * decryptedData, so each use takes its own instance.
 */
public abstract class EncryptionType {
    /**
     * Error code handed to KrbApErrException when no subclass exists for the etype.
     */
    private static final int KDC_ERR_ETYPE_NOSUPP = 14;

    /**
     * A new instance of the encryption type of the etype: 16, 17 or 18.
     */
    public static EncryptionType getInstance(int eType) throws KrbApErrException {
        // Any etype other than 16, 17 or 18, for example 23, ends in a KrbApErrException carrying
        // code 14.
        switch (eType) {
            case 16: return new Des3EType();
            case 17: return new Aes128CtsHmacSha1Cipher();
            case 18: return new Aes256HmacSha1Etype();
            default: throw new KrbApErrException(KDC_ERR_ETYPE_NOSUPP);
        }
    }

    public abstract int eType();

    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv, int usage)
        throws KrbApErrException, KrbCryptoException;
}
