package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.JTAException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.UserTransaction;

/**
 * This is an internal class that is used to store all connections accessed
 * on a particular thread.  Within a transaction this allows the Database class
 * to return exactly the same connection to a client.
 */
final class ThreadConnectionStore
{
  /** Class copyright */
  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";

  /** Version info for class file */
  public static final String VERSION =
    ModuleVersion.register( "$Id: ThreadConnectionStore.java,v 1.23 2006/04/26 21:10:29 jdoe Exp $" );

  private static final LogHelper oLog = new LogHelper( ThreadConnectionStore.class );

  /** Database this connection store belongs to. */
  private final DatabaseImpl mDB;
  /**
   * Thread handed to the connection manager whenever a pooled connection is requested; captured
   * once from the owning database at construction.
   */
  private final PRThreadImpl mThread;

  /** Current nesting level of commits */
  private long mCommitNestCount = 0;

  /**
   * Map of all connections held in the current transaction.  Key is String
   * (database name) and value is DatabaseConnection.
   */
  private final Map mConnectionMap = new HashMap();

  /** True if this connection store is in a transaction */
  private boolean mInTransaction = false;
  
  /** True if performing a system critical operation and thus a thread-essential connection */
  private boolean mPerformingCritical = false;

  ThreadConnectionStore( DatabaseImpl aDB )
  {
    mDB = aDB;
    // The store is bound to the database's thread at construction, so every pooled connection it
    // requests is tagged with that one thread.
    mThread = aDB.getThread();
  }

  /**
   * Start a new transaction, to be terminated with a commit()
   * or rollback().
   * 
   * @throws JTAException 
   */
  void startTransaction() throws JTAException
  {
    // Only bean-managed deployments open a JTA UserTransaction here; otherwise the flag and nest
    // count alone mark the transaction.
    if( DatabaseImpl.isBeanManaged() && !mInTransaction )
    {
      final PRSessionContext ejbSessionContext = ThreadInEtier.getSession();
      UserTransaction currentUserTransaction = null;
      try
      {
        oLog.debug( "--> Starting UserTransaction" );
        currentUserTransaction = ejbSessionContext.getUserTransaction();
        currentUserTransaction.begin();
      }
      catch( Exception e ) // NB catch all types of exceptions; not just RuntimeExceptions
      {
        // Checked exceptions from begin() are wrapped so callers see one exception type; on
        // failure the flag and nest count stay unchanged.
        throw new JTAException( e, "Exception while attempting to start global transaction" );
      }
    }
    mInTransaction = true;
    // Each nested start adds one level; commit() only does real work once the count falls back to
    // zero, e.g. two starts need two commits.
    mCommitNestCount++;
  }

  /**
   * End an existing transaction, as started by a call to startTransaction().
   * 
   * @param aCommit  true to commit, false to rollback
   * @throws JTAException
   */
  void endTransaction( boolean aCommit )
    throws JTAException
  {
    if( DatabaseImpl.isBeanManaged() )
    {
      final PRSessionContext ejbSessionContext = ThreadInEtier.getSession();
      UserTransaction currentUserTransaction = null;
      try
      {
        currentUserTransaction = ejbSessionContext.getUserTransaction();
        oLog.debug( "<-- Ending UserTransaction" );
        if( aCommit )
        {
          currentUserTransaction.commit();
        }
        else
        {
          currentUserTransaction.rollback();
        }
      }
      catch( Exception e ) // NB catch all types of exceptions; not just RuntimeExceptions
      {
        throw new JTAException( e, "Exception while attempting to end JTA transaction" );
      }
    }
    // The nest count is not touched here; commit() and rollback() manage it themselves.
    mInTransaction = false;
  }

