package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/** Database exception due to a bad database definition exception.
    This exception is thrown when there is a corrupt database definition
    BadDatabaseDefinitionException.java
*/

public class BadDatabaseDefinitionException extends ConfigurationException
{
    private final static String VERSION = ModuleVersion.register("$Id: BadDatabaseDefinitionException.java 31 2009-06-24 13:38:04Z DevDelta $");

    static final long serialVersionUID = 1605070119251920000L;

    /** Save bad database name.
    */
    private final String mDBName;

    /** Construct a BadDatabaseDefinitionException exception.
    *
    * @param aDBName The name of the database with a missing file
    * @param aDescr This is the text string that is the exception description
    */
    public BadDatabaseDefinitionException(String aDBName, String aDescr)
    {
        // A single argument database name is treated as the missing-file case, which is why a
        // separate message id is used.
        super("Database-BadDBDef-Missing",
             new String[] {aDBName},
             aDescr);

        mDBName = aDBName;
    }

     /** Construct a BadDatabaseDefinitionException exception.
    *
    * @param aDBName The name of the database
    * @param aBadConfigDescr The text data deemed to be bad
    * @param aDescr This is the text string that is the exception description
    */
    public BadDatabaseDefinitionException(String aDBName,
                                          String aBadConfigDescr,
                                          String aDescr)
    {
        super(
             "Database-BadDBDef",
             new String[] {aDBName,aBadConfigDescr},
             aDescr
             );

        mDBName = aDBName;
    }

    /** Construct a BadDatabaseDefinitionException exception.
    *
    * @param aDBName The name of the database
    * @param aBadConfigDescr The text data deemed to be bad
    * @param aDescr This is the text string that is the exception description
    * @param aSeverity The exception severity
    */
    public BadDatabaseDefinitionException(String aDBName,
                                          String aBadConfigDescr,
                                          String aDescr,
                                          int aSeverity)
    {
        // The message id used here differs from the one used by the two argument constructor, and
        // only the bad configuration text is inserted. The database name is still stored.
        super(
              null,
              "Database-Bad-DBDef",
              new String[] {aBadConfigDescr},
              aSeverity,
              aDescr,
              null,
              null
              );

        mDBName = aDBName;
    }



    /** Get exception's database name.
    *  Some Getter methods were created so a client can retrieve single
    * attribute of a specific type without a message parser.
    */
    @Override
    public String getDBName()
    {
        // This overrides the parent getter so that it returns the name saved here.
        return mDBName;
    }
}
