/*
 * Maps one token string to its Token kind; the class is a stateless singleton, so getInstance
 * always returns the same object.
 */
package com.lanritec.platform.presence.query;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Tells the kinds of the tokens of a presence query expression, such as "A AND (B OR C)": the
 * clause identifiers (VAR) that the query clauses must match, the logical operators and the
 * parentheses.
 */
public class PresenceQueryValidator {

	private static final String VERSION = ModuleVersion.register("$Id: $");

	public enum Token {
		VAR, AND, OR, NOT, OPEN_PARENTHESIS, CLOSE_PARENTHESIS
	}

	private static final PresenceQueryValidator INSTANCE = new PresenceQueryValidator();

	private PresenceQueryValidator() {
	}

	public static PresenceQueryValidator getInstance() {
		return INSTANCE;
	}

	/**
	 * Operators are matched ignoring case; anything else than an operator or a parenthesis is a
	 * clause identifier.
	 */
	public Token classifyToken(String aToken) {
		// A null token matches none of the checks and is classed as VAR.
		if ("(".equals(aToken)) {
			return Token.OPEN_PARENTHESIS;
		}
		if (")".equals(aToken)) {
			return Token.CLOSE_PARENTHESIS;
		}
		// Only whole tokens match: "and" and "And" give AND, while "ANDROID" gives VAR.
		if ("AND".equalsIgnoreCase(aToken)) {
			return Token.AND;
		}
		if ("OR".equalsIgnoreCase(aToken)) {
			return Token.OR;
		}
		if ("NOT".equalsIgnoreCase(aToken)) {
			return Token.NOT;
		}
		return Token.VAR;
	}
}
