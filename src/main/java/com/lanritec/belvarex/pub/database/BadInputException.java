package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/** Database exception due to bad input parameters or data. The caught exception
    is mapped to a PRException. This allows the same exception handling for corrupt
    data as well as bad input data. The only problem is the realization that it is
    difficult to distinguish where the bad data originated.
    BadInputException.java
    com.lanritec.belvarex.pub.database
*/

public class BadInputException extends DatabaseException
{
    private final static String VERSION = ModuleVersion.register("$Id: BadInputException.java 31 2009-06-24 13:38:04Z DevDelta $");

    static final long serialVersionUID = 1605070119251920000L;

    /** Messages. */
    public static final String sMsgClassCannotHaveInstances = "Database-BadInput-ClassCannotHaveInstances";
    /**
     * Only sMsgClassCannotHaveInstances is public; the other ids are used only inside this class.
     */
    private static final String sMsgInvalidSQL = "Database-BadInput-InvalidSQL";
    private static final String sMsgShortcutPage = "Database-BadInput-Shortcut";
    private static final String sGenericBadInput = "Database-BadInput";
    private static final String sMsgInvalidPage = "Database-BadInput-InvalidPage";

    /** Construct a new instance of <CODE>BadInputException</CODE>.
    *
    * @param aCause The PRException starting the chain
    * @param aMsgID The id of the message string used by client to
     * lookup the action
    * @param aMsgInserts The string values used to be inserted into the
    * message
    * @param aSeverity The exception severity (INFO, WARNING, ERROR, FATAL)
    * @param aSQL SQL statement used (optional parameter)
    * @param aSQLInserts Parameter value strings used in SQL statement.
    */
    public BadInputException(
           Throwable aCause,
           String aMsgID,
           String [] aMsgInserts,
           int aSeverity,
           String aSQL,
           String [] aSQLInserts)
    {
        super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }

    /** Construct a new instance of <CODE>BadInputException</CODE>.
    */
    public static BadInputException createBadSQLException(Throwable aCause,
                                      String aBadSQL,
                                      String aParseError)
    {
        // The parse error is the only message insert. The bad SQL goes into the SQL slot, so it is
        // reported apart from the message text.
        return new BadInputException(
           aCause,
           sMsgInvalidSQL,
           new String [] {aParseError},
           30,
           "Problem parsing user SQL",
           aBadSQL,
           null);
    }

    /** Construct a shortcut exception. Provides an exception
     * on behalf of the bad input provided by a shortcut
    * @param aShortcutPage The clipboard page with the shortcut information
    * @param aDescr A string description
    */
    public static BadInputException createShortcutException(ClipboardPage aShortcutPage,
                                                            String aDescr)
    {
        // The page must not be null. The page name and its pzInsKey value become the message
        // inserts.
        return new BadInputException(
               null,
               sMsgShortcutPage,
               new String[] {aShortcutPage.getName(), aShortcutPage.getString("pzInsKey")},
               30,
               aDescr,
               null,
               null);
    }

    /** Construct an exception to handle an attempt to access a class that cannot
    * have instances.
    * @param aClassName The name of the class that has no instances
    * @param aDescr A descrition of the action
    */
    public static BadInputException createClassCannotHaveInstancesException(String aClassName,
                                                                            String aDescr)
    {
        return new BadInputException(
               null,
               sMsgClassCannotHaveInstances,
               new String[] {aClassName},
               30,
               aDescr,
               null,
               null);
    }

    /** Construct a generic bad input exception.
    * @param aDescr A message
    */
    public static BadInputException createGenericBadInputException(String aDescr)
    {
        // The description is used both as the single message insert and as the description.
        return new BadInputException(
               null,
               sGenericBadInput,
               new String[] {aDescr},
               30,
               aDescr,
               null,
               null);
    }


    /** Construct a new instance of <CODE>BadInputException</CODE>.
    *
    * @param aCause The PRException starting the chain
    * @param aMsgID The id of the message string used by client to
     * lookup the action
    * @param aMsgParams The string values used to be inserted into the
    * message
    * @param aStatus The exception status (INFO, WARNING, ERROR, FATAL)
    * @param aDescr This is the text string that is the exception description
    * @param aSQL SQL statement used (optional parameter)
    * @param aSQLInserts Parameter value strings used in SQL statement.
    */
    protected BadInputException(
           Throwable aCause,
           String aMsgID,
           String [] aMsgParams,
           int aStatus,
           String aDescr,
           String aSQL,
           String [] aSQLInserts)
    {
        super(aCause, aMsgID, aMsgParams, aStatus, aDescr, aSQL, aSQLInserts);
    }


    /** Construct an exception for a bad data value, most likely passed by a user.
    */
    public BadInputException(Throwable aCause, String aMsg)
    {
        super(aCause, aMsg);
    }


    public BadInputException(String aMsg)
    {
        super(aMsg);
    }

    public BadInputException(int aSeverity, String aMsg)
    {
        super(aSeverity, aMsg);
    }

    /** Construct a BadInputException
    *
    * @param aPage The ClipboardPage with bad properties
    * @param aDescr This is the text string that is the exception description
    */
    public BadInputException(ClipboardPage aPage, String aDescr)
    {
        // All messages on the page are gathered into one insert, so aPage must not be null.
        super(null,
              sMsgInvalidPage,
              new String[] {aPage.getMessagesAll()},
              30,
              aDescr,
              null,
              null);
    }

}
