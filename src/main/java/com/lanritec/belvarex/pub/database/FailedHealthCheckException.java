package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception indicating that a health check failed.
 */
public class FailedHealthCheckException
		extends DatabaseException{
	private static final String VERSION = ModuleVersion.register("$Id: FailedHealthCheckException.java 31 2020-02-03 13:38:04Z devuser1 $");
	
	/**
	 * This shares the same serialVersionUID value as several sibling exceptions. That is allowed
	 * because each UID only has to match within its own class.
	 */
	static final long serialVersionUID = 1605070119251920000L;
	
	/**
	   * Constructor for a failed health check exception.
	   * 
	   * @param aCause Originating exception, if any.
	   * @param aSeverity A severity code indicating the impact on program progress.
	   * @param aDescr A text message describing the exception.
	   * @param aSQL The SQL operation which resulted in the exception.
	   * @param aSQLInserts Any strings provided to the PreparedStatement as untranslated source of error. May be null.
	   * @see DatabaseException#DatabaseException(Throwable, int, String, String, String[])
	   */
	public FailedHealthCheckException(Throwable aCause, 
			                      int aSeverity, 
			                      String aDescr,
			                      String aSQL, 
			                      String[] aSQLInserts) {
		// This passes the arguments unchanged to the description-based DatabaseException
		// constructor.
		super(aCause, 
			  aSeverity, 
			  aDescr, 
			  aSQL, 
			  aSQLInserts);
	}

}
