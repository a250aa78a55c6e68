/*
 * Turns a query string into a flat list of word and parenthesis tokens in one left-to-right pass.
 * The letters and digits of the current word stay in a buffer until a blank, a parenthesis or the
 * end of the string closes it. PresenceQueryValidator.classifyToken then tells each token's kind.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a presence query expression into its tokens: words (clause identifiers and the logical
 * operators) and parentheses, which need no spaces around them; "A AND(B OR C)" gives
 * [A, AND, (, B, OR, C, )]. The query engines join the tokens again into their filter logic.
 */
public final class PresenceQueryTokenizer {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	private PresenceQueryTokenizer() {
	}

	/**
	 * @throws PresenceRuntimeException for a character that is no letter, digit, blank or
	 *         parenthesis
	 */
	public static List<String> tokenizeExpression(String aExpression) {
		List<String> tokens = new ArrayList<>();
		// A null expression gives an empty list, as does an empty or all-blank one.
		if (aExpression == null) {
			return tokens;
		}
		StringBuilder word = new StringBuilder();
		for (char c : aExpression.toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				word.append(c);
				continue;
			}
			// The word is flushed before the parenthesis is added, so "AND(" gives AND and then
			// "(".
			if (word.length() > 0) {
				tokens.add(word.toString());
				word.setLength(0);
			}
			if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
			} else if (!Character.isWhitespace(c)) {
				throw new PresenceRuntimeException("Invalid character '" + c + "' in presence query: " + aExpression);
			}
		}
		if (word.length() > 0) {
			tokens.add(word.toString());
		}
		return tokens;
	}
}
