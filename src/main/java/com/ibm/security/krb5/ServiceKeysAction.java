/*
 * Collects, as a privileged action, the KerberosKey private credentials whose principal name
 * equals the requested string. The shared subject helper finds the Subject: the one the consumer
 * holds, or else the Subject of the current access-control context, which it stores back into the
 * consumer. TicketRetrievalAction uses the same helper.
 */
package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * The keys of a service principal among the private credentials of the
 * consumer's Subject (else the current one's), or null when there are none.
 */
class ServiceKeysAction implements PrivilegedExceptionAction<KerberosKey[]> {
    private final KerberosTokenConsumer consumer;
    private final String principal;

    ServiceKeysAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    public KerberosKey[] run() {
        List<KerberosKey> keys = new ArrayList<KerberosKey>();
        // The comparison is by exact string, and KerberosPrincipal names include the realm, so a
        // principal given without its realm matches no key.
        for (KerberosKey key : subject(consumer).getPrivateCredentials(KerberosKey.class)) {
            if (key.getPrincipal().getName().equals(principal))
                keys.add(key);
        }
        return keys.isEmpty() ? null : keys.toArray(new KerberosKey[0]);
    }

    static Subject subject(KerberosTokenConsumer consumer) {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null)
            subject = KerberosTokenConsumer.setSubject(consumer,
                    Subject.getSubject(AccessController.getContext()));
        // An empty Subject is returned when none is found, so callers get no keys or tickets
        // instead of a NullPointerException.
        return (subject == null) ? new Subject() : subject;
    }
}
