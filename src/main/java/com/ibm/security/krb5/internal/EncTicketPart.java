/*
 * Decodes a decrypted ticket part into its flags, session key, client realm and name, and its
 * auth, start and end times. The client name takes the realm decoded before it, and the transited
 * field and anything after endtime are skipped.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

/**
 * EncTicketPart ::= [APPLICATION 3] SEQUENCE { flags [0] TicketFlags,
 * key [1] EncryptionKey, crealm [2] Realm, cname [3] PrincipalName,
 * transited [4] TransitedEncoding, authtime [5] KerberosTime,
 * starttime [6] KerberosTime OPTIONAL, endtime [7] KerberosTime, ... }
 */
public class EncTicketPart {
    private TicketFlags flags;
    private EncryptionKey key;
    private Realm clientRealm;
    private PrincipalName client;
    private KerberosTime authTime;
    private KerberosTime startTime;
    private KerberosTime endTime;

    public EncTicketPart(byte[] der) {
        // The expected outer wrapper is APPLICATION 3.
        ASN1TaggedObject part = ASN1TaggedObject.getInstance(der, BERTags.APPLICATION, 3);
        for (ASN1Encodable e : ASN1Sequence.getInstance(part.getExplicitBaseObject())) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            ASN1Encodable value = field.getExplicitBaseObject();
            switch (field.getTagNo()) {
                case 0: flags = new TicketFlags(value); break;
                case 1: key = new EncryptionKey(value); break;
                case 2: clientRealm = new Realm(((ASN1String) value).getString()); break;
                // Relies on tag 2 coming earlier in the sequence; otherwise the name has a null
                // realm.
                case 3: client = new PrincipalName(value, clientRealm); break;
                case 5: authTime = new KerberosTime(value); break;
                // starttime is optional, so getStartTime returns null when it is absent.
                case 6: startTime = new KerberosTime(value); break;
                case 7: endTime = new KerberosTime(value); break;
                // Tag 4, the transited encoding, and tags past 7 are ignored.
                default:
            }
        }
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }

    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public Realm getClientRealm() {
        return clientRealm;
    }

    public PrincipalName getClient() {
        return client;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }
}