  /**
   * Commits any or all active transactions. Decrements the level of
   * transaction nesting, and makes real "COMMIT" requests after the
   * top-level commit.
   */
  void commit( Set aCommittedDBs )
    throws DatabaseException
  {
    // Decremented before anything can fail, so a failed commit still unwinds one level and the
    // caller's start/commit pairing stays balanced.
    mCommitNestCount--; // Always decrement counter here, even if we have errors.
    if( mCommitNestCount != 0 )
    {
      // Inner commits return without touching connections; with a count of 3, only the third
      // commit reaches the database.
      return;
    }
      
    // Now we've reached the 0th (top-most) level of nesting to commit; real commits follow

    // Commit all connections in this thread
    final Iterator connectionIter = mConnectionMap.entrySet().iterator();
    while( connectionIter.hasNext() )
    {
      final Map.Entry connectionEntry = (Map.Entry)connectionIter.next();
      final String db = (String)connectionEntry.getKey();
      final DatabaseConnection connection = (DatabaseConnection)connectionEntry.getValue();

      try
      {
        // With JDBC transactions each connection is committed directly; under a container-provided
        // transaction the commit is left to the container.
        if (DatabaseImpl.isUsingJDBCTransaction()) 
        {
          connection.commit();
          DatabaseImpl.reportWarnings( oLog, connection.getWarnings(), "committing a database update" );
          // Restores autocommit before the connection goes back to the pool, so the next borrower
          // does not inherit an open transaction.
          connection.setAutoCommit( true ); // Setting to autocommit will force a commit, but we call it any way above.
        }
        else if (DatabaseImpl.isContainerProvidingOurTransaction())
        {
          oLog.debug( "Commit skipped because our EJB Container is managing the transaction for us." );
        }
        try
        {
          // Post-commit SQL failures are already logged at warn level inside the method and must
          // not undo a commit that has already succeeded.
          runPostCommitSQL( connection );
        }
        catch( DatabaseException ex )
        {
          // Swallow the Exception. 
        }
        DatabaseImpl.getConnectionManager().returnConnection( connection, db );
        aCommittedDBs.add( db );
        // A connection leaves the map only after it is returned, so on failure the remaining
        // entries stay in the map and endTransaction is not reached.
        connectionIter.remove();
      }
      catch( SQLException ex )
      {
        final String msg = "There was a problem committing a transaction on database " + db;
        final DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure( ex, 30, msg, db, null, null );
        oLog.error( msg, dbEx );
        try
        {
          connection.setAutoCommit( true ); // Clean up
        }
        catch( SQLException autoCommitEx )
        {
          // Swallow this exception, if it occurs
        }
        // The suspect mark makes the pool clean the connection up when it is returned rather than
        // reuse it as is.
        connection.setSuspect( true ); // Force cleanup on next return.
        throw dbEx;
      }
    }
    // Now end the JTA transaction, if any:
    endTransaction( true );
  }

  /**
   * Rolls back any or all active transactions, returns their connections
   * and resets the level of transaction nesting.
   */
  void rollback()
    throws DatabaseException
  {
    final Iterator connectionIter = mConnectionMap.entrySet().iterator();
    while( connectionIter.hasNext() )
    {
      final Map.Entry connectionEntry = (Map.Entry)connectionIter.next();
      final String db = (String)connectionEntry.getKey();
      final DatabaseConnection connection = (DatabaseConnection)connectionEntry.getValue();

      try
      {
        if (DatabaseImpl.isUsingJDBCTransaction()) 
        {
          connection.rollback();
          DatabaseImpl.reportWarnings( oLog, connection.getWarnings(), "committing a database update" );
          // As in commit(), autocommit is restored before returning the connection to the pool.
          connection.setAutoCommit( true ); // Setting to autocommit will force a commit, but we call it anyway.
        }
        else if (DatabaseImpl.isContainerProvidingOurTransaction())
        {
          // Set the transaction's Rollback Flag on our EJB Container:
          oLog.debug( "Rollback skipped because our EJB Container is managing the transaction for us - setting Rollback flag." );
          final PRSessionContext ejbSessionContext = ThreadInEtier.getSession();
          // Under a container-managed transaction there is no local rollback; marking
          // rollback-only makes the container abort the whole global transaction.
          ejbSessionContext.setRollbackOnly( new Exception() );
        }
        DatabaseImpl.getConnectionManager().returnConnection( connection, db );
      }
      catch( SQLException ex )
      {
        // A failed rollback is only logged so the remaining connections are still processed; the
        // connection that failed is not returned to the pool here.
        oLog.error( "There was a problem rolling back a transaction: " + ex.getMessage(), ex );
      }
      // Removed even when its rollback failed, so the map is always empty after rollback().
      connectionIter.remove();
    }
    // Rollback discards every nesting level at once, unlike commit(), which unwinds one level per
    // call.
    mCommitNestCount = 0; // Always reset this too.
    // Now end the JTA transaction, if any:
    endTransaction( false );
  }

