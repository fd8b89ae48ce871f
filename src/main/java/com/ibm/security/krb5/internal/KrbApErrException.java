/*
 * A Kerberos application error carrying a return code. The one-argument form passes a null literal
 * message, so getMessage returns null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (KRB_AP_ERR_*), by its return code.
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(returnCode, null, true);
    }

    public KrbApErrException(int returnCode, String key, Object[] args) {
        super(returnCode, key, args);
    }
}
