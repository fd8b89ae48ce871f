/*
 * Forces odd parity in place on each byte of one 8-byte DES key and leaves the upper seven bits of
 * each byte as they are.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Odd parity for DES keys: the low bit of each byte makes its count of ones odd.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    /** Sets the parity of the 8 key bytes from offset. */
    public static void setParity(byte[] key, int offset) {
        // The array must hold 8 bytes from offset, or the loop runs past its end.
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            // The low bit is set when the upper seven bits hold an even number of ones: 0x02 has
            // one and stays 0x02, while 0x06 has two and becomes 0x07.
            key[i] = (byte) (b | ((Integer.bitCount(b) + 1) & 1));
        }
    }
}
