/*
 * Defines the token codes 1 and 3 through 10 for a lexer that reads parentheses, the logical
 * operators LOR, LAND and LNOT, identifiers and whitespace.
 */
package com.lanritec.belvarex.engine.translator;

public interface WhenRuleLexerTokenTypes {
	public static final int EOF = 1;
	public static final int NULL_TREE_LOOKAHEAD = 3;
	public static final int LPAREN = 4;
	public static final int RPAREN = 5;
	public static final int LOR = 6;
	public static final int LAND = 7;
	public static final int LNOT = 8;
	public static final int IDENT = 9;
	public static final int WS = 10;
}
