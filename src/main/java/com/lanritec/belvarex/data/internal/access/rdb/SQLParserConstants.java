/*
 * Defines the integer token kinds and lexer-state numbers used by the SQL parser, together with
 * tokenImage, a table indexed by token kind that gives each kind's printable form. The named kind
 * constants and the table must agree position by position.
 */
package com.lanritec.belvarex.data.internal.access.rdb;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Token and string constants used by the SQL parser.
 * 
 */
public interface SQLParserConstants
{

  static final String VERSION = ModuleVersion.register("$Id: SQLParserConstants.java 112527 2014-11-11 20:00:08Z AlexMorgan $");

  // The following tokens must be kept in sync with changes to the Grammar.
  // These identify what kind of token an incoming element is.
  //
  static final int EOF = 0;
  static final int LB = 1;
  static final int OPEN_COMMENT = 2;
  static final int ELB = 3;
  static final int ERB = 4;
  static final int EBS = 5;
  static final int ANY = 6;
  static final int COLON = 7;
  static final int LBB = 8;
  static final int RB = 9;
  static final int LITERAL = 10;
  static final int MULTISET = 11;
  static final int RESULTSET = 12;
  static final int ALL = 13;
  static final int TABLE = 14;
  static final int CLASS = 15;
  static final int SQLPAGE = 16;
  static final int OUT = 17;
  static final int IN = 18;
  static final int DATETIME = 19;
  static final int DATE = 20;
  static final int INTEGER = 21;
  static final int DOUBLE = 22;
  static final int DECIMAL = 23;
  static final int QUOTEDSTRING = 24;
  static final int REFERENCE = 25;
  static final int COMMENT_TEXT = 30;
  static final int CLOSE_COMMENT = 31;
  /**
   * These three values number lexer states, not token kinds. That is why they reuse values already
   * taken by EOF, LB and OPEN_COMMENT.
   */
  static final int DEFAULT = 0;
  static final int IN_DIRECTIVE = 1;
  static final int IN_COMMENT = 2;

  /**
   * Entry n describes token kind n; for example, COMMENT_TEXT is 30 and its image sits at index
   * 30. Indices 26 to 29 hold space, tab, carriage return and newline, which have no named
   * constant above. LB and LBB both print as a left brace.
   */
  static final String[] tokenImage =
    {
        "<EOF>"
      , "\"{\""
      , "\"/*\""
      , "\"\\\\{\""
      , "\"\\\\}\""
      , "\"\\\\\\\\\""
      , "<ANY>"
      , "\":\""
      , "\"{\""
      , "\"}\""
      , "<LITERAL>"
      , "\"MultiSet\""
      , "\"resultset\""
      , "\"ALL\""
      , "\"Table\""
      , "\"Class\""
      , "\"SQLPage\""
      , "\"out\""
      , "\"in\""
      , "\"DateTime\""
      , "\"Date\""
      , "\"Integer\""
      , "\"Double\""
      , "\"Decimal\""
      , "<QUOTEDSTRING>"
      , "<REFERENCE>"
      , "\" \""
      , "\"\\t\""
      , "\"\\r\""
      , "\"\\n\""
      , "<COMMENT_TEXT>"
      , "\"*/\""
    };

}
