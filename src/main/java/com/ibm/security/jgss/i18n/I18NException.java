/*
 * Builds the library's exception messages: getMessage looks a key up through PropertyResource and
 * formats it with the arguments. Each throw method raises its exception type with that message and
 * never returns normally.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose message is the text of a resource key,
 * formatted with the given arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    public static String getMessage(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        // With null args the text is returned unformatted, so MessageFormat's quoting applies only
        // when arguments are given. For text "bad {0}" and args {"x"} the message is "bad x".
        return (text == null || args == null) ? text : MessageFormat.format(text, args);
    }

    public static void throwGSSException(int major, int minor, String key)
        throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
        throws GSSException {
        // The major and minor codes go straight to GSSException along with the text.
        throw new GSSException(major, minor, getMessage(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(getMessage(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(getMessage(key, null));
    }

    public static void throwIOException(String key) throws IOException {
        throw new IOException(getMessage(key, null));
    }
}
