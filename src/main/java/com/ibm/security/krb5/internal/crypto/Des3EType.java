/*
 * Encrypts and decrypts data with triple-DES in CBC mode, protects it with HMAC-SHA1, and derives
 * keys from passwords or from a base key plus a constant. The usage-based encrypt derives an
 * encryption key and an integrity key from the 24-byte base key and the usage number. It adds a
 * random confounder block and zero padding, encrypts, and appends a 20-byte tag computed over the
 * plaintext. The usage-based decrypt reverses these steps and checks the tag. It stores the result
 * in an instance field that decryptedData returns, so decryptedData must follow decrypt on the
 * same instance, and decrypt calls made on one instance share that field. deriveKey folds the
 * constant to one block, chains encryptions to gather 21 bytes, and makeKey widens those bytes to
 * a 24-byte key.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the algorithm interface for Des3 CBC mode encryption with sha1 key derivation.
 */
public final class Des3EType extends EncryptionType {

    // Encryption/Decryption constants
    public static final int KD_AS_REQ_PA_ENC_TS = 0x01;

    public static final int KD_KDC_REP_TICKET = 0x02;

    public static final int KD_AS_REP_ENCPART = 0x03;

    public static final int KD_TGS_REQ_AD_SESSKEY = 0x04;

    public static final int KD_TGS_REQ_AD_SUBKEY = 0x05;

    public static final int KD_TGS_REQ_AUTH_CKSUM = 0x06;

    public static final int KD_TGS_REQ_AUTH = 0x07;

    public static final int KD_TGS_REP_ENCPART_SESSKEY = 0x08;

    public static final int KD_TGS_REP_ENCPART_SUBKEY = 0x09;

    public static final int KD_AP_REQ_AUTH_CKSUM = 0x0a;

    public static final int KD_AP_REQ_AUTH = 0x0b;

    public static final int KD_AP_REP_ENCPART = 0x0c;

    public static final int KD_KRB_PRIV_ENCPART = 0x0d;

    public static final int KD_KRB_CRED_ENCPART = 0x0e;

    public static final int KD_KRB_SAFE_CKSUM = 0x0f;

    public static final int KD_APP_DATA_ENCRYPT = 0x10;

    public static final int KD_APP_DATA_CKSUM = 0x11;

    public static final int KD_KRB_ERROR_CKSUM = 0x12;

    public static final int KD_AD_KDCISSUED_CKSUM = 0x13;

    public static final int KD_AD_MTE = 0x14;

    public static final int KD_AD_ITE = 0x15;

    public static final int KD_GSS_DES_WRAP = 0x16;

    public static final int KD_GSS_DES_MIC = 0x17;

    public static final int KD_GSS_DES_SEQ = 0x18;

    public static final byte KD_CHECKSUM = (byte) 0x99;

    public static final byte KD_ENCRYPTION = (byte) 0xaa;

    public static final byte KD_INTEGRITY = (byte) 0x55;

    public static final int KEY_SIZE = 24; // 3 keys are used for Triple DES

    public static final int NFOLD_SIZE = 21;

    public static final int BLOCK_SIZE = 8;

    public static final int SHA1_DIGEST_SIZE = 160 >> 3;

    /**
     * Eight-byte constant that stringToKey passes to deriveKey; because it is exactly one block
     * long, deriveKey uses it without folding.
     */
    private static final byte KERBEROS[];

    /**
     * Initialization vector used whenever a caller passes a null iv, including every encryption
     * during key derivation.
     */
    private static final byte ZERO_IV[];

    /**
     * Prefix for most debug messages in this class; assigned once in the static initializer.
     */
    private static String DES3;

    /**
     * Plaintext from the most recent successful usage-based decrypt, with the confounder removed;
     * it stays null until then, and a failed decrypt leaves the previous value in place.
     */
    private byte decrypted[] = null;

    @Override
    public int eType() {
        return 16;
    }

