/*
 * Wraps one message; toString returns it, so a list of these prints as the plain messages.
 */
package com.lanritec.belvarex.data.ddl;

/**
 * A table of an introspected schema that was left out, with the reason.
 */
public class SchemaParseError
{
  public final String message;

  public SchemaParseError(String aMessage)
  {
    message = aMessage;
  }

  @Override
  public String toString()
  {
    return message;
  }
}
