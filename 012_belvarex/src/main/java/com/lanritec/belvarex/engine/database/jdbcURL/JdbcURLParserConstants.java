/*
 * Defines the token kinds, the two lexical state numbers and the token images for the JDBC URL
 * lexer and parser. tokenImage is indexed by token kind, so kinds 0 to 10 match its eleven entries
 * in order; per those images, a directive opens with "${" and closes with "}".
 */
package com.lanritec.belvarex.engine.database.jdbcURL;

/*
 * Token kinds of the JDBC URL parser.
 */
public interface JdbcURLParserConstants
{
    public static final String COPYRIGHT = "Copyright (c) 2003 Pegasystems Inc.";
    public static final String VERSION = "$Id: JdbcURLParserConstants.java,v 1.7 2006/06/06 20:49:34 jsmith Exp $";
    int EOF                 = 0;
    int OPEN_DIRECTIVE      = 1;
    int FAKE_OPEN_DIRECTIVE = 2;
    int PLAIN_URL           = 3;
    int CONNECTION_ID       = 4;
    int SYSTEM_NAME         = 5;
    int NODE_NAME           = 6;
    int NODE_ID             = 7;
    int DB_NAME             = 8;
    int GARBAGE_DIRECTIVE   = 9;
    int CLOSE_DIRECTIVE     = 10;
    /*
     * Lexical states.
     */
    int DEFAULT      = 0;
    /**
     * State numbers are a separate numbering from token kinds, so DEFAULT and EOF both being 0
     * does not link them.
     */
    int IN_DIRECTIVE = 1;

    /*
     * Token images, indexed by token kind.
     */
    String[] tokenImage =
    {
        "<EOF>",
        "\"${\"",
        "<FAKE_OPEN_DIRECTIVE>",
        "<PLAIN_URL>",
        "<CONNECTION_ID>",
        "<SYSTEM_NAME>",
        "<NODE_NAME>",
        "<NODE_ID>",
        "<DB_NAME>",
        "<GARBAGE_DIRECTIVE>",
        "\"}\""
    };

}
