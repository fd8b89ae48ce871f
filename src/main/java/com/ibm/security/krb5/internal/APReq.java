/*
 * Decodes an AP-REQ and keeps the options, the ticket and the still-encrypted authenticator for
 * the caller to decrypt and check. The version and message-type fields are not read.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

/**
 * AP-REQ ::= [APPLICATION 14] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (14),
 * ap-options [2] APOptions, ticket [3] Ticket, authenticator [4] EncryptedData }
 */
public class APReq {
    private APOptions options;
    private Ticket ticket;
    private EncryptedData authenticator;

    public APReq(byte[] der) {
        // The tag class and number given here are the ones expected of the outer wrapper:
        // APPLICATION 14.
        ASN1TaggedObject apReq = ASN1TaggedObject.getInstance(der, BERTags.APPLICATION, 14);
        for (ASN1Encodable e : ASN1Sequence.getInstance(apReq.getExplicitBaseObject())) {
            ASN1TaggedObject field = ASN1TaggedObject.getInstance(e);
            // Every field is explicitly tagged, so the base object is taken before dispatch. Tags
            // not listed are ignored, and a missing field leaves its getter returning null.
            ASN1Encodable value = field.getExplicitBaseObject();
            if (field.getTagNo() == 2)
                options = new APOptions(value);
            else if (field.getTagNo() == 3)
                ticket = new Ticket(value);
            else if (field.getTagNo() == 4)
                authenticator = new EncryptedData(value);
        }
    }

    public APOptions getOptions() {
        return options;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }
}