    @Override
    public final byte[] decryptedData(byte data[]) {
        return decrypted;
    }

    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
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
    public byte[] calculateChecksum(byte data[], int usage) throws KrbCryptoException {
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
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte dataIn[], byte key[], byte iv[]) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[6]);
        return null;
    }

    @Override
    public final void decrypt(byte dataIn[], byte key[], byte iv[]) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[6]);
    }

    @Override
    public final byte[] encrypt(byte dataIn[], byte key[]) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[6]);
        return null;
    }

    @Override
    public final void decrypt(byte dataIn[], byte key[]) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[6]);
    }

    @Override
    public final void decrypt(byte[] dataIn, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        // A null iv is replaced by the zero IV inside the four-argument form.
        decrypt(dataIn, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] dataIn, byte[] key, byte[] iv, int usage) throws KrbApErrException,
            KrbCryptoException {
        // Input is ciphertext followed by a 20-byte HMAC-SHA1 tag. For example, 60 bytes of input
        // split into 40 bytes of ciphertext and a 20-byte tag. After decryption the first 8
        // plaintext bytes are the confounder, which leaves 32 bytes that still hold any zero
        // padding encrypt added, because the original length is not recorded.
        Krb5Debug debug = null;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[8] + usage);
        }
        checkInputs(dataIn, key, iv, usage);
        // Input must be long enough to hold the whole tag before the split below can take place.
        if (dataIn.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(strings[11]);
        }
        if (iv == null) {
            iv = ZERO_IV;
        }

        byte decryptKey[] = null;
        byte checksumKey[] = null;
        try {
            // Layout is the four usage bytes, most significant first, then a selector byte at
            // index 4 (BLOCK_SIZE / 2) that picks the derived key; for example, usage 3 with
            // KD_ENCRYPTION gives 00 00 00 03 AA.
            byte keyUsage[] = new byte[5];
            intToBytesMSBF(usage, keyUsage);
            byte cipherText[] = new byte[dataIn.length - SHA1_DIGEST_SIZE];
            System.arraycopy(dataIn, 0, cipherText, 0, cipherText.length);
            keyUsage[BLOCK_SIZE / 2] = KD_ENCRYPTION;
            decryptKey = deriveKey(key, keyUsage);
            // Decryption must come before the tag check because the tag covers the plaintext, not
            // the ciphertext.
            byte plainText[] = des3encrypt(cipherText, iv, decryptKey, Cipher.DECRYPT_MODE);
            byte digest[] = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(dataIn, cipherText.length, digest, 0, digest.length);
            keyUsage[BLOCK_SIZE / 2] = KD_INTEGRITY;
            checksumKey = deriveKey(key, keyUsage);
            byte mac[] = hmacSha1(plainText, checksumKey);
            // A mismatch raises Kerberos error code 31 before decrypted is assigned, so no
            // unverified plaintext is stored.
            if (!MessageDigest.isEqual(mac, digest)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + strings[7]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + strings[10] + new HexDumpEncoder().encodeBuffer(digest));
                }
                throw new KrbApErrException(31);
            }
            // Checked only after the tag matches; a plaintext too short to hold the confounder
            // gets the same error code with its own message.
            if (plainText.length < (BLOCK_SIZE)) {
                throw new KrbApErrException(31, strings[12], null);
            }
            // drop the confounder
            byte retVal[] = new byte[plainText.length - BLOCK_SIZE];
            System.arraycopy(plainText, BLOCK_SIZE, retVal, 0, retVal.length);
            decrypted = retVal;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[9]);
            }
        } catch (KrbCryptoException rethrow) {
            // Exceptions from the helpers that are already KrbCryptoException keep their own
            // message instead of being wrapped a second time.
            throw rethrow;
        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(), true);
        } finally {
            // Both derived keys are zeroed on every exit path, whether the call returns or throws.
            if (decryptKey != null) {
                Arrays.fill(decryptKey, (byte) 0);
            }
            if (checksumKey != null) {
                Arrays.fill(checksumKey, (byte) 0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] dataIn, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(dataIn, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] dataIn, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
        // Output is the CBC ciphertext of confounder, data and zero padding, followed by the
        // HMAC-SHA1 of that padded plaintext. For example, 13 data bytes leave a remainder of 5,
        // so the padding is 3 bytes, the plaintext is 8+13+3=24 bytes, and the output is 24+20=44
        // bytes.
        Krb5Debug debug = null;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[26] + usage);
        }
        checkInputs(dataIn, key, iv, usage);
        if (iv == null) {
            iv = ZERO_IV;
        }
        byte encryptionKey[] = null;
        byte checksumKey[] = null;
        try {
            byte keyUsage[] = new byte[5];
            intToBytesMSBF(usage, keyUsage);
            keyUsage[BLOCK_SIZE / 2] = KD_ENCRYPTION;
            encryptionKey = deriveKey(key, keyUsage);
            // The same buffer serves both derivations; only the selector byte changes, so the two
            // keys differ for any given usage.
            keyUsage[BLOCK_SIZE / 2] = KD_INTEGRITY;
            checksumKey = deriveKey(key, keyUsage);
            int padLength = 0;
            int remainder = dataIn.length % BLOCK_SIZE;
            if (remainder != 0) {
                // Data that is already a multiple of 8 bytes gets no padding; an empty input still
                // yields one confounder block.
                padLength = BLOCK_SIZE - remainder;
            }
            // A fresh random first block makes identical data encrypt differently under the same
            // key and IV.
            byte confounder[] = RandomBytes.generate(BLOCK_SIZE);
            byte plainText[] = new byte[confounder.length + dataIn.length + padLength];
            System.arraycopy(confounder, 0, plainText, 0, confounder.length);
            System.arraycopy(dataIn, 0, plainText, confounder.length, dataIn.length);
            // pad with zeros
            if (padLength != 0) {
                // New Java arrays start zeroed, so this fill only states the padding value
                // explicitly.
                Arrays.fill(plainText, confounder.length + dataIn.length, plainText.length, (byte) 0);
            }
            byte cipherText[] = des3encrypt(plainText, iv, encryptionKey, Cipher.ENCRYPT_MODE);
            // The tag is taken over the padded plaintext including the confounder, which matches
            // the check decrypt performs after decrypting.
            byte digest[] = hmacSha1(plainText, checksumKey);
            byte output[] = new byte[cipherText.length + digest.length];
            System.arraycopy(cipherText, 0, output, 0, cipherText.length);
            System.arraycopy(digest, 0, output, cipherText.length, digest.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[25]);
                debug.out(Krb5Debug.CRYPTO, output);
            }
            return output;
        } catch (KrbCryptoException rethrow) {
            throw rethrow;
        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(), true);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
            }
            if (checksumKey != null) {
                Arrays.fill(checksumKey, (byte) 0);
            }
        }
    }

    /**
     * Rejects null data or key, any key that is not 24 bytes, and a non-null iv that is not 8
     * bytes; a null iv passes here and is replaced later, and the usage number is not
     * range-checked.
     */
    private void checkInputs(byte[] dataIn, byte[] key, byte[] iv, int usage) {
        if (dataIn == null) {
            I18NException.throwIllegalArgumentException(strings[16]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[14]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[15],
                    new Integer[] {KEY_SIZE, key.length});
        }
        if (iv != null && iv.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(strings[13],
                    new Integer[] {BLOCK_SIZE, iv.length});
        }
    }

    /**
     * Implements Triple-DES encryption with CBC
     * 
     * @param dataIn the clear text to encrypt or the cipher text to decrypt
     * @param iv the initialization vector, or null to use zero IV
     * @param key the secret key
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @exception KrbCryptoException if an error occurs.
     */
    public static final byte[] des3encrypt(byte dataIn[], byte iv[], byte key[], int mode) throws KrbCryptoException {
        Krb5Debug debug = null;
        try {
            // The transformation and key algorithm names come from the string table; a new Cipher
            // is built on every call, so no state carries over between calls.
            Cipher cipher = Cipher.getInstance(strings[21]);
            SecretKeySpec sk = new SecretKeySpec(key, strings[22]);
            // deriveKey always passes null here, so every derivation block is encrypted under the
            // zero IV.
            if (iv == null) {
                iv = ZERO_IV;
            }
            cipher.init(mode, sk, new IvParameterSpec(iv), new SecureRandom());
            byte output[] = cipher.doFinal(dataIn);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[20]);
            }
            return output;
        } catch (Exception exc) {
            // Any provider failure, such as a bad key or bad data length, surfaces as
            // KrbCryptoException carrying the original exception's text.
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Implements the HMAC keyed hash.
     * 
     * @param plainText the text to hash
     * @param key the secret key
     * @exception KrbCryptoException if an error occurs.
     */
    static final byte[] hmacSha1(byte[] plainText, byte[] key) throws KrbCryptoException {
        Krb5Debug debug = null;
        byte digest[] = null;
        try {
            // A new Mac is built per call, with its algorithm name taken from the string table.
            Mac mac = Mac.getInstance(strings[3]);
            SecretKeySpec sk = new SecretKeySpec(key, strings[0]);
            mac.init(sk);
            mac.update(plainText);
            digest = mac.doFinal();
        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(), true);
        }
        // Both callers split or build their output on exactly 20 tag bytes, so any other digest
        // length is treated as an error.
        if (digest.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(strings[5],
                    new Integer[] {digest.length, SHA1_DIGEST_SIZE});
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[1]);
            debug.out(Krb5Debug.CRYPTO, digest);
        }
        return digest;
    }

    /**
     * Converts 32 bit integer to int value byte format: MSB first
     * 
     * @param i32 the integer to convert
     * @param buffer the receiver of the bytes
     */
    static final void intToBytesMSBF(int i32, byte buffer[]) {
        // Only indexes 0 to 3 are written, which lets the callers use a five-byte buffer and set
        // index 4 themselves; the unsigned shifts split the value bit for bit, so 0x0102AABB gives
        // 01 02 AA BB.
        buffer[0] = (byte) (i32 >>> 24);
        buffer[1] = (byte) (i32 >>> 16);
        buffer[2] = (byte) (i32 >>> 8);
        buffer[3] = (byte) (i32);
    }

    private static final byte[] intToBytesMSBF(int i32) {
        // The four-byte result is shorter than a block, so deriveKey(int) always goes through the
        // NFold path.
        byte buffer[] = new byte[4];
        buffer[0] = (byte) (i32 >>> 24);
        buffer[1] = (byte) (i32 >>> 16);
        buffer[2] = (byte) (i32 >>> 8);
        buffer[3] = (byte) (i32);
        return buffer;
    }

    /**
     * Derive long-lived key from a password
     * 
     * @param password password used for key derivation
     * @exception KrbCryptoException if an error occurs.
     */
    public static final byte[] stringToKey(String password) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(strings[28]);
        }
        // The password is folded to 21 bytes, widened to a 24-byte key by makeKey, and that key
        // then serves as the base for deriving with the fixed constant.
        NFold n1 = new NFold(password);
        // long-lived key
        return deriveKey(makeKey(n1.fold(NFOLD_SIZE)), KERBEROS);
    }

    /**
     * Derive long-lived key from password and salt
     * 
     * @param password password used for key derivation
     * @param salt the salt to use for key derivation
     * @exception KrbCryptoException if an error occurs.
     */
    public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        // The salt is appended straight after the password with no separator, and a null salt
        // gives the same key as no salt.
        if (salt != null) {
            return stringToKey(password + salt);
        } else {
            return stringToKey(password);
        }
    }

    /**
     * Derives a key
     * 
     * @param key the key to use for key derivation
     * @param constant a constant describing the particular key be derived
     * @exception KrbCryptoException if an error occurs.
     */
    public static final byte[] deriveKey(byte key[], String constant) throws KrbCryptoException {
        byte constantBytes[] = null;
        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[17]);
        }
        try {
            // The charset is chosen by the platform check, and both names come from the string
            // table; if encoding throws, the platform default charset is used instead.
            if (PlatformCheck.usesAlternateCharset()) {
                constantBytes = constant.getBytes(strings[19]);
            } else {
                constantBytes = constant.getBytes(strings[18]);
            }
        } catch (Exception exc) {
            constantBytes = constant.getBytes();
        }
        return deriveKey(key, constantBytes);
    }

    /**
     * Derives a key
     * 
     * @param key the key to use for key derivation
     * @param constant a constant describing the particular key be derived
     * @exception KrbCryptoException if an error occurs.
     */
    public static final byte[] deriveKey(byte key[], int constant) throws KrbCryptoException {
        // The integer is written most significant byte first, giving four bytes, which are then
        // folded.
        return deriveKey(key, intToBytesMSBF(constant));
    }

    /**
     * Derives a key
     * 
     * @param key the key to use for key derivation
     * @param constant a constant describing the particular key be derived
     * @exception KrbCryptoException if an error occurs.
     */
    public static final byte[] deriveKey(byte key[], byte constant[]) throws KrbCryptoException {
        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[14]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[17]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[15],
                    new Integer[] {KEY_SIZE, key.length});
        }
        byte plaintext[] = null;
        byte ciphertext[] = null;
        // A one-block constant is copied so that the chaining and the zero fill below never change
        // the caller's array.
        if (constant.length == BLOCK_SIZE) {
            // exact size, no need for folding
            plaintext = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, plaintext, 0, BLOCK_SIZE);
        } else {
            // fold the constant to a block
            NFold n1 = new NFold(constant);
            plaintext = n1.fold(BLOCK_SIZE);
        }
        byte rawOutput[] = new byte[NFOLD_SIZE];
        // Each pass encrypts the previous block and appends it until 21 bytes are filled: offsets
        // 0 and 8 take whole blocks, offset 16 takes the first 5 bytes of the third block, and
        // then the loop breaks.
        for (int offset = 0; offset < rawOutput.length; offset += BLOCK_SIZE) {
            ciphertext = des3encrypt(plaintext, null, key, Cipher.ENCRYPT_MODE);
            if ((rawOutput.length - offset) <= BLOCK_SIZE) {
                System.arraycopy(ciphertext, 0, rawOutput, offset, rawOutput.length - offset);
                break;
            } else {
                System.arraycopy(ciphertext, 0, rawOutput, offset, BLOCK_SIZE);
            }
            // Feeding each output back in as the next input makes the blocks a chain.
            System.arraycopy(ciphertext, 0, plaintext, 0, BLOCK_SIZE);
        }
        // Intermediate blocks are cleared before return; the derived key comes only from
        // rawOutput.
        Arrays.fill(plaintext, (byte) 0x00);
        Arrays.fill(ciphertext, (byte) 0x00);
        byte protoKey[] = makeKey(rawOutput);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[4]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[27]);
        }
        return protoKey;
    }

    /**
     * Converts a 21 byte random number to a 24 byte DES key
     */
    private static final byte[] makeKey(byte random21[]) {
        if (random21 == null) {
            I18NException.throwIllegalArgumentException(strings[23]);
        }
        // Only exactly 21 input bytes are accepted, which is the length deriveKey and stringToKey
        // always supply.
        if (random21.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(strings[24],
                    new Integer[] {random21.length, NFOLD_SIZE});
        }
        byte desKey[] = new byte[KEY_SIZE];
        // Each of the three 8-byte DES keys takes 7 consecutive input bytes: input bytes 0-6, 7-13
        // and 14-20 go to key bytes 0-6, 8-14 and 16-22.
        for (int i = 0; i < (KEY_SIZE / BLOCK_SIZE); i++) {
            // real key is 56 bits, not 64
            System.arraycopy(random21, i * (BLOCK_SIZE - 1), desKey, i * BLOCK_SIZE, BLOCK_SIZE - 1);
            /*
             * the last byte of each block collects the low bits of the seven bytes before it
             */
            desKey[(i * BLOCK_SIZE) + (BLOCK_SIZE - 1)] =
                    (byte) (((desKey[i * BLOCK_SIZE] & 0xff & 1) << 1) | ((desKey[i * BLOCK_SIZE + 1] & 0xff & 1) << 2)
                            | ((desKey[i * BLOCK_SIZE + 2] & 0xff & 1) << 3)
                            | ((desKey[i * BLOCK_SIZE + 3] & 0xff & 1) << 4)
                            | ((desKey[i * BLOCK_SIZE + 4] & 0xff & 1) << 5)
                            | ((desKey[i * BLOCK_SIZE + 5] & 0xff & 1) << 6)
                            | ((desKey[i * BLOCK_SIZE + 6] & 0xff & 1) << 7));
            // Parity is set per block at its offset, after the eighth byte has been filled in from
            // the other seven.
            DesKeyParity.setParity(desKey, i * BLOCK_SIZE);
        }
        return desKey;
    }

    private static final char[] decodeChars(String s) {
        char chars[] = s.toCharArray();
        char decodedChars[] = chars;
        while ((decodedChars.length >= 2) || (decodedChars.length == 0)) {
            return decodedChars;
        }
        decodedChars[0] ^= 'Q';
        return decodedChars;
    }

    private static final String decodeString(char s[]) {
        char chars[] = s;
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i % 5 == 0 ? '$' : i % 5 == 1 ? 14 : i % 5 == 2 ? 'm' : i % 5 == 3 ? 'z' : 'Q');
        }
        return new String(chars).intern();
    }

    /**
     * Text table indexed across the class for debug messages, error message keys, and algorithm
     * and charset names; it is built during class initialization.
     */
    private static final String strings[] = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    static {
        // These run once when the class is initialized, after the table above.
        KERBEROS = new byte[] {0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
        ZERO_IV = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
        DES3 = decodeString(decodeChars(""));
    }
}
