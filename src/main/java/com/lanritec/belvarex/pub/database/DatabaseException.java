package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
 * The DatabaseException is thrown when a error occurs doing a database operation.
 */
@SuppressWarnings("serial")
public class DatabaseException extends PRException
{
  /**
   * Registering at class load records this module's revision string.
   */
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseException.java 206692 2016-08-03 16:01:38Z DeveloperTwo $");

  /*
   * this is here since we subclass Throwable, which is Serializable
  **/
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Only used to log a newly created exception when debug is on and its cause is a SQLException.
   */
  private static final LogHelper oLog =  new LogHelper(DatabaseException.class);

  /**
   * Free-text description. It stays null when a constructor takes only a catalogued message
   * without aDescr.
   */
  private String mDescr;

  /**
   * This is the SQL which was the cause of the DatabaseException
  **/
  private String mSQL;
  /**
   * Bind values for mSQL, in parameter order. They are printed beside the SQL in stack traces.
   */
  private String[] mSQLInserts;  // supports prepared statements
  /**
   * Only the (cause, severity, descr, sql, inserts) constructor sets this, to an empty list. After
   * every other constructor the getter returns null.
   */
  private List<Integer> mFailedIndexesList;

  /**
   * Protected so subclasses can set the database name directly, in addition to using setDBName.
   */
  protected String mDBname;
  /**
   * Names the operation being done, such as save or delete, when the caller supplied one.
   */
  private String mOperation;

  // .. a secondary exception captured
  private Throwable mSecondaryEx = null;
  
  /*
   * Convert a String[] to a tab-separated String; null elements become empty.
   * @param aStrings String[] to be converted to String.
   */
  static String array2String(String[] aStrings)
  {
    // A null array yields an empty string, not "null", so the catalogued message gets no inserts.
    if ( aStrings == null ) { return ""; }

    // The builder is taken from a shared pool and must be handed back through exchangeForString,
    // never simply dropped.
    StringBuilder message = StringBuilderFactory.acquire( 4000 );
    for ( int paramIdx = 0; paramIdx < aStrings.length; paramIdx++ )
    {
      // Tabs go only between elements, so {"a", null, "c"} becomes "a\t\tc" and keeps three
      // positions.
      if ( paramIdx > 0 ) { message.append( "\t" ); }
      final Object element = aStrings[paramIdx];
      message.append( element==null?"":element );
    }
    return StringBuilderFactory.exchangeForString( message );
  }

  /**
   * @param aCause is the cause, which must be a SQLException for the SQL info to be put in the message.
   */
  private static String packageParamsForGeneralMsg(Throwable aCause, String aDescr)
  {
    // Builds four tab-separated fields: description, vendor error code, SQLState, cause message.
    // Each branch below must put any cause message after the third tab so the fields line up by
    // position.
    StringBuilder msgParams = new StringBuilder( aDescr);
    if ( aCause == null )
    { 
      // With no cause, the code, state and message fields are all empty, giving "descr\t\t".
      msgParams.append("\t\t"); 
    }
    else if ( aCause instanceof SQLException ) 
    {
      SQLException sqlEx = (SQLException)aCause;
      msgParams.append("\t").append( String.valueOf(sqlEx.getErrorCode()) ).append("\t");
      if ( sqlEx.getSQLState() == null )
      {
        // A null SQLState still takes its field, so the message stays in fourth position.
        msgParams.append("\t");
      }
      else
      {
        msgParams.append( sqlEx.getSQLState() + "\t" );
      }
      msgParams.append( aCause.getMessage() );
    } 
    else 
    {
      // A non-SQL cause has no code or state, so both fields are left empty before the message.
      msgParams.append("\t\t\t"); 
      msgParams.append( aCause.getMessage() );
    }    
    return msgParams.toString();
  }

