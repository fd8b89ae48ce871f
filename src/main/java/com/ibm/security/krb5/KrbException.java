/*
 * Carries a Kerberos return code with a message that is either literal text or a localized message
 * looked up by key through I18NException.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;

/**
 * A Kerberos error with its return code. The message is the text of a
 * resource key, or the given text itself where the flag says it is literal.
 */
public class KrbException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode, String key, boolean literal) {
        super(literal ? key : I18NException.getMessage(key, null));
        this.returnCode = returnCode;
    }

    public KrbException(int returnCode, String key, Object[] args) {
        super(I18NException.getMessage(key, args));
        this.returnCode = returnCode;
    }

    /**
     * Whatever the class name, the return code is always KRB_ERR_GENERIC, and the message is
     * looked up with the given arguments.
     */
    public KrbException(String className, String key, Object[] args) {
        this(Krb5.KRB_ERR_GENERIC, key, args);
    }

    public KrbException(String className, String key, boolean literal) {
        this(Krb5.KRB_ERR_GENERIC, key, literal);
    }

    public int returnCode() {
        return returnCode;
    }
}
