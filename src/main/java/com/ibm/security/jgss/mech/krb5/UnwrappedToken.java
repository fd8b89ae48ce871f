/*
 * Pairs the plaintext that unwrap recovers with the MessageProp that holds its privacy and QOP
 * results.
 */
package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.MessageProp;

/**
 * The data of a received wrap token, with its MessageProp.
 */
final class UnwrappedToken {
    final byte[] data;
    final MessageProp prop;

    UnwrappedToken(byte[] data, MessageProp prop) {
        this.data = data;
        this.prop = prop;
    }
}