  /**
   * Creates a DatabaseException from a Throwable that provides storage for a SQL statement.  
   * This constructor provides the means to use catalogued message content.
   * @param aCause - The Throwable that caused this exception to be created.
   * @param aMsgID - The catalog index of a message content description for this exception.
   * @param aMsgInserts - String[] providing variable insert content for this exception's message description.
   * @param aSeverity - An ordinal enumerating the messages' degree of importance.
   * @param aDescr - The non-catalogued exception text.
   * @param aSQL - A string containing SQL statements related to this exception.
   * @param aSQLInserts - A String array holding an SQL statement's inserts.
   */
  protected DatabaseException(Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity,
                              String aDescr, String aSQL, String[] aSQLInserts)
  {
    // The inserts are flattened to one tab-separated string before they reach the catalogued
    // message.
    super(aSeverity,aMsgID,array2String(aMsgInserts),aCause);
    mDescr = aDescr;
    mSQL = aSQL;
    mSQLInserts = aSQLInserts;
    // The exception is logged only for SQL causes, and only when debug is on, to keep ordinary
    // failures out of the log.
    if (oLog.isDebugEnabled() && aCause != null) {
      if (aCause instanceof SQLException) {
        oLog.debug("Created exception", this);
      }
    }
  }

  /**
   * Creates a DatabaseException from a Throwable that provides storage for a SQL statement.  
   * This constructor provides the means to use catalogued message content.
   * @param aCause - The Throwable that caused this exception to be created.
   * @param aSecCause - The secondary exception that occurred.
   * @param aMsgID - The catalog index of a message content description for this exception.
   * @param aMsgInserts - String[] providing variable insert content for this exception's message description.
   * @param aSeverity - An ordinal enumerating the messages' degree of importance.
   * @param aDescr - The non-catalogued exception text.
   * @param aSQL - A string containing SQL statements related to this exception.
   * @param aSQLInserts - A String array holding an SQL statement's inserts.
   */
  protected DatabaseException(Throwable aCause, Throwable aSecCause,
                              String aMsgID, String[] aMsgInserts, int aSeverity,
                              String aDescr, String aSQL, String[] aSQLInserts)
  {
    // Same as the constructor above, plus a secondary exception. It is shown in stack trace
    // details, not in the cause chain.
    super(aSeverity,aMsgID,array2String(aMsgInserts),aCause);
    mDescr = aDescr;
    mSQL = aSQL;
    mSQLInserts = aSQLInserts;
    mSecondaryEx = aSecCause;
    if (oLog.isDebugEnabled() && aCause != null) 
    {
      if (aCause instanceof SQLException) 
      {
        oLog.debug("Created exception", this);
      }
    }    
  }
  
  /**
   * Creates a DatabaseException from a Throwable that provides storage for a SQL statement.
   * This constructor provides the means to use catalogued message content.
   * @param aCause - The Throwable that caused this exception to be created.
   * @param aMsgID - The catalog index of a message content description for this exception.
   * @param aMsgInserts - String[] providing variable insert content for this exception's message description.
   * @param aSeverity - An ordinal enumerating the messages' degree of importance.
   * @param aSQL - A String containing the SQL statement when this exception occurred.
   * @param aSQLInserts - A String array holding an SQL statement's inserts.
   */
  public DatabaseException( Throwable aCause, String aMsgID, String[] aMsgInserts, int aSeverity,
                            String aSQL, String[] aSQLInserts)
  {
    // No description is kept here, so mDescr stays null.
    super(aSeverity,aMsgID,array2String(aMsgInserts),aCause);
    mSQL = aSQL;
    mSQLInserts = aSQLInserts;
    if (oLog.isDebugEnabled() && aCause != null) {
      if (aCause instanceof SQLException) {
        oLog.debug("Created exception", this);
      }
    }
  }

  /**
   * Creates a DatabaseException from a Throwable that provides storage for a
   * SQL statement. This constructor provides the means to use catalogued message content.
   *
   * @param aCause - The Throwable that caused this exception to be created.
   * @param aSecCause - The secondary exception that occurred.
   * @param aMsgID - The catalog index of a message content description for this exception.
   * @param aMsgInserts - String[] providing variable insert content for this exception's message description.
   * @param aSeverity - An ordinal enumerating the messages' degree of importance.
   * @param aSQL - A String containing the SQL statement when this exception occurred.
   * @param aSQLInserts - A String array holding an SQL statement's inserts.
   */
  public DatabaseException( Throwable aCause, Throwable aSecCause, String aMsgID, String[] aMsgInserts,
                            int aSeverity, String aSQL, String[] aSQLInserts)
  {
    // Keeps a secondary exception without a description. mDescr stays null.
    super(aSeverity, aMsgID, array2String(aMsgInserts), aCause);
    mSQL = aSQL;
    mSQLInserts = aSQLInserts;
    mSecondaryEx = aSecCause;
    if (oLog.isDebugEnabled() && aCause != null) 
    {
      if (aCause instanceof SQLException) 
      {
        oLog.debug("Created exception", this);
      }
    }
  }

