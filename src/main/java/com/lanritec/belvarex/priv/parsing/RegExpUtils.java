package com.lanritec.belvarex.priv.parsing;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Static service methods for helping with regular expressions.
 */

public class RegExpUtils {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: RegExpUtils.java,v 1.2 2006/04/26 21:06:02 devtwo Exp $");

	/**
	 * Tables are indexed by char value; only chars below 256 can be escaped, and a null entry
	 * means the char is left as is.
	 */
	private static final String[] oRegExpEscapeTable = new String[256];

	private static final String[] oReplacementEscapeTable;
	
	private static final String[] oJavaStringEscapeTable;

	static {
		oRegExpEscapeTable[0x07] = "\\a";
		oRegExpEscapeTable[0x08] = "\\b";
		oRegExpEscapeTable[0x09] = "\\t";
		// CR and LF are escaped like the other control chars, so a line break in
		// the input matches itself.
		oRegExpEscapeTable[0x0D] = "\\r";  // \r
		oRegExpEscapeTable[0x0B] = "\\v";
		oRegExpEscapeTable[0x0C] = "\\f";
		oRegExpEscapeTable[0x0A] = "\\n";  // \n
		
		oRegExpEscapeTable['\\'] = "\\\\";
		oRegExpEscapeTable['$'] = "\\$";

		oRegExpEscapeTable['('] = "\\(";
		oRegExpEscapeTable[')'] = "\\)";
		oRegExpEscapeTable['*'] = "\\*";
		oRegExpEscapeTable['+'] = "\\+";
		oRegExpEscapeTable['-'] = "\\-";
		oRegExpEscapeTable['.'] = "\\.";
		oRegExpEscapeTable['<'] = "\\<";
		oRegExpEscapeTable['='] = "\\=";
		oRegExpEscapeTable['?'] = "\\?";

		oRegExpEscapeTable['['] = "\\[";
		oRegExpEscapeTable[']'] = "\\]";
		oRegExpEscapeTable['^'] = "\\^";

		oRegExpEscapeTable['|'] = "\\|";

		oRegExpEscapeTable['{'] = "\\{";
		oRegExpEscapeTable['}'] = "\\}";

		oRegExpEscapeTable['#'] = "\\#";

		// Only backslash and dollar carry meaning in a Matcher replacement string.
		oReplacementEscapeTable = new String[256];

		oReplacementEscapeTable['\\'] = "\\\\";
		oReplacementEscapeTable['$'] = "\\$";

		oJavaStringEscapeTable = new String[256];
		oJavaStringEscapeTable[0x08] = "\\b";
		oJavaStringEscapeTable[0x09] = "\\t";
		oJavaStringEscapeTable[0x0A] = "\\n";
		oJavaStringEscapeTable[0x0C] = "\\f";
		oJavaStringEscapeTable[0x0D] = "\\r";
		oJavaStringEscapeTable['\"'] = "\\\"";
		oJavaStringEscapeTable['\''] = "\\\'";
		oJavaStringEscapeTable['\\'] = "\\\\";
	}

	/**
	 * Used to escape a string in-place of all regular expression non-literal
	 *  (and therefore meta-characters) characters.
	 */
	public static void escapeRegExpCharacters(StringBuilder aInput) {
		if (aInput == null) {
			return;
		}

		for (int i = 0; i < aInput.length(); i++) {
			char cTemp = aInput.charAt(i);

			// Chars of 256 and above are passed through unchanged.
			if (cTemp < 256) {
				String sReplacement = oRegExpEscapeTable[cTemp];

				if (sReplacement != null) {
					// Replacing one char with a longer string shifts the rest of the buffer; the
					// index skip below keeps the new chars from being scanned again. For example,
					// "a$b" becomes "a\$b" and scanning resumes at 'b'.
					aInput.replace(i, (i+1), sReplacement);
					// skip past the replacement; the loop increment adds the last step
					i += sReplacement.length() - 1;
				}
			}
		}
	}


	/**
	 * Used to escape a string in-place of all characters that would have special
	 *  meaning to something that parsed it as a replacement string.
	 */
	public static void escapeReplacementCharacters(StringBuilder aInput) {
		if (aInput == null) {
			return;
		}

		for (int i = 0; i < aInput.length(); i++) {
			char cTemp = aInput.charAt(i);

			if (cTemp < 256) {
				String sReplacement = oReplacementEscapeTable[cTemp];

				if (sReplacement != null) {
					aInput.replace(i, (i+1), sReplacement);
					i += sReplacement.length() - 1;
				}
			}
		}
	}

	/**
	 * Used to escape a string in-place of all characters that would have special
	 *  meaning to Java if the value were put in quotes such as "thekey".
	 * 
	 * Characters not in the table <b>will not be escaped or converted</b>.
	 */
	public static void escapeJavaStringCharacters(StringBuilder aInput) {
		if (aInput == null) {
			return;
		}

		for (int i = 0; i < aInput.length(); i++) {
			char cTemp = aInput.charAt(i);

			if (cTemp < 256) {
				String sReplacement = oJavaStringEscapeTable[cTemp];

				if (sReplacement != null) {
					aInput.replace(i, (i+1), sReplacement);
					i += sReplacement.length() - 1;
				}
			}
		}
	}
}
