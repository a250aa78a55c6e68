package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator;
import com.lanritec.belvarex.data.external.access.SingleCandidateRuleCallback;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.lang.reflect.Field;
import java.sql.SQLException;

/** This class does the work of issuing a query for rule resolution candidates.
 *  It does not return actual rules; it returns the core information of each
 *  candidate row so that the real rules can be retrieved and opened elsewhere.
 */
public abstract class RuleCandidateIterator implements SimpleRuleCandidateIterator
{
  static private final String VERSION = ModuleVersion.register("$Id: RuleCandidateIterator.java 182149 2016-03-16 17:06:05Z AlexMorgan $");

  /**
   * Shared by all subclasses; the debug check in getRuleCandidateResultSet and the startup message
   * below both go through this logger.
   */
  final static protected LogHelper oLog = new LogHelper(RuleCandidateIterator.class);

  /** single-candidate-opt feature toggle */
  protected static boolean gSingleCandidateQueryEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("ruleresolution/useSingleCandidateOptimization", true);

  /**
   * Runs once at class load, so the logged state is the value read at startup; later changes to
   * the static flag are not logged.
   */
  static
  {
    oLog.infoForced("Single candidate rule resolution optimization is " + (gSingleCandidateQueryEnabled ? "enabled" : "disabled"));
  }


  //
  // member variables
  //

  /** non-static, single threaded use only */
  private RuleCandidate mNextRuleCandidate = null;
  /** non-static, single threaded use only */
  private DatabaseResultSetAPI mResultSet = null;
  /** The type of rule the user is expecting (which might be for superclass of some other rule class e.g. Rule-Declare- when the real rule is Rule-Declare-Expression) */
  EngineClassDefinition.I mInstanceClass;
  /** Read counter, incremented for every candidate row read. */
  PALCount mCounter;
  /** true if the connection was obtained from the database's connection store */
  boolean mConnectionCameFromStore;
  /** connection used for the candidate query */
  DatabaseConnection mConnection;
  String mDBName;
  EngineDatabase mDB;
  /** lets us know if underlying db is Oracle or not. */
  boolean mIsOracle;
  /** lets us know if underlying db is SQL or not. */
  boolean mIsSQL;
  /** The SQL of the candidate query. */
  String mSQL = null;
  /** lets us know if underlying db is DB2 UDB or not. */
  boolean mIsDB2UDB;
  boolean mIsPostgres;

  /**
   * Callback telling whether the resolved rule was the only candidate.
   */
  private SingleCandidateRuleCallback mSingleCandidateRuleCallback = SingleCandidateRuleCallback.NOT_SINGLE_CANDIDATE_RULE;

  /** Number of elements in the final result set */
  protected int mNumRows = 0;

  /** static cache of Oracle 'CURSOR' SQLTYPE
	*	to avoid dependencies on Oracle DB libraries
	*/
	static int gOracleTypesCURSOR_dynamicallyLoaded;
	/**
	 * Reads the Oracle CURSOR type code by reflection so this class loads without the Oracle
	 * driver on the classpath. Any failure leaves the value at 0, which init treats as "not
	 * loaded".
	 */
	static
	{
  	gOracleTypesCURSOR_dynamicallyLoaded = 0;
	  try
  	{
    	// If the driver class is absent, ClassNotFoundException is swallowed and the cache stays
    	// 0; this only matters later when the database is Oracle.
    	java.lang.Class oraTypes = Class.forName("oracle.jdbc.driver.OracleTypes");
    	Field fldCursorConst = oraTypes.getField("CURSOR");
    	// getInt(null) works because CURSOR is a static field; no driver instance is needed.
    	gOracleTypesCURSOR_dynamicallyLoaded = fldCursorConst.getInt(null);
  	}
  	catch(ClassNotFoundException cnfe) {}
  	catch(SecurityException sece) {}
  	catch(NoSuchFieldException nsfe) {}
  	catch(IllegalArgumentException iae) {}
  	catch(IllegalAccessException iae) {}
	}


  //--------------------------------------------------------------------------------
  // Preparation
  //--------------------------------------------------------------------------------


