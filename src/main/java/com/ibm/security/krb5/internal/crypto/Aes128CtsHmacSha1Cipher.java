/*
 * Implements Kerberos encryption type 17 on top of the JCE. The encrypt and decrypt methods that
 * take a usage number derive two 16-byte keys from the base key, one for the block cipher and one
 * for the truncated MAC, and then pass the data through aesCipher and hmacSha1Truncated. Each
 * derived key comes from deriveKey, which n-folds a constant to one block and enciphers it under
 * the base key with aesCbcCipher; stringToKey first stretches a password with the local pbkdf2.
 * Every JCE algorithm name, charset name and log string is read by index from the static messages
 * table. decrypt leaves its result in instance state that decryptedData later returns.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Kerberos encryption type 17: a 16 byte confounder is prepended to the data
 * and a 12 byte truncated HMAC is appended to the ciphertext.
 *
 */
public final class Aes128CtsHmacSha1Cipher extends EncryptionType {

    /**
     * Usage numbers, each equal to its own suffix; the usage-based methods accept any int, not
     * only these values.
     */
    public static final int KEY_USAGE_1 = 1;
    public static final int KEY_USAGE_2 = 2;
    public static final int KEY_USAGE_3 = 3;
    public static final int KEY_USAGE_4 = 4;
    public static final int KEY_USAGE_5 = 5;
    public static final int KEY_USAGE_6 = 6;
    public static final int KEY_USAGE_7 = 7;
    public static final int KEY_USAGE_8 = 8;
    public static final int KEY_USAGE_9 = 9;
    public static final int KEY_USAGE_10 = 10;
    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_13 = 13;
    public static final int KEY_USAGE_14 = 14;
    public static final int KEY_USAGE_15 = 15;
    public static final int KEY_USAGE_16 = 16;
    public static final int KEY_USAGE_17 = 17;
    public static final int KEY_USAGE_18 = 18;
    public static final int KEY_USAGE_19 = 19;
    public static final int KEY_USAGE_20 = 20;
    public static final int KEY_USAGE_21 = 21;
    public static final int KEY_USAGE_22 = 22;
    public static final int KEY_USAGE_23 = 23;
    public static final int KEY_USAGE_24 = 24;

    public static final byte PRF_KEY_MARKER = (byte) 0x99;
    /**
     * Marker bytes written into the fifth byte of the derivation constant: 0xAA selects the key
     * that the block cipher uses, and 0x55 selects the key the MAC uses.
     */
    public static final byte INTEGRITY_KEY_USAGE = (byte) 0xAA;
    public static final byte CIPHER_KEY_USAGE = (byte) 0x55;

    /**
     * Sizes in bytes; the output of encrypt is the cipher output for confounder plus data,
     * followed by CHECKSUM_SIZE-many MAC bytes.
     */
    public static final int CONFOUNDER_SIZE = 16;
    public static final int CHECKSUM_SIZE = 12;
    public static final int TRUNCATED_MAC_SIZE = 12;
    public static final int DEFAULT_ITERATIONS = 4096;

    /**
     * stringToKey replaces any iteration count at or above this bound with DEFAULT_ITERATIONS.
     */
    public static final int MAX_DEFAULT_ITERATIONS = 1000000;

    /**
     * Base keys, derived keys and IVs must all be exactly this long; validateArguments and
     * deriveKey reject keys of other lengths.
     */
    public static final int KEY_SIZE = 16;
    public static final int BLOCK_SIZE = 16;

