/*
 * Fixes the integer token-type codes used by the expression code generator. Each keyword,
 * operator, literal, punctuation mark and structural node kind gets one int constant, from 1 for
 * EOF up to 70. A class that implements this interface can use the names unqualified when it
 * switches on a token's type. The values match PegaELTokenTypes one for one, so a type code
 * produced under either interface equals the same-named constant in the other. Renumbering one
 * without the other would break that match.
 */
package com.lanritec.belvarex.engine.translator;

public interface PegaELCodeGeneratorTokenTypes {
	/**
	 * The value 2 is given to no constant, so a type code of 2 has no name here.
	 */
	public static final int EOF = 1;
	public static final int NULL_TREE_LOOKAHEAD = 3;
	/**
	 * EXPRESSION through UNQUOTED_STRING (4 to 20) name kinds of expression structure such as
	 * lists, invocations, references and constants, rather than single tokens.
	 */
	public static final int EXPRESSION = 4;
	public static final int EXPRESSION_LIST = 5;
	public static final int NORMAL_FUNCTION_INVOCATION = 6;
	public static final int NAMESPACE_QUALIFIED_FUNCTION_INVOCATION = 7;
	public static final int NAMESPACE = 8;
	public static final int REFERENCE = 9;
	public static final int SELECTOR = 10;
	public static final int PREFIX = 11;
	public static final int SUFFIX = 12;
	public static final int NAME = 13;
	public static final int FUNCTION_NAME = 14;
	public static final int RULESET = 15;
	public static final int LIBRARY = 16;
	public static final int DEPRECATED_METHOD_INVOCATION = 17;
	public static final int UNARY_EXPRESSION = 18;
	public static final int CONSTANT = 19;
	public static final int UNQUOTED_STRING = 20;
	/**
	 * From TRUE (21) upward, the codes cover keywords, assignment forms, operators, literals and
	 * punctuation.
	 */
	public static final int TRUE = 21;
	public static final int FALSE = 22;
	public static final int COMMA = 23;
	public static final int ASSIGN = 24;
	public static final int PLUS_ASSIGN = 25;
	public static final int MINUS_ASSIGN = 26;
	public static final int STAR_ASSIGN = 27;
	public static final int DIV_ASSIGN = 28;
	public static final int MOD_ASSIGN = 29;
	public static final int QUESTION = 30;
	public static final int COLON = 31;
	public static final int LOR = 32;
	public static final int LAND = 33;
	/**
	 * EQUAL_IGNORE_CASE and the three NOT_EQUAL variants each have their own code, so different
	 * spellings of a comparison stay separate token types.
	 */
	public static final int EQUAL_IGNORE_CASE = 34;
	public static final int NOT_EQUAL = 35;
	public static final int NOT_EQUAL_CARET = 36;
	public static final int NOT_EQUAL_ANGULAR = 37;
	public static final int EQUAL = 38;
	public static final int LT = 39;
	public static final int GT = 40;
	public static final int LE = 41;
	public static final int GE = 42;
	public static final int PLUS = 43;
	public static final int MINUS = 44;
	public static final int STAR = 45;
	public static final int DIV = 46;
	public static final int MOD = 47;
	public static final int LNOT = 48;
	public static final int LPAREN = 49;
	public static final int RPAREN = 50;
	public static final int AT = 51;
	public static final int IDENT = 52;
	public static final int LIB = 53;
	public static final int DOT = 54;
	public static final int NUMBER = 55;
	public static final int CHAR_LITERAL = 56;
	public static final int STRING_LITERAL = 57;
	public static final int NUM_FLOAT = 58;
	public static final int NUM_LONG = 59;
	public static final int NUM_DOUBLE = 60;
	public static final int DATETIME = 61;
	public static final int LBRACK = 62;
	public static final int RBRACK = 63;
	public static final int LCURLY = 64;
	public static final int RCURLY = 65;
	public static final int SEMI = 66;
	public static final int WS = 67;
	public static final int ESC = 68;
	public static final int EXPONENT = 69;
	public static final int FLOAT_SUFFIX = 70;
}
