package com.lanritec.belvarex.data.ddl;

/**
 * An exception wrapper relating to a schema property, i.e., the contents
 * of the dynamic entity file.
 */
public class InvalidSchemaPropertyException extends Exception
{
  private static final long serialVersionUID = 5952897243783897329L;

/**
   * CVS version string
   */
  private static final String VERSION = "$Id: InvalidSchemaPropertyException.java 205771 2016-07-28 12:38:56Z jdoe $";

  /**
   * Constructor with a verbose message.
   * @param aMessage message explaining the cause of the exception
   */
  public InvalidSchemaPropertyException(String aMessage)
  {
    // The message is the only detail carried; no cause is chained, so callers wanting a stack
    // trace must log it themselves.
    super(aMessage);
  }
}
