/*
 * Gives the Kerberos V5 mechanism's Oid, taken from GSSManagerImpl, and finds the installed
 * provider that advertises it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;

import java.security.Provider;
import java.security.Security;

import org.ietf.jgss.Oid;

/**
 * Where the Kerberos V5 mechanism stands: its Oid and its provider.
 */
final class Krb5MechFactory {

    private Krb5MechFactory() {
    }

    static Oid getKrb5Mechanism() {
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    // The installed provider that advertises the mechanism, if any
    static Provider getKrb5Provider() {
        for (Provider p : Security.getProviders()) {
            // Providers are tried in preference order, and the first whose properties hold the
            // prefix followed by the mechanism's dotted OID wins; null is returned when none does.
            if (p.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + getKrb5Mechanism()) != null)
                return p;
        }
        return null;
    }
}