  /**
   *  Initializes the iterator for the instance class and rule's instance name, and positions it on the first candidate.
   */
  protected void init(EngineClassDefinition.I aInstanceClass, ClassDefinition aObjectClass, String aRestOfInstanceName, EngineDatabase aDB)
    throws ConfigurationException, DatabaseException, BadClassDefinitionException
  {
    mInstanceClass = aInstanceClass;
    mDB = aDB;

    /* Get a connection. */
    DatabaseTable table = DataProviderBridge.get().getClassMap().getTableName(aInstanceClass.getName(), aDB);
    // mDBName is set before the try block so that close() and the exception messages can name the
    // database even when a later step fails.
    mDBName = table.getDBName();
    // The connection's origin decides where close() returns it. mConnectionCameFromStore must
    // always match the branch taken here, or the connection goes back to the wrong pool.
    if (aDB == null)
    {
      mConnection = DataProviderBridge.get().getConnectionManager().getConnection(mDBName, null, false);
      mConnectionCameFromStore = false;
    }
    else
    {
      mConnection = aDB.getConnectionStore().getConnection(table.getDBName());
      mConnectionCameFromStore = true;
    }

    // From here on, any ConfigurationException, DatabaseException, SQLException or
    // RuntimeException calls close() before it propagates, so the connection obtained above is not
    // leaked.
    try
    {
      /* Figure out counters that you'll need. 
       * Be careful to init mCounter before any CHIT or an exception. */
      if (null != aDB)
      {
        // The read counter exists only when a thread is attached; otherwise mCounter stays null
        // and every increment below is skipped.
        PRThread prtRef = aDB.getThread();
        if (null != prtRef)
        {
          IPAL pal = (IPAL) prtRef.getPAL();
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          // Counter choice: Rule-Obj-Property uses the property count, any descendant of
          // Rule-Declare- uses the declarative count, and everything else uses the procedural
          // count.
          if (aInstanceClass.getName().equals("Rule-Obj-Property"))
          {   // Rule-Obj-Property
            mCounter = (PALCount) pal.getStatVal(psf.getPropertyReadCount());
          }
          else if (DataProviderBridge.get().getClassMap().isAncestorOf("Rule-Declare-", aInstanceClass.getName()))
          { // Rule-Declare-
            mCounter = (PALCount) pal.getStatVal(psf.getDeclarativeRuleReadCount());
          }
          else
          { // other
            mCounter = (PALCount) pal.getStatVal(psf.getProceduralRuleReadCount());
          }
        }
      }

      DatabaseTable classTableName = DataProviderBridge.get().getClassMap().getTableName(aInstanceClass.getName(), aDB);
      // Goes through the database information map, which also serves a null aDB.
      DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(classTableName.getDBName(), null, aDB);

      mIsOracle = (dbInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.ORACLE);
      mIsSQL = (dbInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.MSSQL);
      mIsDB2UDB = (dbInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.DB2UDB);
      mIsPostgres = (dbInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.POSTGRES);

      // Fails fast on Oracle when the cursor type could not be loaded at class load. The
      // RuntimeException still passes through close().
      if(mIsOracle && gOracleTypesCURSOR_dynamicallyLoaded==0)
        throw new RuntimeException("Unable to dynamically load oracle cursor type!");

      // When the instance id is longer than the pxInsId column, no query is issued. mResultSet
      // stays null and the iterator starts empty: hasNext() is false.
      if (InsIdFitsInDatabaseColumn(aInstanceClass, aObjectClass, aRestOfInstanceName, aDB))
      {
        mResultSet = getRuleCandidateResultSet(aInstanceClass, aObjectClass, aRestOfInstanceName, aDB);
      }

      // Set pointer to first object
      if (mResultSet != null)
      {
        // Reads one row ahead, so hasNext() can answer from mNextRuleCandidate without touching
        // the result set.
        if (mResultSet.next())
        {
          if ( mCounter != null )
          {
            mCounter.increment();
          }
          mNextRuleCandidate = new ResultSetRuleCandidateImpl(mDB, mResultSet, aInstanceClass);
          // The callback is created only when there is at least one row; otherwise the default
          // NOT_SINGLE_CANDIDATE_RULE stays in place.
          mSingleCandidateRuleCallback = createSingleCandidateRuleCallback(mResultSet);
          // mNumRows counts rows read so far, not the total. After init it is 0 or 1, and it grows
          // as next() reads ahead.
          mNumRows++;
        }
      }
    }
    catch (SQLException ex)
    {
      close();
      throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem getting candidates for Rule Resolution (class: " + aInstanceClass.getName() + ", object class: " + (aObjectClass == null ? "<none>" : aObjectClass.getName()) + ", family name: " + aRestOfInstanceName + ")", mDBName, mSQL, getSQLInserts());
    }
    catch (ConfigurationException e)
    {
      close();
      throw e;
    }
    catch (DatabaseException e)
    {
      close();
      throw e;
    }
    // Release whatever we have before rethrowing the runtime exception
    catch (RuntimeException e)
    {
      close();
      throw e;
    }
  }

  /**
   * Called once, right after the first row is read. Any count-based callback must read mNumRows
   * later, not capture it now.
   */
  protected abstract SingleCandidateRuleCallback createSingleCandidateRuleCallback(DatabaseResultSetAPI aResultSet);

  public SingleCandidateRuleCallback getSingleCandidateRuleCallback()
  {
    return mSingleCandidateRuleCallback;
  }

  //--------------------------------------------------------------------------------
  // Implement SimpleRuleCandidateIterator
  //--------------------------------------------------------------------------------

  /*
  * @see com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator#hasNext()
  */
  public boolean hasNext()
  {
    // True exactly when a look-ahead row is buffered.
    if (mNextRuleCandidate != null)
    {
      return true;
    }

    return false;
  }


