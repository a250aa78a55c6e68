package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/** Database exception due to a bad (invalid and/or undefined) class
    BadClassDefinitionException.java
*/

public class BadClassDefinitionException extends DatabaseException
{
    private final static String VERSION = ModuleVersion.register("$Id: BadClassDefinitionException.java 31 2009-06-24 13:38:04Z DevDelta $");

    static final long serialVersionUID = 1605070119251920000L;

    /** Name of the invalid class
    *
    * @serial Name of the invalid class
    */
    private String mBadClassName;


    /** Construct a BadClassDefinitionException
    *
    * @param aBadClassName The name of the bad class
    * @param aDescr This is the text string that is the exception description
    */
    public BadClassDefinitionException(String aBadClassName,
                                       String aDescr)
    {
        // The class name is kept both as a message insert and in a field, so callers can read it
        // without parsing the message.
        super("Database-BadClassDef",
              new String[] {aBadClassName},
              aDescr);
        mBadClassName = aBadClassName;
    }

    /** Construct a BadClassDefinitionException
    *
    * @param aCause The cause of this exception
    * @param aMsgID The id of the message string used by client to
     * lookup the action
    * @param aMsgInserts The string values used to be inserted into the
    * message
    * @param aSeverity The exception severity (INFO, WARNING, ERROR, FATAL)
    * @param aSQL SQL statement used (optional parameter)
    * @param aSQLInserts Parameter value strings used in SQL statement.
    */
    public BadClassDefinitionException(Throwable aCause,
                                       String aMsgID,
                                       String [] aMsgInserts,
                                       int aSeverity,
                                       String aSQL,
                                       String [] aSQLInserts)
    {
        // mBadClassName is left null here, so getBadClassName returns null for exceptions built
        // this way.
        super(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);

        // Do not try to extract the name of the offending class from
        // the message.  Its language specific and non-extensible.
    }


    /** Construct a new instance of <CODE>BadClassDefinitionException</CODE>.
    */
    private BadClassDefinitionException(Throwable aCause,
                                        String aMsgID,
                                        String [] aMsgInserts,
                                        int aSeverity,
                                        String aDescr,
                                        String aSQL,
                                        String [] aSQLInserts)
    {
        super(aCause,
              aMsgID,
              aMsgInserts,
              aSeverity,
              aDescr,
              aSQL,
              aSQLInserts);
    }


    /** Construct a BadClassDefinitionException
    *
    * @param aSeverity The exception severity (INFO, WARNING, ERROR, FATAL)
    * @param aBadClassName The name of the bad class
    */
    public BadClassDefinitionException(int aSeverity, String aBadClassName)
    {
        // Because the message is built in English, it is not looked up through a message id.
        super(aSeverity,
              // Build a message that provides the class name in the
              // place where it occurred ...
              "Class " + aBadClassName + " is not defined"
              );

        mBadClassName = aBadClassName;
    }


    /** @param aCause
    *
    * @param aBadClassName The name of the bad class
    * @param aMsg A string description of the problem.
    */
    public BadClassDefinitionException(Throwable aCause,
                                       String aBadClassName,
                                       String aMsg)
    {
        super(aCause, aMsg);
        mBadClassName = aBadClassName;
    }


    /** Handle very bad access action to a rule's data.
    *
    * @param aBadClassName The name of the bad class
    * @param aAction The return value is inserted into this message
    */
    public static BadClassDefinitionException createBadObjectClassException(String aBadClassName,
                                                                           String aAction)
    {
        // The factory sets mBadClassName after construction because the private constructor does
        // not take a class name. A null class name throws a NullPointerException when the
        // description is built.
        BadClassDefinitionException ex = new BadClassDefinitionException(
               null,
               "Database-BadClassDef-BadObjectClass",
               new String[] {aBadClassName,aAction},
               30,
               "Bad object class \""
               + (aBadClassName.length() == 0 ? "<blank>" : aBadClassName)
               + ": " + aAction,
               null,
               null);
       ex.mBadClassName = aBadClassName;
       return ex;
    }


    /** Handle very bad access action to a rule's data.
    *
    * @param aBadClassName the bad class name
    * @param aAction Part of the message
    * @param aThrowable An exception that may have the database driver error message
     */
    public static BadClassDefinitionException createBadObjectClassException(String aBadClassName,
                                                                           String aAction,
                                                                           Throwable aThrowable)
    {
        // This is the same as the factory above, except that the given throwable is kept as the
        // cause so the driver message is preserved.
        BadClassDefinitionException ex = new BadClassDefinitionException(
                    aThrowable,
                    "Database-BadClassDef-BadObjectClass",
                    new String[] {aBadClassName,aAction},
                    30,
                    "Bad object class \""
                    + (aBadClassName.length() == 0 ? "<blank>" : aBadClassName)
                    + ": " + aAction,
                    null,
                    null);
        ex.mBadClassName = aBadClassName;
        return ex;
    }


    /** Get the bad class name
    */
    public String getBadClassName()
    {
        // This can be null when the exception was built by the constructor that takes a cause and
        // a message id.
        return mBadClassName;
    }
}
