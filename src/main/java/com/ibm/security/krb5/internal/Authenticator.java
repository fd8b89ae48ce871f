/*
 * Decodes a decrypted Authenticator into the client's realm and name, an optional checksum, the
 * microseconds, the time and an optional subkey, all exposed through getters. Fields are read in
 * encoding order, and the client name takes the realm decoded before it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

/**
 * Authenticator ::= [APPLICATION 2] SEQUENCE { authenticator-vno [0] INTEGER (5),
 * crealm [1] Realm, cname [2] PrincipalName, cksum [3] Checksum OPTIONAL,
 * cusec [4] Microseconds, ctime [5] KerberosTime, subkey [6] EncryptionKey OPTIONAL, ... }
 */
public class Authenticator {
    private Realm realm;
    private PrincipalName client;
    private Checksum checksum;
    private int microSeconds;
    private KerberosTime time;
    private EncryptionKey subKey;

    public Authenticator(byte[] der) {
        // The expected outer wrapper is APPLICATION 2.
        ASN1TaggedObject auth = ASN1TaggedObject.getInstance(der, BERTags.APPLICATION, 2);
        for (ASN1Encodable e : ASN1Sequence.getInstance(auth.getExplicitBaseObject())) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            ASN1Encodable value = field.getExplicitBaseObject();
            // Tag 0, the version, and any tag past 6 fall through to the empty default.
            switch (field.getTagNo()) {
                case 1: realm = new Realm(((ASN1String) value).getString()); break;
                // Relies on tag 1 coming earlier in the sequence; otherwise the PrincipalName gets
                // a null realm.
                case 2: client = new PrincipalName(value, realm); break;
                case 3: checksum = new Checksum(value); break;
                // Held apart from time, whose decoded value has whole seconds only.
                case 4: microSeconds = ASN1Integer.getInstance(value).intValueExact(); break;
                case 5: time = new KerberosTime(value); break;
                // Checksum and subkey are optional, so their getters return null when absent.
                case 6: subKey = new EncryptionKey(value); break;
                default:
            }
        }
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getClient() {
        return client;
    }

    public Checksum getChecksum() {
        return checksum;
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    public KerberosTime getTime() {
        return time;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }
}
