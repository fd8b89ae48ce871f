/*
 * Carries one KDC request and reply over a connected UDP socket: construct it with host, port and
 * timeout, then call send, receive and close. The timeout makes receive throw rather than block
 * forever.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends a message to a KDC over UDP and receives its reply.
 */
public class UDPClient {
    /**
     * Receive buffer size, the largest value a UDP length field can hold, so the buffer is never
     * the reason a reply gets cut short.
     */
    private static final int MAX_DATAGRAM = 65535;

    private final DatagramSocket socket;

    public UDPClient(String host, int port, int timeout) throws IOException {
        socket = new DatagramSocket();
        socket.setSoTimeout(timeout);
        // Connecting fixes the peer, so send needs no address and receive drops datagrams from
        // other sources.
        socket.connect(InetAddress.getByName(host), port);
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }

    public byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        socket.receive(packet);
        // Trims the copy to the bytes actually received.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    public void close() {
        socket.close();
    }
}
