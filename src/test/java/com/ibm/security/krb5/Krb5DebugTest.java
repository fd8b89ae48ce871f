/*
 * Tests that Krb5Debug levels are shared by all instances and checked through static on(), and
 * what out and exception print, captured through DebugTest.printed. Each instance puts its
 * constructor prefix in front of its messages, and a level set or cleared through one instance is
 * seen by every other.
 */
package com.ibm.security.krb5;

import static com.ibm.security.jgss.DebugTest.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

    @Test
    void levelsAreSharedAndTraced() {
        Krb5Debug one = new Krb5Debug("one ");
        Krb5Debug other = new Krb5Debug();
        // Switching debugging off through one instance turns on() false for all of them, so the
        // other instance prints nothing.
        one.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
        assertEquals("", printed(() -> other.out(Krb5Debug.KDC, "hidden")));

        one.set(Krb5Debug.KDC);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        // The instance built without a prefix prints the message bare.
        assertEquals("msg", printed(() -> other.out(Krb5Debug.KDC, "msg")));
        assertEquals("one msg", printed(() -> one.out(Krb5Debug.KDC, "msg")));
        // Byte arrays are printed as a hex dump, an offset then the bytes, as the HexDumpEncoder
        // stub formats them.
        assertEquals("one 0000: 05", printed(() -> one.out(Krb5Debug.KDC, new byte[] {5})));
        Exception e = new IllegalStateException("boom");
        assertEquals(e.toString(), printed(() -> one.out(Krb5Debug.KDC, e)));
        // Only KDC is set, so an exception at CRYPTO is not printed.
        assertEquals("", printed(() -> one.out(Krb5Debug.CRYPTO, e)));
        // exceptions are always traced
        assertEquals(e.toString(), printed(() -> one.out(Krb5Debug.EXCEPTION, e)));
        assertEquals("one", printed(() -> one.exception(Krb5Debug.KDC, e)));

        // Clearing a level through the other instance undoes what was set through one.
        other.unset(Krb5Debug.KDC);
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
        // ALL switches on every level, UTIL included, and clearing ALL turns everything off again.
        one.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.UTIL));
        one.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
    }
}