  /*
  * @see com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator#next()
  */
  public RuleCandidate next() throws DatabaseException
  {
    // Returns the buffered candidate and reads the following row ahead. The caller must check
    // hasNext() first: with an empty iterator mResultSet may be null and this throws
    // NullPointerException, and past the end it returns null.
    try
    {
      RuleCandidate returnRuleCandidate = mNextRuleCandidate;

      // For next, we do the same logic as for init(), set return object with next current object, and get another next for the following call
      if (mResultSet.next())
      {
        if ( mCounter != null )
        {
          mCounter.increment();
        }
        mNextRuleCandidate = new ResultSetRuleCandidateImpl(mDB, mResultSet, mInstanceClass);
        mNumRows++;
      }
      else
      {
        // Reset if exhausted
        mNextRuleCandidate = null;
      }

      return returnRuleCandidate;
    }
    catch (java.sql.SQLException sqlEx)
    {
      DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, "Problem getting candidates for Rule Resolution", mDBName, null, null);
      throw ex;
    }
  }


  public int getCandidateCount()
  {
    // -1 means the count is not known in advance, because rows are streamed.
    return -1;
  }

  /**
   * @return engine level statistics that keep track of the resolution of this candidate iterator.
   */
  public RuleResolutionStatistics createStatistics()
  {
    return new RuleResolutionStatistics();
  }

  /*
  * @see com.lanritec.belvarex.data.external.access.SimpleRuleCandidateIterator#close()
  */
  public void close() throws DatabaseException
  {
    // Each release step sits in nested finally blocks, so the statement is closed and the
    // connection returned even if an earlier step throws. A later exception replaces an earlier
    // one.
    try
    {
      if (mResultSet != null)
      {
        mResultSet.close();
      }
    }
    catch (java.sql.SQLException sqlEx)
    {
      DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, "Problem close Rule Candidate iterator", mDBName, null, null);
      throw ex;
    }
    finally
    {
      try
      {
        // Each concrete class defines how the statement is closed
        closeStatement();
      }
      catch (java.sql.SQLException sqlEx)
      {
        DatabaseException ex = ExceptionInformation.createExceptionDueToDBFailure(sqlEx, 30, "Problem close Rule Candidate iterator", mDBName, null, null);
        throw ex;
      }
      finally
      {
        // Must mirror the branch in init. Because init may fail early, a null mConnection or mDB
        // could reach here.
        if (mConnectionCameFromStore)
        {
          mDB.getConnectionStore().returnConnection(mConnection,mDBName);
        }
        else
        {
          DataProviderBridge.get().getConnectionManager().returnConnection(mConnection);
        }
      }
    }
  } /* End of close(). */

  //--------------------------------------------------------------------------------
  // Internal stuff
  //--------------------------------------------------------------------------------

  private boolean InsIdFitsInDatabaseColumn(ClassDefinition aInstanceClass, ClassDefinition aObjectClass, String aRestOfInstanceName, EngineDatabase aDB)
    throws BadClassDefinitionException, ConfigurationException, DatabaseException
  {
    // If the instance id does not fit into the pxInsId column then it cannot be in the table, so do not even query the table for it.

    String insId = InstanceName.getInstance().getInsIdFromInsName(aInstanceClass.getName(), aRestOfInstanceName);

    // Looks up the same table that init mapped, and reads its column metadata to get the declared
    // length of pxInsId.
    EngineDatabaseTable classTableName = DataProviderBridge.get().getClassMap().getTableName(aInstanceClass.getName(), aDB);
    DatabaseTableKey tableKey = new DatabaseTableKey(classTableName);
    TableInformation tableInfo = TableInformationMapImpl.getDBTableMap().get(tableKey, aDB);
    Column familyNameColumn = tableInfo.getColumn("pxInsId");

    // A rule table without pxInsId is a mapping error, not an empty result, so it throws instead
    // of returning false.
    if (familyNameColumn == null)
    {
      throw BadTableMappingException.createRuleTableMissingColumnException(classTableName.getDBName(), classTableName.getFullyQualifiedTableName(), "pxInsId", aInstanceClass.getName(), "Cannot resolve Rule "+aInstanceClass.getName()+"."+insId + " because it lives in a bad table");
    }

    // Compares character length with the declared column length. For example, a 300-character id
    // against a 255-length column returns false, and no query is run.
    return (insId.length() <= familyNameColumn.getLength());
  }

  /** Assemble the appropriate SQL. */
  protected abstract DatabaseResultSetAPI getRuleCandidateResultSet(ClassDefinition aInstanceClass, ClassDefinition aObjectClass, String aRestOfInstanceName, EngineDatabase aDB)
    throws BadClassDefinitionException, ConfigurationException, DatabaseException, SQLException;

  /** A delegation method that is used in the close() method.  Derived class determines the statement type to close (prepared or regular statement). */
  protected abstract void closeStatement() throws SQLException;

  /** @return The SQL statement */
  protected String getSQL()
  {
      // Null until a subclass assembles the query, so failure messages may carry a null SQL.
      return mSQL;
  }

  /** @return the array of binds passed to the prepared statement, or NULL if a regular 'statement' was used. */
  protected abstract String[] getSQLInserts();

} /* End of class RuleCandidateIterator. */
