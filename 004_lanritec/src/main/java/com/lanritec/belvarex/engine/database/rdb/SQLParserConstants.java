package com.lanritec.belvarex.engine.database.rdb;

/** Token Manager Constants. */
public interface SQLParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int LB = 1;
  /** RegularExpression Id. */
  int OPEN_COMMENT = 2;
  /** RegularExpression Id. */
  int ELB = 3;
  /** RegularExpression Id. */
  int ERB = 4;
  /** RegularExpression Id. */
  int EBS = 5;
  /** RegularExpression Id. */
  int ANY = 6;
  /** RegularExpression Id. */
  int COLON = 7;
  /** RegularExpression Id. */
  int LBB = 8;
  /** RegularExpression Id. */
  int RB = 9;
  /** RegularExpression Id. */
  int LITERAL = 10;
  /** RegularExpression Id. */
  int MULTISET = 11;
  /** RegularExpression Id. */
  int ALL = 12;
  /** RegularExpression Id. */
  int TABLE = 13;
  /** RegularExpression Id. */
  int CLASS = 14;
  /** RegularExpression Id. */
  int SQLPAGE = 15;
  /** RegularExpression Id. */
  int OUT = 16;
  /** RegularExpression Id. */
  int IN = 17;
  /** RegularExpression Id. */
  int DATETIME = 18;
  /** RegularExpression Id. */
  int INTEGER = 19;
  /** RegularExpression Id. */
  int DOUBLE = 20;
  /** RegularExpression Id. */
  int DECIMAL = 21;
  /** RegularExpression Id. */
  int REFERENCE = 22;
  /** RegularExpression Id. */
  int COMMENT_TEXT = 27;
  /** RegularExpression Id. */
  int CLOSE_COMMENT = 28;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_DIRECTIVE = 1;
  /** Lexical state. */
  int IN_COMMENT = 2;

  /** Literal token values. */
  String[] tokenImage = {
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
    "\"*/\"",
  };

}