    /**
     * Eight-byte constant that stringToKey passes to deriveKey; because it is not 16 bytes long,
     * deriveKey n-folds it to a block first.
     */
    private static final byte[] KERBEROS = {0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
    /**
     * Substituted whenever a caller passes a null IV; it is one array shared by every call, so no
     * code may write to it.
     */
    private static final byte ZERO_IV[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Static state shared by all callers: set once at class load and reassigned on every
     * stringToKey call.
     */
    private static Charset charset;

    private static String logPrefix = decode(toKeyChars(""));

    /**
     * Plaintext from the most recent successful decrypt on this instance, and null before any. It
     * is assigned only after the MAC and length checks pass, so a failed decrypt leaves the
     * earlier value in place.
     */
    private byte[] plainText = null;

    /**
     * Looked up by index as cipher, MAC and charset names, error messages and log fragments; every
     * entry is built by decode(toKeyChars(...)) while the class loads.
     */
    private static final String messages[] = {
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    decode(toKeyChars("")),
    };

    static {
        // Static initializers run in textual order, so this block must stay below the messages
        // array or it would index a null table. Charset.forName reports both bad and unsupported
        // names as IllegalArgumentException subclasses; in either case charset stays null until
        // stringToKey assigns it.
        try {
            charset = Charset.forName(messages[13]);
        } catch (IllegalArgumentException e) {
            charset = null;
        }
    }

    @Override
    public int eType() {
        return 17;
    }

    @Override
    public final byte[] decryptedData(byte[] in) {
        // Ignores its argument and returns the field, so it only has meaning after a successful
        // decrypt on the same instance.
        return plainText;
    }

    @Override
    public int confounderSize() {
        return CONFOUNDER_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] baseKey, int usage)
        throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 17;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbCryptoException {
        // The overloads without a usage number are all rejected through I18NException with
        // messages[16]; callers must use the forms that take a usage.
        I18NException.throwUnsupportedOperationException(messages[16]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[16]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException  {
        I18NException.throwUnsupportedOperationException(messages[16]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[16]);
    }

    /**
     * Decrypts with a zero IV and checks the truncated HMAC
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException {
        // Passing null here makes the four-argument decrypt substitute ZERO_IV.
        decrypt(cipherText, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv, int usage)
        throws KrbApErrException, KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(messages[7] + Thread.currentThread().getName()
                    + messages[4]).out(Krb5Debug.CRYPTO, logPrefix + messages[25] + usage);
        }

        // Runs before any key is derived. A null cipherText or key, a key that is not 16 bytes, or
        // a non-null IV that is not 16 bytes is rejected here.
        validateArguments(cipherText, key, iv, usage);

        // Input shorter than the 12 MAC bytes cannot be split. Input of exactly 12 bytes passes,
        // leaves nothing to decipher, and later fails the confounder check.
        if (cipherText.length < TRUNCATED_MAC_SIZE) {
            I18NException.throwIllegalArgumentException(messages[21]);
        }

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] ke = null;
        byte[] ki = null;

        try {
            // Derivation constant: four big-endian usage bytes followed by a marker byte set
            // below; usage 3 gives 00 00 00 03 and then AA or 55.
            byte[] keyUsage = new byte[5];
            writeIntBigEndian(usage, keyUsage);

            // Example: a 44-byte input splits into 32 enciphered bytes at offsets 0 to 31 and the
            // MAC at offsets 32 to 43.
            int length = cipherText.length - TRUNCATED_MAC_SIZE;
            byte[] data = new byte[length];
            System.arraycopy(cipherText, 0, data, 0, data.length);

            // The 0xAA marker selects the cipher key, the same choice encrypt makes; both methods
            // must derive keys identically or every MAC check fails.
            keyUsage[4] = INTEGRITY_KEY_USAGE;

            // Encryption key derived from baseKey
            ke = deriveKey(key, keyUsage);

            // data now holds the deciphered confounder plus plaintext. The MAC is checked over
            // this deciphered form because encrypt computes it before encipherment.
            data = aesCipher(data, iv, ke, Cipher.DECRYPT_MODE);

            byte[] hmac = new byte[TRUNCATED_MAC_SIZE];
            System.arraycopy(cipherText, length, hmac, 0, hmac.length);

            keyUsage[4] = CIPHER_KEY_USAGE;

            ki = deriveKey(key, keyUsage);

            byte[] ourHmac = hmacSha1Truncated(data, ki);
            // MessageDigest.isEqual compares every byte without stopping at the first mismatch; a
            // mismatch raises error code 31 before plainText is touched.
            if (!MessageDigest.isEqual(ourHmac, hmac)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug krb5Debug = new Krb5Debug(messages[7]
                            + Thread.currentThread().getName() + messages[4]);
                    krb5Debug.out(Krb5Debug.CRYPTO, logPrefix + messages[23]);
                    krb5Debug.out(Krb5Debug.CRYPTO, logPrefix
                            + messages[26] + new HexDumpEncoder().encodeBuffer(hmac));
                }
                throw new KrbApErrException(31);
            }

            // A valid MAC does not prove the deciphered data holds a full confounder, so the
            // length is checked as well; in the 44-byte example, 32 deciphered bytes leave 16
            // bytes of plaintext.
            if (data.length < CONFOUNDER_SIZE) {
                throw new KrbApErrException(31, messages[22], null);
            }
            byte[] tmp = new byte[data.length - CONFOUNDER_SIZE];
            System.arraycopy(data, CONFOUNDER_SIZE, tmp, 0, tmp.length);

            this.plainText = tmp;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[7]
                        + Thread.currentThread().getName() + messages[4]);
                // Only the length of the plaintext is logged
                krb5Debug.out(Krb5Debug.CRYPTO, logPrefix + messages[24] + plainText.length);
            }
        } catch (KrbCryptoException ke1) {
            // KrbCryptoException passes through unchanged; any other exception is converted to a
            // KrbCryptoException carrying its text.
            throw ke1;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Both derived keys are zeroed on every exit path, including exceptions thrown after
            // only one of them was derived.
            if (ke != null) {
                Arrays.fill(ke, (byte) 0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage)
        throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    /**
     * Encrypts a confounder followed by the data and appends the truncated HMAC
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
        throws KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(messages[7]
                        + Thread.currentThread().getName() + messages[4]).out(Krb5Debug.CRYPTO,
                    logPrefix + messages[18] + usage);
        }

        // Same checks as decrypt, except there is no minimum length, so empty data is allowed and
        // yields just confounder plus MAC.
        validateArguments(data, key, iv, usage);

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] ke = null;
        byte[] ki = null;

        try {
            // Same constant layout as in decrypt; both keys are derived before the data is
            // touched, so a derivation failure leaves nothing half-built.
            byte[] keyUsage = new byte[5];
            writeIntBigEndian(usage, keyUsage);

            keyUsage[4] = INTEGRITY_KEY_USAGE;
            ke = deriveKey(key, keyUsage);
            keyUsage[4] = CIPHER_KEY_USAGE;
            ki = deriveKey(key, keyUsage);

            // Prepend random confounder to the input
            byte[] confounder = RandomBytes.generate(CONFOUNDER_SIZE);

            // The confounder goes first and is enciphered along with the data; decrypt strips the
            // first 16 deciphered bytes to undo this.
            byte[] conFoundedData = new byte[data.length + confounder.length];

            System.arraycopy(confounder, 0, conFoundedData, 0, confounder.length);
            System.arraycopy(data, 0, conFoundedData, confounder.length, data.length);

            byte[] encryptedData = aesCipher(conFoundedData, iv, ke, Cipher.ENCRYPT_MODE);

            // Calculate the truncated HMAC of the confounded data
            byte[] hmac = hmacSha1Truncated(conFoundedData, ki);

            // Result layout is encryptedData followed by the 12 MAC bytes, the split that decrypt
            // expects.
            byte[] cipherText = new byte[encryptedData.length + hmac.length];
            System.arraycopy(encryptedData, 0, cipherText, 0, encryptedData.length);
            System.arraycopy(hmac, 0, cipherText, encryptedData.length, hmac.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[7]
                        + Thread.currentThread().getName() + messages[4]);
                // Hex-dumps the whole ciphertext when crypto debugging is on.
                String cipherTextBuf = new HexDumpEncoder().encodeBuffer(cipherText);
                krb5Debug.out(Krb5Debug.CRYPTO, logPrefix
                        + messages[17] + cipherTextBuf);
            }

            return cipherText;
        } catch (KrbCryptoException ke1) {
            throw ke1;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (ke != null) {
                Arrays.fill(ke, (byte) 0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte) 0);
            }
        }
    }

    // Common validation of data, key and IV
    private void validateArguments(byte[] in, byte[] key, byte[] iv, int usage) {
        // key is checked for null before its length is read; iv is optional and is checked only
        // when present.
        if (in == null) {
            I18NException.throwIllegalArgumentException(messages[19]);
        }

        if (key == null) {
            I18NException.throwIllegalArgumentException(messages[8]);
        }

        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(messages[11],
                new Integer[] { KEY_SIZE, key.length });
        }

        // Initial vector was not null, lengths must match to block size,
        if (iv != null) {
            if (iv.length != BLOCK_SIZE) {
                I18NException.throwIllegalArgumentException(messages[20],
                    new Integer[] { BLOCK_SIZE, iv.length });
            }
        }
    }

    /**
     * Used by deriveKey. The transformation and the key algorithm are both messages[5]. A null IV
     * means zeros, a new SecureRandom is passed on each call, and any JCE failure is rethrown as
     * KrbCryptoException.
     */
    public static final byte[] aesCbcCipher(byte[] in, byte[] ivIn, byte[] keyIn, int mode)
        throws KrbCryptoException {
        byte[] out = null;
        try {
            Cipher cipher = Cipher.getInstance(messages[5]);
            SecretKeySpec skeySpec = new SecretKeySpec(keyIn, messages[5]);
            if (ivIn == null) {
                ivIn = ZERO_IV;
            }
            cipher.init(mode, skeySpec, new IvParameterSpec(ivIn), new SecureRandom());
            out = cipher.doFinal(in);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[7]
                        + Thread.currentThread().getName() + messages[4]);
                // The output is key material, so only its length is logged
                krb5Debug.out(Krb5Debug.CRYPTO, logPrefix
                        + messages[6] + out.length);
            }
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        return out;
    }

    /**
     * Encrypts or decrypts m with the cipher named by messages[3] under the
     * given key; a null IV means an all-zero IV.
     *
     * @param  m message M to be encrypted or decrypted
     * @param  ivIn the initial vector
     * @param  kiIn the derived key
     * @param  mode - encrypt/decrypt mode
     *
     * @return the ciphertext or plaintext
     */
    public static final byte[] aesCipher(byte[] m, byte[] ivIn, byte[] kiIn, int mode)
        throws KrbCryptoException {
        byte[] out = null;
        try {
            // Differs from aesCbcCipher only in the transformation name, messages[3]; the key spec
            // still uses messages[5].
            Cipher cipher = Cipher.getInstance(messages[3]);
            SecretKeySpec skeySpec = new SecretKeySpec(kiIn, messages[5]);
            if (ivIn == null) {
                ivIn = ZERO_IV;
            }
            cipher.init(mode, skeySpec, new IvParameterSpec(ivIn), new SecureRandom());
            out = cipher.doFinal(m);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5Debug = new Krb5Debug(messages[7]
                        + Thread.currentThread().getName() + messages[4]);
                // The output may be plaintext, so only its length is logged
                krb5Debug.out(Krb5Debug.CRYPTO, logPrefix
                        + messages[6] + out.length);
            }
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        return out;
    }

    /**
     * HMAC(derivedKey, data)
     */
    static final byte[] hmacSha1Truncated(byte[] data, byte[] derivedKey)
        throws KrbCryptoException {

        Mac mac = null;
        byte[] result = null;
        try {
            // MAC algorithm messages[14], keyed with a spec named by messages[29]. The full MAC is
            // computed and the first 12 bytes are kept; a MAC shorter than 12 bytes would make the
            // arraycopy below throw.
            mac = Mac.getInstance(messages[14]);
            SecretKeySpec skeySpec =
                 new SecretKeySpec(derivedKey, messages[29]);
            mac.init(skeySpec);

            mac.update(data);
            result = mac.doFinal();

        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        byte[] output = new byte[Aes128CtsHmacSha1Cipher.TRUNCATED_MAC_SIZE];
        System.arraycopy(result, 0, output, 0, output.length);
        // The untruncated MAC is zeroed once its prefix has been copied out.
        Arrays.fill(result, (byte) 0);

        if (output.length != Aes128CtsHmacSha1Cipher.TRUNCATED_MAC_SIZE) {
            throw new KrbCryptoException(messages[28],
                        new Integer[] { output.length,
                        Aes128CtsHmacSha1Cipher.TRUNCATED_MAC_SIZE
                    });
        }
        return output;
    }

    /**
     * Writes only dest[0..3], so dest needs at least four bytes and any later bytes, where callers
     * put the marker, stay as they are. Example: 0x01020304 gives 01 02 03 04, and -1 gives FF FF
     * FF FF.
     */
    static final void writeIntBigEndian(int src, byte[] dest) {
        dest[0] = (byte) (0xFF & (src >>> 24));
        dest[1] = (byte) (0xFF & (src >>> 16));
        dest[2] = (byte) (0xFF & (src >>> 8));
        dest[3] = (byte) (0xFF & (src));
    }

    /**
     * Same byte order as writeIntBigEndian, but into a fresh four-byte array with no marker byte.
     */
    private static final byte[] intToBytes(int n) {
        byte[] buf = new byte[4];
        buf[0] = (byte) (0xFF & (n >>> 24));
        buf[1] = (byte) (0xFF & (n >>> 16));
        buf[2] = (byte) (0xFF & (n >>> 8));
        buf[3] = (byte) (0xFF & (n));
        return buf;
    }

    /**
     * Does the string to key mapping.
     * @param password
     * @param salt
     * @param iterations
     */
    public static final byte[] stringToKey(String password, String salt,
            int iterations) throws KrbCryptoException {

        // A null password is rejected; a null salt is allowed and reaches pbkdf2 as null.
        if (password == null) {
            I18NException.throwIllegalArgumentException(messages[15]);
        }

        // Example: 2000000 becomes 4096. Lower values pass unchanged, including zero or negatives,
        // which make pbkdf2 skip its inner loop so only U1 is used.
        if (iterations >= MAX_DEFAULT_ITERATIONS) {
            iterations = DEFAULT_ITERATIONS;
        }

        String encoding = null;
        // The charset is picked per call from the platform check, and the shared static field is
        // overwritten with it.
        if (PlatformCheck.usesAlternateCharset()) {
            encoding = messages[2];
            charset = Charset.forName(encoding);
        } else {
            encoding = messages[13];
            charset = Charset.forName(encoding);
        }
        CharsetEncoder encoder = charset.newEncoder();
        CodingErrorAction errorAction = CodingErrorAction.REPLACE;
        encoder.onMalformedInput(errorAction);
        encoder.onUnmappableCharacter(errorAction);

        byte[] saltBytes = null;
        if (salt != null) {
            // String.getBytes(Charset) replaces malformed or unmappable characters with the
            // charset's default replacement bytes instead of throwing.
            saltBytes = salt.getBytes(charset);
        }
        byte[] passwordBytes = password.getBytes(charset);

        Mac hMac;
        try {
            hMac = Mac.getInstance(messages[14]);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        // KEY_SIZE * 8 bits asks pbkdf2 for 16 bytes, which deriveKey then turns into the final
        // key using the fixed constant.
        byte[] base = pbkdf2(hMac, passwordBytes, saltBytes, iterations, KEY_SIZE * 8);
        return deriveKey(base, KERBEROS);
    }

    public static final byte[] stringToKeyDefault(String password)
        throws KrbCryptoException {
        return stringToKey(password, null, DEFAULT_ITERATIONS);
    }

    public static final byte[] stringToKeyWithSalt(String password, String salt)
        throws KrbCryptoException {
        return stringToKey(password, salt, DEFAULT_ITERATIONS);
    }

    /**
     * The password bytes are used directly as the base key, so they must be exactly 16 bytes. The
     * salt becomes the derivation constant and is n-folded unless it encodes to exactly 16 bytes.
     */
    public static final byte[] stringToKeyBytes(byte[] password, String salt)
            throws KrbCryptoException {

        if (salt == null) {
            I18NException.throwIllegalArgumentException(messages[1]);
        }

        byte[] saltBytes = null;
        try {
            if (PlatformCheck.usesAlternateCharset()) {
                saltBytes = salt.getBytes(messages[2]);
            } else {
                saltBytes = salt.getBytes(messages[0]);
            }
        } catch (Exception e) {
            // If the named charset fails, the salt is encoded with the platform default charset
            // instead.
            saltBytes = salt.getBytes();
        }

        return deriveKey(password, saltBytes);
    }

    /**
     * Applies the key derivation function to the protocol base key using the
     * "well known constant" specified for this usage.  Returns the derived
     * encryption key or checksum key.
     */
    public static final byte[] deriveKeyFromInt(byte[] key, int usage) throws KrbCryptoException {
        // Example: usage 2 becomes 00 00 00 02; at four bytes it is n-folded in deriveKey, and no
        // marker byte is appended.
        return deriveKey(key, intToBytes(usage));
    }

    /**
     * Derives a key from a base key and a "well known constant".
     *
     * @return 16 byte derived key
     */
    public static final byte[] deriveKey(byte[] key, byte[] constant)
        throws KrbCryptoException {

        if (key == null) {
            I18NException.throwIllegalArgumentException(messages[8]);
        }

        if (constant == null) {
            I18NException.throwIllegalArgumentException(messages[1]);
        }

        if (key.length != Aes128CtsHmacSha1Cipher.KEY_SIZE) {
            // The reported expected size is BLOCK_SIZE, which has the same value as KEY_SIZE.
            I18NException.throwIllegalArgumentException(messages[11],
                new Integer[] { BLOCK_SIZE, key.length });
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5Debug = new Krb5Debug(messages[7]
                        + Thread.currentThread().getName() + messages[4]);
            // Only the length of the base key is logged
            krb5Debug.out(Krb5Debug.CRYPTO, logPrefix
                    + messages[10] + key.length);
            krb5Debug.out(Krb5Debug.CRYPTO, logPrefix
                    + messages[12] + new HexDumpEncoder().encodeBuffer(constant));
        }

        byte[] in = null;
        // A constant of exactly 16 bytes is copied rather than used directly, because in is zeroed
        // later and the caller's array must stay intact.
        if (constant.length == Aes128CtsHmacSha1Cipher.KEY_SIZE) {
            in = new byte[Aes128CtsHmacSha1Cipher.KEY_SIZE];
            System.arraycopy(constant, 0, in, 0, Aes128CtsHmacSha1Cipher.KEY_SIZE);
        } else {
            in = new NFold(constant).fold(Aes128CtsHmacSha1Cipher.KEY_SIZE);
        }

        byte[] keyBytes = new byte[Aes128CtsHmacSha1Cipher.KEY_SIZE];
        byte[] rawkey = null;

        // With 16-byte keys and blocks the loop runs once: i is 0 and remaining is 16, which is
        // not above 16, so the else branch copies the first 16 bytes of rawkey and the feedback
        // copy into in never runs.
        for (int i = 0; i < keyBytes.length; i += Aes128CtsHmacSha1Cipher.BLOCK_SIZE) {
            rawkey = aesCbcCipher(in, null, key, Cipher.ENCRYPT_MODE);
            int remaining = keyBytes.length - i;

            if (remaining > BLOCK_SIZE) {
                System.arraycopy(rawkey, 0, keyBytes, i, Aes128CtsHmacSha1Cipher.BLOCK_SIZE);
                System.arraycopy(rawkey, 0, in, 0, Aes128CtsHmacSha1Cipher.BLOCK_SIZE);
            } else {
                System.arraycopy(rawkey, 0, keyBytes, i, remaining);
            }
        }

        // Intermediate block inputs and outputs are zeroed once the key bytes are copied out.
        Arrays.fill(in, (byte) 0);
        Arrays.fill(rawkey, (byte) 0);

        byte[] out = new byte[KEY_SIZE];
        System.arraycopy(keyBytes, 0, out, 0, KEY_SIZE);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5Debug = new Krb5Debug(messages[7]
                    + Thread.currentThread().getName() + messages[4]);
            // Only the length of the derived key is logged
            krb5Debug.out(Krb5Debug.CRYPTO, logPrefix
                    + messages[9] + out.length);
        }
        return out;
    }

    /**
     * This method does PBKDF2 with the given Mac as the PRF
     */
    private static byte[] pbkdf2(Mac hMac, byte[] passwordBytes, byte[] salt,
                                int iterations, int keySize) {
        byte[] derived;
        // stringToKey passes 128 bits, giving 16 output bytes.
        int keySizeBytes = keySize / 8;
        derived = new byte[keySizeBytes];
        try {
            int macSize = hMac.getMacLength();
            // Ceiling division over the MAC length: for a 20-byte MAC, blocks is (16 + 19) / 20 =
            // 1 and lastLen is 16 - 0 = 16.
            int blocks = (keySizeBytes + macSize - 1) / macSize;
            int lastLen = keySizeBytes - (blocks - 1) * macSize;

            byte[] chunkU = new byte[macSize];
            byte[] chunkT = new byte[macSize];

            // The password is the MAC key for every step; a Mac keeps its key across doFinal
            // calls, so a single init suffices.
            hMac.init(new SecretKeySpec(passwordBytes, hMac.getAlgorithm()));

            byte intBuf[] = new byte[4];
            for (int chunkNum = 1; chunkNum <= blocks; chunkNum++) {
                // U1 = PRF(password, salt || chunkNum)
                hMac.update(salt);
                // chunkNum is appended as four big-endian bytes; intBuf is reused for each block.
                intBuf[3] = (byte) chunkNum;
                intBuf[2] = (byte) ((chunkNum >> 8) & 0xff);
                intBuf[1] = (byte) ((chunkNum >> 16) & 0xff);
                intBuf[0] = (byte) ((chunkNum >> 24) & 0xff);
                hMac.update(intBuf);
                hMac.doFinal(chunkU, 0); // U1

                // T = U1
                System.arraycopy(chunkU, 0, chunkT, 0, chunkU.length);

                // for (iterations > 1): U{i-1} = HMAC(password, U{i-1}),
                // T  = T xor U{i-1}
                //
                for (int i = 2; i <= iterations; i++) {
                    // Each U is the MAC of the previous U, computed in place in chunkU, and T
                    // accumulates the XOR of all of them.
                    hMac.update(chunkU);
                    hMac.doFinal(chunkU, 0);
                    for (int j = 0; j < chunkU.length; j++) {
                        chunkT[j] ^= chunkU[j];
                    }
                }

                // Only the final block may be partial; in the 20-byte example, 16 of its bytes are
                // copied to offset 0.
                if (chunkNum == blocks) { // last block partial
                    System.arraycopy(chunkT, 0, derived,
                            (chunkNum - 1) * macSize, lastLen);
                } else { // copy all of chunk
                    System.arraycopy(chunkT, 0, derived,
                            (chunkNum - 1) * macSize, macSize);
                }
            }
        } catch (GeneralSecurityException gse) {
            // The GeneralSecurityException is replaced by a RuntimeException carrying
            // messages[27], without the original exception attached.
            throw new RuntimeException(messages[27]);
        }
        return derived;
    }

    // A single-character literal gets an extra mask on its only character
    private static char[] toKeyChars(String text) {
        char[] data = text.toCharArray();
        if (data.length == 0) {
            data = text.toCharArray();
        }
        // Only a one-character input is changed here: its character is XORed with 0x3e before
        // decode applies its own key; longer input passes through unchanged.
        if (data.length == 1) {
            data[0] = (char) (data[0] ^ 0x3e);
        }
        return data;
    }

    // Unmasks a string literal with a five-value repeating XOR key
    private static String decode(char[] data) {
        int i = 0;
        // Position i uses key i % 5, so position 5 reuses the key of position 0. The passed array
        // is changed in place, and the resulting string is interned.
        while (i < data.length) {
            switch(i % 5) {
                case 0:
                    data[i] = (char) (data[i] ^ 0x37);
                    break;
                case 1:
                    data[i] = (char) (data[i] ^ 0x0d);
                    break;
                case 2:
                    data[i] = (char) (data[i] ^ 0x30);
                    break;
                case 3:
                    data[i] = (char) (data[i] ^ 0x4d);
                    break;
                default:
                    data[i] = (char) (data[i] ^ 0x3e);
                    break;
            }
            i++;
        }
        return new String(data).intern();
    }
}
