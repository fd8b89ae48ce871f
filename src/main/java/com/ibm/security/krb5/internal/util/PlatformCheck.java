/*
 * Detects a default charset that is not ASCII-based by encoding a single letter.
 */
package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/**
 * Tells whether the platform's default charset is not ASCII-based (as EBCDIC
 * is), so that names and passwords need the alternate charset.
 */
public final class PlatformCheck {

    private PlatformCheck() {
    }

    public static boolean usesAlternateCharset() {
        // Under an ASCII-based charset 'A' encodes to byte 65, which equals the char 'A', so the
        // method returns false.
        return "A".getBytes(Charset.defaultCharset())[0] != 'A';
    }
}
