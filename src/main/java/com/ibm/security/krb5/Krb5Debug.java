/*
 * Holds a process-wide debug switchboard for Kerberos code: a static bit set of enabled levels,
 * filled once at class load, decides what gets printed. Loading the class obtains a configuration
 * string through a privileged `DebugConfigAction`, parses it with `parseOptions`, and only then
 * renders the summary returned by `toString`. Instances add a per-caller prefix and a hex encoder,
 * and their `out` and `exception` methods print to standard output only when `on(level)` allows
 * it. Any failure while printing disables every level for the whole process and rebuilds the
 * summary.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    private HexDumpEncoder hexEncoder;
    private String prefix;
    /**
     * The constants are bit indexes into `enabledLevels`, and index 0 is never set. `ALL` and
     * `OFF` act as controls rather than output levels: the `out` methods ignore both, `set(OFF)`
     * clears everything and `unset(ALL)` clears everything.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * `LAST` is the upper bound checked by `isValidFlag`, while `LEVEL_COUNT` (14) sizes the bit
     * set and `levelPrefixes` so that index 13 is usable.
     */
    public static final int LAST = 13;
    private static final int LEVEL_COUNT = 14;
    /**
     * Shared by every instance. Resets assign a fresh `BitSet` instead of clearing this one.
     */
    private static BitSet enabledLevels;
    private static String debugConfig;
    private static String exitMessage;
    private static String description;
    /**
     * Indexed directly by level number, so it holds 14 entries, one for each index from 0 to 13.
     */
    private static final String[] levelPrefixes;
    /**
     * Holds 38 entries. Indexes 0–17 are output and summary text, and indexes 18–37 are the tokens
     * and the delimiter set used by `parseOptions`.
     */
    private static final String[] messages = { decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")),
            decodeString(prepareChars("")) };
    static {
        // Created before the try block so that the catch handler can still set the `KDC` bit.
        Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
        levelPrefixes = new String[] { decodeString(prepareChars("")), decodeString(prepareChars("")),
                decodeString(prepareChars("")), decodeString(prepareChars("")),
                decodeString(prepareChars("")), decodeString(prepareChars("")),
                decodeString(prepareChars("")), decodeString(prepareChars("")),
                decodeString(prepareChars("")), decodeString(prepareChars("")),
                decodeString(prepareChars("")), decodeString(prepareChars("")),
                decodeString(prepareChars("")), decodeString(prepareChars("")) };
        final String exitConfiguration = decodeString(prepareChars(""));
        try {
            Krb5Debug.exitMessage = exitConfiguration;
            // A null result is treated by `parseOptions` as "not configured".
            Krb5Debug.debugConfig = AccessController.doPrivileged(new DebugConfigAction());
            // `parseOptions` must run before `buildDescription`, because the summary is read from
            // the bits that parsing sets.
            parseOptions();
            buildDescription();
        }
        catch (Exception e) {
            // On any failure during setup, only `KDC` is enabled and the configuration string is
            // dropped. The summary is not rebuilt at this point.
            System.err.println(decodeString(prepareChars("")) + e.toString());
            Krb5Debug.enabledLevels.set(KDC);
            Krb5Debug.debugConfig = null;
        }
    }
    public Krb5Debug() {
        this(null);
    }
    /**
     * A null prefix becomes an empty string, so after construction `prefix` is non-null.
     */
    public Krb5Debug(final String prefix) {
        this.hexEncoder = new HexDumpEncoder();
        if (prefix != null) {
            this.prefix = prefix;
        }
        else {
            this.prefix = "";
        }
    }
    /**
     * Prints `levelPrefixes[level] + prefix + debugMessage` when that level or `ALL` is enabled.
     * For example, with only `KDC` set, `out(KDC, "x")` prints `levelPrefixes[9]` followed by the
     * prefix and "x". A level of 20 with `ALL` set passes `on` but makes the array lookup throw,
     * so it falls into the catch.
     */
    public void out(final int level, final String debugMessage) {
        if (level != ALL && level != OFF) {
            try {
                if (on(level)) {
                    String print = null;
                    if (this.prefix != null) {
                        print = Krb5Debug.levelPrefixes[level] + this.prefix + debugMessage;
                    }
                    else {
                        print = Krb5Debug.levelPrefixes[level] + debugMessage;
                    }
                    System.out.println(print);
                    System.out.flush();
                }
            }
            catch (Exception gee) {
                // Any failure here turns debugging off for the whole process, not just for this
                // instance, and refreshes the summary text.
                System.out.println(Krb5Debug.messages[17] + gee.toString());
                Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
                buildDescription();
            }
        }
    }
    /**
     * The byte-array variant prints `messages[16]` for a null array, and otherwise a hex dump from
     * `encodeBuffer`. It catches `Throwable` and resets all levels silently, without printing any
     * message.
     */
    public void out(final int level, final byte[] outPacket) {
        if (level != ALL && level != OFF) {
            try {
                if (on(level)) {
                    String temp = null;
                    if (outPacket == null) {
                        if (this.prefix != null) {
                            temp = Krb5Debug.levelPrefixes[level] + this.prefix + Krb5Debug.messages[16];
                        }
                        else {
                            temp = Krb5Debug.levelPrefixes[level] + Krb5Debug.messages[16];
                        }
                    }
                    else {
                        final String outPacketstr = this.hexEncoder.encodeBuffer(outPacket);
                        if (this.prefix != null) {
                            temp = Krb5Debug.levelPrefixes[level] + this.prefix + outPacketstr;
                        }
                        else {
                            temp = Krb5Debug.levelPrefixes[level] + outPacketstr;
                        }
                    }
                    System.out.println(temp);
                    System.out.flush();
                }
            }
            catch (Throwable gee) {
                Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
                buildDescription();
            }
        }
    }
    /**
     * The `prefix` argument is not used. The instance prefix is applied by `out`.
     */
    void logBytes(final int options, final byte[] theBytes, final String prefix) {
        this.out(options, theBytes);
    }
    /**
     * True when any bit from 1 to 13 is set, except `OFF` (2). This means a set holding only the
     * `OFF` bit reads as disabled.
     */
    public static boolean on() {
        return Krb5Debug.enabledLevels.get(ALL) || Krb5Debug.enabledLevels.get(KDC) || Krb5Debug.enabledLevels.get(CCACHE) || Krb5Debug.enabledLevels.get(CONFIG) || Krb5Debug.enabledLevels.get(EXCEPTION) || Krb5Debug.enabledLevels.get(CRYPTO) || Krb5Debug.enabledLevels.get(AS) || Krb5Debug.enabledLevels.get(TGS) || Krb5Debug.enabledLevels.get(KTAB) || Krb5Debug.enabledLevels.get(RCACHE) || Krb5Debug.enabledLevels.get(UTIL) || Krb5Debug.enabledLevels.get(TOOL);
    }
    /**
     * `ALL` overrides the per-level bit. A negative level makes `BitSet.get` throw
     * `IndexOutOfBoundsException`.
     */
    public static boolean on(final int level) {
        return Krb5Debug.enabledLevels.get(level) || Krb5Debug.enabledLevels.get(ALL);
    }
    /**
     * Does not rebuild the summary, so `toString` keeps showing the state from the last call to
     * `buildDescription`.
     */
    public synchronized void set(final int level) {
        if (level == OFF) {
            Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
        }
        else if (isValidFlag(level)) {
            Krb5Debug.enabledLevels.set(level);
        }
    }
    /**
     * The accepted range is 1–13. `OFF` falls inside it, but both `set` and `unset` handle `OFF`
     * before this check is reached.
     */
    private boolean isValidFlag(final int level) {
        return level >= ALL && level <= LAST;
    }
    /**
     * `unset(ALL)` clears every level, not only the `ALL` bit, while `unset(OFF)` does nothing.
     */
    public void unset(final int level) {
        if (level == OFF) {
            return;
        }
        if (level == ALL) {
            Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
        }
        else if (isValidFlag(level)) {
            Krb5Debug.enabledLevels.clear(level);
        }
    }
    @Override
	public String toString() {
        return Krb5Debug.description;
    }
    /**
     * Starts from `messages[10]`. If `ALL` is set it adds a single fixed phrase, if nothing counts
     * as on it adds another, and otherwise it appends one phrase per enabled level in a fixed
     * order. For example, with `KDC` and `AS` set, the result is `messages[10] + messages[12] +
     * messages[9]`.
     */
    private static synchronized void buildDescription() {
        final String intro = Krb5Debug.messages[10];
        if (Krb5Debug.enabledLevels.get(ALL)) {
            Krb5Debug.description = intro + Krb5Debug.messages[6];
        }
        else if (!on()) {
            Krb5Debug.description = intro + Krb5Debug.messages[2];
        }
        else {
            final StringBuffer desc = new StringBuffer(intro);
            if (Krb5Debug.enabledLevels.get(KDC)) {
                desc.append(Krb5Debug.messages[12]);
            }
            if (Krb5Debug.enabledLevels.get(CONFIG)) {
                desc.append(Krb5Debug.messages[8]);
            }
            if (Krb5Debug.enabledLevels.get(EXCEPTION)) {
                desc.append(Krb5Debug.messages[4]);
            }
            if (Krb5Debug.enabledLevels.get(CCACHE)) {
                desc.append(Krb5Debug.messages[14]);
            }
            if (Krb5Debug.enabledLevels.get(AS)) {
                desc.append(Krb5Debug.messages[9]);
            }
            if (Krb5Debug.enabledLevels.get(TGS)) {
                desc.append(Krb5Debug.messages[5]);
            }
            if (Krb5Debug.enabledLevels.get(CRYPTO)) {
                desc.append(Krb5Debug.messages[1]);
            }
            if (Krb5Debug.enabledLevels.get(KTAB)) {
                desc.append(Krb5Debug.messages[11]);
            }
            if (Krb5Debug.enabledLevels.get(RCACHE)) {
                desc.append(Krb5Debug.messages[7]);
            }
            if (Krb5Debug.enabledLevels.get(UTIL)) {
                desc.append(Krb5Debug.messages[3]);
            }
            if (Krb5Debug.enabledLevels.get(TOOL)) {
                desc.append(Krb5Debug.messages[13]);
            }
            // If the text ends in a space, that trailing space is replaced by a closing bracket.
            final int end = desc.length() - 1;
            final char lastChar = desc.charAt(end);
            if (lastChar == ' ') {
                desc.setCharAt(end, ']');
            }
            else {
                desc.append("");
            }
            Krb5Debug.description = desc.toString();
        }
    }
    /**
     * `EXCEPTION` prints regardless of which bits are set. Other levels need `on(level)` to be
     * true. The output is `e.toString()` without any level prefix or instance prefix, and a null
     * exception is ignored.
     */
    public void out(final int level, final Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (level != EXCEPTION && !on(level)) {
                return;
            }
            System.out.println(e.toString());
            System.out.flush();
        }
        catch (Exception gee) {
            System.out.println(Krb5Debug.messages[15] + gee.toString());
            Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
            buildDescription();
        }
    }
    /**
     * The prefix line goes to standard output, but `printStackTrace` writes the trace to standard
     * error. `EXCEPTION` bypasses the enabled check just as in `out(int, Exception)`.
     */
    public void exception(final int level, final Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (level != EXCEPTION && !on(level)) {
                return;
            }
            String print = null;
            if (this.prefix != null) {
                print = Krb5Debug.levelPrefixes[level] + this.prefix;
            }
            else {
                print = Krb5Debug.levelPrefixes[level];
            }
            System.out.println(print);
            // Because the trace goes to standard error, it can interleave differently from the
            // prefix line printed on standard output.
            e.printStackTrace();
            System.out.flush();
        }
        catch (Exception gee) {
            System.out.println(Krb5Debug.messages[0] + gee.toString());
            Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
            buildDescription();
        }
    }
    /**
     * A null configuration sets only the `OFF` bit, which `on()` ignores, so nothing prints.
     * Otherwise the string is split on the characters in `messages[31]` and each token is matched
     * case-insensitively. For example, tokens matching `messages[34]` and `messages[21]` set bits
     * 9 and 4.
     */
    private static void parseOptions() {
        if (Krb5Debug.debugConfig == null) {
            Krb5Debug.enabledLevels.set(OFF);
        }
        else {
            final StringTokenizer tokens = new StringTokenizer(Krb5Debug.debugConfig, Krb5Debug.messages[31]);
            while (tokens.hasMoreTokens()) {
                final String token = tokens.nextToken();
                // Clears every level and stops reading. The `KDC` default below then applies.
                if (token.equalsIgnoreCase(Krb5Debug.messages[25])) {
                    Krb5Debug.enabledLevels = new BitSet(LEVEL_COUNT);
                    break;
                }
                // Sets `ALL` and stops reading. Bits set by earlier tokens remain.
                if (token.equalsIgnoreCase(Krb5Debug.messages[19])) {
                    Krb5Debug.enabledLevels.set(ALL);
                    break;
                }
                if (token.equalsIgnoreCase(Krb5Debug.messages[34])) {
                    Krb5Debug.enabledLevels.set(KDC);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[27])) {
                    Krb5Debug.enabledLevels.set(CCACHE);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[21])) {
                    Krb5Debug.enabledLevels.set(AS);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[36])) {
                    Krb5Debug.enabledLevels.set(TGS);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[29])) {
                    Krb5Debug.enabledLevels.set(CRYPTO);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[23]) || token.equalsIgnoreCase(Krb5Debug.messages[18])) {
                    Krb5Debug.enabledLevels.set(CONFIG);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[32])) {
                    Krb5Debug.enabledLevels.set(KTAB);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[26]) || token.equalsIgnoreCase(Krb5Debug.messages[20])) {
                    Krb5Debug.enabledLevels.set(EXCEPTION);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[35])) {
                    Krb5Debug.enabledLevels.set(RCACHE);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[28])) {
                    Krb5Debug.enabledLevels.set(UTIL);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[22]) || token.equalsIgnoreCase(Krb5Debug.messages[37])) {
                    Krb5Debug.enabledLevels.set(TOOL);
                }
                else {
                    // Unrecognised tokens are skipped. The listed tokens instead print
                    // `exitMessage` and end the JVM with status 0 while the class is still
                    // initialising.
                    if (!token.equalsIgnoreCase(Krb5Debug.messages[30]) && !token.equalsIgnoreCase(Krb5Debug.messages[24]) && !token.equalsIgnoreCase("") && !token.equalsIgnoreCase(Krb5Debug.messages[33])) {
                        continue;
                    }
                    System.out.println(Krb5Debug.exitMessage);
                    System.out.flush();
                    System.exit(0);
                }
            }
            // A configuration that enables nothing, including one that only contains the clearing
            // token, falls back to `KDC` alone.
            if (Krb5Debug.enabledLevels.isEmpty()) {
                Krb5Debug.enabledLevels.set(KDC);
            }
        }
    }
    // A single-character string gets its character masked with 0x40.
    private static char[] prepareChars(final String text) {
        final char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x40;
        return chars;
    }
    // XORs every character with a five-value repeating key and interns the result.
    private static String decodeString(final char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
