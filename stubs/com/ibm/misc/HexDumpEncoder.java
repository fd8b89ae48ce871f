/*
 * Stand-in for the maker's runtime class com.ibm.misc.HexDumpEncoder, which is
 * not served by any package registry. Own small code: only encodeBuffer(byte[]),
 * as the library calls it, giving a plain hex dump of 16 bytes a line.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i += 16) {
            sb.append(String.format("%04x:", i));
            for (int j = i; j < Math.min(i + 16, buf.length); j++) {
                sb.append(String.format(" %02x", buf[j] & 0xff));
            }
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }
}
