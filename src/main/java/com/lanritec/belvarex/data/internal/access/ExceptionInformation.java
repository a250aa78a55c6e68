package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.store.ConnectionBroker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.database.FailedHealthCheckException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static-only class that contains methods for translating exceptions originating from the
 * relational database.
 */
public class ExceptionInformation
{
  private static final String VERSION = ModuleVersion.register("$Id: ExceptionInformation.java 206116 2016-07-31 16:35:24Z jdoe $");
  
  // oConstraint indicates 'other' constraint violations
  private enum ExceptionType { oConstraint, oConnection, oOther, oMultipleErrors, oDuplicateKey };
  
  private static final LogHelper oLog = new LogHelper(ExceptionInformation.class);
  
  /**
   * List representing all exceptions which should be treated like those indicative of a broken
   * db connection.
   */
  private static final Set<String> mConnectionErrorStates = 
      ImmutableSet.of("08", "24", "61", "62");  
  
  /**
   * List representing all exception which should be treated as a duplicate key exception
   */
  private static final Set<String> mDuplicateKeyErrorStates = ImmutableSet.of("23505");
  
  private ExceptionInformation() {}
  
  /**
   * Determines if the given SQLException is indicative of a broken db connection.
   */
  public static boolean isConnectionException(SQLException aEx)
  {
    return(classifyException(aEx) == ExceptionType.oConnection);
  }

  public static boolean isIntegrityConstraintViolationException(SQLException aEx)
  {
    ExceptionType type = classifyException(aEx);
    return( type == ExceptionType.oConstraint || type == ExceptionType.oDuplicateKey );
  }
  
  public static boolean isDuplicateKeyException(SQLException aEx)
  {
    return classifyException(aEx) == ExceptionType.oDuplicateKey;
  }
  
  private static ExceptionType classifyException(SQLException aEx)
  {
    // Batch updates may lack an aggregate SQL state, so look at all the exceptions in the chain.
    if (aEx instanceof BatchUpdateException)
    {
      String sqlState = aEx.getSQLState();
      // A batch exception with a state of fewer than two characters carries no class, so the
      // chained exceptions decide the type instead.
      if( (sqlState == null) || (sqlState.length() < 2) ) 
      {
        ExceptionType currentType = null;
        SQLException currentException = aEx.getNextException();
        // An empty chain gives nothing to classify and falls back to the same connection treatment
        // as a missing state.
        if( currentException == null )
          return ExceptionType.oConnection;
        
        do
        {
          // Each chained exception is classified alone; a multiple-errors result matches no case
          // and leaves the running type unchanged.
          switch( classifyExceptionBySQLState(currentException) )
          {
            // One connection failure anywhere in the chain wins outright, so the caller retries on
            // a fresh connection whatever else failed.
            case oConnection:
              // we need to go back to the pool for another connection
              return ExceptionType.oConnection;
            case oDuplicateKey:
              // Duplicate key outranks a plain constraint but never replaces oOther, so a chain
              // mixing a duplicate with an unrelated error is not reported as a duplicate.
              if( currentType == null || currentType == ExceptionType.oConstraint )
              {
                currentType = ExceptionType.oDuplicateKey;
              }
              break;
            case oConstraint:
              // constraint violations are lower than multiple errors in order of precedence
              if( currentType == null )
              {
                currentType = ExceptionType.oConstraint;
              }
              break;
            // Once any unrelated error is seen the result stays oOther for the rest of the chain.
            case oOther:
              // Other is lower in precedence to multiple errors
              if( currentType != ExceptionType.oOther )
              {
                // not a duplicate key or constraint exception
                currentType = ExceptionType.oOther;
              }
              break;
          }
          currentException = currentException.getNextException();
        }
        while( currentException != null );
        
        // May be null when every chained exception was a multiple-errors wrapper; null then
        // matches none of the public checks.
        return currentType;
      }
    }
    return classifyExceptionBySQLState(aEx);
  }
  
