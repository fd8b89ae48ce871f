/*
 * Finds, as a privileged action, the first KerberosTicket in the Subject's private credentials
 * whose client name equals the principal string, using ServiceKeysAction.subject to locate the
 * Subject.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.kerberos.KerberosTicket;

/**
 * A ticket of the principal among the private credentials of the consumer's
 * Subject (else the current one's), or null when there is none.
 */
class TicketRetrievalAction implements PrivilegedExceptionAction<KerberosTicket> {
    private final KerberosTokenConsumer consumer;
    private final String principal;

    TicketRetrievalAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    public KerberosTicket run() {
        for (KerberosTicket ticket : ServiceKeysAction.subject(consumer)
                .getPrivateCredentials(KerberosTicket.class)) {
            // Matches on the ticket's client, not its server. With several matches, the set's
            // iteration order decides which is returned.
            if (ticket.getClient().getName().equals(principal))
                return ticket;
        }
        return null;
    }
}