  /** Retrieve a connection for the given db. Within a transaction the stored
   *  connection is reused, or obtained from the pool and stored if missing.
   *
   * @param aDBName Name of the database from which to retrieve a connection.
   * @return Requested database connection.
   * @throws DatabaseException if the connection could not be prepared.
   */
  DatabaseConnection getConnection( String aDBName )
    throws DatabaseException
  {
    DatabaseConnection connection = null;
    try
    {
      if( mInTransaction )
      {
        // Get connection from store within transaction (or simply create if missing).
        connection = (DatabaseConnection)mConnectionMap.get( aDBName );

        if( connection == null )
        {
          // Get connection from pool, set to non-autocommitting, and add to store:
          connection = DatabaseImpl.getConnectionManager().getConnection( aDBName, mThread, mPerformingCritical );
          // Stored before the pre-commit SQL runs, so if that SQL throws, the connection is still
          // in the map and is returned by the following commit() or rollback().
          mConnectionMap.put( aDBName, connection );   // Put the connection in the hashmap.
          runPreCommitSQL( connection );
          if( DatabaseImpl.isUsingJDBCTransaction() )
          {
            // The SQLException mapped below can come only from this call inside a transaction,
            // which is why the error text mentions auto-commit.
            connection.setAutoCommit( false );      // We only require autoCommit to be set off if we are running our own JDBC transaction
          }
        }
      }
      else
      {
        // Get connection from pool, if not within a transaction.
        connection = DatabaseImpl.getConnectionManager().getConnection( aDBName, mThread, mPerformingCritical );
      }
      return connection;
    }
    catch( SQLException ex )
    {
      throw ExceptionInformation.createExceptionDueToDBFailure( ex,
          30,
          "Cannot turn on auto-commit for a connection",
          aDBName, null, null );
    }
  }

  void setRequiresCriticalConnection( boolean aEnabled )
  {
    // While set, every connection requested from the pool is marked thread-essential.
    mPerformingCritical = aEnabled;
  }

  boolean isObtainingCriticalConnetions()
  {
    return mPerformingCritical;
  }

  /**
   * Returns a connection to its pool if the connection store is not in
   * a transaction.  Otherwise, the connection will be returned when the
   * connection commits or rollsback.
   */
  void returnConnection( DatabaseConnection aConnection, String aDBName )
  {
    if( !mInTransaction )
    {
      // Inside a transaction the connection stays in the map and is returned by commit() or
      // rollback(); returning it here too would hand it back to the pool twice.
      DatabaseImpl.getConnectionManager().returnConnection( aConnection, aDBName );
    }
  }

  boolean isInTransaction()
  {
    return mInTransaction;
  }

  /**
   * Dumps a representation of this connection store and its contents.
   */
  public String toString()
  {
    return "Connection Store" + (mInTransaction ? "" : " not") +
      " in a transaction; databases " +
      mConnectionMap.keySet();
  }

  /**
   * Running PRE-commit SQL if required
   * 
   * @throws DatabaseException
   */
  private void runPreCommitSQL( DatabaseConnection aConnection ) throws DatabaseException
  {
    final DatabaseConfiguration dbConfig = DatabaseImpl.getConnectionManager().getDBConfig( aConnection.getDBName() );
    final String sql = dbConfig.getPreCommitSQL();
    try
    {
      if( sql != null )
      {
        // Pre-commit SQL is rejected in container-managed mode; configuring it there makes every
        // transactional getConnection fail.
        if( DatabaseImpl.isContainerProvidingOurTransaction() )
        {
          final String msg = "pre-commit sql not supported in Container Managed Transactions";
          oLog.error( msg );
          throw new DatabaseException( msg );
        }
        final DatabasePreparedStatement stmt = aConnection.prepareStatement( sql, null, null );
        try
        {
          stmt.execute();
        }
        finally
        {
          stmt.close();
        }
      }
    }
    catch( SQLException ex )
    {
      final String msg = "Problem running pre-commit SQL";
      final DatabaseException dbException = ExceptionInformation.createExceptionDueToDBFailure( ex,
        30,
        msg,
        aConnection.getDBName(),
        sql, new String[]{} );
      // Logged at error level with severity 30, while a post-commit failure is a warning with
      // severity 20 because by then the commit has already happened.
      oLog.error( msg, ex );
      throw dbException;
    }
  }

  /**
   * Running POST-commit SQL if required
   * 
   * @throws DatabaseException
   */
  private void runPostCommitSQL( DatabaseConnection aConnection ) throws DatabaseException
  {
    final DatabaseConfiguration dbConfig = DatabaseImpl.getConnectionManager().getDBConfig( aConnection.getDBName() );
    final String sql = dbConfig.getPostCommitSQL();
    try
    {
      if( sql != null )
      {
        if( DatabaseImpl.isContainerProvidingOurTransaction() )
        {
          final String msg = "post-commit sql not supported in Container Managed Transactions";
          oLog.error( msg );
          throw new DatabaseException( msg );
        }
        final DatabasePreparedStatement stmt = aConnection.prepareStatement( sql, null, null );
        try
        {
          stmt.execute();
        }
        finally
        {
          stmt.close();
        }
      }
    }
    catch( SQLException ex )
    {
      final String msg = "Problem running post-commit SQL";
      final DatabaseException dbException = ExceptionInformation.createExceptionDueToDBFailure( ex,
        20,
        msg,
        aConnection.getDBName(),
        sql, new String[]{} );
      oLog.warn( msg, ex );
      throw dbException;
    }
  }
}
