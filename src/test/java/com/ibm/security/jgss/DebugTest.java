/*
 * Tests Debug's category switches by capturing what out prints. printed runs a block with
 * System.out redirected to a buffer, and the test checks that each category prints only while it
 * is set.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class DebugTest {

    // What the block prints on System.out (System.err is dropped)
    public static String printed(Runnable block) {
        // Both streams are saved so finally can restore them even when the block throws, which
        // keeps later tests' output intact.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush on println, so the output is in buf before it is read.
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            block.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Trimming drops the line ending, so an empty string means nothing was printed.
        return buf.toString().trim();
    }

    @Test
    void categoriesAreSetUnsetAndTraced() {
        Debug debug = new Debug();
        // without the debug property only the application category is on
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "hidden")));

        debug.set(Debug.OPTS_CAT_CONTEXT);
        assertTrue(debug.on(Debug.OPTS_CAT_CONTEXT));
        assertEquals("shown", printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "shown")));
        // A byte array prints as one hex line that starts at offset 0000.
        assertEquals("0000: 01 ab", printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] {1, (byte) 0xab})));
        // A message under OPTS_ALL prints nothing, even though the context category is set.
        assertEquals("", printed(() -> debug.out(Debug.OPTS_ALL, "never")));

        debug.unset(Debug.OPTS_CAT_CONTEXT);
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "hidden")));

        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        assertTrue(debug.toString().startsWith(Debug.class.getName()));
        // Setting OPTS_OFF turns off even the application category that was on from the start.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        // unset(OPTS_ALL) also removes the MIC category set just before it.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
    }
}
