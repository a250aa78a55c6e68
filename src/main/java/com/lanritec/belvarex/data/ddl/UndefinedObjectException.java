package com.lanritec.belvarex.data.ddl;

/**
 * Exception wrapper indicating that a SQL command to manipulate an object has
 * failed because the object does not exist.
 */
public final class UndefinedObjectException extends Exception
{
	/**
	 * Carries a message only, so the originating SQLException is not chained.
	 */
	static final long serialVersionUID = 160507011920000L;
  /**
   * Constructor
   * @param aMsg   message, typically used only for logging
   */
  public UndefinedObjectException(String aMsg)
  {
    super(aMsg);
  }
}