  /**
   * Determines, based on the SQL State, the best type for the given exception.
   */  
  private static ExceptionType classifyExceptionBySQLState(SQLException aEx)
  {
    String sqlState = aEx.getSQLState();
    if( (sqlState != null) && (sqlState.length() >= 2) ) 
    {
      // Only the two-character class is matched against the connection set, so "08001" and "08S01"
      // both count as connection errors.
      String stateClass = sqlState.substring(0, 2);
      if(mConnectionErrorStates.contains(stateClass))
      {
        return ExceptionType.oConnection;
      }
      else if( stateClass.equals("23") )
      {
        // 23505 is matched exactly; state 23000 counts as a duplicate only with vendor error code
        // 1 or 2627, and any other code there is a general constraint violation.
        if( "23505".equals(sqlState) || ("23000".equals(sqlState) && ( (aEx.getErrorCode() == 1) || (aEx.getErrorCode() == 2627) ) ) )
        {
          return ExceptionType.oDuplicateKey;
        }
        else
        {
          // constraint behaviour
          return ExceptionType.oConstraint;
        }
      }
      else if( stateClass.equals("22") )
      {
        // These two states mark a wrapper of several errors, which the batch walk skips because
        // the wrapper itself names no cause.
        if( ( "22529".equals(sqlState) ) || ( "22530".equals(sqlState) ) )
        {
          // Composite exception wrapping multiple errors
          return ExceptionType.oMultipleErrors;
        }
        else
        {
          // any other exception classified by 22 (i.e. data exception) can be treated as normal
          return ExceptionType.oOther;
        }
      }
      else
      {
        // any exceptions classified as not 'connection', constraint violation or multiple exceptions have normal behaviour
        return ExceptionType.oOther;
      }
    }
    else
    {
      // No usable SQL state; treat it as though the DB connection is broken.
      return ExceptionType.oConnection;
    }
  }
  
  /**
   * This method determines if the given SQLException should be ignored or not.
   * <p>
   * The method looks up a list of SQL states stored within the {@link DatabaseConfiguration} for this database to
   * determine if the provided {@link SQLException} should be ignored or not.
   *
   * @param aCurrentException The exception thrown by the database
   * @param aDatabaseName     The name of the database against which the SQL was run.
   * @return {@code true} if the SQL state in the provided exception is in the comma-separated list retrieved from
   * {@link DatabaseConfiguration#getExceptionsToIgnore()}.
   */
  public static boolean ignoreException(SQLException aCurrentException, String aDatabaseName) {
    return ignoreException(aCurrentException, aDatabaseName, DatabaseImpl.getConnectionBroker());
  }
  
  /**
   * Overload taking the connection broker explicitly, visible for testing.
   */
  @VisibleForTesting
  protected static boolean ignoreException(SQLException aCurrentException, String aDatabaseName, ConnectionBroker aConnectionBroker) {
    // Any failure to read the configuration degrades to "ignore nothing" rather than throwing, so
    // a lookup problem never hides a database error.
    String sqlStatesToIgnore;
    if (aConnectionBroker == null)
    {
      oLog.error("ConnectionBroker was null, unable to retrieve ignore exceptions for " + aDatabaseName + " , assuming no exceptions to be ignored");
      sqlStatesToIgnore = "";
    }
    else
    {
      try {
        DatabaseConfiguration config = (DatabaseConfiguration)aConnectionBroker.getDataStoreConfiguration(aDatabaseName);
        sqlStatesToIgnore = config.getExceptionsToIgnore();
      } catch (BadDatabaseDefinitionException e)  {
        oLog.error("Failed to retrieve SQLStates to ignore for " + aDatabaseName, e);
        sqlStatesToIgnore = "";
      }
    }

    if (StringUtils.isBlank(sqlStatesToIgnore)) {
      return false;
    }
    
    // Entries are not trimmed, so "23505, 22001" only matches the second state if it is written
    // with its leading space.
    Set<String> whiteListedSQLStates = new HashSet<String>(Arrays.asList(sqlStatesToIgnore.split(",")));
    return ignoreException(aCurrentException, whiteListedSQLStates);
  }

  private static boolean ignoreException(SQLException aCurrentException, Set<String> aWhiteListedSQLStates)
  {
      // Batch updates may lack an aggregate SQL state, so look at all the exceptions in the chain.
      
      if (aCurrentException instanceof java.sql.BatchUpdateException) {
        String sqlState = aCurrentException.getSQLState();
        if( (sqlState == null) || (sqlState.length() < 2) ) 
        {
          // Without a usable aggregate state the batch is judged by its chained exceptions
          // instead.
          return ignoreExceptionInBatchRequest(aCurrentException, aWhiteListedSQLStates);
        }
      }

      return ignoreExceptionByCheckingSQLState(aCurrentException, aWhiteListedSQLStates);
  }

