package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    private HexDumpEncoder hexEncoder;
    private String prefix;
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
    public static final int LAST = 13;
    private static final int LEVEL_COUNT = 14;
    private static BitSet enabledLevels;
    private static String debugConfig;
    private static String exitMessage;
    private static String description;
    private static final String[] levelPrefixes;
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
        Krb5Debug.enabledLevels = new BitSet(14);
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
            Krb5Debug.debugConfig = (String) AccessController.doPrivileged(new DebugConfigAction());
            parseOptions();
            buildDescription();
        }
        catch (Exception e) {
            System.err.println(decodeString(prepareChars("")) + e.toString());
            Krb5Debug.enabledLevels.set(9);
            Krb5Debug.debugConfig = null;
        }
    }
    public Krb5Debug() {
        this(null);
    }
    public Krb5Debug(final String prefix) {
        this.hexEncoder = new HexDumpEncoder();
        if (prefix != null) {
            this.prefix = prefix;
        }
        else {
            this.prefix = "";
        }
    }
    public void out(final int level, final String debugMessage) {
        if (level != 1 && level != 2) {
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
                System.out.println(Krb5Debug.messages[17] + gee.toString());
                Krb5Debug.enabledLevels = new BitSet(14);
                buildDescription();
            }
        }
    }
    public void out(final int level, final byte[] outPacket) {
        if (level != 1 && level != 2) {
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
                Krb5Debug.enabledLevels = new BitSet(14);
                buildDescription();
            }
        }
    }
    void logBytes(final int options, final byte[] theBytes, final String prefix) {
        this.out(options, theBytes);
    }
    public static boolean on() {
        return Krb5Debug.enabledLevels.get(1) || Krb5Debug.enabledLevels.get(9) || Krb5Debug.enabledLevels.get(3) || Krb5Debug.enabledLevels.get(5) || Krb5Debug.enabledLevels.get(6) || Krb5Debug.enabledLevels.get(7) || Krb5Debug.enabledLevels.get(4) || Krb5Debug.enabledLevels.get(11) || Krb5Debug.enabledLevels.get(8) || Krb5Debug.enabledLevels.get(10) || Krb5Debug.enabledLevels.get(13) || Krb5Debug.enabledLevels.get(12);
    }
    public static boolean on(final int level) {
        return Krb5Debug.enabledLevels.get(level) || Krb5Debug.enabledLevels.get(1);
    }
    public synchronized void set(final int level) {
        if (level == 2) {
            Krb5Debug.enabledLevels = new BitSet(14);
        }
        else if (isValidFlag(level)) {
            Krb5Debug.enabledLevels.set(level);
        }
    }
    private boolean isValidFlag(final int level) {
        return level >= 1 && level <= 13;
    }
    public void unset(final int level) {
        if (level == 2) {
            return;
        }
        if (level == 1) {
            Krb5Debug.enabledLevels = new BitSet(14);
        }
        else if (isValidFlag(level)) {
            Krb5Debug.enabledLevels.clear(level);
        }
    }
    @Override
	public String toString() {
        return Krb5Debug.description;
    }
    private static synchronized void buildDescription() {
        final String intro = Krb5Debug.messages[10];
        if (Krb5Debug.enabledLevels.get(1)) {
            Krb5Debug.description = intro + Krb5Debug.messages[6];
        }
        else if (!on()) {
            Krb5Debug.description = intro + Krb5Debug.messages[2];
        }
        else {
            final StringBuffer desc = new StringBuffer(intro);
            if (Krb5Debug.enabledLevels.get(9)) {
                desc.append(Krb5Debug.messages[12]);
            }
            if (Krb5Debug.enabledLevels.get(5)) {
                desc.append(Krb5Debug.messages[8]);
            }
            if (Krb5Debug.enabledLevels.get(6)) {
                desc.append(Krb5Debug.messages[4]);
            }
            if (Krb5Debug.enabledLevels.get(3)) {
                desc.append(Krb5Debug.messages[14]);
            }
            if (Krb5Debug.enabledLevels.get(4)) {
                desc.append(Krb5Debug.messages[9]);
            }
            if (Krb5Debug.enabledLevels.get(11)) {
                desc.append(Krb5Debug.messages[5]);
            }
            if (Krb5Debug.enabledLevels.get(7)) {
                desc.append(Krb5Debug.messages[1]);
            }
            if (Krb5Debug.enabledLevels.get(8)) {
                desc.append(Krb5Debug.messages[11]);
            }
            if (Krb5Debug.enabledLevels.get(10)) {
                desc.append(Krb5Debug.messages[7]);
            }
            if (Krb5Debug.enabledLevels.get(13)) {
                desc.append(Krb5Debug.messages[3]);
            }
            if (Krb5Debug.enabledLevels.get(12)) {
                desc.append(Krb5Debug.messages[13]);
            }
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
    public void out(final int level, final Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (level != 6 && !on(level)) {
                return;
            }
            System.out.println(e.toString());
            System.out.flush();
        }
        catch (Exception gee) {
            System.out.println(Krb5Debug.messages[15] + gee.toString());
            Krb5Debug.enabledLevels = new BitSet(14);
            buildDescription();
        }
    }
    public void exception(final int level, final Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (level != 6 && !on(level)) {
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
            e.printStackTrace();
            System.out.flush();
        }
        catch (Exception gee) {
            System.out.println(Krb5Debug.messages[0] + gee.toString());
            Krb5Debug.enabledLevels = new BitSet(14);
            buildDescription();
        }
    }
    private static void parseOptions() {
        if (Krb5Debug.debugConfig == null) {
            Krb5Debug.enabledLevels.set(2);
        }
        else {
            final StringTokenizer tokens = new StringTokenizer(Krb5Debug.debugConfig, Krb5Debug.messages[31]);
            while (tokens.hasMoreTokens()) {
                final String token = tokens.nextToken();
                if (token.equalsIgnoreCase(Krb5Debug.messages[25])) {
                    Krb5Debug.enabledLevels = new BitSet(14);
                    break;
                }
                if (token.equalsIgnoreCase(Krb5Debug.messages[19])) {
                    Krb5Debug.enabledLevels.set(1);
                    break;
                }
                if (token.equalsIgnoreCase(Krb5Debug.messages[34])) {
                    Krb5Debug.enabledLevels.set(9);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[27])) {
                    Krb5Debug.enabledLevels.set(3);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[21])) {
                    Krb5Debug.enabledLevels.set(4);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[36])) {
                    Krb5Debug.enabledLevels.set(11);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[29])) {
                    Krb5Debug.enabledLevels.set(7);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[23]) || token.equalsIgnoreCase(Krb5Debug.messages[18])) {
                    Krb5Debug.enabledLevels.set(5);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[32])) {
                    Krb5Debug.enabledLevels.set(8);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[26]) || token.equalsIgnoreCase(Krb5Debug.messages[20])) {
                    Krb5Debug.enabledLevels.set(6);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[35])) {
                    Krb5Debug.enabledLevels.set(10);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[28])) {
                    Krb5Debug.enabledLevels.set(13);
                }
                else if (token.equalsIgnoreCase(Krb5Debug.messages[22]) || token.equalsIgnoreCase(Krb5Debug.messages[37])) {
                    Krb5Debug.enabledLevels.set(12);
                }
                else {
                    if (!token.equalsIgnoreCase(Krb5Debug.messages[30]) && !token.equalsIgnoreCase(Krb5Debug.messages[24]) && !token.equalsIgnoreCase("") && !token.equalsIgnoreCase(Krb5Debug.messages[33])) {
                        continue;
                    }
                    System.out.println(Krb5Debug.exitMessage);
                    System.out.flush();
                    System.exit(0);
                }
            }
            if (Krb5Debug.enabledLevels.isEmpty()) {
                Krb5Debug.enabledLevels.set(9);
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
