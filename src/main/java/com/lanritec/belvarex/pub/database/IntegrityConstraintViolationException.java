package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception that indicates an integrity constraint violation.
 * 
 * An example of this occurs when a foreign key violation is reported to the user by the DBMS.
 *
 * <p>Developers should not create instances of this exception; it is created by the logging/alerts-handling system.
 */
public class IntegrityConstraintViolationException
  extends DatabaseException
{
  private static final String VERSION = ModuleVersion.register("$Id: IntegrityConstraintViolationException.java 207693 2016-08-11 23:17:59Z DrewEllis $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Overriding these accessors stores the operation in this subclass, so a new instance starts
   * with null until setOperation is called.
   */
  private String mOperation = null;


  /**
   * Construct an IntegrityConstraintViolationException specifying the cause.
   *
   * @param aCause threw the exception. May be {@code null}.
   * @param aSeverity severity code
   * @param aDescr description of the exception
   * @param aSQL SQL operation issued. May be {@code null}.
   * @param aSQLInserts An array of translated values which are inserted into aSQL. May be {@code null}.
   * @see DatabaseException#DatabaseException(Throwable, int, String, String, String[])
   */
  public IntegrityConstraintViolationException(Throwable aCause, int aSeverity, String aDescr,
          String aSQL, String[] aSQLInserts)
  {
    super(aCause, aSeverity, aDescr, aSQL, aSQLInserts);
  }


  /**
   * @see DatabaseException#DatabaseException(Throwable, String, String[], int, String, String[])
   */
  public IntegrityConstraintViolationException(Throwable aCause, String aMsgID, String[] aMsgInserts,
          int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }


/**
* @param aSecCause secondary cause
* @see DatabaseException#DatabaseException(Throwable, Throwable, String, String[], int, String, String[])
*/
  public IntegrityConstraintViolationException(Throwable aCause, Throwable aSecCause, String aMsgID, String[] aMsgInserts,
      int aSeverity, String aSQL, String[] aSQLInserts)
  {
    super(aCause, aSecCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
  }

  /**
   * The value is held per instance, and nothing here checks it.
   */
  @Override
  public void setOperation(String aOperation)
  {
    mOperation = aOperation;
  }

  @Override
  public String getOperation()
    {
    	return mOperation;
    }
  
}
