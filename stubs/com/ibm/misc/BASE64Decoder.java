/*
 * Stand-in for the maker's runtime class com.ibm.misc.BASE64Decoder, which is
 * not served by any package registry. Own small code: only decodeBuffer(String),
 * handed on to java.util.Base64's MIME decoder.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