  private static boolean ignoreExceptionInBatchRequest(SQLException aCurrentException, Set<String> aWhiteListedSQLStates)
  {
    // Result is an OR over the chain: one whitelisted state is enough, unless a connection error
    // appears, which always forces false.
    boolean ignoreException = false;
    
    SQLException currentException = aCurrentException.getNextException();
    
    while( currentException != null )
    {
      switch( classifyExceptionBySQLState(currentException) )
      {
        case oConnection:
          // we need to go back to the pool for another connection
          return false;
          
        case oMultipleErrors:
          // Don't do anything with this, since it has no useful information about the problem
          break;
          
        default:
          // Recurses through the public rule, so a nested batch exception is itself unwrapped; the
          // short-circuit skips further checks once one match is found.
          ignoreException = ignoreException || ignoreException(currentException, aWhiteListedSQLStates);
      }
      currentException = currentException.getNextException();
    }
    return ignoreException;
  }

  private static boolean ignoreExceptionByCheckingSQLState(SQLException aCurrentException, Set<String> aWhiteListedSQLStates)
  {
    String sqlState = aCurrentException.getSQLState();
    if( (sqlState != null) && (sqlState.length() >= 2) ) {
      // Whitelist matching uses the full state, unlike classification, which only looks at the
      // two-character class.
      return aWhiteListedSQLStates.contains(sqlState);
    }
    
    return false;
  }
  
  private static SQLException findSQLException(DatabaseException aEx)
  {
    // Walks only through platform exception wrappers; any other cause type ends the search and
    // yields null.
    Throwable cause = aEx.getCause();
    while( cause != null )
    {
      if( cause instanceof SQLException )
      {
        // found it
        return (SQLException) cause;
      }
      else if( cause instanceof PRException )
      {
        // keep looking, look inside of exceptions
        cause = ((PRException) cause).getCause();
      }
      else if( cause instanceof PRRuntimeError )
      {
        cause = ((PRRuntimeError) cause).getCause();
      }
      else if( cause instanceof PRRuntimeException )
      {
        cause = ((PRRuntimeException) cause).getCause();
      }
      // Not our kind of exception
      else
      {
        cause = null;  // stop looking
      }        
    }
    return null;
  }
  
  /**
   * Indicates whether the given SQLException has SQL state associated with it.
   */
  public static boolean exceptionHasSQLState(SQLException aEx)
  {
    String sqlState = aEx.getSQLState();
    if( (sqlState == null) || (sqlState.length() < 2) ) 
    {
      return false;
    }
    return true;
  }
  
  /**
   * Call with any SQLException that occurs while performing a DB action and get a suitably matching exception type 
   * returned back.
   * @param aEx DB Exception
   * @param aSeverity Severity to use
   * @param aDescr Exception description
   * @param aDBName Name of the database
   * @return A new exception that that can then be thrown, and is of the correct relational data exception type.
   */
  public static DatabaseException createExceptionDueToDBFailure(SQLException aEx, int aSeverity, String aDescr, String aDBName, String aSQL, String[] aSQLInserts)
  {
    // Logs every message in the chain, since a batch failure often keeps the useful detail only in
    // the next exceptions.
    if( oLog.isDebugEnabled() )
    {
      SQLException ex = aEx;
      do
      {
        oLog.debug(ex.getMessage());
      }
      while( (ex = ex.getNextException()) != null);
    }
    
    DatabaseException aDBEx = null;
    List<Integer> failIndexList = null;
    
    if (aEx instanceof java.sql.BatchUpdateException) {
      // The failed indexes are put into the description and also attached to the exception; the
      // SQL and its inserts are dropped for batches.
      failIndexList = getIndexesOfFailedBatchOperations((java.sql.BatchUpdateException) aEx);
      aDBEx = createAppropriateExceptionDueToDBFailure(aEx, aSeverity, aDescr + " for indexes " + failIndexList.toString(), aDBName, null, null);
    }
    else {
      aDBEx = createAppropriateExceptionDueToDBFailure(aEx, aSeverity, aDescr, aDBName, aSQL, aSQLInserts);
    }
    
    // The list is never empty when update counts exist, because a fallback index is always added
    // in that case.
    if (failIndexList != null && ! failIndexList.isEmpty()) {
      aDBEx.getIndexesOfFailedBatchOperation().addAll(failIndexList);
    }
    
    return aDBEx;
  }
  
