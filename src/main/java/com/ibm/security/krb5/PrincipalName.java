/*
 * Parses principal names from strings or decoded ASN.1 into '/'-separated components and an
 * optional realm, and compares names by components and realm text. String parsing asks Config for
 * a default realm when none is given and records that the realm was deduced. The ASN.1 form takes
 * its realm from the caller, since the encoding carries none.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * A Kerberos principal name: components separated by '/', then '@' and the
 * realm. A name without a realm takes the default realm of krb5.conf. The
 * name type does not change how a name is held.
 */
public class PrincipalName {
    public static final int KRB_NT_PRINCIPAL = 1;

    private final String[] nameStrings;
    private Realm realm;
    /**
     * True only when the string constructor took the realm from krb5.conf.
     */
    private boolean realmDeduced;

    public PrincipalName(String name) throws KrbException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int nameType) throws KrbException {
        // lastIndexOf lets components contain '@': a@b@R gives realm R and component a@b.
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            realm = new Realm(name.substring(at + 1));
            name = name.substring(0, at);
        } else {
            // krb5.conf is read anew here, so a missing file throws KrbException. With no
            // default_realm the realm stays null, but realmDeduced is still set.
            String defaultRealm = Config.getInstance().getDefaultRealm();
            realm = (defaultRealm == null) ? null : new Realm(defaultRealm);
            realmDeduced = true;
        }
        // The limit of -1 keeps empty components, so host/ yields [host, ""] and the trailing
        // slash survives getNameString.
        nameStrings = name.split("/", -1);
    }

    /**
     * PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF KerberosString }
     */
    public PrincipalName(ASN1Encodable der, Realm realm) {
        // Starting empty means an encoding without tag 1 yields a name with no components; tag 0,
        // the name type, is skipped.
        String[] strings = new String[0];
        for (ASN1Encodable e : ASN1Sequence.getInstance(der)) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            if (field.getTagNo() == 1) {
                ASN1Sequence seq = ASN1Sequence.getInstance(field.getExplicitBaseObject());
                strings = new String[seq.size()];
                for (int i = 0; i < strings.length; i++)
                    strings[i] = ((ASN1String) seq.getObjectAt(i)).getString();
            }
        }
        this.nameStrings = strings;
        // The realm comes from the caller and is null if the enclosing message had not decoded one
        // before this name.
        this.realm = realm;
    }

    public String getNameString() {
        return String.join("/", nameStrings);
    }

    public Realm getRealm() {
        return realm;
    }

    public void setRealm(Realm realm) throws KrbException {
        this.realm = realm;
    }

    public String getRealmString() {
        return (realm == null) ? null : realm.toString();
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    public boolean isRealmDeduced() {
        return realmDeduced;
    }

    @Override
    public boolean equals(Object o) {
        // Neither the name type nor realmDeduced takes part, and two null realms match.
        return (o instanceof PrincipalName)
            && Arrays.equals(nameStrings, ((PrincipalName) o).nameStrings)
            && Objects.equals(getRealmString(), ((PrincipalName) o).getRealmString());
    }

    @Override
    public int hashCode() {
        // Agrees with equals, because equal components and realm text always produce the same
        // toString.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Without a realm, only the joined components are printed, with no '@'.
        return (realm == null) ? getNameString() : getNameString() + "@" + realm;
    }
}
