/*
 * Lists the token and node type codes for the expression language, from end of input through
 * structural nodes, operators, separators, literals and lexer helpers. The name-to-number table is
 * identical to PegaELCodeGeneratorTokenTypes entry for entry, so a code stored on a node means the
 * same thing whichever interface is used to read it.
 */
package com.lanritec.belvarex.engine.translator;

public interface PegaELTokenTypes {
	public static final String COPYRIGHT = "Copyright (c) 2003 Example Corp.";
	public static final String VERSION = "$Id: PegaELTokenTypes.java,v 1.17 2006/06/09 15:13:24 rroe Exp $";

	/**
	 * Codes 1 and 3 sit below the rest, which start at 4; the value 2 is left unused.
	 */
	public final static int EOF = 1;
	public final static int NULL_TREE_LOOKAHEAD = 3;

	// imaginary concepts
	public final static int EXPRESSION = 4;
	/**
	 * Structural node codes run from 4 to 22, with TRUE and FALSE closing the group as node kinds
	 * of their own.
	 */
	public final static int EXPRESSION_LIST = 5;
	public final static int NORMAL_FUNCTION_INVOCATION = 6;
	public final static int NAMESPACE_QUALIFIED_FUNCTION_INVOCATION = 7;
	public final static int NAMESPACE = 8;
	public final static int REFERENCE = 9;
	public final static int SELECTOR = 10;
	public final static int PREFIX = 11;
	public final static int SUFFIX = 12;
	public final static int NAME = 13;
	public final static int FUNCTION_NAME = 14;
	public final static int RULESET = 15;
	public final static int LIBRARY = 16;
	public final static int DEPRECATED_METHOD_INVOCATION = 17;
	public final static int UNARY_EXPRESSION = 18;
	public final static int CONSTANT = 19;
	public final static int UNQUOTED_STRING = 20;
	public final static int TRUE = 21;
	public final static int FALSE = 22;

	// Operator and Separator Tokens
	public final static int COMMA = 23; // ","
	/**
	 * Compound assignments 25 to 29 follow plain assignment in the same order as the arithmetic
	 * operators PLUS through MOD at 43 to 47.
	 */
	public final static int ASSIGN = 24;
	public final static int PLUS_ASSIGN = 25; // "+="
	public final static int MINUS_ASSIGN = 26; // "-="
	public final static int STAR_ASSIGN = 27; // "*="
	public final static int DIV_ASSIGN = 28; // "/="
	public final static int MOD_ASSIGN = 29; // "%="
	public final static int QUESTION = 30; // "?"
	public final static int COLON = 31; // ":"
	public final static int LOR = 32;
	public final static int LAND = 33;
	/**
	 * EQUAL_IGNORE_CASE has a code separate from EQUAL at 38, so a comparison that ignores case
	 * stays distinguishable in the tree.
	 */
	public final static int EQUAL_IGNORE_CASE = 34;
	public final static int NOT_EQUAL = 35; // "!="
	public final static int NOT_EQUAL_CARET = 36; // "^="
	public final static int NOT_EQUAL_ANGULAR = 37; // "<>"
	public final static int EQUAL = 38;
	public final static int LT = 39; // "<"
	public final static int GT = 40; // ">"
	public final static int LE = 41; // "<="
	public final static int GE = 42; // ">="
	public final static int PLUS = 43; // "+"
	public final static int MINUS = 44; // "-"
	public final static int STAR = 45; // "*"
	public final static int DIV = 46; // "/"
	public final static int MOD = 47; // "%"
	public final static int LNOT = 48; // "!"
	/**
	 * Bracket pairs take adjacent codes: parentheses 49 and 50, square brackets 62 and 63, and
	 * braces 64 and 65.
	 */
	public final static int LPAREN = 49; // "("
	public final static int RPAREN = 50; // ")"
	public final static int AT = 51; // "@"
	public final static int IDENT = 52;
	public final static int LIB = 53;
	public final static int DOT = 54; // "."
	public final static int NUMBER = 55;
	public final static int CHAR_LITERAL = 56;
	public final static int STRING_LITERAL = 57;
	public final static int NUM_FLOAT = 58;
	public final static int NUM_LONG = 59;
	public final static int NUM_DOUBLE = 60;
	public final static int DATETIME = 61;
	public final static int LBRACK = 62; // "["
	public final static int RBRACK = 63; // "]"
	public final static int LCURLY = 64; // "{"
	public final static int RCURLY = 65; // "}"
	public final static int SEMI = 66; // ";"
	/**
	 * Codes 67 to 70 close the table; a new type added after them needs the same number in the
	 * code generator interface.
	 */
	public final static int WS = 67;
	public final static int ESC = 68;
	public final static int EXPONENT = 69;
	public final static int FLOAT_SUFFIX = 70;
}
