/*
 * Tests the Kerberos crypto helpers: NFold against the RFC 3961 n-fold vectors, odd DES key
 * parity, and EncryptionType lookup by etype with its argument checks. For each supported etype it
 * checks that bad arguments fail before any cipher is used.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class EncryptionTypeTest {

    /**
     * The size is given in bits and turned into a byte count, e.g. 168 bits becomes 21 bytes.
     */
    private static void assertFold(String hex, int bits, String input) {
        assertArrayEquals(HexFormat.of().parseHex(hex), new NFold(input).fold(bits / 8));
    }

    @Test
    void nFoldMatchesRfc3961Vectors() {
        assertFold("be072631276b1955", 64, "012345");
        assertFold("78a07b6caf85fa", 56, "password");
        assertFold("bb6ed30870b7f0e0", 64, "Rough Consensus, and Running Code");
        assertFold("59429585e66c284b061919421d2cd1ba90a53a4477", 168, "password");
        assertFold("db3b0d8f0b061e603282b308a50841229ad798fab9540c1b", 192,
                "MASSACHVSETTS INSTITVTE OF TECHNOLOGY");
        assertFold("518a54a215a8452a518a54a215a8452a518a54a215", 168, "Q");
        assertFold("fb25d531ae8974499f52fd92ea9857c4ba24cf297e", 168, "ba");
        assertFold("6b65726265726f73", 64, "kerberos");
        assertFold("6b65726265726f737b9b5b2b93132b93", 128, "kerberos");
        assertFold("8372c236344e5f1550cd0747e15d62ca7a5a3bcea4", 168, "kerberos");
        assertFold("6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4", 256, "kerberos");
        // Empty input folds to all zeros of the requested length.
        assertArrayEquals(new byte[8], new NFold(new byte[0]).fold(8));
        // A string and its UTF-8 bytes fold to the same result.
        assertArrayEquals(new NFold("ab".getBytes(StandardCharsets.UTF_8)).fold(7), new NFold("ab").fold(7));
    }

    @Test
    void desKeyParityIsOdd() {
        byte[] key = {0, 0, 1, 2, 3, (byte) 0xfe, (byte) 0xff, 0x10, 0x11, 0x7f};
        // Starts at offset 2, so the first two bytes stay zero. A byte with an even number of set
        // bits loses its low bit: 3 becomes 2, 0xff becomes 0xfe and 0x11 becomes 0x10. Bytes that
        // already have odd parity are left alone.
        DesKeyParity.setParity(key, 2);
        assertArrayEquals(new byte[] {0, 0, 1, 2, 2, (byte) 0xfe, (byte) 0xfe, 0x10, 0x10, 0x7f}, key);
        for (int i = 2; i < 10; i++)
            assertEquals(1, Integer.bitCount(key[i] & 0xff) % 2);
    }

    @Test
    void lookupByEtypeAndArgumentChecks() throws Exception {
        // Etype 23 is not supported, and the lookup fails with return code 14.
        assertEquals(14, assertThrows(KrbApErrException.class,
                () -> EncryptionType.getInstance(23)).returnCode());
        for (int eType = 16; eType <= 18; eType++) {
            EncryptionType type = EncryptionType.getInstance(eType);
            assertEquals(eType, type.eType());
            // The key and IV sizes are read from each type, so the calls that should pass the size
            // checks get arrays of exactly the right length.
            byte[] key = new byte[type.keySize()];
            byte[] iv = new byte[type.blockSize()];
            assertThrows(IllegalArgumentException.class, () -> type.encrypt(null, key, 1));
            assertThrows(IllegalArgumentException.class, () -> type.encrypt(new byte[8], null, 1));
            // A 7-byte key is the wrong size for every etype tested, as is a 3-byte IV below.
            assertThrows(IllegalArgumentException.class, () -> type.encrypt(new byte[8], new byte[7], 1));
            assertThrows(IllegalArgumentException.class,
                    () -> type.encrypt(new byte[8], key, new byte[3], 1));
            // Eleven bytes are rejected as ciphertext for each etype tested.
            assertThrows(IllegalArgumentException.class, () -> type.decrypt(new byte[11], key, 1));
            // The two-argument encrypt, without a key usage, is not supported.
            assertThrows(UnsupportedOperationException.class, () -> type.encrypt(new byte[8], key));
            // the cipher, MAC and charset names are hidden
            assertThrows(KrbCryptoException.class, () -> type.encrypt(new byte[8], key, iv, 1));
            assertThrows(KrbCryptoException.class, () -> type.decrypt(new byte[64], key, iv, 1));
        }
    }
}
