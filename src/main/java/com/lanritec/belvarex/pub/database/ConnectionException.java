package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An exception that is generated when the application is having difficulties
 * connecting to a database.  The exception has several properties
 * that provide clues to the cause of the connection problem:
 * <ul>
 *   <li> message - provides a top level reason for the exception,
 *   <li> database - the name of the database we were trying to get a
 *     connection to,
 *   <li> handler - the handler the exception occurred on, if set.
 * </ul>
 * The exception also provides access to the cause of the exception, so
 * it may help to print out the stack trace when capturing this errors, for
 * example:
 * <br>
 * <pre>
 *   ...
 *   try {
 *      executeMethodThatFailsWhenConnectionCantBeObtained();
 *   }
 *    catch (ConnectionException e) {
 *      e.printStackTrace();
 *   }
 *   ...
 * </pre>
 *
 * @see DatabaseException
 * @see java.lang.Exception#printStackTrace()
 */
public class ConnectionException extends DatabaseException {

    /**
     * Registering the revision string makes it known to the version registry when the class loads.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: ConnectionException.java 21233 2012-02-23 22:04:03Z SamuelLawton $");

    /** Automatically generated serial version UID */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * This stays null until setHandler is called; the constructors never set it.
     */
    private String   mHandler;

    /**
     * Constructor for an exception where run-time gets a SQL exception when it tries to create a connection.
     * @param aCause  the original error
     * @param aSeverity the exception severity
     * @param aDescr An optional description of the cause of ths error
     * @param aDBName name of the database we were trying to connect to
     * @param aSQL the SQL statement being prepared
     * @param aSQLInserts values being bound to pareameters in the SQL statement
     */
    public ConnectionException(Throwable aCause,
                               int aSeverity, String aDescr,
                               String aDBName, String aSQL, String[] aSQLInserts)
    {
        super(aCause, aSeverity, aDescr, aSQL, aSQLInserts);

        // mDBname is an inherited field; it is set here, after the super call, because the
        // superclass constructor it calls takes no database name.
        mDBname = aDBName;
    }

    /**
     * Constructor for an exception where run-time creates an error from a PRPreparedStmtExeception
     * @param aCause the original error being wrapped
     * @param aMsgID message ID
     * @param aMsgInserts message inserts
     * @param aSeverity the exception severity
     * @param aSQL the statement that was being prepared
     * @param aSQLInserts values set in the statement at the time it failed
     * @param aDBName name of the database we were trying to connect to
     */
    public ConnectionException(Throwable aCause,
                               String aMsgID, String[] aMsgInserts, int aSeverity,
                               String aSQL, String[] aSQLInserts, String aDBName)
    {
      // The database name is the last parameter here, not the fourth as in the first constructor,
      // so take care with argument order.
      super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
      mDBname = aDBName;
    }

    public ConnectionException(Throwable aCause, Throwable aSecCause,
            String aMsgID, String[] aMsgInserts, int aSeverity,
            String aSQL, String[] aSQLInserts, String aDBName)
    {
      // This keeps a second cause next to the primary one; both are passed up to the superclass.
      super(aCause, aSecCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
      mDBname = aDBName;
    }
    
    /**
     * This returns the name of the database the connection was aimed at, as given to the
     * constructor, and may be null.
     */
    @Override
    public String getDBName(){
        return mDBname;
    }

    /**
     * Set The handler that the connectionexception is occurred on.
     * @param aHandler The handler name.
     */
    public void setHandler (String aHandler)
    {
         // This can be called after construction; the most recent value wins.
         this.mHandler = aHandler;
    }

    /**
     * @return The handler name that this exception is happenned on.
     */
    public String getHandler()
    {
        // This returns null if setHandler was never called.
        return this.mHandler ;
    }

}
