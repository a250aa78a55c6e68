package com.lanritec.belvarex.data.ddl;

/**
 *
 * SchemaManagerTransformerExceptions
 */
public class SchemaManagerTransformerException extends Exception
{
  private static final long serialVersionUID = 5462800647530644710L;

  /**
   * Default constructor
   */
  public SchemaManagerTransformerException()
  {
    super();
  }

  /**
   * Constructor
   * @param aCause  the exception cause
   */
  public SchemaManagerTransformerException(Throwable aCause)
  {
    // With only a cause, the message defaults to the cause's toString.
    super(aCause);
  }

  /**
   * Constructor
   * @param aMessage  the exception message
   */
  public SchemaManagerTransformerException(String aMessage)
  {
    super(aMessage);
  }
  
  /**
   * Constructor
   * @param aMessage  the exception message
   * @param aCause  the exception cause
   */
  public SchemaManagerTransformerException(String aMessage, Throwable aCause)
  {
    super(aMessage,aCause);
  }
}
