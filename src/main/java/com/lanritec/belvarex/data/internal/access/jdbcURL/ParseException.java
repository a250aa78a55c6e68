/*
 * A checked exception whose message, built by JdbcURLParser, names the database and the rejected
 * URL.
 */
package com.lanritec.belvarex.data.internal.access.jdbcURL;

/**
 * Thrown when a JDBC URL does not have the form jdbc:&lt;subprotocol&gt;:&lt;subname&gt;.
 */
public class ParseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ParseException(String aMessage)
  {
    super(aMessage);
  }
}
