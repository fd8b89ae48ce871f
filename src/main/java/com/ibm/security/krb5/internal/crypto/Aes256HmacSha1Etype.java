/*
 * Implements an encryption type (number 18) that seals data with a derived cipher key and
 * authenticates it with a 12-byte truncated keyed MAC, together with the key-derivation helpers it
 * relies on. The encrypt and decrypt overloads that take a key usage do the work: each derives two
 * 32-byte keys from the base key and a 5-byte usage constant through deriveKey, which n-folds the
 * constant and chains block encryptions. Encryption puts a 16-byte confounder in front of the
 * data, ciphers the result and appends the MAC of the unciphered bytes; decryption reverses these
 * steps and checks the MAC. Decrypted output is stored in an instance field and read back through
 * decryptedData, so a decrypt call must come before that read. pbkdf2 and the string-to-key
 * methods turn a password into a base key through an iterated MAC followed by deriveKey.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.nio.charset.Charset;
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
 * Each instance keeps the result of its last successful decrypt in plaintext; the static helpers
 * use no instance state.
 */
public final class Aes256HmacSha1Etype extends EncryptionType {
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
  public static final byte CONFOUNDER_MARK_A = -103;
  public static final byte INTEGRITY_MARK = -86;
  public static final byte ENCRYPTION_MARK = 85;
  public static final int BLOCK_SIZE = 16;
  public static final int CHECKSUM_LENGTH = 12;
  public static final int TRUNCATED_MAC_LENGTH = 12;
  /**
   * Iteration count used by stringToKey and stringToKeyWithSalt, and put in place by pbkdf2 when
   * the requested count reaches MAX_ITERATIONS.
   */
  public static final int DEFAULT_ITERATIONS = 4096;
  public static final int MAX_ITERATIONS = 1000000;
  /**
   * Exact length that validateArguments and deriveKey require of every base key, and the length of
   * each key deriveKey returns.
   */
  public static final int KEY_LENGTH = 32;
  public static final int KEY_SIZE_BYTES = 32;
  /**
   * Fixed constant that pbkdf2 hands to deriveKey after the iterated MAC step; it is 8 bytes
   * rather than 16, so deriveKey n-folds it.
   */
  private static final byte[] KERBEROS = {0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
  /**
   * IV used whenever a caller passes null; the code here only reads it.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Result of the last successful decrypt, with the confounder removed; it stays null until then
   * and keeps its value when a decrypt throws.
   */
  private byte[] plaintext = null;


  /**
   * The encryption type and the key type are both 18 for this class.
   */
  @Override
  public int eType() { return 18; } 
  /**
   * The argument is ignored: the method returns the stored field, so it yields null before any
   * successful decrypt.
   */
  @Override
  public final byte[] decryptedData(byte[] cipherText) {
    return this.plaintext;
  }

  @Override
  public int confounderSize() { return BLOCK_SIZE; } 
  
  @Override
  public int minimumPadSize() { return 0; } 
  @Override
  public int blockSize() { return BLOCK_SIZE; } 

  
  /**
   * No standalone checksum is offered: calculateChecksum returns null, and checksumSize and
   * checksumType report -1; integrity comes from the MAC that encrypt embeds.
   */
  @Override
  public byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException {
    return null;
  } 
  @Override
  public int checksumSize() { return -1; } 
  @Override
  public int checksumType() { return -1; } 
  @Override
  public int keyType() { return 18; } 
  @Override
  public int keySize() { return KEY_LENGTH; } 

  
  /**
   * Overloads without a key usage have no usage number to build the derivation constant from, so
   * they are rejected through I18NException.throwUnsupportedOperationException.
   */
  @Override
  public final byte[] encrypt(byte[] plainText, byte[] keyBytes, byte[] iv) throws KrbCryptoException {
    I18NException.throwUnsupportedOperationException(messages[0]);

    
    return null;
  }



  
  @Override
  public final void decrypt(byte[] plainText, byte[] keyBytes, byte[] iv) throws KrbApErrException, KrbCryptoException {
    I18NException.throwUnsupportedOperationException(messages[0]);
  }



  
  @Override
  public final byte[] encrypt(byte[] plainText, byte[] keyBytes) throws KrbCryptoException {
    I18NException.throwUnsupportedOperationException(messages[0]);

    
    return null;
  }



  
  @Override
  public final void decrypt(byte[] cipherText, byte[] keyBytes) throws KrbApErrException, KrbCryptoException {
    I18NException.throwUnsupportedOperationException(messages[0]);
  }



  
  /**
   * Passes a null IV, which the four-argument overload replaces with ZERO_IV.
   */
  @Override
  public final void decrypt(byte[] cipherText, byte[] keyBytes, int usage) throws KrbApErrException, KrbCryptoException {
    decrypt(cipherText, keyBytes, null, usage);
  }



  
  /**
   * Expects cipherText laid out as encrypt produces it: cipher output followed by a 12-byte MAC.
   * For example, a 44-byte input splits into 32 ciphered bytes and 12 MAC bytes; if deciphering
   * yields 32 bytes, the first 16 are the confounder and the remaining 16 are kept in plaintext.
   */
  @Override
  public final void decrypt(byte[] cipherText, byte[] keyBytes, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      (new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]))
        .out(Krb5Debug.CRYPTO, debugTag + messages[29] + usage);
    }

    
    validateArguments(cipherText, keyBytes, iv, usage);

    
    // Anything shorter than 12 bytes cannot hold the MAC and would make the array length computed
    // below negative.
    if (cipherText.length < TRUNCATED_MAC_LENGTH) {
      I18NException.throwIllegalArgumentException(messages[27]);
    }

    
    if (iv == null) iv = ZERO_IV;


    
    byte[] encryptionKey = null, integrityKey = null;



    
    try {
      // Five bytes: the usage number in big-endian order in bytes 0 to 3, then a marker byte set
      // before each derivation. For usage 3 the cipher key comes from 00 00 00 03 AA and the MAC
      // key from 00 00 00 03 55.
      byte[] usageBytes = new byte[5];
      writeBigEndianInt(usage, usageBytes);


      // The last 12 bytes carry the truncated HMAC
      byte[] truncatedCipherText = new byte[cipherText.length - TRUNCATED_MAC_LENGTH];
      System.arraycopy(cipherText, 0, truncatedCipherText, 0, truncatedCipherText.length);

      
      // Marker -86 produces the key used for the cipher; the MAC key's constant differs from it
      // only in this byte.
      usageBytes[4] = -86;
      encryptionKey = deriveKey(keyBytes, usageBytes);

      
      // Deciphering has to come before the MAC check, because the MAC was computed over the
      // unciphered confounder and data, not over the cipher output.
      byte[] mutablePlaintext = aesCtsEncryptOrDecrypt(truncatedCipherText, iv, encryptionKey, Cipher.DECRYPT_MODE);





      
      byte[] mac = new byte[TRUNCATED_MAC_LENGTH];
      System.arraycopy(cipherText, truncatedCipherText.length, mac, 0, TRUNCATED_MAC_LENGTH);

      
      usageBytes[4] = 85;
      integrityKey = deriveKey(keyBytes, usageBytes);

      
      // Recomputes the MAC over the deciphered bytes, confounder included, which is what encrypt
      // covered.
      byte[] calculatedMac = hmacSha1Checksum(mutablePlaintext, integrityKey);





      
      // MessageDigest.isEqual compares the whole arrays rather than returning at the first
      // differing byte.
      if (!MessageDigest.isEqual(calculatedMac, mac)) {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
          Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
          krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[30]);
          krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[32] + (new HexDumpEncoder()).encodeBuffer(mac));
        }


        
        // Code 31 is used both for a MAC mismatch and for a too-short result; in either case
        // plaintext keeps its earlier value.
        throw new KrbApErrException(31);
      } 

      
      // Checked only after the MAC passes, so input that authenticates but is too short is still
      // rejected instead of reaching a negative array size.
      if (mutablePlaintext.length < BLOCK_SIZE) {
        throw new KrbApErrException(31, messages[28], null);
      }


      // Strip the 16-byte confounder
      byte[] output = new byte[mutablePlaintext.length - BLOCK_SIZE];
      System.arraycopy(mutablePlaintext, BLOCK_SIZE, output, 0, output.length);

      
      // Stored rather than returned; callers read it through decryptedData.
      this.plaintext = output;

      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
        krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[31]);
        krb5debug.out(Krb5Debug.CRYPTO, this.plaintext);
      }
    
    }
    catch (KrbCryptoException e) {
      throw e;
    }
    catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } finally {
      
      // Derived keys are zeroed on every exit path; keyBytes itself is left as it was.
      if (encryptionKey != null) Arrays.fill(encryptionKey, (byte)0);
      
      if (integrityKey != null) Arrays.fill(integrityKey, (byte)0);
    
    } 
  }



  
  /**
   * Passes a null IV, which the four-argument overload replaces with ZERO_IV.
   */
  @Override
  public final byte[] encrypt(byte[] plainText, byte[] keyBytes, int usage) throws KrbCryptoException {
    return encrypt(plainText, keyBytes, null, usage);
  }



  
  /**
   * Output is the cipher output of confounder plus plainText, followed by the 12-byte MAC of those
   * same unciphered bytes. For a 5-byte plainText, both the cipher and the MAC see 21 bytes.
   */
  @Override
  public final byte[] encrypt(byte[] plainText, byte[] keyBytes, byte[] iv, int usage) throws KrbCryptoException {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      (new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]))
        .out(Krb5Debug.CRYPTO, debugTag + messages[19] + usage);
    }


    
    validateArguments(plainText, keyBytes, iv, usage);

    
    if (iv == null) iv = ZERO_IV;


    
    byte[] encryptionKey = null, integrityKey = null;



    
    try {
      byte[] usageBytes = new byte[5];

      
      // Fills bytes 0 to 3; byte 4 gets a marker before each deriveKey call, so both keys share
      // the usage prefix.
      writeBigEndianInt(usage, usageBytes);

      
      usageBytes[4] = -86;
      encryptionKey = deriveKey(keyBytes, usageBytes);

      
      usageBytes[4] = 85;
      integrityKey = deriveKey(keyBytes, usageBytes);

      
      // The confounder fills the first block; decrypt later discards exactly this many leading
      // bytes.
      byte[] confounder = RandomBytes.generate(BLOCK_SIZE);

      // Confounder followed by the plain text
      byte[] plaintextWithHeader = new byte[confounder.length + plainText.length];
      System.arraycopy(confounder, 0, plaintextWithHeader, 0, confounder.length);
      System.arraycopy(plainText, 0, plaintextWithHeader, confounder.length, plainText.length);

      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
        krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[15] + confounder.length);
        krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[17] + plainText.length);
        krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[14] + plaintextWithHeader.length);
      } 

      
      // The cipher uses the key derived with marker -86, the same one decrypt uses.
      byte[] encryptedData = aesCtsEncryptOrDecrypt(plaintextWithHeader, iv, encryptionKey, Cipher.ENCRYPT_MODE);


      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        (new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]))
          .out(Krb5Debug.CRYPTO, debugTag + messages[16] + encryptedData.length);
      }


      
      // The MAC covers the unciphered confounder and data, which is why decrypt must decipher
      // before verifying.
      byte[] mac = hmacSha1Checksum(plaintextWithHeader, integrityKey);

 
      // Cipher text followed by the truncated HMAC
      byte[] output = new byte[encryptedData.length + mac.length];
      System.arraycopy(encryptedData, 0, output, 0, encryptedData.length);
      System.arraycopy(mac, 0, output, encryptedData.length, mac.length);

      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
        krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[18]);
        krb5debug.out(Krb5Debug.CRYPTO, output);
      } 

      
      return output;
    }
    catch (KrbCryptoException e) {
      throw e;
    }
    catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } finally {
      
      if (encryptionKey != null) Arrays.fill(encryptionKey, (byte)0);
      
      if (integrityKey != null) Arrays.fill(integrityKey, (byte)0);
    
    } 
  }

  
  /**
   * Precondition check shared by both usage-taking overloads: data must be non-null, the base key
   * exactly 32 bytes, and the IV either null or exactly 16 bytes. usage is not range-checked.
   */
  private void validateArguments(byte[] data, byte[] baseKey, byte[] iv, int usage) {
    if (data == null) {
      I18NException.throwIllegalArgumentException(messages[20]);
    }

    
    if (baseKey == null) {
      I18NException.throwIllegalArgumentException(messages[4]);
    }
    if (baseKey.length != KEY_LENGTH) {
      I18NException.throwIllegalArgumentException(messages[8], new Integer[] {
            KEY_LENGTH, baseKey.length
          });
    } 

    
    if (iv != null && iv.length != BLOCK_SIZE)
      I18NException.throwIllegalArgumentException(messages[21], new Integer[] {
            BLOCK_SIZE, iv.length
          }); 
  }



  
  /**
   * Runs a single Cipher.doFinal over data, with the transformation and the key algorithm both
   * named by messages[10]; a null IV becomes ZERO_IV. deriveKey calls it in encrypt mode on one
   * 16-byte block at a time. Any failure is wrapped in KrbCryptoException.
   */
  public static final byte[] aesCbcEncryptOrDecrypt(byte[] data, byte[] iv, byte[] baseKey, int cipherMode) throws KrbCryptoException {
    try {
      Cipher cipher = Cipher.getInstance(messages[10]);

      
      SecretKeySpec cipherKey = new SecretKeySpec(baseKey, messages[10]);

      
      if (iv == null) iv = ZERO_IV;


      
      cipher.init(cipherMode, cipherKey, new IvParameterSpec(iv), new SecureRandom());



      
      byte[] output = cipher.doFinal(data);

      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
        krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[9]);
        krb5debug.out(Krb5Debug.CRYPTO, output);
      } 

      
      return output;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } 
  }



  
  /**
   * Same steps as aesCbcEncryptOrDecrypt, except that the transformation comes from messages[11]
   * while the key spec still uses messages[10]. encrypt and decrypt both pass their bulk data
   * through it.
   */
  public static final byte[] aesCtsEncryptOrDecrypt(byte[] data, byte[] iv, byte[] baseKey, int cipherMode) throws KrbCryptoException {
    try {
      Cipher cipher = Cipher.getInstance(messages[11]);

      
      SecretKeySpec cipherKey = new SecretKeySpec(baseKey, messages[10]);

      
      if (iv == null) iv = ZERO_IV;


      
      cipher.init(cipherMode, cipherKey, new IvParameterSpec(iv), new SecureRandom());



      
      byte[] output = cipher.doFinal(data);

      
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
        krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[9]);
        krb5debug.out(Krb5Debug.CRYPTO, output);
      } 

      
      return output;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } 
  }

  
  /**
   * Computes a MAC (algorithm from messages[24], key spec from messages[25]) over data and returns
   * only its first 12 bytes; the full MAC buffer is zeroed once copied. Sealing and verification
   * both call it, so both sides compare 12-byte values.
   */
  static final byte[] hmacSha1Checksum(byte[] data, byte[] baseKey) throws KrbCryptoException {
    byte[] mac = null, truncatedMac = null;
    try {
      Mac hmacSha1 = Mac.getInstance(messages[24]);
      hmacSha1.init(new SecretKeySpec(baseKey, messages[25]));
      hmacSha1.update(data);

      
      mac = hmacSha1.doFinal();
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }

    // Keep only the first 12 bytes of the HMAC
    truncatedMac = new byte[TRUNCATED_MAC_LENGTH];
    System.arraycopy(mac, 0, truncatedMac, 0, TRUNCATED_MAC_LENGTH);

    Arrays.fill(mac, (byte)0);
    
    if (truncatedMac.length != TRUNCATED_MAC_LENGTH) {
      throw new KrbCryptoException(messages[26], new Integer[] {
            truncatedMac.length, TRUNCATED_MAC_LENGTH
          });
    }
    
    return truncatedMac;
  }

  
  /**
   * Writes only indices 0 to 3, most significant byte first, and leaves later bytes of the array
   * to the caller; usage 258 becomes 00 00 01 02.
   */
  static final void writeBigEndianInt(int value, byte[] toByteArray) {
    toByteArray[0] = (byte)(value >>> 24);
    toByteArray[1] = (byte)(value >>> 16);
    toByteArray[2] = (byte)(value >>> 8);
    toByteArray[3] = (byte)value;
  }

  
  /**
   * Same big-endian layout as writeBigEndianInt, but into a new 4-byte array; deriveKey then
   * n-folds that 4-byte constant.
   */
  private static final byte[] intToBytes(int input) {
    byte[] output = new byte[4];
    output[0] = (byte)(input >>> 24);
    output[1] = (byte)(input >>> 16);
    output[2] = (byte)(input >>> 8);
    output[3] = (byte)input;
    
    return output;
  }



  
  /**
   * Derives a 32-byte base key: an iterated MAC over password and salt yields 32 bytes (keysize
   * 256 bits), which deriveKey then combines with the fixed KERBEROS constant. Password and salt
   * are both encoded with the charset chosen through PlatformCheck.
   */
  public static final byte[] pbkdf2(String password, String salt, int iterations) throws KrbCryptoException {
    
    if (password == null) {
      I18NException.throwIllegalArgumentException(messages[22]);
    }

    // Iteration counts of one million or more fall back to the default
    if (iterations >= MAX_ITERATIONS) {
      iterations = DEFAULT_ITERATIONS;
    } 
    
   Mac hmacSha1 = null;
    try {
      hmacSha1 = Mac.getInstance(messages[24]);
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } 
    // The static charset field is reassigned on each call before it is used, so it follows the
    // current platform check.
    if (PlatformCheck.usesAlternateCharset())
    {
      charset = Charset.forName(messages[12]);
    }
    else
    {
      charset = Charset.forName(messages[23]);
    }
    charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    
   byte[] saltBytes = null;
    if (salt != null) {
      saltBytes = salt.getBytes(charset);
    }


    
   // Even an iteration count of 1 or less runs one MAC round in pbkdf2Prf, since its inner loop
   // starts at 2.
   byte[] unexpandedKey = pbkdf2Prf(hmacSha1, password.getBytes(charset), saltBytes, iterations, 256);
   return deriveKey(unexpandedKey, KERBEROS);
  }
 
  /**
   * Unsalted form, using the default 4096 iterations.
   */
  public static final byte[] stringToKey(String password) throws KrbCryptoException {
    return pbkdf2(password, null, DEFAULT_ITERATIONS);
  }

  
  public static final byte[] stringToKeyWithSalt(String password, String salt) throws KrbCryptoException {
    return pbkdf2(password, salt, DEFAULT_ITERATIONS);
  }



  
  /**
   * Encodes constant with the charset name chosen through PlatformCheck, falls back to the
   * platform default encoding if that lookup throws, then derives a key from the resulting bytes.
   */
  public static final byte[] deriveKeyFromString(byte[] baseKey, String constant) throws KrbCryptoException {
    byte[] constantBytes = null;

    
    if (constant == null) {
      I18NException.throwIllegalArgumentException(messages[1]);
    }

    
    try {
      if (PlatformCheck.usesAlternateCharset()) {
        constantBytes = constant.getBytes(messages[12]);
      } else {
        constantBytes = constant.getBytes(messages[13]);
      } 
    } catch (Exception e) {
      constantBytes = constant.getBytes();
    } 
    
    return deriveKey(baseKey, constantBytes);
  }



  
  public static final byte[] deriveKeyFromInteger(byte[] baseKey, int integer) throws KrbCryptoException {
    return deriveKey(baseKey, intToBytes(integer));
  }



  
  /**
   * Expands a 32-byte base key and a constant of any length into 32 bytes: the constant is brought
   * to one 16-byte block, then that block is encrypted under the base key, each result feeding the
   * next encryption. With KEY_LENGTH 32 and BLOCK_SIZE 16 the loop runs twice: at i = 0 it copies
   * 16 bytes and chains, at i = 16 it copies the last 16 bytes and breaks.
   */
  public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
    byte[] derivedRandom = null, lastIteration = null;




    
    if (baseKey == null)
      I18NException.throwIllegalArgumentException(messages[4]); 
    if (constant == null) {
      I18NException.throwIllegalArgumentException(messages[1]);
    }

    
    if (baseKey.length != KEY_LENGTH) {
      I18NException.throwIllegalArgumentException(messages[8], new Integer[] {
            KEY_LENGTH, baseKey.length
          });
    }
    
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
      krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[7]);
      krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[2]);
      krb5debug.out(Krb5Debug.CRYPTO, constant);
    } 

    
    byte[] input = null, output = new byte[KEY_LENGTH];




    // Constants of other lengths are n-folded to one block
    if (constant.length == BLOCK_SIZE) {
      // Copying lets the loop below overwrite input without touching the caller's array.
      input = new byte[BLOCK_SIZE];
      System.arraycopy(constant, 0, input, 0, BLOCK_SIZE);
    } else {
      
      NFold constantFolded = new NFold(constant);
      input = constantFolded.fold(BLOCK_SIZE);
    } 



    // Chain AES blocks until 32 bytes of key material are produced
    for (int i = 0; i < KEY_LENGTH; i += BLOCK_SIZE) {
      

      
      lastIteration = aesCbcEncryptOrDecrypt(input, null, baseKey, Cipher.ENCRYPT_MODE);


      
      // On the last pass the copy length is KEY_LENGTH minus i, which at 32 bytes is one full
      // block.
      if (KEY_LENGTH - i <= BLOCK_SIZE) {
        System.arraycopy(lastIteration, 0, output, i, KEY_LENGTH - i);


        
        break;
      } 
      System.arraycopy(lastIteration, 0, output, i, BLOCK_SIZE);

      
      // This block's output becomes the input of the next encryption, chaining the blocks.
      System.arraycopy(lastIteration, 0, input, 0, BLOCK_SIZE);
    } 





    
    // The intermediate block and the last cipher output are zeroed before returning.
    Arrays.fill(input, (byte)0);

    
    Arrays.fill(lastIteration, (byte)0);

    
    byte[] baseRandomness = new byte[KEY_LENGTH];
    System.arraycopy(output, 0, baseRandomness, 0, KEY_LENGTH);

    
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug krb5debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[6]);
      krb5debug.out(Krb5Debug.CRYPTO, debugTag + messages[5]);
    } 

    
    return baseRandomness;
  }



  
  /**
   * Follows the PBKDF2 construction: for each block index i from 1 to l, U1 is the MAC of salt
   * followed by i as 4 big-endian bytes, each later U is the MAC of the previous U, and all of
   * them are XORed into t; the password bytes are the MAC key. keysize is in bits: with 256 and a
   * 20-byte MAC, l = 2 and r = 12, so block 1 fills bytes 0 to 19 and the first 12 bytes of block
   * 2 fill bytes 20 to 31.
   */
  private static byte[] pbkdf2Prf(Mac prf, byte[] password, byte[] salt, int iterations, int keysize) {
   byte[] saltByteArray = new byte[4];
   byte[] keyArray = new byte[keysize / 8];
    try {
     int hlen = prf.getMacLength();
     int keyLength = keysize / 8;
     int l = (keyLength + hlen - 1) / hlen;
     int r = keyLength - (l - 1) * hlen;
     byte[] u = new byte[hlen];
     byte[] t = new byte[hlen];
      prf.init(new SecretKeySpec(password, prf.getAlgorithm()));
      for (int i = 1; i <= l; i++) {
        prf.update(salt);
        saltByteArray[3] = (byte)i;
        saltByteArray[2] = (byte)(i >> 8 & 0xFF);
        saltByteArray[1] = (byte)(i >> 16 & 0xFF);
        saltByteArray[0] = (byte)(i >> 24 & 0xFF);
        prf.update(saltByteArray);
        // doFinal resets the Mac, so each update sequence starts a fresh MAC under the same
        // password key.
        prf.doFinal(u, 0);
        System.arraycopy(u, 0, t, 0, u.length);
        
        for (int j = 2; j <= iterations; j++) {
          prf.update(u);
          prf.doFinal(u, 0);
          for (int k = 0; k < u.length; k++) {
            t[k] = (byte)(t[k] ^ u[k]);
          }
        } 
        if (i == l) {
          System.arraycopy(t, 0, keyArray, (i - 1) * hlen, r);
        } else {
          System.arraycopy(t, 0, keyArray, (i - 1) * hlen, hlen);
        }
      } 
    } catch (GeneralSecurityException e) {
      // Key or MAC failures surface as an unchecked RuntimeException carrying messages[33], not as
      // a KrbCryptoException.
      throw new RuntimeException(messages[33]);
    } 
    return keyArray;
  }
  
 /**
  * debugTag and the messages array are built once, during class initialization, by passing each
  * literal through decodeChars and then decodeString.
  */
 private static String debugTag = decodeString(decodeChars(""));
  private static final String messages[] = new String[] {
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars(""))
     };

 /**
  * Set by pbkdf2 before each use and shared by all callers, since it is static.
  */
 private static Charset charset;


  
  /**
   * For single-character input, its one character is XORed with 0x1e; longer input comes back as
   * its char array unchanged.
   */
  private static char[] decodeChars(String encoded) {
   char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 0x1e);
    }
     return chars;
   }

  
  /**
   * XORs each character in place with a key picked by its position modulo 5 (100, 29, 110, 58, 30
   * in turn), so index 7 uses 110, then interns the result so that equal results share one String
   * instance.
   */
  private static String decodeString(char[] chars) {
    int k = 0;
    while (k < chars.length) {
      int key;
      switch (k % 5) {
        case 0:
          key = 100; break;
        case 1:
          key = 29; break;
        case 2:
          key = 110; break;
        case 3:
          key = 58; break;
        default:
          key = 30; break;
      }
      chars[k] = (char)(chars[k] ^ key);
      k++;
    }
    return new String(chars).intern();
  }
}
