/*
 * Returns fresh random byte arrays for confounders, all drawn from one shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
public final class RandomBytes {
    /**
     * One instance is shared by every caller; SecureRandom is thread-safe.
     */
    private static final SecureRandom random = new SecureRandom();

    private RandomBytes() {
    }

    public static byte[] generate(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
