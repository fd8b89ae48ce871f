/*
 * Decodes a Ticket inside an AP-REQ into its realm, its server name and its still-encrypted part.
 * The version field is skipped, and the server name takes the realm decoded before it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0] INTEGER (5), realm [1] Realm,
 * sname [2] PrincipalName, enc-part [3] EncryptedData }
 */
public class Ticket {
    private Realm realm;
    private PrincipalName server;
    private EncryptedData encPart;

    /**
     * Package-private, so tickets are built within this package, as APReq does.
     */
    Ticket(ASN1Encodable der) {
        // The expected outer wrapper is APPLICATION 1.
        ASN1TaggedObject ticket = ASN1TaggedObject.getInstance(der, BERTags.APPLICATION, 1);
        for (ASN1Encodable e : ASN1Sequence.getInstance(ticket.getExplicitBaseObject())) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            ASN1Encodable value = field.getExplicitBaseObject();
            if (field.getTagNo() == 1)
                realm = new Realm(((ASN1String) value).getString());
            else if (field.getTagNo() == 2)
                server = new PrincipalName(value, realm);
            else if (field.getTagNo() == 3)
                encPart = new EncryptedData(value);
        }
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }
}
