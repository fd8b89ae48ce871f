/*
 * Performs one request and reply exchange with a single KDC, run as a privileged action. On the
 * UDP path it makes up to three datagram attempts, each with a new client. When none of those
 * returns a reply, it switches to TCP for up to three more. When TCP is requested it goes straight
 * to the TCP attempts, and each client is closed after its attempt.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class KdcTransportAction implements PrivilegedExceptionAction<byte[]> {
    private String kdcHost = null;

    private int port;
    private int timeout;
    private byte[] message;
    private boolean useTcp;

    private static final String[] strings;

    public KdcTransportAction(String kdcHost, int port, boolean useTcp, int timeout,
                              byte[] message) {
        this.kdcHost = kdcHost;
        this.port = port;
        this.useTcp = useTcp;
        this.timeout = timeout;
        this.message = message;
    }

    /**
     * Returns the reply bytes, or throws the IOException of the final TCP attempt.
     */
    public byte[] run() throws IOException, KrbException {
        byte[] result = null;
        if (!useTcp) {
            for (int i = 1; i <= MAX_RETRIES; i++) {
                UDPClient client = new UDPClient(kdcHost, port, timeout);
                // Only receive failures are retried; an IOException from constructing the
                // UDPClient or from send leaves run at once.
                client.send(message);
                try {
                    result = client.receive();
                } catch (IOException ioe) {
                    // After the third failed receive, result is cleared and the loop ends, which
                    // triggers the TCP fallback below.
                    if (i == MAX_RETRIES) {
                        result = null;
                        break;
                    }
                    continue;
                } finally {
                    client.close();
                }
                break;
            }

            // No UDP reply: fall back to TCP
            if (result == null) {
                String procName = Thread.currentThread().getName();
                Krb5Debug krbDbg =
                        new Krb5Debug(strings[0] + procName + strings[1]);
                krbDbg.out(Krb5Debug.KDC,
                        strings[2]);

                // The first reply is returned directly; the first two failures retry, and the
                // third failure's IOException leaves run.
                for (int i = 1; i <= MAX_RETRIES; i++) {
                    TCPClient client = null;
                    try {
                        client = new TCPClient(kdcHost, port, timeout);
                        client.send(message);
                        return client.receive();
                    } catch (IOException ioe) {
                        if (i == MAX_RETRIES) {
                            throw ioe;
                        }
                    } finally {
                        // client stays null when the TCPClient constructor threw, so there is
                        // nothing to close.
                        if (client != null) {
                            client.close();
                        }
                    }
                }
            }
            return result;
        }
        // Requested TCP path: a success breaks out with result set, and only the third failure is
        // rethrown.
        for (int i = 1; i <= MAX_RETRIES; i++) {
            TCPClient client = null;
            try {
                client = new TCPClient(kdcHost, port, timeout);
                client.send(message);
                result = client.receive();
            } catch (IOException e) {
                if (i == MAX_RETRIES) {
                    throw e;
                }
                continue;
            } finally {
                if (client != null) {
                    client.close();
                }
            }
            break;
        }
        return result;
    }

    /**
     * Used by both loops, so the UDP path can make up to six attempts in total, three per
     * transport.
     */
    private static final int MAX_RETRIES = 3;

    // Decodes an entry of the string table
    private static String decodeString(String s) {
        // Same scheme as the requester's second step but with its own five keys; for example index
        // 5 gives 5 % 5 = 0, so key 118.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Filled at class load, before any run call logs the fallback message.
        String[] s = new String[3];
        s[0] = decodeString("");
        s[1] = decodeString("");
        s[2] = decodeString("");
        strings = s;
    }
}