  private static DatabaseException createAppropriateExceptionDueToDBFailure(SQLException aEx, int aSeverity, String aDescr, String aDBName, String aSQL, String[] aSQLInserts) {
    // Order matters: a duplicate key also passes the constraint check, so it must be tested first
    // to get the narrower type.
    if( isConnectionException(aEx) ) 
    {
      return new ConnectionException(aEx, aSeverity, aDescr, aDBName, aSQL, aSQLInserts);
    }
    else if( isDuplicateKeyException(aEx) )
    {
      return new DuplicateKeyException(aEx, aSeverity, aDescr, aSQL, aSQLInserts);
    } 
    else if( isIntegrityConstraintViolationException(aEx) ) 
    {
      return new IntegrityConstraintViolationException(aEx, aSeverity, aDescr, aSQL, aSQLInserts);
    }
    else
    {
      //If the exception does not match any classification but its 'message' ends up containing 'i/o error' then report a critical error to the HealthMonitorService.
      DatabaseException e = new DatabaseException(aEx, aSeverity, aDescr, aSQL, aSQLInserts);
      // Only unclassified errors reach this check; a connection or constraint exception with an
      // i/o message is never reported to the health monitor.
      if (e.getMessage().toLowerCase().contains("i/o error")) {
        PREngineProvider.getManagement().getHealthMonitorService().processCriticalError(new FailedHealthCheckException(aEx, aSeverity, aDescr, aSQL, aSQLInserts));
      }
      return e;
    }
  }
  
  static List<Integer> getIndexesOfFailedBatchOperations(java.sql.BatchUpdateException aBUEx) {
    int[] updateCounts = aBUEx.getUpdateCounts();
    if (updateCounts == null) {
      return Collections.emptyList();
    }
    List<Integer> failIndexList = new ArrayList<Integer>();
    
    for (int i = 0; i < updateCounts.length; i ++) {
      // Drivers that keep going after a failure mark failed rows with EXECUTE_FAILED.
      if (updateCounts[i] == java.sql.Statement.EXECUTE_FAILED) {
        failIndexList.add(i);
      }
    }
    
    // Drivers that stop at the first failure return counts only for the rows that succeeded, so
    // the failing row is the one just past the end; counts of length 3 give index 3.
    if (failIndexList.isEmpty()) {
      failIndexList.add(updateCounts.length);
    }
    
    return failIndexList;
  }

  public static DatabaseException createExceptionDueToDBFailure(SQLException aCause, String aMsgID, String[] aMsgInserts, int aSeverity, String aSQL, String[] aSQLInserts, String aDBName)
  {
    if( oLog.isDebugEnabled() )
    {
      SQLException ex = aCause;
      do
      {
        oLog.debug(ex.getMessage());
      }
      while( (ex = ex.getNextException()) != null);
    }

    // Same precedence as the batch-aware overload, duplicate key before general constraint, but
    // without failed-index handling for batches.
    if( isConnectionException(aCause) )
    {
      return new ConnectionException(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts, aDBName);
    }
    else if( isDuplicateKeyException(aCause) )
    {
      return new DuplicateKeyException(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }
    else if( isIntegrityConstraintViolationException(aCause) )
    {
      return new IntegrityConstraintViolationException(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }
    else
    {
      return new DatabaseException(aCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }
  }

  static DatabaseException createExceptionDueToDBFailure(SQLException aMainCause, SQLException aSecondCause, String aMsgID, String[] aMsgInserts, int aSeverity, String aSQL, String[] aSQLInserts, String aDBName)
  {
    // Only the main cause decides the type; the second cause is just carried along on the result.
    if( isConnectionException(aMainCause) )
    {
      return new ConnectionException(aMainCause, aSecondCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts, aDBName);
    }
    else if( isDuplicateKeyException(aMainCause) )
    {
      return new DuplicateKeyException(aMainCause, aSecondCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }
    else if( isIntegrityConstraintViolationException(aMainCause) )
    {
      return new IntegrityConstraintViolationException(aMainCause, aSecondCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }
    else
    {
      return new DatabaseException(aMainCause, aSecondCause, aMsgID, aMsgInserts, aSeverity, aSQL, aSQLInserts);
    }
  }
}
