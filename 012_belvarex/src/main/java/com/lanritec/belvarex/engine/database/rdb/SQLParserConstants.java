/*
 * Defines the token kinds, three lexical state numbers and the token images for the SQL statement
 * lexer and parser. tokenImage is indexed by token kind, so every kind's number must equal the
 * position of its image in the array.
 */
package com.lanritec.belvarex.engine.database.rdb;

/*
 * Token kinds of the SQL parser.
 */
public interface SQLParserConstants
{
    public static final String COPYRIGHT = "Copyright (c) 2001 Pegasystems Inc.";
    public static final String VERSION = "$Id: SQLParserConstants.java,v 1.11 2006/06/06 20:49:34 jsmith Exp $";
    int EOF         = 0;
    /**
     * LB and LBB are separate kinds that share the image "{", so code must tell them apart by kind
     * and not by image text.
     */
    int LB          = 1;
    int OPEN_COMMENT = 2;
    int ELB         = 3;
    int ERB         = 4;
    int EBS         = 5;
    int ANY         = 6;
    int COLON       = 7;
    int LBB         = 8;
    int RB          = 9;
    int LITERAL     = 10;
    int MULTISET    = 11;
    int ALL         = 12;
    int TABLE       = 13;
    int CLASS       = 14;
    int SQLPAGE     = 15;
    int OUT         = 16;
    int IN          = 17;
    int DATETIME    = 18;
    int INTEGER     = 19;
    int DOUBLE      = 20;
    int DECIMAL     = 21;
    int REFERENCE   = 22;
    /**
     * No constants name kinds 23 to 26, but tokenImage still holds their images (space, tab,
     * carriage return, newline). That is why COMMENT_TEXT is 27: it keeps the array index equal to
     * the kind.
     */
    int COMMENT_TEXT = 27;
    int CLOSE_COMMENT = 28;

    /*
     * Lexical states.
     */
    int DEFAULT      = 0;
    int IN_DIRECTIVE = 1;
    int IN_COMMENT   = 2;

    /*
     * Token images, indexed by token kind.
     */
    String[] tokenImage =
    {
        "<EOF>",
        "\"{\"",
        "\"/*\"",
        "\"\\\\{\"",
        "\"\\\\}\"",
        "\"\\\\\\\\\"",
        "<ANY>",
        "\":\"",
        "\"{\"",
        "\"}\"",
        "<LITERAL>",
        "\"MultiSet\"",
        "\"ALL\"",
        "\"Table\"",
        "\"Class\"",
        "\"SQLPage\"",
        "\"out\"",
        "\"in\"",
        "\"DateTime\"",
        "\"Integer\"",
        "\"Double\"",
        "\"Decimal\"",
        "<REFERENCE>",
        "\" \"",
        "\"\\t\"",
        "\"\\r\"",
        "\"\\n\"",
        "<COMMENT_TEXT>",
        "\"*/\""
    };
}
