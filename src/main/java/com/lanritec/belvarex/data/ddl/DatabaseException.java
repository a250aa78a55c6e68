package com.lanritec.belvarex.data.ddl;

/**
 * Database Exception.
 * This is a non-checked exception wrapper for SQLExceptions, which are always checked.
 */
public class DatabaseException extends RuntimeException
{
	/**
	 * CVS version string
	 */
	private static final String VERSION = "$Id: DatabaseException.java 205771 2016-07-28 12:38:56Z jdoe $";

	static final long serialVersionUID = 160507011920000L;
  /**
   * Constructor.
   * @param aCause   the Throwable that caused this exception
   */
  public DatabaseException(Throwable aCause)
  {
    // The cause becomes both the chained cause and, through RuntimeException, the message source,
    // so callers need not declare SQLException.
    super(aCause);
  }
}
