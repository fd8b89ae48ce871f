/*
 * Kerberos ticket flags, decoded from DER through the APOptions constructor and with no behavior
 * of their own.
 */
package com.ibm.security.krb5.internal;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * TicketFlags ::= KerberosFlags, read as APOptions reads them.
 */
public class TicketFlags extends APOptions {

    TicketFlags(ASN1Encodable der) {
        super(der);
    }
}
