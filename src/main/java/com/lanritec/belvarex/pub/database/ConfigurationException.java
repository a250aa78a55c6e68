package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * ProcessCommander exception for when the application database configuration settings have a problem.
 * <p>
 * <b>IMPORTANT:</b> Users should not import this class but instead use the class
 * {@link DatabaseException}.
 *
 * @see DatabaseException
 */
public class ConfigurationException extends DatabaseException 
{

    /**
     * Registering the revision string makes it known to the version registry when the class loads.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: ConfigurationException.java 31 2009-06-24 13:38:04Z ernsg $");

    /** Automatically generated serial version UID */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Constructor with a plain message.
     */
    public ConfigurationException(String aMsg)
    {
        super (aMsg);
    }
    
    /**
     * Constructor with a cause and a plain message.
     */
    public ConfigurationException(Throwable aCause, String aMsg)
    {
        super (aCause, aMsg);
    }

    /**
     * Constructor with a message ID, its inserts and a description.
     */
    protected ConfigurationException(String aMsgID, String[] aInserts, String aDescr) 
    {
        // This is protected so that subclasses can use message-ID-based errors without a cause.
        super (aMsgID, aInserts, aDescr);
    }

    /**
     * Constructor for a run-time exception.
     */
    protected ConfigurationException(Throwable aCause,
                                     String aMsgID, String[] aMsgInserts, int aSeverity,                              
                                     String aDescr,
                                      String aSQL, String[] aSQLInserts)
    {
        // This is protected: outside code must use the factory method or the public constructors.
        super(aCause, aMsgID, aMsgInserts, aSeverity, aDescr, aSQL, aSQLInserts);
    }

    /**
     * Constructor for runtime exceptions using a generic message, with the exact
     * problem in the inserts
     */
    public ConfigurationException(String aProblemDescr, String aDescr)
    {
      // The specific problem goes in as the only insert of the generic "Database-Config" message,
      // at severity 30.
      super(null, "Database-Config", new String[]{aProblemDescr}, 30,
               aDescr, null, null); 
    }


    /**
     * This is the same as the two-argument form, but the caller chooses the severity.
     */
    public ConfigurationException(String aProblemDescr, String aDescr, int aSeverity)
    {
      super(null, "Database-Config", new String[]{aProblemDescr}, aSeverity, //$NON-NLS-1$
               aDescr, null, null); 
    }

    /**
     * This passes no description; the superclass constructor without aDescr handles the
     * description.
     */
    public ConfigurationException(Throwable aCause,
            String aMsgID, String[] aMsgInserts, int aSeverity,
            String aSQL, String[] aSQLInserts) 
    {
        super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }

    /**
     * This method is used to create a MissingColumn exception.
     * @param aInstanceClass The instance class for which column is to be verified.
     * @param aTableName The name of the table mapped to the instance class.
     * @param aDBName The name of the database where the column and table are situated.
     * @param aColumn The column which is missing in the table in the database specified.
     * @param aCause Reason for the runtime exception.
     */
    public static ConfigurationException createMissingColumnException (final String aInstanceClass, final String aTableName, final String aDBName, final String aColumn, final String aCause)
    {
        // The order of the inserts, class, table, database and then column, must match the
        // "MissingColumn" message placeholders.
        return new ConfigurationException (null,
                "Database-Config-MissingColumn", new String[]{ aInstanceClass, aTableName, aDBName, aColumn }, 30, aCause, null, null); //$NON-NLS-1$
    }
}
