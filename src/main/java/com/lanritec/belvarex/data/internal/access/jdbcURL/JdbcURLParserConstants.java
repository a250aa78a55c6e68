/*
 * Constants naming the token kinds and lexical states used to parse JDBC URLs, plus a printable
 * image for each token kind.
 */
package com.lanritec.belvarex.data.internal.access.jdbcURL;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface JdbcURLParserConstants {
  String VERSION = ModuleVersion.register("$Id: JdbcURLParserConstants.java 69724 2013-09-24 19:19:02Z DevOne $");

  public static final int EOF                          = 0;

  /**
   * Token kinds; each value is also the index of its printable form in tokenImage.
   */
  public static final int OPEN_DIRECTIVE               = 1;
  public static final int FAKE_OPEN_DIRECTIVE          = 2;
  public static final int PLAIN_URL                    = 3;
  public static final int CONNECTION_ID                = 4;
  public static final int SYSTEM_NAME                  = 5;
  public static final int NODE_NAME                    = 6;
  public static final int NODE_ID                      = 7;
  public static final int DB_NAME                      = 8;
  public static final int GARBAGE_DIRECTIVE            = 9;
  public static final int CLOSE_DIRECTIVE              = 10;

  /**
   * Lexical states are numbered separately from token kinds, so DEFAULT and EOF both being zero is
   * not a clash.
   */
  public static final int DEFAULT                      = 0;
  public static final int IN_DIRECTIVE                 = 1;

  /**
   * Indexed by token kind: quoted entries are literal text, and angle-bracketed entries name
   * tokens whose text varies.
   */
  public static final String[] tokenImage = {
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
    "\"}\"",
  };

}
