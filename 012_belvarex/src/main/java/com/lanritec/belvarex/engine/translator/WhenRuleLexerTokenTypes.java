/*
 * Defines the integer codes that tag the when-rule lexer's token kinds: end of input, parentheses,
 * logical operators, identifiers and whitespace.
 */
package com.lanritec.belvarex.engine.translator;

public interface WhenRuleLexerTokenTypes
{
    static final String COPYRIGHT =
        "Copyright (c) 2003 Pegasystems Inc.";

    static final String VERSION =
            "$Id: WhenRuleLexerTokenTypes.java,v 1.10 2006/06/09 15:13:52 rroe Exp $";
    int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LPAREN = 4;
	int RPAREN = 5;
	int LOR = 6;
	int LAND = 7;
	int LNOT = 8;
	int IDENT = 9;
	int WS = 10;
}