  /**
   * Creates a DatabaseException from a Throwable that provides storage for a SQL statement.  
   * This constructor provides the means to use catalogued message content for the general database message.
   * @param aCause - The Throwable that caused this exception to be created.
   * @param aSeverity - An ordinal enumerating the messages' degree of importance.
   * @param aDescr - String describing the state when this exception occurred.
   * @param aSQL - A String containing SQL statements related to this exception.
   * @param aSQLInserts - A String array holding an SQL statement's inserts.
   */
  public DatabaseException( Throwable aCause, int aSeverity, String aDescr,
                            String aSQL, String[] aSQLInserts)
  {
    // Every exception built this way uses the "Database-General" message. Its inserts come from
    // packageParamsForGeneralMsg, so SQL code and state show up in the text.
    super(aSeverity, "Database-General", packageParamsForGeneralMsg(aCause,aDescr), aCause);
    mDescr = aDescr;
    mSQL = aSQL;
    mSQLInserts = aSQLInserts;
    // Only this constructor creates the failed-index list, and it starts empty.
    mFailedIndexesList =  new ArrayList<Integer>();
    if (oLog.isDebugEnabled() && aCause != null) {
      if (aCause instanceof SQLException) {
        oLog.debug("Created exception", this);
      }
    }
  }
  
  /**
   * Same as the general constructor, but also records which database and operation failed. It
   * leaves the failed-index list null.
   */
  public DatabaseException( Throwable aCause, int aSeverity, String aDescr,
		  String aSQL, String[] aSQLInserts, String dbName, String operation)
  {
	  super(aSeverity, "Database-General", packageParamsForGeneralMsg(aCause,aDescr), aCause);
	  mDescr = aDescr;
	  mSQL = aSQL;
	  mSQLInserts = aSQLInserts;
	  
	  this.mDBname = dbName;  	//set the custom datbase which was used for the current operation
	  this.mOperation = operation; //set the operation like Save,delete, etc
	  
	  if (oLog.isDebugEnabled() && aCause != null) {
		  if (aCause instanceof SQLException) {
			  oLog.debug("Created exception", this);
		  }
	  }
  }
  
  /**
   * Creates a DatabaseException from a general description of the problem
   * encountered with the Database.
   * @param aDescr - The description of the exception.
   */
  public DatabaseException(String aDescr)
  {
    // Default severity 30 with no cause, SQL or inserts.
    this(null, 30, aDescr, null, null);
  }

  /**
   * Creates a DatabaseException from a catalogued description of the problem
   * encountered with the Database.
   * @param aMsgID - The catalog index of a message content description for this exception.
   * @param aMsgInserts - String[] providing variable insert content for this exception's message description.
   * @param aDescr - A non catalogued description of the exception, to be logged directly.
   */
  protected DatabaseException(String aMsgID, String[] aMsgInserts, String aDescr)
  {
    // Catalogued message with default severity 30 and no cause or SQL.
    this(null, aMsgID, aMsgInserts, 30, aDescr, null, null);
  }
  
  /**
   * Creates a DatabaseException from a general description of the problem
   * encountered with the Database.
   * @param aSeverity - An ordinal enumerating the messages' degree of importance.
   * @param aDescr - The description of the exception.
   */
  public DatabaseException(int aSeverity, String aDescr)
  {
    // Like the single-argument constructor, but the caller chooses the severity.
    this(null, aSeverity, aDescr, null, null);
  }

