/*
 * Keeps a per-instance set of debug category flags and prints category-prefixed messages or hex
 * dumps to System.out for the categories that are switched on. The option text comes from a system
 * property that is read once per class load under a privileged action and shared by every
 * instance. Each constructor parses that text into a BitSet unless it is handed a ready set. Any
 * failure while printing empties the set, which silences that instance from then on.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug { 
	/**
	 * Each option constant is both a bit position in the options BitSet and an index into
	 * prefixes; no constant uses index 0.
	 */
	public final static int OPTS_ALL			= 1;
	public final static int OPTS_OFF			= 2;
	public final static int OPTS_CAT_APPLICATION= 3;
	public final static int OPTS_CAT_CONTEXT	= 4;
	public final static int OPTS_CAT_CREDENTIAL	= 5;
	public final static int OPTS_CAT_MARSHAL	= 6;
	public final static int OPTS_CAT_MIC		= 7;
	public final static int OPTS_CAT_PROVIDER	= 8;
	public final static int OPTS_CAT_WRAP	    = 9;
	public final static int OPTS_CAT_UNMARSHAL	= 10;
	public final static int OPTS_CAT_QOP		= 11;

	/**
	 * 12 covers indices 0 through 11, so every option constant fits; it is only a size hint to
	 * BitSet.
	 */
	private final int optionCount = 12;
	private BitSet options;
	private HexDumpEncoder encoder;

	/**
	 * Null when the property is absent or could not be read, and parseOptions then enables only
	 * the application category.
	 */
	private static String optionsProperty;
	private static String exitMessage;
	private static final String[] prefixes;

	static
	{
		// out() indexes this table by its mask argument, so a mask outside 0..11 raises an
		// exception that out() catches.
		prefixes = new String[]{

		/* 0 */decodeString(decodeChars("")),
		/* 1 */decodeString(decodeChars("")),
		/* 2 */decodeString(decodeChars("")),
		/* 3 */decodeString(decodeChars("")),
		/* 4 */decodeString(decodeChars("")),
		/* 5 */decodeString(decodeChars("")),
		/* 6 */decodeString(decodeChars("")),
		/* 7 */decodeString(decodeChars("")),
		/* 8 */decodeString(decodeChars("")),
		/* 9 */decodeString(decodeChars("")),
		/* 10*/decodeString(decodeChars("")),
		/* 11*/decodeString(decodeChars("")), };
	}

	/**
	 * Lookup table indexed by position. parseOptions compares tokens against these entries, and
	 * several entries can select the same category.
	 */
	private static final String[] strings = {

	/*0*/decodeString(decodeChars("")),
	/*1*/decodeString(decodeChars("")),
	/*2*/decodeString(decodeChars("")),
	/*3*/decodeString(decodeChars("")),
	/*4*/decodeString(decodeChars("")),
	/*5*/decodeString(decodeChars("")),
	/*6*/decodeString(decodeChars("")),
	/*7*/decodeString(decodeChars("")),
	/*8*/decodeString(decodeChars("")),
	/*9*/decodeString(decodeChars("")),
	/*10*/decodeString(decodeChars("")),
	/*11*/decodeString(decodeChars("")),
	/*12*/decodeString(decodeChars("")),
	/*13*/decodeString(decodeChars("")),
	/*14*/decodeString(decodeChars("")),
	/*15*/decodeString(decodeChars("")),
	/*16*/decodeString(decodeChars("")),
	/*17*/decodeString(decodeChars("")),
	/*18*/decodeString(decodeChars("")),
	/*19*/decodeString(decodeChars("")),
	/*20*/decodeString(decodeChars("")),
	/*21*/decodeString(decodeChars("")),
	/*22*/decodeString(decodeChars("")),
	/*23*/decodeString(decodeChars("")),
	/*24*/decodeString(decodeChars("")),
	/*25*/decodeString(decodeChars("")),
	/*26*/decodeString(decodeChars("")),
	/*27*/decodeString(decodeChars("")),
	/*28*/decodeString(decodeChars("")),
	/*29*/decodeString(decodeChars("")),
	/*30*/decodeString(decodeChars("")),
	/*31*/decodeString(decodeChars("")),
	/*32*/decodeString(decodeChars("")),
	/*33*/decodeString(decodeChars("")),
	/*34*/decodeString(decodeChars("")),
	/*35*/decodeString(decodeChars("")),
	/*36*/decodeString(decodeChars("")) };

	static {

		try {
			// doPrivileged performs the read with this class's own permissions rather than being
			// limited by callers further down the stack.
			optionsProperty = AccessController
					.doPrivileged(new DebugPropertyAction());
		} catch (Exception e) {
			// A failed read is reported and then treated exactly like an absent property.
			System.err.println(
					decodeString(decodeChars("")) + e.toString());
			optionsProperty = null;
		}

		exitMessage = decodeString(decodeChars(""));

		// Compared case-insensitively against the same entry that parseOptions maps to OPTS_ALL. A
		// null property simply makes the test false.
		if (strings[18].equalsIgnoreCase(optionsProperty)) {
			System.out.println(
					decodeString(decodeChars("")) + getImplVersion(
							decodeString(decodeChars("")))
							);
		}

	}

	public Debug() {
		options = new BitSet(optionCount);
		encoder = new HexDumpEncoder();

		try {
			// If parsing fails, the set is replaced with an empty one, so all output stays off.
			parseOptions();
		} catch (Exception e) {
			System.out.println(strings[2] + e.toString());
			options = new BitSet(optionCount);
		}

	}

	/**
	 * A non-null argument is stored by reference, not copied, so later set or unset calls also
	 * change the caller's BitSet; a null argument falls back to the property.
	 */
	public Debug(BitSet options) {
		this.options = new BitSet(optionCount);
		encoder = new HexDumpEncoder();

		try {
			if (options != null)
				this.options = options;
			else
				parseOptions();
		} catch (Exception e) {
			System.out.println(strings[2] + e.toString());
			new BitSet(optionCount);
		}
	}

	public void out(int mask, String message) {
		// OPTS_OFF and OPTS_ALL are switches rather than categories to print under, so passing
		// either as the mask prints nothing.
		if (mask == OPTS_OFF || mask == OPTS_ALL)
			return;

		try {
			if (on(mask)) {
				// For example, mask 4 (OPTS_CAT_CONTEXT) prints prefixes[4] followed by the
				// message when bit 4 or bit 1 is set.
				System.out.println(prefixes[mask] + message);
				System.out.flush();
			}
		} catch (Exception e) {
			// An exception here, such as an out-of-range mask, is reported and clears every option
			// on this instance.
			System.out.println(strings[14] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	public void out(int mask, byte[] ba) {
		if (mask == OPTS_OFF || mask == OPTS_ALL)
			return;

		try {
			if (on(mask)) {
				if (ba != null) {
					// HexDumpEncoder renders the bytes as a hex dump; a null array prints the
					// fixed text strings[1] in its place.
					String hexOctets = encoder.encodeBuffer(ba);
					System.out.println(prefixes[mask] + hexOctets);
					System.out.flush();
				} else {
					System.out.println(prefixes[mask] + strings[1]);
					System.out.flush();
				}
			}
		} catch (Throwable e) {
			// Every Throwable is swallowed without output, and logging is switched off for this
			// instance.
			options = new BitSet(optionCount);
		}
	}

	/**
	 * msg is ignored; only the bytes are printed, under the given category.
	 */
	void logBytes(int prefix, byte[] bytes, String msg) {
		out(prefix, bytes);
	}

	public boolean on() {
		// True if OPTS_ALL or any category bit is set. The OPTS_OFF bit is not consulted.
		return options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
				|| options.get(OPTS_CAT_CONTEXT)
				|| options.get(OPTS_CAT_CREDENTIAL)
				|| options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP)
				|| options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP);
	}

	public boolean on(int option) {
		// OPTS_ALL overrides the individual bit, so on(x) is true for any x once ALL is set.
		return options.get(option) || options.get(OPTS_ALL);
	}

	public void set(int option) {
		// OPTS_OFF replaces the set with an empty one instead of setting bit 2.
		if (option == OPTS_OFF) {
			options = new BitSet(optionCount);
			return;
		}

		options.set(option);
	}

	public void unset(int option) {
		if (option == OPTS_OFF)
			return;

		// Unsetting OPTS_ALL clears every category as well, not just bit 1.
		if (option == OPTS_ALL) {
			options = new BitSet(optionCount);
		} else {
			options.clear(option);
		}
	}


	public String toString() {
		String result = getClass().getName() + "";

		// With ALL set, a localized summary is returned; with nothing set, a different localized
		// text; otherwise one label per enabled category is appended in a fixed order.
		if (options.get(OPTS_ALL)) {
			PropertyResource nl = PropertyResource.getGeneralInstance();
			result += nl.getString(strings[9]) + "";
			return result;
		}

		if (!on()) {
			PropertyResource nl = PropertyResource.getGeneralInstance();
			result += nl.getString(strings[3]) + "";
			return result;
		}

		if (options.get(OPTS_CAT_APPLICATION))
			result += strings[11];
		if (options.get(OPTS_CAT_CONTEXT))
			result += strings[7];
		if (options.get(OPTS_CAT_CREDENTIAL))
			result += strings[4];
		if (options.get(OPTS_CAT_MARSHAL))
			result += strings[12];
		if (options.get(OPTS_CAT_MIC))
			result += strings[8];
		if (options.get(OPTS_CAT_PROVIDER))
			result += strings[5];
		if (options.get(OPTS_CAT_WRAP))
			result += strings[13];
		if (options.get(OPTS_CAT_UNMARSHAL))
			result += strings[10];
		if (options.get(OPTS_CAT_QOP))
			result += strings[6];

		result += "";
		return result;
	}

	private void parseOptions() {
		if (optionsProperty == null) {
			options.set(OPTS_CAT_APPLICATION);
			return;
		}

		String tok = null;

		// Every character of strings[31] acts as a token delimiter.
		StringTokenizer tokenizer = new StringTokenizer(optionsProperty,
				strings[31]);

		while (tokenizer.hasMoreTokens()) {
			tok = tokenizer.nextToken();

			// This token discards all categories set by earlier tokens and stops, so tokens after
			// it are never read.
			if (tok.equalsIgnoreCase(strings[24])) {
				options = new BitSet(optionCount);
				return;
			}

			else if (tok.equalsIgnoreCase(strings[18])) {
				// Stops parsing and keeps any bits already set by earlier tokens.
				options.set(OPTS_ALL);
				return;
			}

			else if (tok.equalsIgnoreCase(strings[34])
					|| tok.equalsIgnoreCase(strings[11])) {
				options.set(OPTS_CAT_APPLICATION);
			}

			else if (tok.equalsIgnoreCase(strings[27])
					|| tok.equalsIgnoreCase(strings[21])) {
				options.set(OPTS_CAT_CONTEXT);
			}

			else if (tok.equalsIgnoreCase(strings[15])) {
				options.set(OPTS_CAT_WRAP);
			}

			else if (tok.equalsIgnoreCase(strings[30])) {
				options.set(OPTS_CAT_MIC);
			}

			else if (tok.equalsIgnoreCase(strings[23])
					|| tok.equalsIgnoreCase(strings[17])) {
				options.set(OPTS_CAT_MARSHAL);
			}

			else if (tok.equalsIgnoreCase(strings[33])
					|| tok.equalsIgnoreCase(strings[26])) {
				options.set(OPTS_CAT_UNMARSHAL);
			}

			else if (tok.equalsIgnoreCase(strings[20])
					|| tok.equalsIgnoreCase(strings[36])
					|| tok.equalsIgnoreCase(strings[29])
					|| tok.equalsIgnoreCase(strings[22])) {
				options.set(OPTS_CAT_PROVIDER);
			}

			else if (tok.equalsIgnoreCase(strings[16])
					|| tok.equalsIgnoreCase(strings[32])
					|| tok.equalsIgnoreCase(strings[25])
					|| tok.equalsIgnoreCase(strings[19])) {
				options.set(OPTS_CAT_CREDENTIAL);
			}

			else if (tok.equalsIgnoreCase(strings[35])) {
				options.set(OPTS_CAT_QOP);
			}

			else if (tok.equalsIgnoreCase(strings[28])) {
				// Reaching this token prints exitMessage and ends the whole JVM with status 1
				// during Debug construction.
				System.out.println(exitMessage);
				System.out.flush();
				System.exit(1);
			}

		}

		// Unrecognized tokens are ignored. If none matched, the application category is enabled,
		// as it is for a missing property.
		if (options.isEmpty())
			options.set(OPTS_CAT_APPLICATION);
	}

	/**
	 * Loads the named class, reads its package's implementation version and keeps the text after
	 * the first separator. Any failure, such as a missing class, package or version, leaves the
	 * default strings[0].
	 */
	private static String getImplVersion(String pkgName) {

		String result = strings[0];

		try {
			String value = Class.forName(pkgName).getPackage()
					.getImplementationVersion();

			result = value.substring(value.indexOf("") + 1);
		} catch (Exception e) {
		}
		return result;
	}

	// Single-character strings get an extra XOR on their only character.
	private static char[] decodeChars(String s) {
		char[] ret = s.toCharArray();
		if (ret.length == 1) {
			ret[0] ^= 0x75;
		}
		return ret;
	}

	/**
	 * Modifies the given array in place, XOR-ing each character with one of five keys chosen by
	 * index modulo 5. For example, index 7 gives 7 % 5 = 2 and uses key 92. The result is
	 * interned, so equal entries share one String.
	 */
	private static String decodeString(char[] ca) {
		char[] ret = ca;
		for (int i = 0; i < ret.length; i++) {
			switch (i % 5) {
				case 0:	ret[i] ^= 69; break;
				case 1:	ret[i] ^= 32; break;
				case 2:	ret[i] ^= 92; break;
				case 3:	ret[i] ^= 61; break;
				default: ret[i] ^= 117;
			}
		}
		return new String(ret).intern();
	}
}
