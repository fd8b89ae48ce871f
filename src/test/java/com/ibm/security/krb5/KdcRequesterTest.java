/*
 * Tests that KdcRequester sends a request to the KDCs that krb5.conf lists for a realm, and the
 * transport it ends up using. startResponder binds a UDP and a TCP responder to loopback port 88
 * on daemon threads. Each responder records its transport in the shared served list and answers
 * with "reply:" followed by the request. startResponder then writes a krb5.conf into the temporary
 * directory and points the system property at it before any test runs. exchange clears the list
 * and sends one request, so each result names the KDC that answered and the transports that served
 * it. The udpSilent flag makes the UDP responder drop requests.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A KDC responder of the test's own on this machine's loopback, port 88,
 * answers each request with "reply:" and the request.
 */
class KdcRequesterTest {
    private static final byte[] REQUEST = "as-req".getBytes(StandardCharsets.UTF_8);
    /**
     * This is what reply makes of REQUEST: the six bytes "reply:" followed by the six bytes
     * "as-req".
     */
    private static final byte[] REPLY = "reply:as-req".getBytes(StandardCharsets.UTF_8);

    private static DatagramSocket udp;
    private static ServerSocket tcp;
    /**
     * Volatile, because the test thread sets the flag and the UDP thread reads it.
     */
    private static volatile boolean udpSilent;
    /**
     * Written by both responder threads and cleared by the test thread, always under the class
     * monitor (see served and exchange).
     */
    private static final List<String> served = new ArrayList<String>();

    /**
     * A static field, so one directory is shared by the whole class and already exists when
     * startResponder runs.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startResponder() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Both sockets are bound before the threads start, so no request can arrive before
        // something is listening.
        udp = new DatagramSocket(new InetSocketAddress(loopback, 88));
        tcp = new ServerSocket(88, 5, loopback);
        Thread udpThread = new Thread(() -> {
            try {
                while (true) {
                    // A fresh 1024-byte buffer for each datagram; any longer request is cut at
                    // 1024 bytes.
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    udp.receive(p);
                    // A dropped request is not recorded, so a result built while UDP is silent
                    // shows only the transport that did answer.
                    if (udpSilent)
                        continue;
                    served("udp");
                    // The buffer is 1024 bytes long, so only the first getLength bytes are the
                    // request.
                    byte[] reply = reply(Arrays.copyOf(p.getData(), p.getLength()));
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception closed) {
                // the responder is stopped
            }
        });
        Thread tcpThread = new Thread(() -> {
            try {
                while (true) {
                    // Each connection carries exactly one request and reply, and
                    // try-with-resources closes it.
                    try (Socket s = tcp.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        // A 4-byte big-endian length comes first, then exactly that many request
                        // bytes; the reply is framed the same way.
                        byte[] request = new byte[in.readInt()];
                        in.readFully(request);
                        served("tcp");
                        byte[] reply = reply(request);
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeInt(reply.length);
                        out.write(reply);
                    }
                }
            } catch (Exception closed) {
                // the responder is stopped
            }
        });
        // Daemon threads cannot keep the JVM alive if closing the sockets fails to end their
        // loops.
        udpThread.setDaemon(true);
        tcpThread.setDaemon(true);
        udpThread.start();
        tcpThread.start();
        KdcRequester.defaultTimeout = 300;
        Path conf = Files.writeString(dir.resolve("krb5.conf"), String.join("\n",
                "[libdefaults]",
                " default_realm = TEST.REALM",
                "[realms]",
                " TEST.REALM = {",
                "  kdc = " + loopback.getHostName(),
                " }",
                " TWO.REALM = {",
                "  kdc = 127.0.0.2",
                "  kdc = " + loopback.getHostName(),
                " }"));
        System.setProperty("java.security.krb5.conf", conf.toString());
    }

    @AfterAll
    static void stopResponder() throws Exception {
        // Closing the sockets makes the blocked receive and accept calls throw, which ends both
        // responder loops.
        udp.close();
        tcp.close();
        System.clearProperty("java.security.krb5.conf");
    }

    private static byte[] reply(byte[] request) {
        // copyOf pads "reply:" with zeros to the full length, and arraycopy then fills the request
        // in after the 6 prefix bytes; "as-req" gives 12 bytes, "reply:as-req".
        byte[] reply = Arrays.copyOf("reply:".getBytes(StandardCharsets.UTF_8), 6 + request.length);
        System.arraycopy(request, 0, reply, 6, request.length);
        return reply;
    }

    /**
     * A synchronized static method locks the class object, the same monitor that exchange uses to
     * clear the list.
     */
    private static synchronized void served(String how) {
        served.add(how);
    }

    /**
     * Returns the KDC name from send plus the transports that served the request, for example
     * "localhost [udp]". The response is checked before the result is returned.
     */
    private static String exchange(String realm, boolean useTcp) throws Exception {
        synchronized (KdcRequesterTest.class) {
            served.clear();
        }
        // An anonymous subclass with an instance initializer sets the request bytes before send is
        // called.
        KdcRequester requester = new KdcRequester() {
            {
                request = REQUEST;
            }
        };
        String kdc = requester.send(realm, useTcp);
        assertArrayEquals(REPLY, requester.response);
        return kdc + " " + served;
    }

    @Test
    void requestsGoToTheRealmsKdcs() throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostName();
        // A null realm resolves to default_realm, which is TEST.REALM.
        assertEquals(host + " [udp]", exchange(null, false));
        assertEquals(host + " [tcp]", exchange("TEST.REALM", true));
        assertEquals(host + " [udp]", exchange("TWO.REALM", false));
        // With UDP silent, a request not marked for TCP is still answered only over TCP, so the
        // requester must turn to TCP after UDP stays quiet. The finally block restores the flag so
        // that other tests, which run in no fixed order, see UDP answer again.
        udpSilent = true;
        try {
            assertEquals(host + " [tcp]", exchange("TEST.REALM", false));
        } finally {
            udpSilent = false;
        }
    }

    @Test
    void realmWithoutKdcOrNoRealmIsAnError() throws Exception {
        // A realm with no entry under [realms] has no KDC to send to.
        assertThrows(KrbException.class, () -> exchange("NONE.REALM", false));
        String conf = System.getProperty("java.security.krb5.conf");
        // This file has no default_realm, so a null realm cannot be resolved; the finally block
        // restores the shared configuration.
        System.setProperty("java.security.krb5.conf",
                Files.writeString(dir.resolve("empty.conf"), "[libdefaults]\n").toString());
        try {
            assertEquals(Krb5.KRB_ERR_GENERIC,
                    assertThrows(KrbException.class, () -> exchange(null, false)).returnCode());
        } finally {
            System.setProperty("java.security.krb5.conf", conf);
        }
    }
}
