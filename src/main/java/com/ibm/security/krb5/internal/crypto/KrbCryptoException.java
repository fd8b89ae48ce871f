/*
 * Exception raised by the Kerberos crypto code; both constructors pass a class name, built once in
 * the static initializer, to KrbException along with either message replacement values or a flag.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
    private static final String className;

    public KrbCryptoException(String s, Object[] replacerArray) {
        super(className, s, replacerArray);
    }

    public KrbCryptoException(String encryptionType, boolean b) {
        super(className, encryptionType, b);
    }

    private static final long serialVersionUID = 2197903121180605165L;
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char) (i
                    % 5 == 0 ? 'Z' : i % 5 == 1 ? 'O' : i % 5 == 2 ? 'H' : i % 5 == 3 ? 24 : '1');
        }
        className = new String(chars).intern();
    }
}
