/*
 * Computes the RFC 3961 n-fold in two passes. The first adds each byte of the rotated, repeated
 * input into one of n integer sums. The second propagates carries across those sums until none is
 * left.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold of RFC 3961, section 5.1: the input is repeated to the least
 * common multiple of its length and n, each copy rotated 13 bits to the
 * right of the one before, and the n-byte blocks are added with end-around carry.
 */
public class NFold {
    private final byte[] input;

    public NFold(String s) {
        this(s.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input) {
        this.input = input;
    }

    /** The n-fold of the input to n bytes. */
    public byte[] fold(int n) {
        int len = input.length, bits = len * 8;
        // For 5 input bytes and n = 8 the repeated string is 40 bytes long, eight copies. Empty
        // input gives lcm 0, so the result is n zero bytes.
        int lcm = (len == 0) ? 0 : len / gcd(len, n) * n;
        int[] sum = new int[n];
        for (int i = 0; i < lcm; i++) {
            // byte i of the repeated input, in copy i / len
            int value = 0;
            for (int b = 0; b < 8; b++) {
                // Copy k is rotated right by 13k bits, so its bit p comes from input bit p - 13k,
                // brought into 0..bits-1 by floorMod.
                int bit = Math.floorMod((i % len) * 8 + b - 13 * (i / len), bits);
                value = (value << 1) | ((input[bit / 8] >> (7 - bit % 8)) & 1);
            }
            sum[i % n] += value;
        }
        int carry = 0;
        // End-around carry: a carry out of byte 0 is added back at the last byte, and passes
        // repeat until one ends with no carry.
        do {
            for (int i = n - 1; i >= 0; i--) {
                carry += sum[i];
                sum[i] = carry & 0xff;
                carry >>>= 8;
            }
        } while (carry != 0);
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++)
            out[i] = (byte) sum[i];
        return out;
    }

    private static int gcd(int a, int b) {
        return (b == 0) ? a : gcd(b, a % b);
    }
}