  /**
   * Creates a DatabaseException from the Throwable causing the exception, and
   * a general description of the problem.
   * @param aCause - The cause of the exception.
   * @param aDescr - The description of the exception.
   */
  public DatabaseException(Throwable aCause, String aDescr)
  {
    // The delegated constructor has already done this debug logging, so a SQL cause is logged
    // twice when debug is on.
    this(aCause, 30, aDescr, null, null);
    if (oLog.isDebugEnabled() && aCause != null) {
      if (aCause instanceof SQLException) {
        oLog.debug("Created exception", this);
      }
    }
  }

  /**
   * Sets the SQL statement related to this exception.
   * @param aSQL - An SQL string or set of SQL strings related to this exception.
   */
  public void setSQL(String aSQL)
  {
    mSQL = aSQL;
  }

  /**
   * Sets the inserts of the SQL statement related to this exception.
   * @param aSQLInserts - The inserts of the SQL statement; they are copied.
   */
  public void setSQLInserts(String[] aSQLInserts)
  {
    // The inserts are copied so later changes to the caller's array don't change what is reported.
    // A null argument throws NullPointerException here.
    mSQLInserts = new String[ aSQLInserts.length ];
    for ( int insertIdx = 0; insertIdx < aSQLInserts.length; insertIdx++ )
    {
      mSQLInserts[insertIdx] = aSQLInserts[insertIdx];
    }
  }
  
  /**
   * Extra information captured in the generated stack trace. When available, this adds the
   * SQL and related values that were used when the exception occurred.
   */
  @Override
  protected String getSupplementalInfoForStackTrace()
  {
    StringBuilder sInfo = new StringBuilder();
    if ( mSQL != null )
    {
      // Bind values are printed only when SQL is present. Each one is wrapped in <> so empty and
      // blank values can be told apart.
      sInfo.append("\tSQL: " + mSQL + "\n");
      if (mSQLInserts != null) 
      {
        sInfo.append("\tSQL Inserts: ");
        for (int insertIdx = 0; insertIdx < mSQLInserts.length; insertIdx++) 
        {
          sInfo.append("<" + mSQLInserts[insertIdx] + ">\t");
        }
        sInfo.append("\n");
      }
    }
    if (mSecondaryEx != null)
    {
      sInfo.append("Secondary Exception Info: ");
      sInfo.append( mSecondaryEx.getMessage() );
      sInfo.append("\n");
    }
  
    // Returns null, not an empty string, when there is nothing to add, so no empty section is
    // printed.
    return (sInfo.length() == 0)?null:sInfo.toString();
  }



  /**
   * Gets the message describing the exception.  If an SQLException was specified as a causal
   * exception then the SQL Code and SQL State are also included.
   * @return The exception's message.
   */
  @Override
  public String getMessage()
  {
    // Appends each exception in the cause chain, with the SQL code and state for SQL exceptions.
    StringBuilder msg = new StringBuilder( super.getMessage() );
    Throwable nextExcep = getCause();
    while ( nextExcep != null ) {
      msg.append("\nDatabaseException caused by prior exception: ");
      msg.append(nextExcep.toString() + "\n");
      if ( nextExcep instanceof SQLException ) {
        msg.append(" | SQL Code: " + ((SQLException)nextExcep).getErrorCode());
        msg.append(" | SQL State: " + ((SQLException)nextExcep).getSQLState() + "\n");
        // For a SQLException the walk follows getNextException, not getCause, so the driver's
        // chained errors are listed. Any cause of a SQLException that is not also a next exception
        // is not shown.
        nextExcep = ((SQLException)nextExcep).getNextException();
      } else {
        nextExcep = nextExcep.getCause();
      }
    }

    return msg.toString();
  }
  
  public String getSQL()
  {
    return mSQL;
  }

  public String getDBName()
  {
    return mDBname;
  }
  
  public void setDBName(String aDbName)
  {
    mDBname = aDbName;
  }
  public String getOperation()
  {
    return mOperation;
  }
  
  public void setOperation(String aOperation)
  {
    mOperation = aOperation;
  }

/**
 * Null unless the general (cause, severity, descr, sql, inserts) constructor was used. There it
 * starts as an empty list.
 */
public List<Integer> getIndexesOfFailedBatchOperation()
	{
	return mFailedIndexesList;
	}
}
