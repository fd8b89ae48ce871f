/*
 * Sends an encoded Kerberos request to a realm's key distribution centers and keeps the reply.
 * send(String) picks UDP or TCP from the request size. send(String, boolean) resolves the realm
 * and its KDC list from Config and tries each entry in turn. send(String, String, boolean)
 * contacts one KDC through a privileged KdcTransportAction and stores the bytes in response. The
 * request field must be set before send is called, and response holds the reply afterwards;
 * default timeout and UDP size limit are read once at class load.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

abstract class KdcRequester {
    /**
     * Byte limit for requests sent over UDP, set in the static initializer; it stays -1 when unset
     * or unparseable, and that turns off the size check in send(String).
     */
    private static int maxUdpSize;

    /**
     * Timeout handed to the transport when the realm gives no positive override; 30 * 1000 unless
     * configuration supplies a positive value.
     */
    public static int defaultTimeout;

    private static final int MAX_RETRIES = 3;
    protected byte[] request;
    protected byte[] response;

    /**
     * Static initializers run in textual order, so this table is filled before the static block
     * below reads strings[10]; each entry passes through xorChars and then decodeString.
     */
    private static final String[] strings = {
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars(""))};

    /**
     * Example: with maxUdpSize 1465, a 1500-byte request goes over TCP, while with maxUdpSize -1
     * the request is never forced onto TCP here.
     */
    public String send(String realm) throws IOException, KrbException {
        // Use TCP when a maximum UDP size is configured
        // and the request exceeds it.
        boolean useTcp = maxUdpSize > 0 &&
                request != null && request.length > maxUdpSize;
        return send(realm, useTcp);
    }

    public String send(String realm, boolean useTcp)
            throws IOException, KrbException {

        if (request == null) return null;

        String kdc = null;
        Exception savedException = null;

        Config cfg = Config.getInstance();
        // A null realm falls back to the configured default realm, and a KrbException is thrown
        // when there is none.
        if (realm == null) {
            realm = cfg.getDefaultRealm();
            if (realm == null) {
                throw new KrbException(Krb5.KRB_ERR_GENERIC,
                        strings[12], false);
            }
        }

        String realmKDCs = cfg.getKDCList(realm);
        if (realmKDCs == null) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC,
                    strings[13],
                    new String[]{realm});
        }

        // Try each KDC of the realm until one of them answers
        StringTokenizer st = new StringTokenizer(realmKDCs);
        // A failure records its exception and moves to the next token, and a success breaks out,
        // so kdc names the KDC that answered; only the last failure is kept.
        while (st.hasMoreTokens()) {
            kdc = st.nextToken();
            try {
                send(realm, kdc, useTcp);
            } catch (Exception ex) {
                savedException = ex;
                continue;
            }
            break;
        }
        // A null response after the loop means no KDC replied: the last recorded failure is
        // rethrown, or an IOException is raised when the list held no tokens.
        if (response == null) {
            if (savedException != null) {
                if (savedException instanceof IOException) {
                    throw (IOException) savedException;
                } else {
                    throw (KrbException) savedException;
                }
            } else {
                I18NException.throwIOException(strings[11]);
            }
        }
        return kdc;
    }

    /**
     * The entry is split into host and optional port; the port stays 88 when it is absent, zero or
     * not a non-negative integer.
     */
    public void send(String realm, String kdc, boolean useTcp)
            throws IOException, KrbException {
        if (request == null) return;
        int portInt = 88;
        int timeout = getTimeout(realm);

        KdcTransportAction action = null;

        StringTokenizer st = new StringTokenizer(kdc, "");
        String kdcname = st.nextToken();
        if (st.hasMoreTokens()) {
            String str = st.nextToken();
            int iPort = parseNonNegative(str);
            if (iPort > 0) {
                portInt = iPort;
            }
        }
        String procName = Thread.currentThread().getName();
        Krb5Debug krbDbg =
                new Krb5Debug(strings[7] + procName + strings[4]);
        krbDbg.out(Krb5Debug.KDC,
                strings[1] + kdcname + (useTcp ? strings[8] : strings[5])
                        + portInt + strings[2] + timeout +
                        strings[9] + MAX_RETRIES + strings[6] + request.length);

        action = new KdcTransportAction(kdcname, portInt, useTcp, timeout, request);

        try {
            // doPrivileged runs the transport with this code's own permissions and wraps checked
            // exceptions from run in PrivilegedActionException, which is unwrapped below so
            // callers see the original IOException or KrbException.
            response = AccessController.doPrivileged(action);
            krbDbg = new Krb5Debug(strings[7] + procName + strings[4]);
            krbDbg.out(Krb5Debug.KDC, strings[3] +
                    (response != null ? response.length : 0));
        } catch (PrivilegedActionException pe) {
            Exception e = pe.getException();
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw (KrbException) e;
            }
        }

        krbDbg = new Krb5Debug(strings[7] + procName + strings[4]);
        krbDbg.out(Krb5Debug.KDC, strings[3] +
                (response != null ? response.length : 0));

        // The reply bytes are also logged as a hex dump.
        HexDumpEncoder hd = new HexDumpEncoder();
        krbDbg.out(Krb5Debug.KDC, strings[0] +
                hd.encodeBuffer(response));
    }

    /**
     * A realm-specific value replaces defaultTimeout only when it parses to a positive number; a
     * config error, missing value or zero leaves t at -1 or 0 and keeps the default.
     */
    private int getTimeout(String realm) {
        int timeout = defaultTimeout;
        if (realm == null) {
            return timeout;
        }
        int t = -1;
        try {
            Config cfg = Config.getInstance();
            String tStr = cfg.getDefault(strings[10], realm);
            t = parseNonNegative(tStr);
        } catch (Exception e) {
        }

        if (t > 0) {
            timeout = t;
        }
        return timeout;
    }

    /**
     * Returns -1 for null, non-numeric or negative input: "30" gives 30, "-5" gives -1, "abc"
     * gives -1.
     */
    private static int parseNonNegative(String str) {
        if (str == null) {
            return -1;
        }
        int result = -1;
        try {
            int value = Integer.parseInt(str);
            if (value >= 0) {
                result = value;
            }
        } catch (Exception e) {
        }
        return result;
    }

    // First step of the string table decoding
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x15;
        }
        return chars;
    }

    // Second step of the string table decoding
    private static String decodeString(char[] chars) {
        // The XOR key cycles through five values by position; for example index 7 gives 7 % 5 = 2,
        // so key 51. intern returns the canonical String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Any exception while reading configuration leaves both values at -1. A timeout of zero or
        // less then becomes 30 * 1000 = 30000, and maxUdpSize keeps its parsed value or -1.
        maxUdpSize = -1;
        int timeout = -1;
        try {
            Config cfg = Config.getInstance();
            String dVal =
                    cfg.getDefault(strings[10], decodeString(xorChars("")));
            timeout = parseNonNegative(dVal);
            dVal = cfg.getDefault(decodeString(xorChars("")),
                    decodeString(xorChars("")));
            maxUdpSize = parseNonNegative(dVal);
        } catch (Exception e) {
        }

        if (timeout > 0) {
            defaultTimeout = timeout;
        } else {
            defaultTimeout = 30 * 1000;
        }
    }
}
