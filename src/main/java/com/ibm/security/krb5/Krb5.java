/*
 * Holds Kerberos constants; the generic error code here is the return code KrbException uses when
 * given a class name.
 */
package com.ibm.security.krb5;

/**
 * Kerberos V5 constants (RFC 4120).
 */
public class Krb5 {
    public static final int KRB_ERR_GENERIC = 60;
}
