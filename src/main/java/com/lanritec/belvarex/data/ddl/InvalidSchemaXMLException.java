package com.lanritec.belvarex.data.ddl;

import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * Exception wrapper related to invalid XML content/validation failures
 * detected during DDL processing.
 */
public final class InvalidSchemaXMLException extends Exception
{
	static final long serialVersionUID = 160507011920000L;
  
  /**
   *
   * Constructor with message.
   *
   * @param aMessage  explanatory message
   * @param aEx  the exception that caused this one, logged
   *
   **/
  public InvalidSchemaXMLException(String aMessage, Throwable aEx)
  {
    // The message is concatenated with no separator before "Original Message: "; a null aEx fails
    // here before the exception exists.
    super(aMessage + "Original Message: " + aEx.getMessage(), aEx);
    // The list is null for every constructor except the list one, so any reader of it must handle
    // null.
    mExceptions = null;
  }
  
  /**
   *
   * Constructor with a list of parse exceptions.
   *
   * @param aExceptions  exceptions that caused this one, which will be logged independently
   *
   **/
  public InvalidSchemaXMLException(List<SAXParseException> aExceptions)
  {
    // Each parse problem is written out here, at construction time, so building this exception has
    // a side effect on System.out.
    mExceptions = aExceptions;
    for (SAXParseException e : aExceptions)
    {
      SchemaManager.writeMessage(e.getMessage(), System.out, e);
    }
  }
  
  /**
   *
   * Constructor
   *
   * @param aCause the exception that caused this one
   *
   **/
  public InvalidSchemaXMLException(Throwable aCause)
  {
    super(aCause);
    mExceptions = null;
  }
  
  private final List<SAXParseException> mExceptions;

}
